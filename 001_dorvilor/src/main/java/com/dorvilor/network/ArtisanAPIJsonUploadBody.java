/*
 * Jackson model for a JSON upload body: version, auth_token and app_id strings, plus a nested
 * object under the key t that holds fixed app_build, app_version and sdk_version values. Unknown
 * keys are ignored when JSON is read into it.
 */
package com.dorvilor.network;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * 
 * This class represents upload body data in json format.
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanAPIJsonUploadBody {

    @JsonProperty("version")
    private String version;

    @JsonProperty("auth_token")
    private String authToken;

    @JsonProperty("app_id")
    private String appId;

    /**
     * Only the three-argument constructor creates this object; after the default constructor it is
     * null.
     */
    @JsonProperty("t")
    private DeviceData deviceData;

    /**
     * Default Constructor
     */
    public ArtisanAPIJsonUploadBody() {
    }

    public ArtisanAPIJsonUploadBody(String appId, String authToken, String version) {
        this.appId = appId;
        this.authToken = authToken;
        this.version = version;

        // DeviceData is a non-static inner class, so it is created here with this body as its
        // enclosing instance.
        deviceData = new DeviceData();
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

    public DeviceData getDeviceData() {
        return deviceData;
    }

    /**
     * 
     * This class holds the device data to be uploaded.
     * 
     * 
     */
    public final class DeviceData {

        /**
         * These defaults have no setters, so every serialized t object carries the same three
         * values.
         */
        @JsonProperty("app_build")
        private String appBuild = "1.0";

        @JsonProperty("app_version")
        private String appVersion = "1.0";

        @JsonProperty("sdk_version")
        private String sdkVersion = "2.1.2";
    }

}
