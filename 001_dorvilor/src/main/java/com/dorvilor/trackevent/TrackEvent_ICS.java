/*
 * Tracks the same clicks, item, checked-change and drawer callbacks as the Gingerbread tracker,
 * but chooses by the device's API level at each call. On API 14 and above, both view
 * classification and event building go through TrackEvent_ICS_only, which adds Switch handling on
 * top of the Gingerbread logic. Below that level they go straight to TrackEvent_GB. Every event is
 * sent with needEventActuated set to true.
 */
package com.dorvilor.trackevent;

import android.os.Build;
import android.view.View;
import android.widget.CompoundButton;

import com.dorvilor.analytics.AnalyticsEvent;

/**
 * This is the main class used to track events of the Android UI controls,
 * using the Ice Cream Sandwich (API 14) details where the device supports them
 * and the Gingerbread ones otherwise.
 */
public class TrackEvent_ICS {

	public static void onARViewClickedForICS(View v, String methodName) {

		// On API 14 and above a Switch classifies as SWITCH. Every other view is classified as on
		// Gingerbread.
		AnalyticsEvent eventDetail = getEventDetails(v, getICSViewType(v),
				EVENT_TYPE.ON_CLICK_EVENT, methodName);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARViewLongClickedForICS(View v, String methodName) {

		AnalyticsEvent eventDetail = getEventDetails(v, getICSViewType(v),
				EVENT_TYPE.ON_LONG_CLICK_EVENT, methodName);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARItemClickedForICS(int position, long id,
			View v, String methodName) {
		AnalyticsEvent eventDetail = getEventDetails(v, getICSViewType(v),
				EVENT_TYPE.ON_ITEM_CLICK_EVENT, methodName);
		// The index is the adapter position. The row id is not recorded.
		eventDetail.setIndex(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemLongClickedForICS(int position, long id,
			View v, String methodName) {
		AnalyticsEvent eventDetail = getEventDetails(v, getICSViewType(v),
				EVENT_TYPE.ON_ITEM_LONG_CLICK_EVENT, methodName);
		eventDetail.setIndex(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemSelectedForICS(int position, long id,
			View v) {
		AnalyticsEvent eventDetail = getEventDetails(v, getICSViewType(v),
				EVENT_TYPE.ON_ITEM_SELECTED_EVENT);
		eventDetail.setIndex(position);
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARCheckedChangedCompoundButtonForICS(
			CompoundButton buttonView) {
		// This is also reached from the Gingerbread radio-group handler with the checked
		// RadioButton, which classifies as RADIO_BUTTON.
		AnalyticsEvent eventDetail = getEventDetails(buttonView,
				getICSViewType(buttonView),
				EVENT_TYPE.ON_CHECKED_STATE_CHANGED);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static VIEW_TYPE getICSViewType(View v) {
		VIEW_TYPE viewType = VIEW_TYPE.UNKNOWN_VIEW;
		if (isIcsOrLater()) {
			viewType = TrackEvent_ICS_only.getICSViewType(v);
		} else {
			viewType = TrackEvent_GB.getGingerbreadViewType(v);
		}

		return viewType;
	}

	private static boolean isIcsOrLater() {

		// The level is checked on every call rather than cached.
		return Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
	}

	private static AnalyticsEvent getEventDetails(View v, VIEW_TYPE viewType,
			EVENT_TYPE eventType) {
		// Without a method name the action is the event type string.
		return getEventDetails(v, viewType, eventType, eventType.toString());
	}

	private static AnalyticsEvent getEventDetails(View v, VIEW_TYPE viewType,
			EVENT_TYPE eventType, String methodCalled) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		if (isIcsOrLater()) {
			// A checked Switch with on-text "ON" gets the label "ON". Any other view type is
			// handed back to the Gingerbread builder.
			eventDetail = TrackEvent_ICS_only.getICSEventDetails(v, viewType,
					eventType, methodCalled);
		} else {
			eventDetail = TrackEvent_GB.getGingerbreadViewDetails(v, viewType,
					eventType, methodCalled);

		}
		return eventDetail;
	}

	public static void onARDrawerOpenedForICS(View drawerView) {
		AnalyticsEvent eventDetail = getEventDetails(drawerView,
				getICSViewType(drawerView), EVENT_TYPE.ON_DRAWER_OPENED);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARDrawerClosedForICS(View drawerView) {

		AnalyticsEvent eventDetail = getEventDetails(drawerView,
				getICSViewType(drawerView), EVENT_TYPE.ON_DRAWER_CLOSED);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

}
