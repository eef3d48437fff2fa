/*
 * Volley request that decodes the response body into T, using the shared Jackson mapper from
 * JsonConfig and a TypeReference supplied by the caller. It also sends one custom SDK header.
 * Volley passes the parsed result, or the wrapped error, to the listener or error listener given
 * to the constructor.
 */
package com.dorvilor.network;

import android.os.Build;

import com.android.volley.AuthFailureError;
import com.android.volley.NetworkResponse;
import com.android.volley.ParseError;
import com.android.volley.Response;
import com.android.volley.toolbox.HttpHeaderParser;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.core.type.TypeReference;

import java.util.HashMap;
import java.util.Map;

public final class JsonRequest<T> extends com.android.volley.toolbox.JsonRequest<T> {
    private TypeReference<T> parser;

    
    /**
     * bodyContent is handed to Volley's JsonRequest as the raw request body, and the TypeReference
     * is kept so that parsing can produce the exact generic type, such as a List of a model class.
     */
    public JsonRequest(int method, String url, String bodyContent, TypeReference<T> parser, Response.Listener<T> listener, Response.ErrorListener errorListener) {
        super(method, url, bodyContent, listener, errorListener);    
        this.parser = parser;
    }
    
    
    @Override
    protected final Response<T> parseNetworkResponse(NetworkResponse response) {
        try {
            // The charset for decoding the bytes is chosen from the response headers by
            // HttpHeaderParser, not fixed to one encoding.
            String jsonString = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            ArtisanDebug.d("Response contains this json: " + jsonString);
            // Cache headers parsed from the response are attached, so Volley's cache can store the
            // entry with its expiry data.
            return Response.success(JsonConfig.getMapper().readValue(jsonString, parser),  HttpHeaderParser.parseCacheHeaders(response));
        } catch (Exception ex) {
            // Any exception during decoding or parsing is returned wrapped in a ParseError through Response.error, not
            // thrown.
            return Response.error(new ParseError(ex));
        }

    }
    
    
    @Override
    public final Map<String, String> getHeaders() throws AuthFailureError {
        // A new map is built without calling the superclass. The header value joins three fields
        // with semicolons: the SDK version string, Android, and the device's OS release.
        Map<String, String> headers = new HashMap<>();
        headers.put("Artisan-SDK-OS-Version", String.format("%s;%s;%s", "2.4.0", "Android", Build.VERSION.RELEASE) );
        ArtisanDebug.d("attaching Artisan headers " + headers);
        return headers;
    }
}
