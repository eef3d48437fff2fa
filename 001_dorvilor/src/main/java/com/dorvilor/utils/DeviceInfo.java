/*
 * Gathers device and app facts once, in the constructor, from the Android build constants,
 * resources, locale, calendar and package manager, and keeps them for the getters. A device id is
 * read from the library's shared preferences, or generated and saved there on first use, which
 * also raises the new-device flag that several getters report and clearNewDevice lowers.
 * Advertising id, tracking status, push registration id and push status start unset and are filled
 * later through setters; their status getters report "NO" until then.
 */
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

    private String deviceId;
    private String deviceType;
    private String platform;
    private String language;
    private String model;
    private String appVersion;
    private String osVersion;
    private String appName;

    private String device;
    private String brand;
    private String manufacturer;
    private String product;

    /**
     * Held only in memory and not saved, so a later instance built after the id exists starts
     * false.
     */
    private boolean newDevice;

    private final String osName;
    private final String timezoneOffset;
    private String packageName;
    private String appLabel;
    private int appVersionCode;
    private String advertisingId;
    private Boolean trackingEnabled;
    /**
     * The push registration id, reported as the device token; null while there is none.
     */
    private String registrationId;
    /**
     * Null until the push registrar has said whether push is enabled.
     */
    private Boolean pushEnabled;

    public DeviceInfo(final Context context) {

        newDevice = false;

        brand = Build.BRAND;
        device = Build.DEVICE;

        ArtisanPrefs artisanPrefs = new ArtisanPrefs(context);
        String retrievedID = artisanPrefs.getString("device_id");
        // Null means no id was ever stored, so a random UUID becomes the persistent id and this
        // instance counts as a new device, as on first launch or after the preferences are
        // cleared.
        if (retrievedID == null) {
            retrievedID = UUID.randomUUID().toString();
            artisanPrefs.putString("device_id", retrievedID);
            newDevice = true;
        }

        deviceId = retrievedID;
        manufacturer = Build.MANUFACTURER;
        model = Build.MODEL;
        product = Build.PRODUCT;

        osVersion = Build.VERSION.RELEASE;

        // Masking keeps only the size bits of screenLayout, so the comparison is between size
        // categories; LARGE and XLARGE both select tablet below.
        boolean isLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
        boolean isXLargeScreen = (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;

        if (isLargeScreen || isXLargeScreen) {
            deviceType = "tablet";
        } else {
            deviceType = "phone";
        }

        platform = "Android";
        osName = "Android";

        language = Locale.getDefault().getLanguage();
        Calendar cal = Calendar.getInstance();
        // Timezone offset in milliseconds
        int tzOffsetMillis = cal.get(Calendar.ZONE_OFFSET)
                + cal.get(Calendar.DST_OFFSET);
        // Dividing by 60000 gives whole minutes from GMT: at UTC+5:30, 19800000 ms becomes "330";
        // at UTC-5 under daylight saving, -18000000 + 3600000 becomes "-240". The value is fixed
        // at construction and not refreshed if the zone later changes.
        timezoneOffset = ((Integer) (tzOffsetMillis / (1000 * 60))).toString();

        // for appVersion and appName
        PackageManager packageManager = null;
        ApplicationInfo applicationInformation;
        PackageInfo packageInfo = null;

        // A NameNotFoundException is only printed; fields not yet assigned when it is thrown stay
        // null, or 0 for appVersionCode, and the getters return those.
        try {
            packageManager = context.getPackageManager();
            packageInfo = packageManager.getPackageInfo(context.getPackageName(), PackageManager.GET_META_DATA);

            // To set appVersion

            packageName = context.getPackageName();
            appVersion = packageInfo.versionName;
            appVersionCode = packageInfo.versionCode;

            // To set appName

            applicationInformation = packageManager.getApplicationInfo(
                    packageInfo.packageName, 0);

            if (null != applicationInformation) {
                appName = packageManager.getApplicationLabel(
                        applicationInformation).toString();
            } else {
                appName = "Unknown";
            }
            appLabel = appName;

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

    }

    /**
     * True only for an instance that created the device id, until clearNewDevice or
     * clearFreshInstall is called.
     */
    public final boolean isNewDevice() {
        return newDevice;
    }

    public final void clearNewDevice() {
        newDevice = false;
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
        return appVersion;
    }

    public final String getPlatform() {
        return platform;
    }

    public final String getDeviceType() {
        return deviceType;
    }

    public final CharSequence getAppName() {
        return appName;
    }

    /**
     * The same flag as isNewDevice.
     */
    public final boolean isFreshInstall() {
        return newDevice;
    }

    public final void clearFreshInstall() {
        clearNewDevice();
    }

    /**
     * True on the first session after install, as isNewDevice.
     */
    public final boolean isFirstSession() {
        return newDevice;
    }

    public final String getOsName() {
        return osName;
    }

    public final CharSequence getAppLabel() {
        return appLabel;
    }

    public final String getLanguage() {
        return language;
    }

    /**
     * Returns the same Build.MODEL value as getModel.
     */
    public final String getHardwareType() {
        return model;
    }

    /**
     * "phone" or "tablet".
     */
    public final String getInterfaceIdiom() {
        return deviceType;
    }

    /**
     * Returns the version code as decimal text, identical to getVersionCode.
     */
    public final String getAppBuild() {
        return getVersionCode();
    }

    /**
     * Both setTrackingEnabled and a non-null setAdvertisingId must have run; either alone leaves
     * this false.
     */
    public final boolean hasAdvertisingId() {
        return trackingEnabled != null && advertisingId != null;
    }

    public final void setTrackingEnabled(boolean trackingEnabled) {
        this.trackingEnabled = trackingEnabled;
    }

    public final String getTrackingStatus() {

        // An unset status reads as NO, the same as false.
        return ((trackingEnabled != null) && (trackingEnabled == true) ? "YES"
                : "NO");
    }

    public final String getAdvertisingId() {
        return advertisingId;
    }

    public final void setAdvertisingId(String advertisingId) {
        this.advertisingId = advertisingId;

    }

    /**
     * Minutes from GMT, daylight saving included, as read at construction.
     */
    public final String getTimezoneOffset() {
        return timezoneOffset;
    }

    public final String getMinutesFromGmt() {
        return timezoneOffset;
    }

    public final String getPackageName() {
        return packageName;
    }

    public final String getVersionCode() {
        return Integer.toString(appVersionCode);
    }

    /**
     * Stores the value getDeviceToken returns; passing null makes the token absent again.
     */
    public final void setRegistrationId(String registrationId) {
        this.registrationId = registrationId;
    }

    public final String getDeviceToken() {
        return registrationId;
    }

    public final void setPushEnabled(boolean pushEnabled) {
        this.pushEnabled = pushEnabled;
    }

    /**
     * True once setPushEnabled has been called.
     */
    public final boolean isPushStatusKnown() {
        return pushEnabled != null;
    }

    /**
     * "YES" or "NO", like getTrackingStatus.
     */
    public final String getPushEnabled() {
        return pushEnabled != null && pushEnabled ? "YES" : "NO";
    }
}
