package com.dorvilor.network;

import com.dorvilor.t.n;
import com.dorvilor.t.r;

@n(b=true)
public class ArtisanAPIJsonUploadBody {

    @r(a="auth_token")
    private String authToken;

    @r(a="app_id")
    private String appId;

    @r(a="version")
    private String version;

    @r(a="t")
    private DeviceInfo deviceData;

    /**
     * The no-argument constructor leaves every field, including deviceData, null.
     */
    public ArtisanAPIJsonUploadBody() {
    }

    public ArtisanAPIJsonUploadBody(final String appId, final String authToken, final String sdkVersion) {
        this.appId = appId;
        this.authToken = authToken;
        this.version = sdkVersion;
        this.deviceData = new DeviceInfo();
    }

    public String getVersion() {
        return version;
    }

    public String getAuthToken() {
        return authToken;
    }

    public String getAppId() {
        return appId;
    }

    public DeviceInfo getDeviceData() {
        return deviceData;
    }

    /**
     * A non-static inner class, so each DeviceInfo holds a reference to its enclosing body.
     */
    public final class DeviceInfo {
        @r(a="app_version")
        private String appVersion;

        @r(a="app_build")
        private String appBuild;

        @r(a="sdk_version")
        private String sdkVersion;

        public DeviceInfo() {
            // Fixed values, not read from the app. The SDK version "2.4.0" is also hard-coded in
            // the socket URL and the request header and has to match there.
            this.appBuild = "1.0";
            this.appVersion = "1.0";
            this.sdkVersion = "2.4.0";
        }
    }
}
