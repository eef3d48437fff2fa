// Stand-in for the Google Play services class of this name, which is not served as a plain jar:
// only the members push.PushRegistrar calls. The stand-in's push service is available unless a
// test says otherwise through setAvailability.
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {

    private static volatile int availability = ConnectionResult.SUCCESS;

    private GooglePlayServicesUtil() {
    }

    /** For tests only: the result code isGooglePlayServicesAvailable gives from now on. */
    public static void setAvailability(int resultCode) {
        availability = resultCode;
    }

    public static int isGooglePlayServicesAvailable(Context context) {
        // Ignores the context and returns the code last given to setAvailability, SUCCESS by
        // default, unlike Play services, which checks what is installed on the device.
        return availability;
    }

    /** As documented: missing, outdated, disabled or invalid services are for the user to fix. */
    public static boolean isUserRecoverableError(int errorCode) {
        switch (errorCode) {
            case ConnectionResult.SERVICE_MISSING:
            case ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED:
            case ConnectionResult.SERVICE_DISABLED:
            case ConnectionResult.SERVICE_INVALID:
                return true;
            default:
                return false;
        }
    }
}
