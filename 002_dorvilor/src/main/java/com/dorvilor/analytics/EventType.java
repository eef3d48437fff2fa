package com.dorvilor.analytics;

//Enum of possible events
public enum EventType {

    /**
     * Every AnalyticsEvent holds one of these as its type, fixed in the constructor.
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
