/*
 * Mutable holder of the startup options that ArtisanManager applies once, on its first start:
 * host:port strings for the API, messaging, messaging API, static content and reflector endpoints,
 * plus flags for remote logs, gestures, debug logs, crash reporting, push and user info
 * collection. Any endpoint left null is replaced by a built-in default in
 * ArtisanManager.startWithOptions. A null analytics property is replaced there by one with
 * analytics enabled and the engine taken from ArtisanConstants. The nested AnalyticsProperty
 * groups the analytics settings and is handed to the configuration as one object. No setter checks
 * its argument.
 */
package com.dorvilor.manager;

public class ArtisanConfigOption {

	private boolean remoteLogs;
	/**
	 * Each endpoint string stays null unless set, and the manager then falls back to its own
	 * default URL for that endpoint.
	 */
	private String apiHostPort;
	private String messageHostPort;
	private String messageAPIHostPort;
	private String staticContentHostPort;
	private String reflectorHostPort;
	/**
	 * The manager copies this into ArtisanState as gestureForced, which turns the gesture on in
	 * isGestureActive unless the never flag is also set.
	 */
	private boolean overrideEnableArtisanGesture;
	/**
	 * In ArtisanState.isGestureActive this wins over both the forced flag and the runtime
	 * override.
	 */
	private boolean neverEnableArtisanGesture;
	private boolean debugLogs;
	private boolean crashReporting;
	private boolean pushEnabled;
	private String pushSenderId;
	/**
	 * Unlike every other flag here this starts true; the manager passes it to the configuration's
	 * setAppEnabled, so a new option object leaves the app enabled.
	 */
	private boolean collectUserInfo = true;
	/**
	 * Null until set; the manager then builds a default property before copying it into the
	 * configuration.
	 */
	private AnalyticsProperty analyticsProperty;


	/**
	 * The getter name is singular while the field and setter are plural; the manager reads it to
	 * set the configuration's tracking flag.
	 */
	public boolean isRemoteLog() {
		return this.remoteLogs;
	}


	public void setRemoteLogs(final boolean remoteLogs) {
		this.remoteLogs = remoteLogs;
	}


	public String getApiHostPort() {
		return this.apiHostPort;
	}


	public void setApiHostPort(final String apiHostPort) {
		this.apiHostPort = apiHostPort;
	}


	public String getMessageHostPort() {
		return this.messageHostPort;
	}


	public void setMessageHostPort(final String messageHostPort) {
		this.messageHostPort = messageHostPort;
	}


	public String getMessageAPIHostPort() {
		return this.messageAPIHostPort;
	}


	public void setMessageAPIHostPort(final String messageAPIHostPort) {
		this.messageAPIHostPort = messageAPIHostPort;
	}


	public String getStaticContentHostPort() {
		return this.staticContentHostPort;
	}


	public void setStaticContentHostPort(final String staticContentHostPort) {
		this.staticContentHostPort = staticContentHostPort;
	}

	public boolean isOverrideEnableArtisanGesture() {
		return this.overrideEnableArtisanGesture;
	}

	public void setOverrideEnableArtisanGesture(final boolean overrideEnableArtisanGesture) {
		this.overrideEnableArtisanGesture = overrideEnableArtisanGesture;
	}

	public boolean isDebugLogs() {
		return this.debugLogs;
	}

	public void setDebugLogs(final boolean debugLogs) {
		this.debugLogs = debugLogs;
	}

	public boolean isCrashReporting() {
		return this.crashReporting;
	}

	public void setCrashReporting(final boolean crashReporting) {
		this.crashReporting = crashReporting;
	}

	public boolean isCollectUserInfo() {
		return this.collectUserInfo;
	}

	public void setCollectUserInfo(final boolean collectUserInfo) {
		this.collectUserInfo = collectUserInfo;
	}

	public boolean isNeverEnableArtisanGesture() {
		return this.neverEnableArtisanGesture;
	}

