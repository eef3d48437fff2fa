package com.dorvilor.analytics;

import com.dorvilor.bus.Subscribe;
import com.dorvilor.configuration.ArtisanConfiguration;
import com.dorvilor.database.EventRecorder;
import com.dorvilor.database.EventStore;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.optional.Optional;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanEventOccured;
import com.dorvilor.otto.event.ArtisanPushClearedEvent;
import com.dorvilor.otto.event.ArtisanPushExecutePowerHookEvent;
import com.dorvilor.otto.event.ArtisanPushLaunchActivityEvent;
import com.dorvilor.otto.event.ArtisanPushReceivedEvent;
import com.dorvilor.otto.event.UserProfileClearedEvent;
import com.dorvilor.otto.event.UserProfileUpdatedEvent;
import com.dorvilor.otto.event.UserProfileVariableClearedEvent;
import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.services.LocationService;
import com.dorvilor.state.ServiceState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * This class defines our "baseline" analytics manager component. Any other
 * analytics components that Artisan uses can extend from this class to adhere
 * to a some sort of protocol for dispatching and structuring their analytics
 * events for use.
 */
public class ArtisanAnalyticsManager extends AnalyticsManager {

    // Default variables Specific Variable Keys
	private static final String HARDWARE_TYPE_KEY = "hardwareType";
	private static final String INTERFACE_IDIOM_KEY = "interfaceIdiom";
	private static final String OS_VERSION_KEY = "osVersion";
	private static final String OS_NAME_KEY = "osName";
	private static final String LANGUAGE_KEY = "language";
	private static final String PUSH_ENABLED_KEY = "pushEnabled";
	private static final String MINUTES_FROM_GMT_KEY = "minutesFromGMT";

    // State Management
	/** The current state for the AnalyticsManager. */
	private AnalyticsManagerState state;

	/** This boolean determines whether we should record analytics events. */
	private boolean analyticsPaused;

	/**
	 * The Location Service layer that allows us to look-up the current location
	 * information for a device.
	 */
	private LocationService locationService;

	// Determines how we may send out analytics
	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

    /**
     * The base constructor for the analytics manager. This sets a single
     * reference to our analytics dispatch and an AnalyticsManagerState.
     * <p>
     * Initially, the manager's state will be
     * AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING.
     * <p/>
     *
     * @param artisanService the service interface used by the analytics manager to
     *                       use other components of the service.
     * @param eventStore     The data access object required to regcord events in
     *                       the database.
     * @param handler        the actors that dispatches events
     */
    public ArtisanAnalyticsManager(
            final IArtisanService artisanService,
            final EventStore eventStore,
            final AnalyticsDispatcher handler) {
        // The recorder wraps the same store that is kept as the dao.
        super(handler, eventStore, new EventRecorder(eventStore));

        this.artisanService = artisanService;
        this.analyticsProperty = null;
        // The manager starts in NOT_TRACKING, so storeEventToDb rejects every event until
        // startTracking or a state change moves it out of that state.
        this.state = AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
        this.locationService = new LocationService(artisanService);
    }


    //**************************************************************************************
    // 							Public Methods
    //**************************************************************************************

