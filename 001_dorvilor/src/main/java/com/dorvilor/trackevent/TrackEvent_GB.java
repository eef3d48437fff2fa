/*
 * Turns Android view callbacks into AnalyticsEvent objects and hands them to an EventBroadcaster.
 * Most onAR... entry points first classify the view with getGingerbreadViewType. They then build
 * the event with getGingerbreadViewDetails, sometimes add an adapter position, and finish in
 * broadcastAnalyticsEvent, which sends nothing while ArtisanService.APP_CONTEXT is null. The label
 * comes from the view's text, hint, progress, rating or URL, and falls back to the simple name of
 * the context's class. The category joins the app key, or the context's canonical class name, with
 * the view tag using "::". The HC and ICS trackers reuse its category, listener-name and broadcast
 * helpers.
 */
package com.dorvilor.trackevent;

import android.support.v4.widget.DrawerLayout;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RatingBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.EventBroadcaster;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.viewtags.ViewTagMapper;

/**
 * This is the main class used to track events of the Android UI controls that
 * are available in Gingerbread.
 */

public class TrackEvent_GB {

	/** Builds the event details, using the event type as the action. */
	public static AnalyticsEvent getGingerbreadViewDetails(View v,
			VIEW_TYPE type, EVENT_TYPE eventType) {
		// The action becomes the event type's own string, because no callback method name is
		// supplied.
		return getGingerbreadViewDetails(v, type, eventType,
				eventType.toString());
	}

	/**
	 * Builds the event details, labelled by the text of the
	 * TextView/Button etc. or, failing that, by the context's class name.
	 */
	public static AnalyticsEvent getGingerbreadViewDetails(View v,
			VIEW_TYPE type, EVENT_TYPE eventType, String methodName) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		String viewName = null;
		// The caller's type must match the view's real class, since each case casts v. For
		// example, passing BUTTON for a plain ImageView throws ClassCastException.
		switch (type) {
		case BUTTON:
			Button btnv = (Button) v;
			viewName = btnv.getText() == null ? null : btnv.getText()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case TEXT_VIEW:
			TextView txtv = (TextView) v;
			viewName = txtv.getText() == null ? null : txtv.getText()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case EDIT_TEXT:
			EditText edttxt = (EditText) v;
			// An EditText is labelled by its hint, not by its current text.
			viewName = edttxt.getHint() == null ? null : edttxt.getHint()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case CHECK_BOX:
			CheckBox chkbtn = (CheckBox) v;
			viewName = chkbtn.getText() == null ? null : chkbtn.getText()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case RADIO_BUTTON:
			RadioButton radbtn = (RadioButton) v;
			viewName = radbtn.getText() == null ? null : radbtn.getText()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case CHECKED_TEXT_VIEW:
			CheckedTextView checkedTextView = (CheckedTextView) v;
			viewName = checkedTextView.getText() == null ? null
					: checkedTextView.getText().toString();
			eventDetail.setLabel(viewName);
			break;
		case SEEK_BAR:
			SeekBar seekBar = (SeekBar) v;
			// The label is the current progress in decimal, so progress 42 gives "42".
			viewName = String.format("%s", seekBar.getProgress() + "");
			eventDetail.setLabel(viewName);
			break;
		case TOGGLE_BUTTON:
			ToggleButton tbbtn = (ToggleButton) v;
			viewName = tbbtn.getText() == null ? null : tbbtn.getText()
					.toString();
			eventDetail.setLabel(viewName);
			break;
		case WEB_VIEW:
			WebView webView = (WebView) v;
			// The label is the page URL. A WebView with no page loaded yields null, which the
			// fallback below then replaces.
			eventDetail.setLabel(webView.getUrl());
			break;
		case IMAGE_BUTTON:
		case IMAGE_VIEW:
			// These view types have no text to read, so the label is always replaced by the
			// context class name below.
			eventDetail.setLabel(null);
			break;
		case PROGRESS_BAR:
			ProgressBar prog = (ProgressBar) v;
			eventDetail.setLabel(prog.getProgress() + "");
			break;
		case ABS_LIST_VIEW:
			eventDetail.setLabel(null);
			break;
		case RATING_BAR:
			RatingBar ratingBar = (RatingBar) v;
			// The float rating is turned into a string, so 3.5f gives "3.5".
			eventDetail.setLabel(ratingBar.getRating() + "");
			break;
		case UNKNOWN_VIEW:
			eventDetail.setLabel(null);
			break;
		default:
			break;
		}

