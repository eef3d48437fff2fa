package com.dorvilor.trackevent;

import android.view.View;
import android.widget.Switch;

import com.dorvilor.analytics.AnalyticsEvent;

/**
 * This is the main class used to track events of the Android UI controls that
 * are available in Ice Cream Sandwich. These are considered to be "Ice Cream
 * Sandwich Only" controls and methods. You must use these with Ice Cream
 * Sandwich (API 14) or higher.
 */
public class TrackEvent_ICS_only {

	/**
	 * Builds the event details; a Switch is labelled by its on or off text,
	 * every other view is handled as on Gingerbread.
	 **/
	public static AnalyticsEvent getICSEventDetails(View v,
			VIEW_TYPE viewType, EVENT_TYPE eventType, String methodCalled) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		String viewName = null;
		// SWITCH must only be passed for a Switch, or the cast throws.
		if (viewType == VIEW_TYPE.SWITCH) {
			Switch s = (Switch) v;
			// The label is the text for the state after the change, so turning it on records
			// getTextOn.
			if (s.isChecked()) {
				viewName = s.getTextOn() == null ? null : s.getTextOn()
						.toString();
			} else {
				viewName = s.getTextOff() == null ? null : s.getTextOff()
						.toString();
			}
			eventDetail.setLabel(viewName);

			// This uses the same empty-label fallback as getGingerbreadViewDetails.
			if (TrackEvent_GB.isNull(eventDetail.getLabel())
					|| eventDetail.getLabel().isEmpty()) {
				eventDetail.setLabel(v.getContext().getClass().getSimpleName());
			}
			eventDetail.setControl(v.getClass().getSimpleName());
			eventDetail.setAction(methodCalled);
			String controlEventNameForGingerbread = TrackEvent_GB
					.getControlEventNameForGingerbread(eventType);
			eventDetail.setControlEvent(controlEventNameForGingerbread);
			eventDetail.setTimestamp(System.currentTimeMillis());
			eventDetail.setCategory(String.format("%s::%s", TrackEvent_GB.getCategory(v),
					TrackEvent_GB.getArtisanNameTag(v)));

		} else {
			eventDetail = TrackEvent_GB.getGingerbreadViewDetails(v, viewType,
					eventType, methodCalled);

		}
		return eventDetail;
	}

	/**
	 * Based on the view's class, determine the correct VIEW_TYPE to identify
	 * any additional methods that may need to be called to extract additional
	 * text.
	 **/
	public static VIEW_TYPE getICSViewType(View v) {
		VIEW_TYPE viewType = VIEW_TYPE.UNKNOWN_VIEW;
		// Switch extends CompoundButton, so it must be tested first or the Gingerbread mapping
		// would call it BUTTON.
		if (v instanceof Switch) {
			viewType = VIEW_TYPE.SWITCH;
		} else {
			viewType = TrackEvent_GB.getGingerbreadViewType(v);
		}
		return viewType;
	}

}
