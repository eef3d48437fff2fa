package com.dorvilor.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;

import java.util.Calendar;
import java.util.Locale;
import java.util.UUID;

public final class DeviceInfo {

	private final String brand;
	private final String device;
	private final String manufacturer;
	private final String model;
	private final String product;
	private final String osVersion;
	private final String deviceType;// phone or tablet
	private final String osName;
	private final String language;
	private final String timezoneOffset;

	private String packageName;
	private String appVersionName;
	private String appLabel;
	private int appVersionCode;
	private String deviceId;
	private String advertisingId;
	private boolean freshInstall = false;
	private Boolean trackingEnabled;

	public DeviceInfo(Context context) {

		brand = Build.BRAND;
		device = Build.DEVICE;

		PrefsStore prefs = new PrefsStore(context);

		String prefsDeviceId = prefs.getString2("device_id", null);

		// generate new one if not available
		if (null == prefsDeviceId) {
			prefsDeviceId = UUID.randomUUID().toString();
			prefs.setString("device_id", prefsDeviceId);
			freshInstall = true;
		}

		deviceId = prefsDeviceId;

		manufacturer = Build.MANUFACTURER;
		model = Build.MODEL;
		product = Build.PRODUCT;
		osVersion = Build.VERSION.RELEASE;
		deviceType = (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ? "tablet"
				: "phone";
		osName = "Android";
		language = Locale.getDefault().getLanguage();
		Calendar cal = Calendar.getInstance();
		// Timezone offset in milliseconds
		int tzOffsetMillis = cal.get(Calendar.ZONE_OFFSET)
				+ cal.get(Calendar.DST_OFFSET);
		timezoneOffset = ((Integer) (tzOffsetMillis / (1000 * 60))).toString();

		// Application info
		ApplicationInfo appInfo = null;

		try {
			PackageManager packageManager = context.getPackageManager();

			PackageInfo packageInfo = packageManager.getPackageInfo(
					context.getPackageName(), PackageManager.GET_META_DATA);

			packageName = context.getPackageName();
			appVersionName = packageInfo.versionName;
			appVersionCode = packageInfo.versionCode;

			appInfo = packageManager.getApplicationInfo(packageInfo.packageName,
					0);
			final String appName = appInfo == null ? "Unknown"
					: packageManager.getApplicationLabel(appInfo).toString();
			appLabel = appName;

		} catch (PackageManager.NameNotFoundException nnfe) {
			nnfe.printStackTrace();
		}

	}

	public final boolean isFreshInstall() {
		return freshInstall;
	}

	public final void clearFreshInstall() {
		freshInstall = false;
	}

	public final String getLanguage2() {
		return language;
	}

	public final String getModel() {
		return model;
	}

	public final String getOsVersion() {
		return osVersion;
	}

	public final String getDeviceId() {
		return deviceId;
	}

	public final String getAppVersion() {
		return appVersionName;
	}

	public final String getOsName() {
		return osName;
	}

	public final String getDeviceType() {
		return deviceType;
	}

	public final CharSequence getAppLabel() {
		return appLabel;
	}

	public final boolean hasAdvertisingId() {
		return trackingEnabled != null && advertisingId != null;
	}

	public final void setTrackingEnabled(boolean trackingEnabled) {
		this.trackingEnabled = trackingEnabled;
	}

	public final String getTrackingStatus() {

		return ((trackingEnabled != null) && (trackingEnabled == true) ? "YES"
				: "NO");
	}

	public final String getAdvertisingId() {
		return advertisingId;
	}

	public final void setAdvertisingId(String advertisingId2) {
		advertisingId = advertisingId2;

	}

	public final String getTimezoneOffset() {
		return timezoneOffset;
	}

	public final String getPackageName() {
		return packageName;
	}

	public final String getVersionCode() {
		return Integer.toString(appVersionCode);
	}
}