		// isNull is tested first so that isEmpty is never called on null. Both a null and an empty
		// label become the context's simple class name, so a view inside MainActivity gets the
		// label "MainActivity".
		if (isNull(eventDetail.getLabel()) || eventDetail.getLabel().isEmpty()) {
			eventDetail.setLabel(v.getContext().getClass().getSimpleName());
		}

		// Uses the runtime class, so a custom Button subclass reports its own simple name rather
		// than "Button".
		eventDetail.setControl(v.getClass().getSimpleName());
		eventDetail.setAction(methodName);
		// This is null for any event type missing from that switch, such as ON_PANEL_OPENED.
		String controlEventNameForGingerbread = getControlEventNameForGingerbread(eventType);
		eventDetail.setControlEvent(controlEventNameForGingerbread);
		eventDetail.setTimestamp(System.currentTimeMillis());
		// With app key "abc" and view tag "okBtn" the category is "abc::okBtn". A null tag is
		// printed as "null" by String.format.
		eventDetail.setCategory(String.format("%s::%s", getCategory(v),
				getArtisanNameTag(v)));
		return eventDetail;
	}

	public static String getArtisanNameTag(View v) {
		return ViewTagMapper.getViewTag(v);
	}

	/**
	 * The app key from the ArtisanState singleton wins. Without one, the context's canonical class
	 * name is used, which Java returns as null for anonymous and local classes.
	 */
	public static String getCategory(View v) {
		ArtisanState state = ArtisanState.getInstance();
		String category = state.getAppKey();
		if (category == null) {
			category = v.getContext().getClass().getCanonicalName();
		}
		return category;
	}

	/**
	 * Maps an event type to the simple name of the listener interface that reports it. For
	 * example, ON_CLICK_EVENT gives "OnClickListener". Types not listed, including the panel and
	 * tab events, return null.
	 */
	public static String getControlEventNameForGingerbread(EVENT_TYPE eventType) {
		String controlEventNameForGB = null;
		switch (eventType) {
		case ON_TARGET_REACHED_EVENT:
			// This case has no listener class to name here, so it uses a fixed string.
			controlEventNameForGB = "OnTargetReachedListener";
			break;
		case ON_CLICK_EVENT:
			controlEventNameForGB = View.OnClickListener.class.getSimpleName();
			break;
		case ON_LONG_CLICK_EVENT:
			controlEventNameForGB = View.OnLongClickListener.class
					.getSimpleName();
			break;
		case ON_ITEM_SELECTED_EVENT:
			controlEventNameForGB = AdapterView.OnItemSelectedListener.class
					.getSimpleName();
			break;
		case ON_ITEM_CLICK_EVENT:
			controlEventNameForGB = AdapterView.OnItemClickListener.class
					.getSimpleName();
			break;
		case ON_ITEM_LONG_CLICK_EVENT:
			controlEventNameForGB = AdapterView.OnItemLongClickListener.class
					.getSimpleName();
			break;
		case ON_CHECKED_STATE_CHANGED:
			controlEventNameForGB = CompoundButton.OnCheckedChangeListener.class
					.getSimpleName();
			break;
		case ON_SCROLL_STATE_CHANGED:
		case ON_SCROLL_EVENT:
			controlEventNameForGB = AbsListView.OnScrollListener.class
					.getSimpleName();
			break;
		case ON_MENU_ITEM_SELECTED:
			controlEventNameForGB = MenuItem.OnMenuItemClickListener.class
					.getSimpleName();
			break;
		case ON_SEEKBAR_STOP_TRACKING_TOUCH:
			controlEventNameForGB = SeekBar.OnSeekBarChangeListener.class
					.getSimpleName();
			break;
		case ON_DRAWER_CLOSED:
		case ON_DRAWER_OPENED:
			controlEventNameForGB = DrawerLayout.DrawerListener.class
					.getSimpleName();
			break;
		case ON_RATING_BAR_CHANGED:
			controlEventNameForGB = RatingBar.OnRatingBarChangeListener.class
					.getSimpleName();
			break;
		default:
			break;
		}
		return controlEventNameForGB;

	}

	public static boolean isNull(Object object) {
		if (object == null) {
			return true;
		}
		return false;
	}

	public static boolean isWebView(View v) {
		// The class must be exactly WebView. A subclass returns false here, although
		// getGingerbreadViewType would still classify it as WEB_VIEW.
		if (v.getClass().equals(WebView.class)) {
			return true;
		}
		return false;
	}

	public static boolean isInvisibleView(View v) {
		// Only GONE counts. A view that is INVISIBLE still takes up layout space and returns
		// false.
		if (v.getVisibility() == View.GONE) {
			return true;
		}
		return false;
	}

	/**
	 * Based on the view's class, determine the correct VIEW_TYPE to identify
	 * any additional methods that may need to be called to extract additional
	 * text.
	 **/
	public static VIEW_TYPE getGingerbreadViewType(View v) {
		// The tests are ordered from subclass to superclass. CheckBox, RadioButton and
		// ToggleButton extend Button; Button, CheckedTextView and EditText extend TextView;
		// SeekBar extends ProgressBar; ImageButton extends ImageView. A RatingBar lands on
		// PROGRESS_BAR, and a Switch lands on BUTTON. Views matching none of these stay
		// UNKNOWN_VIEW.
		VIEW_TYPE viewType = VIEW_TYPE.UNKNOWN_VIEW;
		if (v instanceof CheckBox) {
			viewType = VIEW_TYPE.CHECK_BOX;
		} else if (v instanceof RadioButton) {
			viewType = VIEW_TYPE.RADIO_BUTTON;
		} else if (v instanceof ToggleButton) {
			viewType = VIEW_TYPE.TOGGLE_BUTTON;
		} else if (v instanceof Button) {
			viewType = VIEW_TYPE.BUTTON;
		} else if (v instanceof CheckedTextView) {
			viewType = VIEW_TYPE.CHECKED_TEXT_VIEW;
		} else if (v instanceof EditText) {
			viewType = VIEW_TYPE.EDIT_TEXT;
		} else if (v instanceof TextView) {
			viewType = VIEW_TYPE.TEXT_VIEW;
		} else if (v instanceof SeekBar) {
			viewType = VIEW_TYPE.SEEK_BAR;
		} else if (v instanceof ImageButton) {
			viewType = VIEW_TYPE.IMAGE_BUTTON;
		} else if (v instanceof ProgressBar) {
			viewType = VIEW_TYPE.PROGRESS_BAR;
		} else if (v instanceof ImageView) {
			viewType = VIEW_TYPE.IMAGE_VIEW;
		} else if (v instanceof WebView) {
			viewType = VIEW_TYPE.WEB_VIEW;
		}
		return viewType;
	}

	public static void onARViewClicked(View v, String methodName) {

		AnalyticsEvent eventDetail = getGingerbreadViewDetails(v,
				getGingerbreadViewType(v), EVENT_TYPE.ON_CLICK_EVENT,
				methodName);

		// Every entry point here passes true except onARStopTrackingTouch.
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARViewLongClicked(View v, String methodName) {

		AnalyticsEvent eventDetail = getGingerbreadViewDetails(v,
				getGingerbreadViewType(v), EVENT_TYPE.ON_LONG_CLICK_EVENT,
				methodName);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARItemClicked(int position, long id, View v,
			String methodName) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(v,
				getGingerbreadViewType(v), EVENT_TYPE.ON_ITEM_CLICK_EVENT,
				methodName);
		// The index is the adapter position. The row id is not recorded.
		eventDetail.setIndex(position);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	/**
	 * No method name is taken, so the action is the event type string.
	 */
	public static void onARItemLongClicked(int position, long id, View v) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(v,
				getGingerbreadViewType(v), EVENT_TYPE.ON_ITEM_LONG_CLICK_EVENT);
		eventDetail.setIndex(position);
		broadcastAnalyticsEvent(eventDetail, true);
	}

	public static void onARItemSelected(int position, long id, View v) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(v,
				getGingerbreadViewType(v), EVENT_TYPE.ON_ITEM_SELECTED_EVENT);
		eventDetail.setIndex(position);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARContextMenuItemSelected(MenuItem item) {
		AnalyticsEvent eventDetail = new AnalyticsEvent();
		// The action joins the event type string and the condensed title with a space. Unlike the
		// view events, the category is the fixed "AppContextMenu".
		eventDetail.setAction(EVENT_TYPE.ON_MENU_ITEM_SELECTED.toString() + " "
				+ item.getTitleCondensed());
		eventDetail.setCategory("AppContextMenu");

		String controlEventNameForGingerbread = getControlEventNameForGingerbread(EVENT_TYPE.ON_MENU_ITEM_SELECTED);

		eventDetail.setControlEvent(controlEventNameForGingerbread);
		eventDetail.setControl(item.getClass().getSimpleName());

		// Prefixing "" turns a null title into the label "null" rather than leaving it null.
		eventDetail.setLabel("" + item.getTitle());
		eventDetail.setTimestamp(System.currentTimeMillis());
		// The type is set only for menu events. getGingerbreadViewDetails never sets it.
		eventDetail.setType("EVENT");
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARStopTrackingTouch(SeekBar seekbar) {
		// SEEK_BAR is passed directly, so the label is the progress at the moment the touch ends.
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(seekbar,
				VIEW_TYPE.SEEK_BAR, EVENT_TYPE.ON_SEEKBAR_STOP_TRACKING_TOUCH);
		broadcastAnalyticsEvent(eventDetail, false);

	}

	public static void onARCheckedChangedCompoundButton(
			CompoundButton buttonView) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(buttonView,
				getGingerbreadViewType(buttonView),
				EVENT_TYPE.ON_CHECKED_STATE_CHANGED);

		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARCheckedChangedRadioGroup(RadioGroup radioGroup,
			int checkedId) {
		// Looks up the newly checked child of the group by id, and casts it to RadioButton.
		RadioButton v = (RadioButton) radioGroup.findViewById(checkedId);

		// a cleared group reports -1, which matches no button
		if (v != null) {
			// Routes through the ICS tracker, which picks ICS or Gingerbread details by the
			// device's API level.
			TrackEvent_ICS.onARCheckedChangedCompoundButtonForICS(v);
		}

	}

	public static void onARDrawerOpened(View drawerView) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(drawerView,
				getGingerbreadViewType(drawerView),
				EVENT_TYPE.ON_DRAWER_OPENED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARDrawerClosed(View drawerView) {

		AnalyticsEvent eventDetail = getGingerbreadViewDetails(drawerView,
				getGingerbreadViewType(drawerView),
				EVENT_TYPE.ON_DRAWER_CLOSED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARPanelOpened(View panel) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(panel,
				getGingerbreadViewType(panel), EVENT_TYPE.ON_PANEL_OPENED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARPanelClosed(View panel) {
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(panel,
				getGingerbreadViewType(panel), EVENT_TYPE.ON_PANEL_CLOSED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void onARRatingChanged(RatingBar ratingBar, float rating) {
		// RATING_BAR is passed explicitly, because getGingerbreadViewType would classify a
		// RatingBar as PROGRESS_BAR. The label is read from the bar itself.
		AnalyticsEvent eventDetail = getGingerbreadViewDetails(ratingBar,
				VIEW_TYPE.RATING_BAR, EVENT_TYPE.ON_RATING_BAR_CHANGED);
		broadcastAnalyticsEvent(eventDetail, true);

	}

	public static void broadcastAnalyticsEvent(AnalyticsEvent eventDetail,
			boolean needEventActuated) {
		// A new EventBroadcaster is built for each event on the application context.
		if (ArtisanService.APP_CONTEXT != null) {
			new EventBroadcaster(ArtisanService.APP_CONTEXT)
					.broadcastEvent(eventDetail, needEventActuated);
		}
	}

}
