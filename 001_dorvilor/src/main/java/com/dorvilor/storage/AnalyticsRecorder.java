/*
 * Records events through an AnalyticsStore and keeps a running count, seeded from the store, that
 * decides when recordEvent asks the store to trim before saving.
 */
package com.dorvilor.storage;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.trackevent.Session;

import java.util.List;

public final class AnalyticsRecorder {

    private AnalyticsStore store;
    private int EVENT_COUNT = 0;

    public AnalyticsRecorder(AnalyticsStore store) {
        this.store = store;
        EVENT_COUNT = store.getEventCount();
    }

    public final void resetEventCount() {
        EVENT_COUNT = store.getEventCount();
    }

    public final void saveSession(Session session) {
        store.saveSession(session);
    }

    public final void saveContextVariables(List<AnalyticsVariable> variables, String sessionId) {
        store.saveContextVariables(variables, sessionId);
    }

    public final void recordEvent(AnalyticsEvent event) {

        // The counter only grows. With 1025 stored events, it reaches 1026, trimEvents deletes 10
        // rows, and the save leaves 1016 stored.
        EVENT_COUNT++;

        if (EVENT_COUNT > 1024) {
            this.store.trimEvents(); // drop the oldest stored events
        }

        this.store.saveEvent(event);
    }
}
