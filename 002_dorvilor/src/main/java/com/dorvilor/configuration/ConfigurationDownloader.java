package com.dorvilor.configuration;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Timer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Responsible for downloading the configuration from the Artisan Server
 */
public final class ConfigurationDownloader {
    /**
     * Keep reference to Service to make requests and store config
     */
    private IArtisanService service;

    /**
     * Holds the retry timer for the pending download, or null when no retry is pending. At most
     * one exists, because every schedule cancels the old one first.
     */
    private Timer timer;

    /**
     * Create configuration downloader bound to supplied service
     * @param service bound service
     */
    public ConfigurationDownloader(final IArtisanService service) {
        this.service = service;
        
    }

    /**
     * Requests the configuration from the server unless the SDK is permanently disabled; the result is handled by the listeners
     */
    public final void downloadConfiguration() {
        // Any pending retry is cancelled first, so a direct call replaces it rather than adding a
        // second download.
        this.cancelScheduledDownload();

        // When permanently disabled, no request is sent and no retry is scheduled.
        if (!this.service.getState().isPermanentlyDisabled()) {
            final ArtisanConfiguration config = this.service.getConfiguration();

            // With config version "1" this gives base + "/api/2/apps/1/configuration".
            final String url = config.withBaseUrl("/api/") + "2/apps/" + config.getConfigVersion() + "/configuration";

            JsonObjectRequest request = new JsonObjectRequest(url, new ResponseListener(), new ErrorListener());
            this.service.getRequestQueue().add(request);
        } else {
            ArtisanDebug.d("", "Configuration update not requested due to permanent disabled property in ArtisanConfiguration");
        }
    }

    /**
     * Stop the scheduled download, if any
     */
    private void cancelScheduledDownload() {
        if (null != this.timer) {
            this.timer.cancel();
            this.timer = null;
        }
    }

    /**
     * Error listener that schedules another download
     */
    public final class ErrorListener implements Response.ErrorListener {
        @Override
        public void onErrorResponse(final VolleyError error) {
            ArtisanDebug.e("Error downloading  Artisan Configuration: " + error.getMessage());

            // The old timer is cancelled before a new one is made, so repeated errors never leave
            // two retries pending.
            cancelScheduledDownload();

            timer = new Timer();
            // The delay is 10 * 60 * 1000 = 600,000 ms, or 10 minutes. The logged 10 below must
            // match.
            timer.schedule(new ScheduledDownloadTask(ConfigurationDownloader.this), 10 * 60 * 1000);
            ArtisanDebug.d("", String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", 10));
        }
    }

    /**
     * Response listener that applies the downloaded configuration
     */
    public final class ResponseListener implements Response.Listener {
        /**
         * Update the service state and configuration from the response, or schedule another download if it can't be parsed
         * @param response server response
         */
        @Override
        public void onResponse(final Object response) {
            // Assumes the response is a JSONObject, and a cast failure here is not caught.
            final JSONObject object = (JSONObject) response;

            final ConfigurationDownloader downloader = this.getDownloader();
            final ArtisanState state = downloader.service.getState();
            
            // Keys are read in order. A missing or non-boolean key throws, which leaves earlier
            // fields updated and later ones unchanged, and skips the analytics update.
            try {
                state.setActive(object.getBoolean("active"));
                state.setGestureEnabled(object.getBoolean("enable_gesture"));
                state.setPermanentlyDisabled(object.getBoolean("permanently_disabled"));

                final ArtisanConfiguration config = downloader.service.getConfiguration();
                config.setAnalyticsAlwaysOn(object.getBoolean("analytics_always_on"));
                config.setTwoFactorEnabled(object.getBoolean("two_factor_enabled"));

                // This runs only after all five values parsed.
                downloader.service.getAnalyticsManager().onConfigurationUpdated();

            } catch (JSONException exception) {
                ArtisanDebug.e("There was an error parsing Artisan Configuration: " + object.toString());

                // A parse failure is retried after the same 10-minute delay as a network error.
                downloader.cancelScheduledDownload();
                
                downloader.timer = new Timer();
                downloader.timer.schedule(new ScheduledDownloadTask(downloader), 10 * 60 * 1000);

                ArtisanDebug.d("", String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", 10));
            }
        }

        /**
         * Returns instance of parent Configuration Downloader
         * @return parent instance
         */
        private ConfigurationDownloader getDownloader() {
            return ConfigurationDownloader.this;
        }
    }
}
