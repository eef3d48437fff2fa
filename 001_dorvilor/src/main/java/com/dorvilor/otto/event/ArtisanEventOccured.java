/*
 * Immutable pair of an analytics event and a flag. The flag only asks for a socket send; sending
 * still depends on a designer being connected.
 */
package com.dorvilor.otto.event;

import com.dorvilor.analytics.AnalyticsEvent;

/**
 * Posted for every analytics event that occurred; the analytics manager stores it and, when asked
 * and a designer is connected, also sends it over the message server.
 */
public final class ArtisanEventOccured {

    private final AnalyticsEvent event;
    private final boolean sendAcrossMessageServer;

    public ArtisanEventOccured(AnalyticsEvent event, boolean sendAcrossMessageServer) {
        this.event = event;
        this.sendAcrossMessageServer = sendAcrossMessageServer;
    }

    public AnalyticsEvent getEvent() {
        return event;
    }

    /**
     * False keeps the event local: it is stored but not sent to the message server.
     */
    public boolean shouldSendAcrossMessageServer() {
        return sendAcrossMessageServer;
    }
}
