package com.dorvilor.network;

import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.state2.ArtisanState;

/**
 *
 * Builds properly constructed url strings for the different api servers used by Artisan SDK
 *
 * template replacements
 * {app_id}
 * {api_version}
 * {auth_token}
 *
 *
 */
public final class ApiEndpoints {

    private final ArtisanConfiguration configuration;
    private final ArtisanState state;

    // url path template Strings for using in api urls
    private final String configSettingsPath = "/api/{api_version}/apps/{app_id}/config_settings.json";
    /**
     * The query string is part of the template and is substituted along with the path.
     */
    private final String everybodyPlaylistPath = "/api/{api_version}/apps/{app_id}/everybody_playlist.json?auth_token={auth_token}";
    private final String appPath = "/api/{api_version}/apps/{app_id}?auth_token={auth_token}";


    public ApiEndpoints(final ArtisanConfiguration configuration, final ArtisanState state) {
        this.configuration = configuration;
        this.state = state;
    }

    public final String getConfigSettingsUrl () {
        return configuration.buildApiUrl(buildUrl(configSettingsPath));
    }

    public final String getEverybodyPlaylistUrl () {
        return configuration.buildApiUrl(buildUrl(everybodyPlaylistPath));
    }
    /**
     *
     * get the url to query for the app
     */
    public final String getAppUrl () {
        return configuration.buildApiUrl(buildUrl(appPath));
    }

    /**
     * Unlike the other URLs this one skips buildApiUrl; it is the reflector base URL with the reflector
     * path appended.
     */
    public final String getReflectorUrl() {
        String reflectorBaseUrl = configuration.getReflectorBaseUrl();
        String url = reflectorBaseUrl+"/api/reflector";
        return url;
    }

    /**
     * The power hook registry is uploaded to the config settings of the app.
     */
    public final String getPowerHooksUrl() {
        return getConfigSettingsUrl();
    }

    /**
     * Screens being edited go to the reflector.
     */
    public final String getScreenUploadUrl() {
        return getReflectorUrl();
    }

    /**
     * The app icon is put on the app itself.
     */
    public final String getAppIconUploadUrl() {
        return getAppUrl();
    }

    public final String getEverybodyPlaylistUrlEndpoint() {
        return getEverybodyPlaylistUrl();
    }

    /**
     * Combines a url template with the appId, apiVersion and auth token to get a properly constructed url string
     *
     * @param template the url template
     * @return A String containing the url
     */
    private String buildUrl(final String template) {

        // Every template here contains {app_id}; {api_version} is always replaced with "2".
        String s = template.replace("{app_id}", configuration.getAppId());
        s = s.replace("{api_version}", "2");

        // Only the playlist and app paths carry an auth token, taken from the state.
        if (s.contains("{auth_token}")) {
            s = s.replace("{auth_token}", state.getAuthToken());
        }

        return s;
    }
}
