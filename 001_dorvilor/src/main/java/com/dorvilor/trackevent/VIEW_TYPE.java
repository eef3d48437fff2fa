/*
 * Sixteen control kinds that event tracking tells apart, with UNKNOWN_VIEW listed last.
 */
package com.dorvilor.trackevent;

/**
 * The kind of UI control an event came from; it decides which text of the view labels the event.
 */
public enum VIEW_TYPE {
	BUTTON,
	TEXT_VIEW,
	EDIT_TEXT,
	CHECK_BOX,
	RADIO_BUTTON,
	CHECKED_TEXT_VIEW,
	SEEK_BAR,
	TOGGLE_BUTTON,
	SWITCH,
	WEB_VIEW,
	IMAGE_BUTTON,
	IMAGE_VIEW,
	PROGRESS_BAR,
	ABS_LIST_VIEW,
	RATING_BAR,
	UNKNOWN_VIEW
}
