/*
 * Turns accessibility callbacks from views into analytics events. The delegate lets the platform
 * dispatch each event first, then a shared static tracker maps click, long-click and selection
 * types to a tracked event and posts it on the event bus.
 */
package com.dorvilor.analytics;

import android.support.v4.view.AccessibilityDelegateCompat;
import android.view.View;
import android.view.accessibility.AccessibilityEvent;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.trackevent.EVENT_TYPE;
import com.dorvilor.trackevent.TrackEvent_GB;

public final class CompatAccessibilityDelegate extends AccessibilityDelegateCompat {
	
	@Override
	public void sendAccessibilityEvent(View host,  int eventType) {
		super.sendAccessibilityEvent(host, eventType);
		trackAccessibilityEvent(host, eventType);  
	}
	
	/**
	 * Static and protected so the platform delegate in this package can reuse the same mapping.
	 */
	protected static void trackAccessibilityEvent(View eventView, int eventType) {
		String viewName = "Unknown";
		// If the view's id has no resource entry the lookup throws and the name stays "Unknown".
		try {
			viewName = eventView.getResources().getResourceEntryName(eventView.getId());
		} catch (Exception exe) {
			// unknown resource id
        }
		AnalyticsEvent event = null;

		switch (eventType) {
			case AccessibilityEvent.TYPE_VIEW_CLICKED:
				event = TrackEvent_GB.getGingerbreadViewDetails(eventView, TrackEvent_GB.getGingerbreadViewType(eventView), EVENT_TYPE.ON_CLICK_EVENT, viewName);
				break;

			case AccessibilityEvent.TYPE_VIEW_LONG_CLICKED:
				event = TrackEvent_GB.getGingerbreadViewDetails(eventView, TrackEvent_GB.getGingerbreadViewType(eventView), EVENT_TYPE.ON_LONG_CLICK_EVENT, viewName);
				break;

            case AccessibilityEvent.TYPE_VIEW_SELECTED:
                event = TrackEvent_GB.getGingerbreadViewDetails(eventView, TrackEvent_GB.getGingerbreadViewType(eventView), EVENT_TYPE.ON_ITEM_SELECTED_EVENT, viewName);
                break;
		}

		// Any other event type leaves event null, so nothing is posted.
		if (event != null) {
			// the store needs the event's type; a view event is an EVENT
			event.setType(EventType.EVENT.name());
			EventBus.post(new ArtisanEventOccured(event, true));
		}
	}
}
