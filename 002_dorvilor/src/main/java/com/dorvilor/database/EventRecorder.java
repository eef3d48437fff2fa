package com.dorvilor.database;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Set;

/**
 * Counts recorded events and passes them on to the event store.
 */
public final class EventRecorder {

    /**
     * Only recordEvent raises this. refreshCount reloads it from the store.
     */
    private int eventCount = 0;
    private EventStore store;

    public EventRecorder(final EventStore store) {
        this.store = store;
        this.eventCount = store.getEventCount();
    }

    /**
     * Recalculates the event count from the store.
     */
    public void refreshCount() {
        this.eventCount = store.getEventCount();
    }

    /**
     * Starts a new session in the store and returns its row id.
     *
     * @param s the session
     * @return the session id to apply to all events
     */
    public Long insertSession(final Session s) {
        return this.store.insertSession(s);
    }

    /**
     * Stores all the analytics variables for this session.
     *
     * @param vars      variables associated with this session
     * @param sessionId the session to attach these to
     */
    public void storeVariables(final Set<AnalyticsVariable> vars, final String sessionId) {
        this.store.storeVariables(vars, sessionId);
    }

    /**
     * Records the event, trimming the store once more than 1024 events were counted.
     */
    public void recordEvent(final AnalyticsEvent event) {
        // Counted before the insert, so a failed insert still adds to the count.
        this.eventCount++;

        // Once past 1024, every later event calls trimIfFull, because only refreshCount lowers the
        // count.
        if (this.eventCount > 1024) {
            this.store.trimIfFull();
        }

        // Insert errors are logged and swallowed, so callers get no failure signal.
        try {
            this.store.insertEvent(event);
        } catch (Exception e) {
            ArtisanDebug.e("Error logging event " + event, e);
        }
    }

}
