/*
 * Tells apart variables the SDK set from those the app set.
 */
package com.dorvilor.analytics;

/**
 * Who set an analytics variable: the SDK itself or the app.
 */
public enum VariableSource {
    ARTISAN,
    CUSTOM
}
