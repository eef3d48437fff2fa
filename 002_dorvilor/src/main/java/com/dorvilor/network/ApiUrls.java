/*
 * Builds request URLs from path templates. Each public getter except the reflector one passes a
 * template through resolveUrl, which fills its placeholders from the configuration and the state,
 * and then hands the relative path to configuration.withBaseUrl. The reflector URL skips template
 * resolution and appends a fixed path to the app key.
 */
package com.dorvilor.network;

import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.state2.ArtisanState;

public final class ApiUrls {
    private final ArtisanState state;
    private final String configSettingsUrl = "/api/{api_version}/apps/{app_id}/config_settings.json";
    private final String playlistUrl = "/api/{api_version}/apps/{app_id}/everybody_playlist.json?auth_token={auth_token}";
    private final String appUrl = "/api/{api_version}/apps/{app_id}?auth_token={auth_token}";
    private final String tokensUrl = "/api/{api_version}/tokens.json";
    
    private final ArtisanConfiguration configuration;
    
    public ApiUrls(ArtisanConfiguration configuration, ArtisanState state) {
        this.configuration = configuration;
        this.state = state;
    }
    
    
    public final String getConfigSettingsUrl() {
        String url = resolveUrl(configSettingsUrl);
        return configuration.withBaseUrl(url);
    }
    
    public final String getPlaylistUrl() {
        String url = resolveUrl(playlistUrl);
        return configuration.withBaseUrl(url);
    }

    
    /**
     * Replaces {app_id} with the configuration's config version and {api_version} with the literal
     * 2. The auth token is read from state only when the template contains {auth_token}, so the
     * config-settings and tokens paths never ask for it. For example, the tokens template becomes
     * /api/2/tokens.json.
     */
    private String resolveUrl(String urlPattern) {
        // Resolve variables
        String url = urlPattern.replace("{app_id}", configuration.getConfigVersion());
        url = url.replace("{api_version}", "2");
        
        if (url.contains("{auth_token}")) {
            url = url.replace("{auth_token}", state.getAuthToken());
        }
        
        return url;
    }


    public final String getAppUrl() {
        String url = resolveUrl(appUrl);
        return configuration.withBaseUrl(url);
    }


    public final String getReflectorUrl() {
       return configuration.getAppKey() + "/api/reflector";
    }


    public final String getTokensUrl() {
        String url = resolveUrl(tokensUrl);
        return configuration.withBaseUrl(url);
    }
    
    

}
