package com.dorvilor.analytics;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;

import java.util.HashSet;
import java.util.Set;

public final class ExperimentTracker {

    /**
     * Posts an event named "<experiment> Viewed by User", e.g. "Checkout Viewed by User". It
     * carries the experiment name and a userViewedExperiment value of "1", both with EVENT scope.
     */
    public static void trackExperimentViewed(String experimentName, AnalyticsEvent.ActionSource actionSource) {
        Set<AnalyticsVariable> set = new HashSet<AnalyticsVariable>();
        set.add(new AnalyticsVariable("inCodeExperimentName", experimentName, VariableScope.EVENT,
                VariableType.STRING, VariableSource.ARTISAN));
        set.add(new AnalyticsVariable("userViewedExperiment", "1", VariableScope.EVENT, VariableType.STRING,
                VariableSource.ARTISAN));
        trackEvent(String.format("%s Viewed by User", experimentName), null, set, actionSource, experimentName);
    }


    /**
     * Builds a Custom-category event stamped with the current time and posts it on the bus.
     * Control and controlEvent are always null. The variables set is used as given.
     */
    public static void trackEvent(String action, String label, Set<AnalyticsVariable> variables, AnalyticsEvent.ActionSource actionSource, String experimentName) {
        AnalyticsEvent event = new AnalyticsEvent(EventType.EVENT);
        event.setCategory("Custom");
        event.setAction(action);
        event.setLabel(label);
        event.setControl(null);
        event.setControlEvent(null);
        event.setVariables(variables);
        event.setTimestamp(System.currentTimeMillis());
        event.setSource(actionSource);
        event.setName(experimentName);

        //Post Analytics Event
        EventBus.post(new ArtisanEventOccured(event, false));
    }


}