    @Override
    public final void trackPageView(String pageLocation) {
        ArtisanDebug.d("ArtisanAnalytics - ", String.format("PAGEVIEW:%s", pageLocation));

        // Create the event for recording the page view
        AnalyticsEvent event = new AnalyticsEvent(null, EventType.PAGEVIEW);
        event.setTimestamp(System.currentTimeMillis());
        event.setLocation(pageLocation);
        event.setSession(artisanService.getSession()); // current session

        // Now have the message server send this message if we're supposed to
        if (this.artisanService.getState().isConnected()) {
            // The live send happens before the tracking check, so page views reach the message
            // server even while nothing is stored.
            sendEventMessage(event);
        }

        // Store the event to database
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            ArtisanDebug.d("", String.format(
                    "Not tracking events - Not dispatching event for PAGEVIEW: %s", pageLocation));
            return;
        }
        // page views are stored even when recording is otherwise not active
        this.storeEventToDb(true, event, false);
    }

    // Stores the event without treating it as a session change.
    @Override
    public final boolean storeEvent(boolean fromListener, AnalyticsEvent event) {
        return this.storeEventToDb(fromListener, event, false);
    }

    // Helper method which records event into the database.
    private boolean storeEventToDb(boolean fromListener, AnalyticsEvent event, boolean sessionChanged) {
        // This state check applies even when fromListener is true.
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            ArtisanDebug.d("ArtisanAnalytics - ", String.format(
                    "Event not logged in db, due to ARAnalyticsManager state  %s",
                    this.state.toString()));
            return false;
        }
        // verify with remote config/playlist status
        ArtisanConfiguration config = this.artisanService.getConfiguration();
        // Recording is allowed when tracking is enabled or any variant is running. Pausing
        // overrides both, and fromListener bypasses this whole check.
        boolean remoteConfigEnabled = config.isTrackingEnabled()
                || this.artisanService.getPlaylistManager().hasRunningVariants();
        boolean shouldRecord = (remoteConfigEnabled && !this.analyticsPaused);

		/*
         * If we have remote config set to disabled, we're not assigned to
		 * any variations, or we have paused recording events, don't do anything.
		 */
        if (!shouldRecord && !fromListener) {
            ArtisanDebug.d("ArtisanAnalytics - ", "No variants are currently running, so events are not being stored");
            return false;
        }

        // A non-null variable set on the event is modified in place. HashSet.addAll keeps an
        // existing equal element, so the event's own variables win over equal defaults or profile
        // variables.
        Set<AnalyticsVariable> variables = (event.getVariables() != null) ? event
                .getVariables() : new HashSet<AnalyticsVariable>();
        variables.addAll(this.getDefaultVariables());

        variables.addAll(artisanService.getUserProfileManager().getProfileVariables());

        event.setVariables(variables);
        // Any session set earlier by the caller is replaced with the current one.
        event.setSession(artisanService.getSession()); // current session

        // Get the analytics handler to process the event appropriately
        if (this.analyticsHandler != null) {
            boolean addedEvent = false;
            if (!sessionChanged) {
                addedEvent = this.getAnalyticsHandler().addEvent(event);
            }
            else {
                // On a session change the dispatcher's variables are updated before the event is
                // added.
                this.getAnalyticsHandler().updateVariables(event.getVariables());
                addedEvent = this.getAnalyticsHandler().addSessionChangeEvent(event);
            }
            if (addedEvent) {
                ArtisanDebug.d("ArtisanAnalytics - ", "Successfully added event occured analytics event to database " + event);
                return true; // We successfully stored the event in the database
            }
            // We failed to store the event in the database
            ArtisanDebug.e("ArtisanAnalytics - ", "Failed adding 'Event Occured' event to database");
            return false; 
        }
        // No handler exists to handle events
        ArtisanDebug.e("ArtisanAnalytics - ", "Analytics handler is null, so events wont be logged in db");
        return false;
    }

    // Start the tracking of analytics events
    public @Override final void startTracking() {
        ArtisanConfiguration configuration = this.artisanService.getConfiguration();
        ServiceState serviceState = this.artisanService.getState();

        // verify that we have tracking information and that we have started the application appropriately
        if (configuration.getAnalyticsProperty() == null || !serviceState.isStarted()
                || serviceState.isConnected()) {
            // Tracking starts only with an analytics property, a started service, and no current
            // connection.
            return;
        }

        ArtisanConfigOption.AnalyticsProperty analyticsProperty = configuration.getAnalyticsProperty();

        // Only start when tracking is currently stopped
        boolean isStarted = false;
        // Start only from NOT_TRACKING. Calling again while in FOREGROUND or BACKGROUND does
        // nothing beyond logging.
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            // Resetting the send flag means a flag still held from before a stop cannot block
            // sending.
            this.releaseFlag();
            this.analyticsProperty = analyticsProperty;

            // With analytics disabled the state stays NOT_TRACKING, so nothing is stored even
            // though the start is reported.
            if (!this.analyticsProperty.isAnalyticsEnabled()) {
                ArtisanDebug.d("Analytics Disabled");
                isStarted = true;
            } else {
                /* Set the state and begin our analytics event handling */
                this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
                // The state is set before the handler starts, so events stored from here on pass
                // the state check.
                this.startHandler();
                isStarted = true;

                /* Retrieve/update this session's database ID */
                if (this.artisanService.getSession() != null) {
                    Optional<Integer> optSessionId = this.analyticsDao.getSessionId(this.artisanService.getSession().getIdentifier());
                    if (optSessionId.isPresent()) {
                        this.artisanService.getSession().setDatabaseId(optSessionId.get());
                    } else {
                        // When no ID is found, the session's database ID is left as it was.
                        ArtisanDebug.e("problem getting session ID!");
                    }


                }

                /* Now start location updates */
                this.locationService.startLocationUpdates();
            }
        }

        // report whether the handler was started
        if (isStarted) {
            ArtisanDebug.i("Analytics handler created and startAdapter called to initiate analytics");
        } else {
            ArtisanDebug.d("", "Not starting analytics handler");
        }
    }

    // Stop the tracking of analytics events.
    public @Override final boolean stopTracking() {
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            // A second stop returns false and does not flush again.
            return false;
        }
        // Set the state and stop this analytics manager
        this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
        // The flush comes after the state change, so no new events are accepted while it runs.
        this.analyticsHandler.flush();
        return true;
    }

    @Override
    @Subscribe
    public void onEventOccured(ArtisanEventOccured eventOccured) {
        super.onEventOccured(eventOccured);
    }

    @Subscribe
    public void onPushReceived(ArtisanPushReceivedEvent pushReceivedEvent) {
        ArtisanPushMessage message = pushReceivedEvent.getMessage();
        sendPushAnalytics(message, PushAction.RECEIVED);
    }

    @Subscribe
    public void onPushExecutePowerHookAction(ArtisanPushExecutePowerHookEvent eventPush) {
        ArtisanPushMessage message = eventPush.getMessage();
        // An open is recorded as two events: OPENED first, then the in-app action.
        sendPushAnalytics(message, PushAction.OPENED);
        sendPushAnalytics(message, PushAction.INAPP_POWER_HOOK);
    }

    @Subscribe
    public void onPushLaunchActivityAction(ArtisanPushLaunchActivityEvent eventPush) {
        ArtisanPushMessage message = eventPush.getMessage();
        sendPushAnalytics(message, PushAction.OPENED);
        sendPushAnalytics(message, PushAction.INAPP_NO_ACTION);
    }

    @Subscribe
    public void onPushClearedAction(ArtisanPushClearedEvent eventPush) {
        ArtisanPushMessage message = eventPush.getMessage();
        sendPushAnalytics(message, PushAction.CLEARED);
    }

    private void sendPushAnalytics(ArtisanPushMessage message, PushAction pushAction) {
        if (message == null) {
            // A push without a message records nothing.
            return;
        }
        // Variables interface
        Set<AnalyticsVariable> analyticsVariables = new HashSet<>();
        // Push notification data
        analyticsVariables.add(new AnalyticsVariable("ARTPID",
                message.getPushId(), VariableScope.EVENT,
                VariableType.STRING, VariableSource.ARTISAN, true));
        analyticsVariables.add(new AnalyticsVariable("ARTISAN_CAMPAIGN_ID",
                message.getCampaignId(), VariableScope.EVENT,
                VariableType.STRING, VariableSource.ARTISAN, true));
        analyticsVariables.add(new AnalyticsVariable("alert",
                message.getAlert(), VariableScope.EVENT,
                VariableType.STRING, VariableSource.ARTISAN, true));
        if (message.getPayload() != null) {
            analyticsVariables.add(new AnalyticsVariable("payload",
                    message.getPayload().toString(), VariableScope.EVENT,
                    VariableType.STRING, VariableSource.ARTISAN, true));
        }

        final AnalyticsEvent event = new AnalyticsEvent(pushAction.toString(),
                EventType.PUSH_NOTIFICATION);
        event.setTimestamp(System.currentTimeMillis());
        // The push ID is stored both as the event category and as the "ARTPID" variable.
        event.setCategory(message.getPushId()); // Set the push message identifier as category
        event.setVariables(analyticsVariables);
        // The store runs about 500 ms later on a new Timer's thread. The session is attached at
        // that moment, not when the push arrived.
        Date date = new Date(new Date().getTime() + 500);
        Timer timer = new Timer();
        final ArtisanAnalyticsManager analyticsManager = this;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // fromListener is true, so the push is stored even when recording is paused or
                // disabled, but not while NOT_TRACKING.
                analyticsManager.storeEvent(true, event);
            }
        }, date);
    }

    @Subscribe
    public void onUserProfileCleared(UserProfileClearedEvent event) {
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(EventType.CLEAR_PROFILE);
        analyticsEvent.setSession(this.artisanService.getSession());
        analyticsEvent.setTimestamp(System.currentTimeMillis());
        this.storeEventToDb(true, analyticsEvent, false);

        // The update event is posted only after the clear event has been handed to storage.
        EventBus.post(new UserProfileUpdatedEvent());
    }

    @Subscribe
    public void onUserProfileVariableCleared(UserProfileVariableClearedEvent event) {
        String clearedVar = event.getClearedVariable();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent(EventType.CLEAR_VARIABLE);
        analyticsEvent.setCategory(clearedVar);
        analyticsEvent.setSession(this.artisanService.getSession());
        analyticsEvent.setTimestamp(System.currentTimeMillis());
        this.storeEventToDb(true, analyticsEvent, false);
    }

    /**
     * Change the analytics manager's state to be either FOREGROUNDED or BACKGROUNDED.
     * @param newState the new state for the AnalyticsManager
     * @param previousSession - the singular, previous session, stored prior to a session change.
     * It is only used when the session was backgrounded
     * in order to create the appropriate background event.
     */
    public final void changeStateFromSession(final AnalyticsManagerState newState, final Session previousSession) {
        this.dispatchStateChange(newState, previousSession, true);
    }

    /**
     * The method changeState.
     *
     * @param newState
     */
    @Override
    public final void changeState(final AnalyticsManagerState newState) {
        this.dispatchStateChange(newState, null, false);
    }

    private void dispatchStateChange(final AnalyticsManagerState newState,
                                     final Session previousSession,
                                     final boolean sessionChanged) {
        final AnalyticsEvent event = new AnalyticsEvent(EventType.EVENT);

        String action = "";
        // The state changes before the event is stored, so a move to FOREGROUND from NOT_TRACKING
        // lets this event pass the state check.
        this.setState(newState);
        if(newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND) {
            action = "Foregrounded";
        } else if(newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND && previousSession != null) {
            action = "Backgrounded";
            event.setSession(previousSession);
        } else {
            ArtisanDebug.w("Given state: "+newState+" was not one of the expected values.");

            if (previousSession == null && newState == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND)
            {
                ArtisanDebug.e("BACKGROUNDED event was supposed to be sent, but previousSession was -NULL-");
            }
        }


        // Finish setting up the event object to store the event
        final String category = "Android_Application";
        final String label = "";

        event.setCategory(category);
        event.setLabel(label);
        event.setControl(null);
        event.setControlEvent(null);
        event.setTimestamp(System.currentTimeMillis());
        event.setAction(action);

        boolean eventAdded = false;
        // When remote config is enabled, state-change events bypass the pause and tracking-enabled
        // checks.
        boolean fromPlayservice = this.artisanService.getConfiguration().isRemoteConfigEnabled();
        if (sessionChanged) {
            eventAdded = storeEventToDb(fromPlayservice, event, true);
        } else {
            eventAdded = storeEventToDb(fromPlayservice, event, false);
        }

        if(!eventAdded)
        {
            ArtisanDebug.w("sendStateChangeEvent", "******* Not dispatching "+action+" event *******");
        }
        else
        {
            ArtisanDebug.d("sendStateChangeEvent", "******* Added "+action+" event to be sent off to server later *******");
        }

    }

    private List<AnalyticsVariable> getPlaylistVariables() {
        // Each variation ID becomes its own "variation_id" variable. The values differ, so the set
        // keeps them all.
        Set<String> variables = this.artisanService.getPlaylistManager().getVariationIds();

        List<AnalyticsVariable> playlistVariables = new ArrayList<AnalyticsVariable>(
                variables.size());
        for (String variable : variables) {
            playlistVariables.add(new AnalyticsVariable("variation_id",
                    variable, VariableScope.EVENT, VariableType.STRING,
                    VariableSource.ARTISAN));
        }

        return playlistVariables;
    }

    /**
     * The method getAnalyticsManagerProperty.
     * @return AnalyticsManagerProperty
     */
    public @Override final ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
        return this.analyticsProperty;
    }

    /**
     * This method sets our state for this analytics manager. In doing so, this
     * method will additionally perform any tasks that are useful when we
     * switch states (such as Log.d statements)
     *
     * @param state the new state of this analytics manager
     */
    private void setState(final AnalyticsManagerState state) {
        // An unexpected state, null included, is logged as "null" and still assigned.
        String stateString = null;
        if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND) {
            stateString = "FOREGROUND STATE";
        } else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND) {
            stateString = "BACKGROUND STATE";
        } else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            stateString = "NOT TRACKING STATE";
        }
        ArtisanDebug.d("ARAnalyticsManager", "ARAnalyticsManager State set to " + stateString);

        this.state = state;
    }

    /**
     * The method getDefaultVariables.
     * @return Collection<? extends ARAnalyticsVariable>
     */
    public @Override final Collection<? extends AnalyticsVariable> getDefaultVariables() {
        DeviceInfo systemInfo = this.artisanService.getSystemInfo();
        Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();
        variables.add(new AnalyticsVariable(
                "appVersion", systemInfo.getAppVersion(),
                VariableScope.SESSION, VariableType.STRING,
                VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(
                "appBuild", systemInfo.getAppBuild(),
                VariableScope.SESSION, VariableType.STRING,
                VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(HARDWARE_TYPE_KEY,
                systemInfo.getHardwareType(), VariableScope.SESSION,
                VariableType.STRING, VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(OS_VERSION_KEY,
                systemInfo.getOsVersion(), VariableScope.SESSION,
                VariableType.STRING, VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(
                "sdkVersion", "2.4.0",
                VariableScope.SESSION, VariableType.STRING,
                VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(INTERFACE_IDIOM_KEY,
                systemInfo.getInterfaceIdiom(), VariableScope.SESSION,
                VariableType.STRING, VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(OS_NAME_KEY,
                systemInfo.getOsName(), VariableScope.SESSION,
                VariableType.STRING, VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(LANGUAGE_KEY,
                systemInfo.getLanguage(), VariableScope.SESSION,
                VariableType.STRING, VariableSource.ARTISAN));
        variables.add(new AnalyticsVariable(
                "deviceToken", systemInfo.getDeviceToken(),
                VariableScope.SESSION, VariableType.STRING,
                VariableSource.ARTISAN));
        // pushEnabled is included only when the push status is known.
        if(systemInfo.isPushStatusKnown()) {
            variables.add(new AnalyticsVariable(
                    PUSH_ENABLED_KEY, systemInfo.getPushEnabled(),
                    VariableScope.SESSION, VariableType.STRING,
                    VariableSource.ARTISAN));
        }
        variables.add(new AnalyticsVariable(
                MINUTES_FROM_GMT_KEY, systemInfo.getMinutesFromGmt(),
                VariableScope.SESSION, VariableType.STRING,
                VariableSource.ARTISAN));

        // isFirstSession appears only on a first session, with value "1". On other sessions it is
        // absent rather than "0".
        if (systemInfo.isFirstSession()) {
            variables.add(new AnalyticsVariable(
                    "isFirstSession", "1",
                    VariableScope.SESSION, VariableType.STRING,
                    VariableSource.ARTISAN));
        }

        variables.addAll(locationVariables());
        // Add in the campaign & variation ID's
        variables.addAll(this.artisanService.getArtisanCampaignAnalytics().getCampaignVariables());
        variables.addAll(this.getPlaylistVariables());

        // Session variables
        Session session = this.artisanService.getSession();
        // Without a session, none of the three session variables are added.
        if (session != null) {
            // The elapsed time is converted to seconds. For example, 125432 ms becomes "125.432".
            // Locale.US keeps the decimal separator a dot.
            double sessionLength = (System.currentTimeMillis() - session.getStartTime()) / 1000.0;
            variables.add(new AnalyticsVariable(
                    "sessionLength", String.format(Locale.US, "%.3f", sessionLength),
                    VariableScope.EVENT, VariableType.FLOAT,
                    VariableSource.ARTISAN));
            variables.add(new AnalyticsVariable(
                    "lastSessionDate", session.getLastSessionDate(), VariableScope.INSTALL,
                    VariableType.DATETIME, VariableSource.ARTISAN));
            variables.add(new AnalyticsVariable(
                    "userSessionCount", session.getUserSessionCount(), VariableScope.INSTALL,
                    VariableType.FLOAT, VariableSource.ARTISAN));
        }

        return variables;
    }


    /**
     * This helper method is defined to deal with Location variables. During the regular
     * getDefaultVariables, we always attempt to add the user's location
     * variables. In cases where the location can't be determined, however, we don't add the 'null'
     * location variables.
     *
     * @return a Set<ARAnalyticsVariable> object representing the location variables stored with the event
     */
    private Set<AnalyticsVariable> locationVariables()
    {
        Set<AnalyticsVariable> locVariables = new HashSet<AnalyticsVariable>();

        // Get the current snapshot of our location
        ArtisanLocation artisanLocation = this.locationService.getLocation();
        // An unknown location adds no geo variables at all.
        if(artisanLocation != null) {
            locVariables.add(new AnalyticsVariable(
                    "geo-coordinate",
                    artisanLocation.getGeocoordinate(), VariableScope.SESSION,
                    VariableType.GEOLOCATION, VariableSource.ARTISAN));
            locVariables.add(new AnalyticsVariable(
                    "geo-countryCode", artisanLocation
                    .getCountry(), VariableScope.SESSION, VariableType.STRING,
                    VariableSource.ARTISAN));
            locVariables.add(new AnalyticsVariable(
                    "geo-locality", artisanLocation
                    .getLocality(), VariableScope.SESSION, VariableType.STRING,
                    VariableSource.ARTISAN));
            locVariables.add(new AnalyticsVariable(
                    "geo-administrativeArea", artisanLocation
                    .getAdministrativeArea(), VariableScope.SESSION,
                    VariableType.STRING, VariableSource.ARTISAN));
        }

        return locVariables;
    }


    //**************************************************************************************
    // 				AnalyticsManager Getter Methods
    //**************************************************************************************

    /**
     * The method getLocationService.
     * @return the location service
     */
    @Override
    public final LocationService getLocationService() {
        return locationService;
    }

    //**************************************************************************************
    // 					Ending Handler Specific Operations
    //**************************************************************************************


    /**
     * Start adapter to gather analytics
     */
    public final void startHandler() {
        // The analytics property set by startTracking is passed on. It is null if tracking was
        // never started.
        this.analyticsHandler.isPropertyEnabled(this.analyticsProperty);
    }


}
