package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.bus.Subscribe;
import com.dorvilor.database.EventRecorder;
import com.dorvilor.database.EventStore;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.services.LocationService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * The base class for all analytics managers. Through implementing this
 * abstract base class, an implementor is able to define their own method of
 * handling analytics events collected in the Artisan platform.
 */
public abstract class AnalyticsManager extends BroadcastReceiver {
	/**
	 * A reference to the main Artisan service connected to this manager.
	 */
	protected IArtisanService artisanService = null;
	/**
	 * The analytics dispatcher where the event message will be dispatched
	 */
	protected final AnalyticsDispatcher analyticsHandler;
	/**
	 * The dao for recording analytics events.
	 */
	protected EventStore analyticsDao = null;
	/**
	 * The recorder interface that wraps the dao.
	 */
	protected EventRecorder analyticsLog = null;

	/**
	 * A single-threaded "flag."
	 */
	protected AtomicBoolean sendingFlag = new AtomicBoolean(false);

	/*
	 * State of each powerhook, keyed by session and name.
	 * A state of true denotes that the powerhook has been tracked.
	 */
	private Map<String, Boolean> powerHookStates = null;

	/**
	 * Default Constructor for the AnalyticsManager abstract object.
	 *
	 * @param handler
	 */
	public AnalyticsManager(AnalyticsDispatcher handler, EventStore dao, EventRecorder recorder) {
		// The subclass must assign artisanService itself. It stays null until then, and
		// onEventOccured and sendEventMessage both dereference it.
		this.analyticsHandler = handler;

		this.analyticsDao = dao;
		this.analyticsLog = recorder;

		// Entries are only ever added to this map and never removed, so it grows for the lifetime
		// of the manager.
		this.powerHookStates = new HashMap<String, Boolean>();
	}

	/**
	 * The method getAnalyticsProperty.
	 *
	 * @return AnalyticsProperty
	 */
	public abstract ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty();

	/**
	 * The method startTracking.
	 */
	public abstract void startTracking();

	/**
	 * The method stopTracking.
	 *
	 * @return True if we stopped tracking and false otherwise.
	 */
	public abstract boolean stopTracking();

	/**
	 * The method getLocationService.
	 *
	 * @return a reference to the location service.
	 */
	public abstract LocationService getLocationService();

	/**
	 * Call this method to change the state of the analytics manager to either
	 * be FOREGROUNDED or BACKGROUNDED.
	 *
	 * @param newState the new state for the AnalyticsManager
	 */
	public abstract void changeState(AnalyticsManagerState newState);

	/**
	 * The method trackPageView.
	 * @param: pageLocation - a String representing the current page where the user is located.
	 */
	public abstract void trackPageView(String pageLocation);

	/**
	 * Returns List of default analytic variables
	 *
	 * @return List of ARAnalyticsVariable objects.
	 */
	public abstract Collection<? extends AnalyticsVariable> getDefaultVariables();

	/**
	 * Stores an event object in the events database. The variables common to all events
	 * are added to the event before it is passed to the analyticsHandler.
	 *
	 * @param fromListener when 'true' the event is stored even if recording is otherwise not active.
	 * @param event        The given AnalyticsEvent object.
	 * @return Whether or not we successfully stored the given event.
	 */
	public abstract boolean storeEvent(boolean fromListener, AnalyticsEvent event);

	/**
	 * The method releaseFlag.
	 */
	public final void releaseFlag() {
		// This clears the flag unconditionally, so any caller can release it, including one that
		// never acquired it.
		this.sendingFlag.set(false);
	}

	/**
	 * The method tryAcquireFlag.
	 *
	 * @return boolean whether we were able to acquire the send flag or not.
	 */
	public final boolean tryAcquireFlag() {
		// This is an atomic test-and-set. Among concurrent callers only one gets true, and later
		// calls return false until releaseFlag runs.
		return this.sendingFlag.compareAndSet(false, true);
	}

