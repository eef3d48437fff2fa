/*
 * Jackson-bound description of one view class, read from JSON, holding its subtype chain and its
 * properties by name.
 */
package com.dorvilor.reverseengineering.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entry for one view class in the asset viewProperties.json, which maps canonical class names
 * to these. viewSubtypes lists the classes from "android.view.View" down to the class itself, each
 * a key of the same map; properties maps each property name of the class to its metadata.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ViewMetaData {

    /**
     * Initialized empty, so a JSON entry without this key yields an empty list, not null. Jackson
     * replaces the list when the key is present.
     */
    @JsonProperty("viewSubtypes")
    private List<String> viewSubtypes = new ArrayList<String>();

    /**
     * Same default for properties. The getters return these collections themselves, so callers'
     * changes show up here.
     */
    @JsonProperty("properties")
    private Map<String, PropertyMetaData> properties = new HashMap<String, PropertyMetaData>();

    public ViewMetaData() {
    }

    public List<String> getViewSubtypes() {
        return viewSubtypes;
    }

    public Map<String, PropertyMetaData> getProperties() {
        return properties;
    }
}
