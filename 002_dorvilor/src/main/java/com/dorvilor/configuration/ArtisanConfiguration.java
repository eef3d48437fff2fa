/*
 * Mutable settings object for the SDK. It holds version strings, server URLs, identifiers and
 * feature flags, each with its own setter, and starts from fixed defaults. The only Android state
 * it keeps is the Context it takes from the service at construction. URL building joins the stored
 * base or API URL with a path by plain string formatting, so callers must supply every separator
 * themselves.
 */
package com.dorvilor.configuration;

import android.content.Context;

import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;

public final class ArtisanConfiguration {
    /**
     * Defaults below hold until a setter runs: tracking off, analytics always on and remote config
     * on.
     */
    private String apiVersion = "1.0";
    private String configVersion = "1";
    private boolean trackingEnabled = false;
    /**
     * Null until setBaseUrl runs; String.format then renders it as the text null in front of any
     * path passed to withBaseUrl.
     */
    private String baseUrl;
    private String apiUrl;
    private String installId;
    private String deviceId;
    /**
     * Set false again by the constructor, which matches the default for a boolean field.
     */
    private boolean offlineMode;
    private boolean analyticsAlwaysOn = true;
    private boolean remoteConfigEnabled = true;
    private ArtisanConfigOption.AnalyticsProperty analyticsProperty;
    private String appKey;
    /**
     * Taken from the service once in the constructor; it has no setter, so it stays bound to that
     * service's context.
     */
    private Context context;
    private boolean twoFactorEnabled;

    /**
     * Requires a non-null service, since its context is read immediately; all other fields keep
     * their declared defaults.
     */
    public ArtisanConfiguration(final IArtisanService service) {
        this.offlineMode = false;
        this.context = service.getContext();
    }

    public final String getApiVersion() {
        return apiVersion;
    }

    public final void setApiVersion(String apiVersion) {
        this.apiVersion = apiVersion;
    }

    public final String getConfigVersion() {
        return configVersion;
    }

    public final void setConfigVersion(String configVersion) {
        this.configVersion = configVersion;
    }

    public final boolean isTrackingEnabled() {
        return trackingEnabled;
    }

    public final void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public final String getBaseUrl() {
        return baseUrl;
    }

    public final void setBaseUrl(String baseUrl) {
        this.baseUrl = baseUrl;
    }
    
    public final void setDeviceId(String deviceId) {
        this.deviceId = deviceId;
    }

    public final void setApiUrl(String apiUrl) {
        this.apiUrl = apiUrl;
    }

    public final void setInstallId(String installId) {
        this.installId = installId;
    }

    public final void setOfflineMode(boolean offlineMode) {
        this.offlineMode = offlineMode;
    }

    public final boolean isRemoteConfigEnabled() {
        return remoteConfigEnabled;
    }

    public final void setRemoteConfigEnabled(boolean remoteConfigEnabled) {
        this.remoteConfigEnabled = remoteConfigEnabled;
    }

    public final boolean isAnalyticsAlwaysOn() {
        return analyticsAlwaysOn;
    }

    public final void setAnalyticsAlwaysOn(boolean analyticsAlwaysOn) {
        this.analyticsAlwaysOn = analyticsAlwaysOn;
    }

    /**
     * Joins apiUrl and path with nothing between them, so an apiUrl of "/root" and a path of "/v1"
     * give "/root/v1", while a missing slash runs the two parts together.
     */
    public final String withApiUrl(String path) {
        return String.format("%s%s", apiUrl, path);
    }

    /**
     * Same plain joining as withApiUrl, using baseUrl as the prefix.
     */
    public final String withBaseUrl(String path) {
        return String.format("%s%s", baseUrl, path);
    }

    public final void setAnalyticsProperty(ArtisanConfigOption.AnalyticsProperty analyticsProperty) {
        this.analyticsProperty = analyticsProperty;
    }

    public final ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
        return analyticsProperty;
    }

    public final String getAppKey() {
        return appKey;
    }

    public final void setAppKey(final String appKey) {
        this.appKey = appKey;
    }
    
    /**
     * The two-factor flag starts false, as a boolean field with no initializer.
     */
    public final void setTwoFactorEnabled(boolean twoFactorEnabled) {
        this.twoFactorEnabled = twoFactorEnabled;
    }

    public final boolean isTwoFactorEnabled() {
        return twoFactorEnabled;
    }
}
