/*
 * Builds analytics events for action-bar tab changes and context-menu selections, neither of which
 * has a View to inspect. Each entry point fills a fresh AnalyticsEvent directly. The listener name
 * comes from getEventControlName, which uses the Honeycomb names on API 11 and above and otherwise
 * the Gingerbread mapping. The result goes out through TrackEvent_GB.broadcastAnalyticsEvent.
 * Categories fall back from the app key to the device id, and then to "Unknown".
 */
package com.dorvilor.trackevent;

import android.app.ActionBar;
import android.app.FragmentTransaction;
import android.os.Build;
import android.view.MenuItem;
import android.view.View;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.state.ArtisanState;

/**
 * This is the main class used to track events of the Android UI controls that
 * are available in Honeycomb (API 11) and later.
 */
public class TrackEvent_HC {

	/**
	 * The API level is read once, when the class loads, and kept for every later call.
	 */
	private static boolean honeycombOrLater = Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? true
			: false;

	public static String getCategory(View v) {
		ArtisanState state = ArtisanState.getInstance();
		String category = state.getAppKey();
		if (category == null) {
			category = v.getContext().getClass().getCanonicalName();
		}
		return category;
	}

	/**
	 * The fallback means it never returns null. With no app key and device id "d1" it returns
	 * "d1", and with neither it returns "Unknown".
	 */
	private static String getCategoryName() {
		ArtisanState state = ArtisanState.getInstance();
		String category = state.getAppKey();
		if (category == null) {
			category = state.getDeviceId();
		}
		if (category == null) {
			category = "Unknown";
		}
		return category;
	}

	public static void onARContextMenuItemSelected(MenuItem item) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		// The category adds the menu item id, so app key "abc" and item id 7 give "abc::7". The
		// Gingerbread version instead uses "AppContextMenu" and puts the title into the action.
		eventDetail.setCategory(String.format("%s::%s", getCategoryName(),
				item.getItemId() + ""));
		eventDetail.setAction(EVENT_TYPE.ON_MENU_ITEM_SELECTED.toString());

		String controlEventNameForGingerbread = getEventControlName(EVENT_TYPE.ON_MENU_ITEM_SELECTED);

		eventDetail.setControlEvent(controlEventNameForGingerbread);
		eventDetail.setControl(item.getClass().getSimpleName());

		eventDetail.setLabel("" + item.getTitle());
		eventDetail.setTimestamp(System.currentTimeMillis());
		eventDetail.setType("EVENT");
		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);
	}

	private static AnalyticsEvent fillTabDetails(ActionBar.Tab tab,
			AnalyticsEvent eventDetail) {
		// Tab categories carry only the category name, with no "::" suffix.
		eventDetail.setCategory(String.format("%s", getCategoryName()));
		eventDetail.setControl(tab.getClass().getSimpleName());
		// A null tab text stays a null label. Unlike view events, it does not fall back to a class
		// name.
		eventDetail.setLabel(tab.getText() == null ? null : tab.getText()
				.toString());
		eventDetail.setTimestamp(System.currentTimeMillis());
		eventDetail.setType("EVENT");
		return eventDetail;
	}

	public static void onARTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		eventDetail.setAction(EVENT_TYPE.ON_TAB_RESELECTED.toString());

		String controlEventNameForGingerbread = getEventControlName(EVENT_TYPE.ON_TAB_RESELECTED);
		eventDetail.setControlEvent(controlEventNameForGingerbread);

		// This fills the passed event in place and leaves the action and control event set above
		// untouched.
		fillTabDetails(tab, eventDetail);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		eventDetail.setAction(EVENT_TYPE.ON_TAB_SELECTED.toString());

		String controlEventNameForGingerbread = getEventControlName(EVENT_TYPE.ON_TAB_SELECTED);
		eventDetail.setControlEvent(controlEventNameForGingerbread);

		fillTabDetails(tab, eventDetail);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {

		AnalyticsEvent eventDetail = new AnalyticsEvent();
		eventDetail.setAction(EVENT_TYPE.ON_TAB_UN_SELECTED.toString());

		String controlEventNameForGingerbread = getEventControlName(EVENT_TYPE.ON_TAB_UN_SELECTED);
		eventDetail.setControlEvent(controlEventNameForGingerbread);

		fillTabDetails(tab, eventDetail);

		TrackEvent_GB.broadcastAnalyticsEvent(eventDetail, true);

	}

	private static String getEventControlName(EVENT_TYPE eventType) {
		String controlEvent = null;
		if (honeycombOrLater) {
			// Below Honeycomb this switch is skipped, so every type takes the Gingerbread mapping.
			switch (eventType) {
			case ON_MENU_ITEM_SELECTED:
				controlEvent = MenuItem.OnMenuItemClickListener.class
						.getSimpleName();
				break;
			case ON_TAB_RESELECTED:
			case ON_TAB_SELECTED:
			case ON_TAB_UN_SELECTED:
				controlEvent = ActionBar.TabListener.class.getSimpleName();
				break;
			default:
				break;
			}
		}
		// everything not handled above falls back to the Gingerbread names
		if (controlEvent == null) {
			// The Gingerbread mapping has no tab cases, so below Honeycomb the tab events get a
			// null control event. The menu event still maps to "OnMenuItemClickListener".
			controlEvent = TrackEvent_GB
					.getControlEventNameForGingerbread(eventType);
		}
		return controlEvent;
	}

}
