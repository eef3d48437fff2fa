package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.EventBroadcaster;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * <p>
 * This class lets a developer track custom analytics events.
 * </p>
 * 
 */
public class ArtisanTrackingManager
{
	public static void trackEvent(final String message)
	{
		trackEvent(message, new HashMap<String, String>());
	}

	/**
	 * A null map throws; each entry becomes an event-scoped STRING variable, in the map's
	 * iteration order.
	 */
	public static void trackEvent(final String message, final Map<String, String> vars)
	{

		final AnalyticsEvent event = new AnalyticsEvent();

		// Category is always Custom, and the message fills both action and label.
		event.setCategory("Custom");
		event.setAction(message);
		event.setLabel(message);
		event.setControl(null);
		event.setControlEvent(null);

		event.setTimestamp(System.currentTimeMillis());

		final List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
		for (final String key : vars.keySet())
		{
			variables.add(new AnalyticsVariable(key, vars.get(key), VariableScope.EVENT,
					VariableType.STRING, VariableSource.CUSTOM));
		}

		event.setVariables(variables);

		// With no application context the event is dropped without any log.
		if (ArtisanService.APP_CONTEXT != null)
		{
			new EventBroadcaster(ArtisanService.APP_CONTEXT).broadcastEvent(event, true);
		}

	}
}
