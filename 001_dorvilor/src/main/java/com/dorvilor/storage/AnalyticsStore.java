/*
 * Storage contract for analytics sessions, events and context variables, which AnalyticsRecorder
 * writes through.
 */
package com.dorvilor.storage;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.optional.Optional;
import com.dorvilor.trackevent.Session;

import java.util.List;

public interface AnalyticsStore {

    /**
     * Returns whether any events were removed.
     */
    boolean trimEvents();

    int getEventCount();

    List<AnalyticsEvent> getAllEvents();

    Optional<Integer> getSessionRowId(String sessionId);

    void deleteEvents(List<AnalyticsEvent> events);

    void saveEvent(AnalyticsEvent event);

    void saveSession(Session session);

    void saveContextVariables(List<AnalyticsVariable> variables, String sessionId);


}
