/*
 * Lets the host app register runnable code. The app implements the string-map execute; the default
 * overload turns push parameters into that form and then calls it.
 */
package com.dorvilor.powerhooks;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

/**
 * A code block of the host app, registered with PowerHookManager.registerBlock. It runs with the
 * block's current data and the caller's extra metadata.
 */
public interface ArtisanBlock {

    void execute(Map<String, String> data, Map<String, Object> extraMetadata);

    /**
     * Runs the block from a push message: the push parameters are the block's data, each value
     * turned into its string form.
     */
    default void execute(Map<String, Object> parameters, Map<String, Object> extraMetadata, Context context) {
        // Example: parameters {count=3, flag=null} become data {count="3", flag=null}. A null
        // value keeps its key rather than becoming the string "null".
        Map<String, String> data = new HashMap<String, String>();
        for (Map.Entry<String, Object> entry : parameters.entrySet()) {
            Object value = entry.getValue();
            data.put(entry.getKey(), value == null ? null : value.toString());
        }
        execute(data, extraMetadata);
    }
}
