/*
 * Parses a push message's JSON text once, in the constructor, into fields the getters only read.
 * It uses Jackson's path lookups, so absent keys fall back to defaults instead of failing. A
 * nested payload object becomes a Payload, and inside it a powerHookAction object becomes a
 * PowerHookAction whose parameters are converted to a map; hasPowerhook tells whether both levels
 * were present. Parse errors are logged, not thrown, so callers always get an instance and must
 * expect null ids and zero numbers.
 */
package com.dorvilor.push;

import com.dorvilor.json.JsonConfig;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * A push message, parsed from the raw JSON text that the push service delivers. The push, campaign
 * and variation ids are read under the names the SDK reports them back with (ARTPID,
 * ARTISAN_CAMPAIGN_ID, ARTISAN_CAMPAIGN_VARIATION_ID), the rest under their getters' names, e.g.
 * {"ARTPID": "p1", "ARTISAN_CAMPAIGN_ID": "c1", "ARTISAN_CAMPAIGN_VARIATION_ID": "v1", "ttl": 3600, "alert": "Hi",
 * "ticker": "Hi", "title": "Sale", "text": "Today only", "notificationId": 7, "autoCancel": true,
 * "launchActivity": false, "payload": {"shouldLaunch": false, "powerHookAction":
 * {"powerHookBlockId": "b1", "powerHookBlockParameters": {"k": "v"}}}}.
 * The raw text is kept, so the message can travel in an intent extra and be parsed again.
 */
public final class ArtisanPushMessage {

    /**
     * Kept exactly as passed, even when parsing fails.
     */
    private final String rawMessage;
    private String pushId;
    private String campaignId;
    private String variationId;
    /**
     * How long the campaign counts for the device, in seconds.
     */
    private int ttl;
    private String alert;
    private String ticker;
    private String title;
    private String text;
    private int notificationId;
    /**
     * Initialised to true so a message that fails to parse still auto-cancels, matching the true
     * fallback used when the key is absent.
     */
    private boolean autoCancel = true;
    private boolean launchActivity;
    private Payload payload;

    /**
     * Text that is not JSON is logged and leaves every field but the raw message at its default.
     */
    public ArtisanPushMessage(String rawMessage) {
        // Stored before parsing, so getRawMessage works whatever the outcome.
        this.rawMessage = rawMessage;
        try {
            JsonNode json = JsonConfig.getMapper().readTree(rawMessage);
            // path returns a missing node for an absent key, and asText(null) turns that into
            // null; a number under the key comes back as its text.
            pushId = json.path("ARTPID").asText(null);
            campaignId = json.path("ARTISAN_CAMPAIGN_ID").asText(null);
            variationId = json.path("ARTISAN_CAMPAIGN_VARIATION_ID").asText(null);
            // asInt also parses numeric text, e.g. "3600" gives 3600; an absent or unparsable
            // value gives 0.
            ttl = json.path("ttl").asInt(0);
            alert = json.path("alert").asText(null);
            ticker = json.path("ticker").asText(null);
            title = json.path("title").asText(null);
            text = json.path("text").asText(null);
            notificationId = json.path("notificationId").asInt(0);
            autoCancel = json.path("autoCancel").asBoolean(true);
            launchActivity = json.path("launchActivity").asBoolean(false);
            // Only an object counts; a missing payload, or a string or array under that key,
            // leaves payload null.
            if (json.path("payload").isObject()) {
                payload = new Payload(json.path("payload"));
            }
        } catch (IOException e) {
            ArtisanDebug.e("ArtisanPush - ", "Could not parse push message: " + rawMessage, e);
        }
    }

    public String getRawMessage() {
        return rawMessage;
    }

    public String getPushId() {
        return pushId;
    }

    public String getCampaignId() {
        return campaignId;
    }

    public String getVariationId() {
        return variationId;
    }

    public int getTtl() {
        return ttl;
    }

    public String getAlert() {
        return alert;
    }

    public String getTicker() {
        return ticker;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }

    public int getNotificationId() {
        return notificationId;
    }

    public boolean isAutoCancel() {
        return autoCancel;
    }

    public boolean isLaunchActivity() {
        return launchActivity;
    }

    /**
     * True when the payload names a power hook block to run.
     */
    public boolean hasPowerhook() {
        // Both checks are needed, because a payload without a powerHookAction object has a null
        // action.
        return payload != null && payload.getPowerHookAction() != null;
    }

    /**
     * Null when the message has no payload.
     */
    public Payload getPayload() {
        return payload;
    }

    /**
     * What to do when the notification is opened. toString gives its JSON text.
     */
    public static final class Payload {
        private final String json;
        private final boolean shouldLaunch;
        private PowerHookAction powerHookAction;

        Payload(JsonNode node) {
            // Kept as Jackson's JSON text of the node, so toString gives the payload back as JSON,
            // e.g. {"shouldLaunch":false}.
            json = node.toString();
            // An absent or non-boolean value gives false, so the default is not to launch.
            shouldLaunch = node.path("shouldLaunch").asBoolean(false);
            if (node.path("powerHookAction").isObject()) {
                powerHookAction = new PowerHookAction(node.path("powerHookAction"));
            }
        }

        public boolean shouldLaunch() {
            return shouldLaunch;
        }

        /**
         * Null when no block is to run.
         */
        public PowerHookAction getPowerHookAction() {
            return powerHookAction;
        }

        @Override
        public String toString() {
            return json;
        }
    }

    /**
     * The power hook block to run, with the parameters it is handed.
     */
    public static final class PowerHookAction {
        private final String powerHookBlockId;
        private final Map<String, Object> powerHookBlockParameters;

        PowerHookAction(JsonNode node) {
            // Null when the block id is absent.
            powerHookBlockId = node.path("powerHookBlockId").asText(null);
            JsonNode parameters = node.path("powerHookBlockParameters");
            ObjectMapper mapper = JsonConfig.getMapper();
            // Jackson converts the object into plain Java values, e.g. {"k": "v"} becomes a map
            // from k to "v", and nested objects become maps. Anything else gives an empty map, so
            // the getter never returns null.
            powerHookBlockParameters = parameters.isObject()
                    ? mapper.convertValue(parameters, new TypeReference<Map<String, Object>>() { })
                    : new HashMap<String, Object>();
        }

        public String getPowerHookBlockId() {
            return powerHookBlockId;
        }

        public Map<String, Object> getPowerHookBlockParameters() {
            return powerHookBlockParameters;
        }
    }
}
