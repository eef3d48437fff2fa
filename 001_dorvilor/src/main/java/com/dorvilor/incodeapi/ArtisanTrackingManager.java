/*
 * Sends custom analytics events down one of two paths that share no state. The map-only trackEvent
 * builds a "Custom" event whose variables come in map order and hands it to an EventBroadcaster,
 * but only once ArtisanService.APP_CONTEXT is set; until then the event is dropped. The
 * five-argument trackEvent builds an EVENT-type event from the details map plus a category
 * hierarchy and posts it on the EventBus. An explicit category argument replaces any same-named
 * entry from the details. The shorter overloads on both paths only fill in defaults.
 */
package com.dorvilor.incodeapi;

import android.util.Log;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.EventBroadcaster;
import com.dorvilor.analytics.EventType;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.services.ArtisanService;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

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
		// Passes an empty map because the two-argument version iterates vars directly, so vars
		// must not be null; the event is then sent with no variables.
		trackEvent(message, new HashMap<String, String>());
	}

	public static void trackEvent(final String message, final Map<String, String> vars)
	{

		final AnalyticsEvent event = new AnalyticsEvent();

		// Category is always "Custom", and both action and label carry the message text.
		event.setCategory("Custom");
		event.setAction(message);
		event.setLabel(message);
		event.setControl(null);
		event.setControlEvent(null);

		event.setTimestamp(System.currentTimeMillis());

		final List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();
		// Each entry becomes an EVENT-scoped STRING variable from the CUSTOM source, in the map's
		// own iteration order.
		for (final String key : vars.keySet())
		{
			variables.add(new AnalyticsVariable(key, vars.get(key), VariableScope.EVENT,
					VariableType.STRING, VariableSource.CUSTOM));
		}

		event.setVariables(variables);

		// Without an app context the event is built and then discarded; nothing queues it for
		// later.
		if (ArtisanService.APP_CONTEXT != null)
		{
			new EventBroadcaster(ArtisanService.APP_CONTEXT).broadcastEvent(event, true);
		}

	}

	/**
	 * The overloads below pass null for the parts they omit and call the five-argument version,
	 * which posts the event on the event bus with tag variables.
	 */
	public static void trackEvent(String eventName, String category) {
		trackEvent(eventName, null, category, null, null);
	}

	public static void trackEvent(String eventName, Map<String, String> details, String category) {
		trackEvent(eventName, details, category, null, null);
	}

	public static void trackEvent(String eventName, String category, String subCategory) {
		trackEvent(eventName, null, category, subCategory, null);
	}

	public static void trackEvent(String eventName, Map<String, String> details, String category, String subCategory) {
		trackEvent(eventName, details, category, subCategory, null);
	}

	public static void trackEvent(String eventName, String category, String subCategory, String subSubCategory) {
		trackEvent(eventName, null, category, subCategory, subSubCategory);
	}
	
	/**
	 * The hierarchy is only read top-down: subCategory counts only when category is non-null, and
	 * subSubCategory only when both are. For example, trackEvent("Buy", null, null, "A", "B")
	 * sends no category variables at all.
	 */
	public static void trackEvent(String eventName, Map<String, String> details, String category, String subCategory, String subSubCategory) {
		AnalyticsEvent event = new AnalyticsEvent(EventType.EVENT);
		event.setCategory("Custom");
		event.setAction(eventName);
		event.setLabel(eventName);
		event.setControl(null);
		event.setControlEvent(null);
		event.setTimestamp(System.currentTimeMillis());
		
		// These flags record which reserved names appeared in details, so a removal pass runs only
		// when a collision is possible.
		boolean categoryExistsInDetailsMap = false;
		boolean subCategoryExistsInDetailsMap = false;
		boolean subSubCategoryExistsInDetailsMap = false;

		// A set, so the variables reach the event in no guaranteed order.
		Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();
		if (details != null) {
			for (String detailName : details.keySet()) {
				if (detailName.equals("category")) {
					categoryExistsInDetailsMap = true;
				} else if (detailName.equals("subCategory")) {
					subCategoryExistsInDetailsMap = true;
				} else if (detailName.equals("subSubCategory")) {
					subSubCategoryExistsInDetailsMap = true;
				}
				AnalyticsVariable variable = new AnalyticsVariable(detailName, details.get(detailName), VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true);
				variables.add(variable);
			}
		}

		// Example: details {category: "x", color: "red"} with category "Shop" logs an error,
		// removes the "x" variable and adds "Shop", leaving color=red and category=Shop. With
		// category null, the details' own "category" entry is kept.
		if (category != null) {
			if (categoryExistsInDetailsMap) {
				Log.e("ARTISAN_ERROR", "Parameters dictionary included 'category' which will be overwritten since it was also passed into the method.");
				// Removing through the iterator avoids a ConcurrentModificationException while
				// walking the set.
				for (Iterator<AnalyticsVariable> iterator = variables.iterator(); iterator.hasNext(); ) {
					if (iterator.next().getName().equals("category")) {
						iterator.remove();
					}
				}
			}
			AnalyticsVariable categoryVariable = new AnalyticsVariable("category", category, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true);
			variables.add(categoryVariable);
			if (subCategory != null) {
				if (subCategoryExistsInDetailsMap) {
					Log.e("ARTISAN_ERROR", "Parameters dictionary included 'subCategory' which will be overwritten since it was also passed into the method.");
					for (Iterator<AnalyticsVariable> iterator = variables.iterator(); iterator.hasNext(); ) {
						if (iterator.next().getName().equals("subCategory")) {
							iterator.remove();
						}
					}
				}
				AnalyticsVariable subCategoryVariable = new AnalyticsVariable("subCategory", subCategory, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true);
				variables.add(subCategoryVariable);
				if (subSubCategory != null) {
					if (subSubCategoryExistsInDetailsMap) {
						Log.e("ARTISAN_ERROR", "Parameters dictionary included 'subSubCategory' which will be overwritten since it was also passed into the method call.");
						for (Iterator<AnalyticsVariable> iterator = variables.iterator(); iterator.hasNext(); ) {
							if (iterator.next().getName().equals("subSubCategory")) {
								iterator.remove();
							}
						}
					}
					AnalyticsVariable subSubCategoryVariable = new AnalyticsVariable("subSubCategory", subSubCategory, VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM, true);
					variables.add(subSubCategoryVariable);
				}
			}
		}

		event.setVariables(variables);
		// Unlike the map-only path, there is no app-context check here; delivery depends on
		// whatever is subscribed to the bus.
		EventBus.post(new ArtisanEventOccured(event, true));
	}
}
