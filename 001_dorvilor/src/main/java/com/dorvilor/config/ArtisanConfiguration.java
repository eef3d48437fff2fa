package com.dorvilor.config;

import android.content.Context;

import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

/**
 * A class that will be used to store almost all maintainable configuration properties.
 * 
 */
public final class ArtisanConfiguration {
	
	/*
	 * Fields
	 */
	private String appId = "1";
	private boolean trackingEnabled;
	private boolean debugLogging;
	private String sdkVersion = "1.0";
	private String staticContentBaseUrl;
	private String apiBaseUrl;
	private String messageBaseUrl;

	private String messageApiBaseUrl;
	private String reflectorBaseUrl;
	private Context context;
	private boolean analyticsAlwaysOn;

	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

	private boolean crashReportingEnabled;

	/**
	 * Whether the app is enabled; true by default.
	 */
	private boolean appEnabled;

	private boolean twoFactorEnabled;

	/*
	 * Constructor
	 */
	public ArtisanConfiguration(IArtisanService aArtisanService) {
		// Defaults: tracking, debug logging, always-on analytics and crash reporting are off, and the
		// app is enabled.
		trackingEnabled=false;
		debugLogging=false;
		analyticsAlwaysOn=false;
		appEnabled=true;
		crashReportingEnabled=false;
		// Only the context is kept; the service itself is not stored.
		this.context = aArtisanService.getContext();
	}
	
	/*
	 * Public Methods
	 */
	public String getSdkVersion() {
		return sdkVersion;
	}
	public void setSdkVersion(String sdkVersion) {
		this.sdkVersion = sdkVersion;
	}

	public String getAppId() {
		return appId;
	}

	public void setAppId(String appId) {
		this.appId = appId;
	}

	public boolean isTrackingEnabled() {
		return trackingEnabled;
	}

	public void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}

	public void setDebugLogging(boolean debugLogging) {
		this.debugLogging = debugLogging;
		// Enabling also forces ArtisanDebug.logLevel to 0. Disabling does not restore the previous
		// level.
		if (debugLogging) {
			ArtisanDebug.enableArtisanLog();
			// Go ahead and turn on debugging
			ArtisanDebug.logLevel = 0;
		} else {
			ArtisanDebug.disableArtisanLog();
		}
	}

	public String getApiBaseUrl() {
		return apiBaseUrl;
	}

	public void setApiBaseUrl(String apiBaseUrl) {
		this.apiBaseUrl = apiBaseUrl;
	}

	public void setMessageApiBaseUrl(String messageApiBaseUrl) {
		this.messageApiBaseUrl = messageApiBaseUrl;
	}

	public void setMessageBaseUrl(String messageBaseUrl) {
		this.messageBaseUrl = messageBaseUrl;
	}

	public void setStaticContentBaseUrl(String staticContentBaseUrl) {
		this.staticContentBaseUrl = staticContentBaseUrl;
	}

	public void setCrashReportingEnabled(boolean crashReportingEnabled) {
		this.crashReportingEnabled = crashReportingEnabled;
	}
	/**
	 * Indicates whether the app is enabled.
	 * 
	 * @return true or false
	 */
	public boolean isAppEnabled() {
		return this.appEnabled;
	}

	public void setAppEnabled(boolean appEnabled) {
		this.appEnabled = appEnabled;
	}

	public boolean isAnalyticsAlwaysOn() {
		return this.analyticsAlwaysOn;
	}
	public void setAnalyticsAlwaysOn(boolean analyticsAlwaysOn) {
		this.analyticsAlwaysOn = analyticsAlwaysOn;
	}

	/**
	 * Generate a fully qualified url on the Artisan message host
	 * 
	 * @param subPath Sub path on the message host
	 * 
	 * @return Fully qualified url.
	 */
	public String buildMessageUrl(String subPath) {
		// Plain concatenation with no separator added: base "host" and subPath "/x" give "host/x". A
		// null base gives "null/x".
		return String.format("%s%s", this.messageBaseUrl, subPath);
	}

	/**
	 * Generate a fully qualified url for the Artisan API. This string must contain the leading '/'
	 * 
	 * @param api Fully formed API from the root /api/
	 * 
	 * @return Fully qualified url.
	 */
	public String buildApiUrl(String api) {
		// Same rule: the login passes "/api/2/tokens.json", which is appended to apiBaseUrl
		// exactly as given.
		return String.format("%s%s", apiBaseUrl, api);
	}

	public void setAnalyticsProperty(ArtisanConfigOption.AnalyticsProperty aAnalyticsProperty) {
		this.analyticsProperty = aAnalyticsProperty;
	}

	public ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
		return analyticsProperty;
	}

    /**
     * Returns the reflector base URL.
     * @return the reflector base URL
     */
    public String getReflectorBaseUrl() {
        return reflectorBaseUrl;
    }

    public void setReflectorBaseUrl(String reflectorBaseUrl) {
        this.reflectorBaseUrl = reflectorBaseUrl;
    }

    public void setTwoFactorEnabled(boolean twoFactorEnabled) {
        this.twoFactorEnabled = twoFactorEnabled;
    }

    /*
     * The names the 2.4.0 code uses for the members above.
     */
    public String getApiVersion() {
        return getSdkVersion();
    }

    /**
     * The app id; it fills {app_id} in the API paths.
     */
    public String getConfigVersion() {
        return getAppId();
    }

    public String withBaseUrl(String path) {
        return buildApiUrl(path);
    }

    /**
     * The messaging host followed by the path.
     */
    public String withApiUrl(String path) {
        return buildMessageUrl(path);
    }

    public String getAppKey() {
        return getReflectorBaseUrl();
    }

    public boolean isRemoteConfigEnabled() {
        return isAppEnabled();
    }


}
