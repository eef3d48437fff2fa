package com.dorvilor.network;

import android.os.Build;

import com.dorvilor.a.k;
import com.dorvilor.a.n;
import com.dorvilor.network2.e;
import com.dorvilor.network2.i;
import com.dorvilor.locator.ServiceLocator;
import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

public final class JsonRequest<T> extends i<T> {
    private com.dorvilor.z.b<T> parser;

    
    public JsonRequest(int method, String url, String bodyContent, com.dorvilor.z.b<T> parser, n.b<T> listener, n.a errorListener) {
        super(method, url, (bodyContent == null) ? null : bodyContent, listener, errorListener);    
        this.parser = parser;
    }
    
    
    @SuppressWarnings("unchecked")
    @Override
    protected final n<T> a(com.dorvilor.a.i response) {
        try {
            String jsonString = new String(response.b, e.a(response.c));
            // Logs the whole response body.
            ArtisanDebug.d("Response contains this json: " + jsonString);
            ServiceLocator locator = ServiceLocator.getInstance();
            return (n<T>) n.a(locator.parse(jsonString, parser),  e.a(response));
        } catch (Exception ex) {
            // Any exception during decoding or parsing is returned wrapped in k through n.a, not
            // thrown.
            return (n<T>) n.a(new k(ex));
        }

    }
    
    
    @Override
    public final Map<String, String> h() throws com.dorvilor.a.a {
        Map<String, String> headers = new HashMap<>();
        // For example, "2.4.0;Android;13". The SDK version must match the value in the socket URL
        // and DeviceInfo.
        headers.put("Artisan-SDK-OS-Version", String.format("%s;%s;%s", "2.4.0", "Android", Build.VERSION.RELEASE) );
        ArtisanDebug.d("attaching Artisan headers " + headers);
        return headers;
    }
}
