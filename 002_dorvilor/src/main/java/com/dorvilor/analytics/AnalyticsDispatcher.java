package com.dorvilor.analytics;

import com.dorvilor.manager.ArtisanConfigOption;

import java.util.Set;
import java.util.concurrent.Future;

/**
 * Hands events on: send handles one at once, queue defers it, and flush returns a Future for the
 * pending work.
 */
public interface AnalyticsDispatcher {
    /** @returns true if the event was successfully handled */
    public boolean send(final AnalyticsEvent event);

    /** Queue an event to be eventually sent.  Send should not be blocked. */
    public boolean queue(final AnalyticsEvent event);

    /** Set a queryable local resource for dispatch queue */
    public void setSessionVariables(Set<AnalyticsVariable> variables);

    public Future<?> flush();

    public boolean start(ArtisanConfigOption.AnalyticsProperty property);

}
