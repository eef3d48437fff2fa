package com.dorvilor.reverseengineering.models;

import android.graphics.drawable.ColorDrawable;

import com.dorvilor.error.ArtisanException;

import java.util.HashMap;

public class ReverseEngineeredProperty {

    private final String name;
    private final String type;
    private final Object value;

    /**
     * Set to the same reference as value, after the default has been applied, and never
     * reassigned.
     */
    private final Object originalValue;

    // values used when a property has no value of its own
    private static final HashMap<String, Object> defaultValues;
    static {
        defaultValues = new HashMap<>();
        // Color 0 is fully transparent. This one drawable instance is shared by every property
        // that falls back to it.
        defaultValues.put("background", new ColorDrawable(0));
    }

    public ReverseEngineeredProperty(String propertyName, Object value, PropertyMetaData metaData)
            throws ArtisanException {
        name = propertyName;
        type = metaData.getType();

        // fall back to the default value for this property, if there is one
        if (value == null) {
            value = defaultValues.get(propertyName);
        }
        this.value = value;
        this.originalValue = value;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }

    public Object getValue() { return value; }

    // copy of the value the property was created with
    public Object getOriginalValue() { return originalValue; }
}
