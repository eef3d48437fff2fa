/*
 * Holds an app id and app version in one lazily created shared instance, and getInstance returns
 * that same object on every call. appVersion can be set but has no getter here.
 */
package com.dorvilor.appinfo;

public final class ConfigStore {
	private String appId;
	private String appVersion;

	public static ConfigStore getInstance() {
		return SingletonHolder.INSTANCE;
	}

	public final String getAppId() {
		return this.appId;
	}

	public final void setAppId(String appId) {
		this.appId = appId;
	}

	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

	private static final class SingletonHolder {
		private static final ConfigStore INSTANCE = new ConfigStore();
	}
}
