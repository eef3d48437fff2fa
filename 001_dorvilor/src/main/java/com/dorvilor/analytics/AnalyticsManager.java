package com.dorvilor.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.messages.OutboundMessageManager;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.services.LocationTracker;
import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Base receiver responsible for capturing and passing on analytics events to be processed
 * <p>
 * The base class for all analytics managers. Through implementing this
 * abstract base class, an implementor is able to define their own method of
 * handling analytics events collected in the Artisan platform.
 */
public abstract class AnalyticsManager extends BroadcastReceiver {
	/**
	 * A reference to the main Artisan service connected to this manager.
	 */
	protected IArtisanService service = null;
	/**
	 * The analytics dispatcher where the event message will be dispatched
	 */
	protected final AnalyticsHandler handler;
	/**
	 * The dao for recording analytics events.
	 */
	protected AnalyticsStore database = null;
	/**
	 * The recorder interface that wraps the dao.
	 */
	protected AnalyticsRecorder logger = null;
	/**
	 * A single-threaded "flag."
	 */
	protected AtomicBoolean active = new AtomicBoolean(false);
	/**
	 * Keys are the session text plus the event key; entries are never removed, so the map grows
	 * with each new session.
	 * <p>
	 * State of each powerhook, keyed by session and name.
	 * A state of true denotes that the powerhook has been tracked.
	 */
	private Map<String, Boolean> powerHookStates = null;

	public final void deactivate() {
		this.active.set(false);
	}

	public final boolean activate() {
		// Returns true only to the caller that flips false to true; later calls return false until
		// deactivate().
		return active.compareAndSet(false, true);
	}

	public AnalyticsManager(AnalyticsHandler handler, AnalyticsStore database, AnalyticsRecorder logger) {
		// The subclass must assign service itself. It stays null until then, and onReceive,
		// onEventOccured and sendEventMessage all dereference it.
		this.handler = handler;
		this.database = database;
		this.logger = logger;
		this.powerHookStates = new HashMap<String, Boolean>();
	}

	public abstract void onSession(AnalyticsManagerState sessionState);

	public abstract boolean handleEvent(AnalyticsEvent event);

	public abstract void handleScreen(String category);

	public abstract boolean isEnabled();

	public abstract Collection<? extends AnalyticsVariable> getVariables();

	public abstract void flush();

	public abstract LocationTracker getSessionState();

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
	public abstract LocationTracker getLocationService();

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
	 * are added to the event before it is passed to the handler.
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
		deactivate();
	}

	/**
	 * The method tryAcquireFlag.
	 *
	 * @return boolean whether we were able to acquire the send flag or not.
	 */
	public final boolean tryAcquireFlag() {
		// This is an atomic test-and-set. Among concurrent callers only one gets true, and later
		// calls return false until releaseFlag runs.
		return activate();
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
		if (bundle == null) {
			return;
		}

		// Pull the message type
		String messageType = bundle.getString("broadcast_msg_type");
		ArtisanDebug.d("ART", "AnalyticsManager got Broadcast message of type: " + messageType);

		if (messageType.equals("ActivityScreenAppeared")) {
			handleScreen(bundle.getString("data"));
		} else if (messageType.equals("EventOccurred")) {
			boolean needEventActuated = bundle.getBoolean("needEventActuated");
			AnalyticsEvent event = (AnalyticsEvent) bundle.getSerializable("eventDetail");
			event.setSession(this.service.getSession());

			// power hook events are handled only once per session and key
			boolean isDuplicate = false;
			if (event.getOrigin() == AnalyticsEvent.EventOrigin.POWERHOOK) {
				// Built by string concatenation, so a null session or key becomes the text "null"
				// and such events share one key.
				String key = event.getSession() + event.getKey();
				if (this.powerHookStates.get(key) != null) {
					isDuplicate = this.powerHookStates.get(key).booleanValue();
				}
			}

			if (!isDuplicate) {
				handleEvent(event);
				// The key is marked after handleEvent runs, whatever that call returns.
				if (event.getOrigin() == AnalyticsEvent.EventOrigin.POWERHOOK) {
					String key = event.getSession() + event.getKey();
					this.powerHookStates.put(key, Boolean.valueOf(true));
				}
			}

			// Sent even when a duplicate power hook event was skipped above; it needs only the
			// sender's flag and a connected service.
			if (needEventActuated && this.service.getState().isConnected()) {
				List<Map<String, String>> rules = new ArrayList<Map<String, String>>();
				Map<String, String> rule = new HashMap<String, String>();
				rule.put("action", event.getAction());
				// The event's category is sent under "location", not its location field.
				rule.put("location", event.getCategory());
				rules.add(rule);
				String eventActuationMsg =
						OutboundMessageManager.buildEventActuationMessage(event.getLabel(),
								event.getControl(), event.getControlEvent(), rules);
				this.service.getMessageManager().sendMessage(eventActuationMsg);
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
        event.setSession(service.getSession());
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
            if (this.service.getState().isConnected()) {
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
        if (EventType.PAGEVIEW.name().equals(event.getType())) {
	        // page views report the page location instead
	        internalVariables.put("location", event.getLocation());
        }
        // The message always carries exactly one variables map.
        variables.add(internalVariables);
        String message = OutboundMessageManager
                .buildEventActuationMessage(event.getLabel(), event.getControl(), event.getControlEvent(), event.getType(), variables);
        this.service.getMessageManager().sendMessage(message);
    }

	/**
	 * After login the service is in edit mode, where no analytics are recorded: tracking stops
	 * (flush starts it again once edit mode ends).
	 */
	public void onLoginComplete() {
		stopTracking();
	}

	/**
	 * A new playlist may bring running variants: tracking is started if it is not running.
	 */
	public void onPlaylistUpdated() {
		flush();
	}

	/**
	 * A failed download leaves the playlists already held in force; tracking is started as after
	 * an update.
	 */
	public void onPlaylistDownloadFailed() {
		ArtisanDebug.d("Playlist download failed, analytics continue with the playlists held");
		flush();
	}

	/**
	 * The server's flags may allow or stop recording: tracking stops when recording is no longer
	 * allowed, and is started otherwise.
	 */
	public void onConfigurationUpdated() {
		if (this.service.getState().isStarted()) {
			startTracking();
		} else {
			stopTracking();
		}
	}

	public final LocationTracker getLocationTracker() {
		return getSessionState();
	}

	public final AnalyticsRecorder getLogger() {
		return logger;
	}

	public final AnalyticsStore getDatabase() {
		return database;
	}

	public final AnalyticsHandler getHandler() {
		return handler;
	}

    /**
     * @return Returns the recorder.
     */
    public final AnalyticsRecorder getAnalyticsLog() {
        return this.logger;
    }

    /**
     * @return Returns the dao.
     */
    public final AnalyticsStore getAnalyticsDao() {
        return this.database;
    }

    /**
     * @return the analyticsHandler
     */
    public final AnalyticsHandler getAnalyticsHandler() {
        return this.handler;
    }

}