	public void setNeverEnableArtisanGesture(final boolean neverEnableArtisanGesture) {
		this.neverEnableArtisanGesture = neverEnableArtisanGesture;
	}

	public boolean isPushEnabled() {
		return this.pushEnabled;
	}

	public void setPushEnabled(final boolean pushEnabled) {
		this.pushEnabled = pushEnabled;
	}

	/**
	 * The sender id push registration uses; push stays off while it is null.
	 */
	public String getPushSenderId() {
		return this.pushSenderId;
	}

	public void setPushSenderId(final String pushSenderId) {
		this.pushSenderId = pushSenderId;
	}

	/**
	 * The engine choices that AnalyticsProperty.engineType can hold.
	 */
	public enum AnalyticsEngineType {
		ARTISAN_ANALYTICS_ENGINE, GOOGLE_ANALYTICS_ENGINE
	}

	/**
	 * Static, so it can be built without an enclosing option object, as the manager does before
	 * attaching it with setAnalyticsProperty.
	 */
	static public class AnalyticsProperty {
		private boolean analyticsEnabled;
		private boolean debugEnabled;
		private int sampleRate;
		private int dispatchPeriod;
		private String serverURL;
		/**
		 * Null after a plain constructor; the manager's default property fills it from
		 * ArtisanConstants.analyticsEngine.
		 */
		private AnalyticsEngineType engineType;
		/**
		 * Starts at 5000 unless setTracerDelay changes it, while sampleRate and dispatchPeriod
		 * start at zero.
		 */
		private long tracerDelay = 5000;
		private boolean anonymizeIPEnabled;


		public boolean isAnonymizeIPEnabled() {
			return this.anonymizeIPEnabled;
		}


		public void setAnonymizeIPEnabled(final boolean anonymizeIPEnabled) {
			this.anonymizeIPEnabled = anonymizeIPEnabled;
		}


		public boolean isAnalyticsEnabled() {
			return this.analyticsEnabled;
		}


		public void setAnalyticsEnabled(final boolean isAnalyticsEnabled) {
			this.analyticsEnabled = isAnalyticsEnabled;
		}


		public boolean isDebugEnabled() {
			return this.debugEnabled;
		}


		public void setDebugEnabled(final boolean debugEnabled) {
			this.debugEnabled = debugEnabled;
		}


		public AnalyticsEngineType getEngineType() {
			return this.engineType;
		}


		/**
		 * The setter name differs from getEngineType, but both act on engineType.
		 */
		public void setAnalyticsEngineType(final AnalyticsEngineType engine) {
			this.engineType = engine;
		}


		public int getSampleRate() {
			return this.sampleRate;
		}


		public void setSampleRate(final int sampleRate) {
			this.sampleRate = sampleRate;
		}


		public int getDispatchPeriod() {
			return this.dispatchPeriod;
		}


		public void setDispatchPeriod(final int dispatchPeriod) {
			this.dispatchPeriod = dispatchPeriod;
		}


		public String getServerURL() {
			return this.serverURL;
		}


		public void setServerURL(final String serverURL) {
			this.serverURL = serverURL;
		}


		public long getTracerDelay() {
			return this.tracerDelay;
		}


		public void setTracerDelay(final long delay) {
			this.tracerDelay = delay;
		}

	}


	public AnalyticsProperty getAnalyticsProperty() {
		return this.analyticsProperty;
	}


	public void setAnalyticsProperty(final AnalyticsProperty analyticsProperty) {
		this.analyticsProperty = analyticsProperty;
	}


	/**
	 * Unlike the other endpoints, a null value is replaced by writing the default back into this
	 * object, so after start this getter returns the default.
	 */
	public String getReflectorHostPort() {
		return this.reflectorHostPort;
	}


	public void setReflectorHostPort(final String reflectorHostPort) {
		this.reflectorHostPort = reflectorHostPort;
	}

}