	/**
	 * Since ARAnalyticsManager subclasses BroadcastReceiver to receive
	 * messages from ArtisanService but we define our own message contract, this
	 * method specifically overrides the BroadcastReceiver.onReceive() method to
	 * catch the broadcast messages we expect from the service.
	 * <p>
	 * The Broadcast messages come as a bundle with an expected structure:
	 * <ul>
	 * <li>A bundle will always contain a "broadcast_msg_type" key with a String
	 * representing the 'type' of message being broadcasted.</li>
	 * <li>Any other keys within the bundle are dependent upon the
	 * 'broadcast_msg_type' value.</li>
	 * </ul>
	 * </p>
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		// Get the bundle of information
		Bundle bundle = intent.getExtras();
		// Intents that carry no extras are ignored.
		if (bundle != null) {
			// Pull the message type
			String messageType = bundle.getString("broadcast_msg_type");
			ArtisanDebug.d("ART", "AnalyticsManager got Broadcast message of type: " + messageType);

			// Only "ActivityScreenAppeared" is handled, and its "data" string becomes the page
			// location. Every other type is only logged.
			if (messageType.equals("ActivityScreenAppeared")) {
				// extract view from the bundle
				String screen = bundle.getString("data");
				trackPageView(screen);
			} else {
				ArtisanDebug.e("AnalyticsManager received a broadcast message it didn't expect. Message Type: " + messageType);
			}
		}
	}

    /**
     * listen the eventOccured message from handler
     * */
    @Subscribe
    public void onEventOccured(ArtisanEventOccured eventOccured){
        AnalyticsEvent event = eventOccured.getEvent();
        boolean shouldSend = eventOccured.shouldSendAcrossMessageServer();

        // The event's session is replaced with the current one before the powerhook key is built,
        // so deduplication is per current session.
        event.setSession(artisanService.getSession());
        boolean storeEvent = true;

        if(event.getSource()==AnalyticsEvent.ActionSource.POWERHOOK){
            /*
             * For powerhook event check if powerhook event with same
             * session and name has already been tracked. If so, then do not track.
             * state true denotes that powerhook has been tracked
             */
            String identifierKey = event.getSession() + event.getName();
            // The key is the session's string form followed by the event name. For example,
            // session "s1" and name "hook" give "s1hook".
            Boolean state = powerHookStates.get(identifierKey);

            if (state != null && state) {
                storeEvent = false;
            }
        }

        if (storeEvent) {
            // The result of storeEvent is not checked. The powerhook below is marked as tracked
            // even when storing was rejected, which suppresses later occurrences in the same
            // session.
            this.storeEvent(false, event); // Store the event for sending at a later time

            // Set powerhook state to true (i.e. powerhook has been tracked) so that if this
            // powerhook is tracked again then it will be not tracked.
            if(event.getSource()==AnalyticsEvent.ActionSource.POWERHOOK){
                String identifierKey = event.getSession() + event.getName();
                powerHookStates.put(identifierKey, true);
            }
        }

        /* Now have the message server send this message if we're supposed to */
        if (shouldSend) {
            // Sending does not depend on storing. A duplicate powerhook that was not stored is
            // still sent when shouldSend is set and the service is connected.
            if (this.artisanService.getState().isConnected()) {
                sendEventMessage(event);
            }
        }
    }

    /**
     * send the event message to the server
     *
     * @param event - the analytics event representing the action
     * executed by the user
     */
    protected final void sendEventMessage(AnalyticsEvent event) {
        List<Map<String, String>> variables = new ArrayList<Map<String,String>>();

        Map<String, String> internalVariables = new HashMap<String, String>();
        internalVariables.put("action", event.getAction());
        // The category is the default location. Only PAGEVIEW events replace it.
        internalVariables.put("location", event.getCategory());
        if (EventType.PAGEVIEW.equals(event.getType())) {
	        // page views report the page location instead
	        internalVariables.put("location", event.getLocation());
        }
        // The message always carries exactly one variables map.
        variables.add(internalVariables);
        String message = OutboundMessageManager
                .buildEventActuationMessage(event.getLabel(), event.getControl(), event.getControlEvent(), event.getType().toString(), variables);
        this.artisanService.getMessageManager().sendMessage(message);
    }

    /**
     * @return Returns the recorder.
     */
    public final EventRecorder getAnalyticsLog() {
        return this.analyticsLog;
    }

    /**
     * @return Returns the dao.
     */
    public final EventStore getAnalyticsDao() {
        return this.analyticsDao;
    }

    /**
     * @return the analyticsHandler
     */
    public final AnalyticsDispatcher getAnalyticsHandler() {
        return this.analyticsHandler;
    }

}
