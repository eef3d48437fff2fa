/*
 * Handles GCM push registration for the app as a lazily created singleton. Toggles made through
 * setPushEnabled before start are queued and replayed in order once start has set the service,
 * context and preference store. start then checks Google Play Services and publishes the
 * push-enabled flag to the service's system info. It reuses the stored registration id unless that
 * id is empty or the stored app version or sender id differs; otherwise it clears the stored id
 * and registers on a background AsyncTask that saves and publishes the new id.
 */
package com.dorvilor.push;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.PrefsStore;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.util.ArrayList;
import java.util.List;

public final class PushRegistrar {
    /**
     * Set by start and read by the background task, which also creates gcm lazily and writes
     * registrationId.
     */
    IArtisanService service;
    Context context;
    GoogleCloudMessaging gcm;
    String registrationId;

    private PrefsStore preferences;
    private String appVersion;
    /**
     * False until start; while it is false, setPushEnabled queues toggles instead of applying
     * them.
     */
    private boolean initialized = false;
    private List<PendingToggle> pendingToggles = new ArrayList<>();

    private PushRegistrar() {

    }

    /**
     * One queued setPushEnabled value; as an inner class, each entry also refers to the registrar
     * that created it.
     */
    public final class PendingToggle {
        private boolean enabled;

        public PendingToggle(boolean enabled) {
            this.enabled = enabled;
        }

        public final boolean isEnabled() {
            return enabled;
        }

    }

