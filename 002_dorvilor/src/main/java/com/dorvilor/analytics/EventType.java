package com.dorvilor.analytics;

//Enum of possible events
public enum EventType {

    /**
     * An AnalyticsEvent holds the name of one of these as its type (e.g. "PAGEVIEW").
     */
    EVENT,
    PAGEVIEW,
    TRACER,
    PUSH_NOTIFICATION,
    LOCAL_NOTIFICATION,
    SOCIAL_SHARING,
    TRANSACTION,
    PRODUCT,
    APP_OPENED_BY_URL,
    CLEAR_PROFILE,
    CLEAR_VARIABLE
}
