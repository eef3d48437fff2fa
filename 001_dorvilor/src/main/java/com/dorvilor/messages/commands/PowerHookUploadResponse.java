/*
 * Holds the JSON reply to a power hook upload, read from the "app_id" and "count" fields, with
 * count defaulting to the string "0". getMap builds a new HashMap on each call, so callers may add
 * entries to it.
 */
package com.dorvilor.messages.commands;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

public class PowerHookUploadResponse {

    @JsonProperty("app_id")
    private String appId;
    
    @JsonProperty("count")
    private String count = "0";
    

    public String getAppId() {
        return this.appId;
    }
    
    public String getCount() {
        return this.count;
    }
    
    public Map<String, Object> getMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("app_id", appId);
        map.put("count", count);
        return map;
    }
}
