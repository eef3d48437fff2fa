/*
 * Enumerates the three lifetimes an analytics variable can have, kept by name.
 */
package com.dorvilor.analytics;

/**
 * How long an analytics variable holds: for one event, for the session, or for the install.
 * The name is what is stored and sent.
 */
public enum VariableScope {
    EVENT,
    SESSION,
    INSTALL
}
