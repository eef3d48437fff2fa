// Stand-in for the Google Cloud Messaging client, which is not served as a plain jar: only the
// members push.PushRegistrar calls. No server is contacted; register() derives the registration
// id from the sender ids and the application's package name, and unregister() forgets it.
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

public class GoogleCloudMessaging {

    private static GoogleCloudMessaging instance;

    private final String packageName;
    private String registrationId;

    private GoogleCloudMessaging(Context context) {
        this.packageName = context.getPackageName();
    }

    public static synchronized GoogleCloudMessaging getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleCloudMessaging(context);
        }
        return instance;
    }

    public synchronized String register(String... senderIds) throws IOException {
        String key = packageName + ":" + String.join(",", senderIds);
        // Never fails here, and the same package and sender ids always give the same id; the real
        // client makes a network call and throws IOException when registration fails.
        registrationId = UUID.nameUUIDFromBytes(key.getBytes(StandardCharsets.UTF_8)).toString();
        return registrationId;
    }

    public synchronized void unregister() throws IOException {
        registrationId = null;
    }
}
