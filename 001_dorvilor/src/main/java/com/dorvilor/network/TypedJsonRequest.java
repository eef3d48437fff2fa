/*
 * Volley request that sends a JSON string body and maps the response onto any Jackson type,
 * including generic ones such as a list of a model class, using the shared JsonConfig mapper. Each
 * request also carries one header naming the SDK version, the platform and the Android release.
 */
package com.dorvilor.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.JsonRequest;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.HashMap;
import java.util.Map;

/**
 * A Volley JsonRequest that deserializes the JSON response with a Jackson
 * <code>TypeReference</code> instead of a <code>Class</code>.
 * 
 */

public final class TypedJsonRequest<T> extends JsonRequest<T> {
    
    private TypeReference<T> typeReference;

    public TypedJsonRequest(int method, String url, String requestBody,
            TypeReference<T> typeReference, Response.Listener<T> listener,
            Response.ErrorListener errorListener) {
        super(method, url, requestBody, listener,
                errorListener);
        this.typeReference = typeReference;
    }

    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The bytes are decoded with the charset named in the response headers before parsing.
            String jsonString = new String(response.data,
                    HttpHeaderParser.parseCharset(response.headers));
            ArtisanDebug.d("Response contains this json: " + jsonString);
 
            ObjectMapper mapper = JsonConfig.getMapper();
            // Cache headers are taken from the same response, so Volley can cache the parsed
            // result.
            return Response.success(
                    mapper.readValue(jsonString, typeReference),
                    HttpHeaderParser.parseCacheHeaders(response));
        }
        catch (Exception e) {
            // Any failure, in decoding or in mapping, becomes a ParseError delivered to the error
            // listener instead of being thrown.
            return Response.error(new ParseError(e));
        }
    }

    /**
     * Passing some request headers
     * */
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {

        // A new map is built on each call, so only this header is sent; its value reads, for
        // example, 2.1.2;Android;13.
        HashMap<String, String> headers = new HashMap<String, String>();
        String appInfo= String.format("%s;%s;%s", "2.1.2","Android",Build.VERSION.RELEASE);
        headers.put("Artisan-SDK-OS-Version",appInfo);
        ArtisanDebug.d("attaching Artisan headers " + headers);
        return headers;
    } 
}
