/*
 * Immutable pair of an event row id and its session id, gathered before events are deleted.
 */
package com.dorvilor.storage;

public final class EventRecord {

    private String eventId;
    private String sessionId;

    public EventRecord(String id, String sessionId) {
        this.eventId = id;
        this.sessionId = sessionId;
    }

    public final String getEventId() {
        return eventId;
    }

    public final String getSessionId() {
        return sessionId;
    }
}
