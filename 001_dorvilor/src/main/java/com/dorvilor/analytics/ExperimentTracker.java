package com.dorvilor.analytics;

import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.List;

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
}
