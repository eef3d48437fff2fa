package com.dorvilor.analytics;

import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.dorvilor.utils.ArtisanDebug;

/**
 * Event broadcaster that uses {@link LocalBroadcastManager} to send out
 * "EventOccurred" broadcasts within the application.
 * 
 */
public final class EventBroadcaster {
    private final LocalBroadcastManager broadcastManager;

    /**
     * Creates a new {@link EventBroadcaster} with the given context.
     * 
     * @param context
     *            the android execution context to use
     */
    public EventBroadcaster(final Context context) {
	// Broadcasts stay inside this process. Receivers must register with this same
	// LocalBroadcastManager for the "EventOccurred" action.
	this.broadcastManager = LocalBroadcastManager.getInstance(context
		.getApplicationContext());
    }

    /**
     * Broadcasts an event to any listeners.
     * 
     * @param event
     *            the event object that should be passed as-is to the listeners
     * @param needEventActuated
     *            value sent as the "needEventActuated" extra
     */
    public final void broadcastEvent(final AnalyticsEvent event,
	    final boolean needEventActuated) {

	ArtisanDebug.d(String.format(
		"-----sending EventOccurred broadcast------\n%s", event));

	final Intent broadcastMsg = new Intent("EventOccurred");
	broadcastMsg.putExtra("broadcast_msg_type", "EventOccurred");
	// The event travels as an intent extra, which requires AnalyticsEvent to be Serializable or
	// Parcelable.
	broadcastMsg.putExtra("eventDetail", event);
	broadcastMsg.putExtra("needEventActuated", needEventActuated);
	this.broadcastManager.sendBroadcast(broadcastMsg);
    }
}