    public final void start(IArtisanService service, String appVersion) {
        this.service = service;
        this.context = service.getContext();
        this.preferences = new PrefsStore(service.getContext());
        this.appVersion = appVersion;
        this.initialized = true;

        // applyPushEnabled needs preferences and service, so the replay can only happen after both
        // are set. Example: false then true queued before start leaves the stored preference true
        // and system info push disabled, until the check below recomputes the flag when push is
        // configured.
        for (PendingToggle toggle : pendingToggles) {
            applyPushEnabled(toggle.isEnabled());
        }

        // Dropping the replayed entries keeps a later start call from applying them again.
        pendingToggles = new ArrayList<>();

        // Without push enabled in the manager and a sender id, start stops after the replay.
        boolean pushServiceEnabled = ArtisanManager.ARTISAN_PUSH_ENABLED && ArtisanManager.ARTISAN_PUSH_SENDER_ID != null;

        if (pushServiceEnabled) {

            // Check if Google Play Service is installed in Device
            int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this.context);

            boolean playServicesEnabled = false;

            if (resultCode != ConnectionResult.SUCCESS) {

                // Check if Google Play Service is user recoverable
                if (GooglePlayServicesUtil.isUserRecoverableError(resultCode)) {
                    ArtisanDebug.d("ArtisanPush - ", "User needs to install Google Play Services.");
                } else {
                    ArtisanDebug.d("ArtisanPush - ", "This device does not support Push Notifications.");
                }
            } else {
                ArtisanDebug.i("ArtisanPush - ", "Play Services are enabled");
                playServicesEnabled = true;
            }

            // A device without Play Services reports push disabled even when the stored preference
            // is true.
            final boolean pushEnabled = playServicesEnabled && this.preferences.getBoolean("pushEnabledPreference");

            if (pushEnabled) {
                this.service.getSystemInfo().setPushEnabled(true);
            } else {
                this.service.getSystemInfo().setPushEnabled(false);
            }

            if (playServicesEnabled) {
                // Check if there is already an existing device registration
                String currentRegistrationId = this.preferences.getString("registrationId", "");

                // device registration is invalid if:
                // a) there is no existing registration Id
                // b) the app has been updated since the last registration
                boolean appwasUpdated = !this.preferences.getString("appVersion", "").equals(this.appVersion);

                // c) if an existing senderId is different from the current one
                boolean senderIdChanged = !this.preferences.getString("gcmSenderId", "").equals(ArtisanManager.ARTISAN_PUSH_SENDER_ID);

                // Example: a stored id exists, the stored version is "1.0" and the current one is
                // "1.1". appwasUpdated is then true, so the device registers again without
                // unregistering.
                boolean doRegistration = currentRegistrationId.isEmpty() || appwasUpdated || senderIdChanged;

                if (!doRegistration) {
                    ArtisanDebug.d("ArtisanPush - ", "Device registration " + currentRegistrationId);
                    Log.i("ArtisanPush - ", "Artisan Push Device Registration Id: " + currentRegistrationId);
                    this.service.getSystemInfo().setRegistrationId(currentRegistrationId);
                } else {
                    ArtisanDebug.d("ArtisanPush - ", "Need to register device");

                    // Clearing the id both in memory and in storage first means a failed
                    // background registration leaves no stale id. saveRegistration(null) also
                    // stamps the current version and sender id.
                    this.service.getSystemInfo().setRegistrationId(null); // clear the current registration id in memory
                    this.saveRegistration(null);

                    // Unregistering is needed only when an earlier id exists under a different
                    // sender. An app update alone just registers again.
                    final boolean unregisterFirst = !currentRegistrationId.isEmpty() && senderIdChanged;

                    // Register the device with the sender id in a background thread
                    AsyncTask<Void, Void, String> registrationTask = new AsyncTask<Void, Void, String>() {

                        @Override
                        protected String doInBackground(Void... params) {
                            return registerDevice();
                        }

                        // method for register the sender id to gcm
                        private String registerDevice() {
                            String message = "";
                            try {
                                if (gcm == null) {
                                    gcm = GoogleCloudMessaging.getInstance(context);
                                }

                                if (unregisterFirst) {
                                    // If the sender changed we must unregister first
                                    gcm.unregister();
                                    message = "Successfully unregistered device. Re-registering now... ";
                                }

                                // register blocks, which is why it runs in doInBackground. Any
                                // exception only appends its message, so the stored id stays
                                // cleared.
                                registrationId = gcm.register(ArtisanManager.ARTISAN_PUSH_SENDER_ID);
                                message += "Successful registration: " + registrationId;
                                saveRegistration(registrationId);
                                service.getSystemInfo().setRegistrationId(registrationId);
                                Log.i("ArtisanPush - ", "Artisan Push Device Registration Id: " + registrationId);
                            } catch (Exception ex) {
                                message += "Error: " + ex.getMessage();
                            }
                            // return result with message
                            return message;
                        }

                        @Override
                        protected void onPostExecute(String msg) {
                            ArtisanDebug.d("ArtisanPush - ", msg);
                        }
                    };
                    registrationTask.execute(null, null, null);
                }
            }
        }
    }

    /**
     * Save registration ID, app version and sender id to the preferences
     */
    protected final void saveRegistration(String registrationId) {
        // These stamps are what start compares on its next run to decide whether to register
        // again.
        this.preferences.setString("registrationId", registrationId);
        this.preferences.setString("appVersion", this.appVersion);
        this.preferences.setString("gcmSenderId", ArtisanManager.ARTISAN_PUSH_SENDER_ID);
    }

    /**
     * Holder idiom: the JVM creates INSTANCE once, on first access to this class.
     */
    private static final class InstanceHolder {
        private static final PushRegistrar INSTANCE = new PushRegistrar();
    }

    /**
     * Enables or disables push notifications on the device.
     */
    public static void setPushEnabled(final boolean enabled) {
        // Before start, preferences and service are null, so the toggle is queued rather than
        // applied.
        PushRegistrar instance = InstanceHolder.INSTANCE;
        if (instance.initialized) {
            instance.applyPushEnabled(enabled);
        } else {
            PushRegistrar.getInstance().pendingToggles.add(instance.new PendingToggle(enabled));
        }
    }

    public static PushRegistrar getInstance() {
        return InstanceHolder.INSTANCE;
    }

    /**
     * Persists the choice. Disabling also turns push off in system info at once, while enabling
     * only updates the stored preference, which start reads.
     */
    private void applyPushEnabled(boolean enabled) {
        this.preferences.setBoolean("pushEnabledPreference", enabled);

        if (!enabled) {
            this.service.getSystemInfo().setPushEnabled(false);
        }
    }
}
