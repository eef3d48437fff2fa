/*
 * Process-wide singleton holding the device id and app key. The nested Holder class creates the
 * single instance lazily, on the first getInstance call.
 */
package com.dorvilor.state;

public final class ArtisanState {
	private String deviceId;
	private String appKey;

	private static final class Holder {
		private static final ArtisanState instance = new ArtisanState();
	}

	public static ArtisanState getInstance() {
		return Holder.instance;
	}

	public final String getAppKey() {
		return appKey;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final void setDeviceId(String newDeviceId) {
		deviceId = newDeviceId;
	}
}
