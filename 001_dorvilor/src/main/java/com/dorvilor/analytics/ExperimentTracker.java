package com.dorvilor.analytics;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Static tracking of experiment views and custom events.
 * 
 */
public final class ExperimentTracker {

    /**
     * Adds two EVENT-scoped variables and uses controlName as the key. For a control named
     * "checkout", the action is "checkout Viewed by User", with no label.
     */
    public static void trackExperimentView(final String controlName,
	    final AnalyticsEvent.EventOrigin type) {
	final List<AnalyticsVariable> lstVariables = new ArrayList<AnalyticsVariable>();

	final AnalyticsVariable control = new AnalyticsVariable(
		"inCodeExperimentName", controlName, VariableScope.EVENT,
		VariableType.STRING, VariableSource.ARTISAN);
	final AnalyticsVariable active = new AnalyticsVariable(
		"userViewedExperiment", "1", VariableScope.EVENT,
		VariableType.STRING, VariableSource.ARTISAN);
	lstVariables.add(control);
	lstVariables.add(active);

	// Send out event for the experiment view
	final String action = String.format("%s Viewed by User",
		controlName);
	sendCustomEvent(action, null, lstVariables, type, controlName);
    }

    /**
     * Broadcasts a custom event with the given variables.
     * 
     * @param action
     *            the name of the event
     * @param label
     *            (optional) label of the event
     * @param variables
     *            a list of variables (key-value pairs) that will be assigned to
     *            this event
     * @param origin
     *            the origin of this event
     * @param originKey
     *            key stored with the event
     */
    public static void sendCustomEvent(final String action,
	    final String label,
	    final List<AnalyticsVariable> variables, final AnalyticsEvent.EventOrigin origin,
	    final String originKey) {
	final AnalyticsEvent customEvent = new AnalyticsEvent();
	customEvent.setCategory("Custom");
	customEvent.setAction(action);
	customEvent.setLabel(label);
	customEvent.setControl(null);
	customEvent.setControlEvent(null);
	customEvent.setVariables(variables);
	customEvent.setTimestamp(System.currentTimeMillis());
	customEvent.setOrigin(origin);
	customEvent.setKey(originKey);

	// broadcast event out
	if (ArtisanService.APP_CONTEXT != null) {
	    new EventBroadcaster(ArtisanService.APP_CONTEXT)
		    .broadcastEvent(customEvent, false);
	}
    }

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
     * Control and controlEvent are always null. The variables set is copied into the event.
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
