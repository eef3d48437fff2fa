/*
 * Uploads every registered power hook variable and block as one JSON POST, then answers the
 * triggering message. execute serializes the body, builds a TypedJsonRequest and queues it on the
 * service's Volley queue, so the upload completes later. On success the listener passes the
 * response map to sendCallbackMessage, which adds the app id and sends a messageCallback. On
 * failure only an error is logged and no callback is sent.
 */
package com.dorvilor.messages.commands;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.messages.ArtisanMessage;
import com.dorvilor.messages.BaseExecutor;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.network.TypedJsonRequest;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.powerhooks.PowerHookUpload;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.Map;

public class RetrieveConfigurationsARImpl extends BaseExecutor {

    @Override
    public void execute(ArtisanMessage message) {
        try {
            TypedJsonRequest<PowerHookUploadResponse> jsonObjectRequest = buildJsonRequest(message, getPowerHookJson());
            getService().getRequestQueue().add(jsonObjectRequest);
        } catch (JsonProcessingException e) {
            // When serialization fails, no request is queued and the sender gets no callback.
            ArtisanDebug.e("JsonProcessingException while uploading powerhooks", e);
        }

    }

    private TypedJsonRequest<PowerHookUploadResponse> buildJsonRequest(ArtisanMessage message,
            String powerHookJson) {
        String url = getService().getArtisanAPI().getPowerHooksUrl();

        // The success listener keeps the original message because the response arrives
        // asynchronously. buildCallbackMessage needs that message's deviceId and callbackId.
        Response.Listener<PowerHookUploadResponse> listener = new PowerHookUploadSuccessListener(message);
        Response.ErrorListener errorListener = new PowerHookUploadErrorListener();
        TypedJsonRequest<PowerHookUploadResponse> jsonObjectRequest = new TypedJsonRequest<PowerHookUploadResponse>(Request.Method.POST, url, powerHookJson, new TypeReference<PowerHookUploadResponse>(){}, listener, errorListener);
        return jsonObjectRequest;
    }

    private String getPowerHookJson() throws JsonProcessingException {

        Map<String, PowerHookVariable> variableMap = PowerHookManager.getAllVariables();
        Map<String, PowerHookBlock> blockMap = PowerHookManager.getAllBlocks();
        
        String appId = getService().getConfiguration().getAppId();
        // The upload uses the state's upload device id, while the callback later uses getDeviceId,
        // a separate value.
        String deviceId = getService().getState().getUploadDeviceId();
        String appVersionId = "2";
        
        String powerHooks = JsonConfig.getMapper().writeValueAsString(
                new PowerHookUpload(variableMap, blockMap, appId, deviceId, appVersionId));
        return powerHooks;
    }

    public class PowerHookUploadErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(VolleyError error) {
            ArtisanDebug.e("Error uploading PowerHooks to Artisan", error);
        }
    }
    
    public class PowerHookUploadSuccessListener implements Response.Listener<PowerHookUploadResponse> {

        private ArtisanMessage originalMessage;

        public PowerHookUploadSuccessListener(ArtisanMessage message) {
            this.originalMessage = message;
        }

        @Override
        public void onResponse(PowerHookUploadResponse response) {
            // Calls through the enclosing instance, so the callback uses the service state current
            // at response time, not at request time.
            RetrieveConfigurationsARImpl.this.sendCallbackMessage(originalMessage, response.getMap());
        }
    }

    private void sendCallbackMessage(ArtisanMessage message, Map<String, Object> payload) {
        String deviceId = getService().getState().getDeviceId();
        String appId = getService().getConfiguration().getAppId();
        // The configured app id overwrites any "app_id" the server returned. The map is the fresh
        // one from getMap, so writing to it is fine.
        payload.put("app_id", appId);
        String callbackMessage = OutboundMessageManager.buildCallbackMessage(message, payload, deviceId);
        getService().getMessageManager().sendMessage(callbackMessage);
    }

}
