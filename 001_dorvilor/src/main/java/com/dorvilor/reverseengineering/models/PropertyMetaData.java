/*
 * Jackson-bound pair of a property name and its value type, read from JSON. The factory method
 * fills the same private fields directly for properties built in code.
 */
package com.dorvilor.reverseengineering.models;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * One readable and settable property of a view class, as listed in the asset viewProperties.json:
 * its name (as ViewPropertyAccessor knows it) and the type of its value, named as change set
 * values name it (e.g. "float", "int", "java.lang.CharSequence", "android.graphics.Typeface").
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PropertyMetaData {

    @JsonProperty("name")
    private String name;

    @JsonProperty("type")
    private String type;

    /**
     * Needed by Jackson, which sets the private fields through the JsonProperty annotations.
     */
    public PropertyMetaData() {
    }

    /**
     * The only way to set both fields outside deserialization, since the class has no setters.
     */
    public static PropertyMetaData createPropertyMetaData(String name, String type) {
        PropertyMetaData metaData = new PropertyMetaData();
        metaData.name = name;
        metaData.type = type;
        return metaData;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
