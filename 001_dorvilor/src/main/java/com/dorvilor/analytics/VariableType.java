/*
 * Lists the four value kinds an analytics variable may carry.
 */
package com.dorvilor.analytics;

/**
 * The kind of value an analytics variable holds.
 */
public enum VariableType {
    STRING,
    FLOAT,
    DATETIME,
    GEOLOCATION
}
