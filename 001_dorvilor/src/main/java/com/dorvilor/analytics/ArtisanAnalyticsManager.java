/*
 * Turns screen views, state changes, push notification actions and profile clears into analytics
 * events and hands them to an AnalyticsHandler for storage. A tracking state gates every store
 * path: flush or startTracking moves the manager out of NOT_TRACKING, configures the handler and
 * starts location listening, while isEnabled or stopTracking moves it back and stops the handler.
 * Before an event reaches the handler it gains device, location, variation, session and user
 * profile variables, and the current session if it has none. Two parallel paths exist,
 * dispatchEvent with getVariables and storeEventToDb with getDefaultVariables, and the bus
 * subscribers use the second.
 */
package com.dorvilor.analytics;

import android.app.ActivityManager;
import android.content.Context;

import com.dorvilor.config.ArtisanConfiguration;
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
import com.dorvilor.services.LocationTracker;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;
import com.squareup.otto.Subscribe;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Handles all state and user interaction related analytics.
 * <p>
 * This class defines our "baseline" analytics manager component. Any other
 * analytics components that Artisan uses can extend from this class to adhere
 * to a some sort of protocol for dispatching and structuring their analytics
 * events for use.
 */
public class ArtisanAnalyticsManager extends AnalyticsManager {

	// Default variables Specific Variable Keys
	private static final String HARDWARE_TYPE_KEY = "hardwareType";
	/**
	 * These key constants name variables built in getDefaultVariables; getVariables writes the
	 * same names as string literals instead.
	 */
	private static final String INTERFACE_IDIOM_KEY = "interfaceIdiom";
	private static final String OS_VERSION_KEY = "osVersion";
	private static final String OS_NAME_KEY = "osName";
	private static final String LANGUAGE_KEY = "language";
	private static final String PUSH_ENABLED_KEY = "pushEnabled";
	/**
	 * Minutes from GMT is stored as a string-typed variable like the other device values.
	 */
	private static final String MINUTES_FROM_GMT_KEY = "minutesFromGMT";

	/**
	 * The Location Service layer that allows us to look-up the current location
	 * information for a device.
	 */
	private LocationTracker locationService;
	/**
	 * Taken from the service at construction; flush uses it to reach the ActivityManager and to
	 * compare the running task with this app's package name.
	 */
	private Context context;
	// State Management
	/** The current state for the AnalyticsManager. */
	private AnalyticsManagerState state;
	/**
	 * When true, dispatchEvent refuses every event unless the caller passes overrideVariantCheck,
	 * whatever the always-on and variant settings say.
	 */
	private boolean variantOverride;
	/** This boolean determines whether we should record analytics events. */
	private boolean analyticsPaused;
	// Determines how we may send out analytics
	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

	/**
	 * The same store backs the base class's database and the AnalyticsRecorder passed up, and
	 * service is a field of the superclass. The manager starts in NOT_TRACKING with no analytics
	 * property, so nothing is stored until flush or startTracking succeeds.
	 */
	public ArtisanAnalyticsManager(IArtisanService service,
			AnalyticsStore db, AnalyticsHandler handler) {
		super(handler, db, new AnalyticsRecorder(db));
		this.service = service;

		this.context = service.getContext();
		this.analyticsProperty = null;
		this.state = AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
		// The tracker is built once here and reused; it only starts listening when tracking
		// starts.
		this.locationService = new LocationTracker(service);
	}

	/**
	 * Builds a PAGEVIEW event for the current session and passes overrideVariantCheck true, so the
	 * always-on and variant checks in dispatchEvent cannot block it; only the NOT_TRACKING state
	 * does.
	 */
	@Override
	public final void handleScreen(final String pageName) {
		if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			ArtisanDebug.d(
					"",
					String.format(
							"Not tracking events - Not dispatching event for PAGEVIEW: %s",
							pageName));
			return;
		}

		ArtisanDebug.d("",
				String.format("Dispatching Event for PAGEVIEW:%s", pageName));

		// Create pageview event
		AnalyticsEvent pageviewEvent = new AnalyticsEvent();
		pageviewEvent.setTimestamp(System.currentTimeMillis());
		pageviewEvent.setType("PAGEVIEW");
		pageviewEvent.setLocation(pageName);
		pageviewEvent.setSession(service.getSession());

		this.dispatchEvent(true, pageviewEvent, false);
	}

	/**
	 * Plain events go through the variant check and are logged as new records, never as updates.
	 */
	@Override
	public final boolean handleEvent(final AnalyticsEvent event) {
		return this.dispatchEvent(false, event, false);
	}

	/**
	 * Returns true only when the handler reports success. The state check runs first, then the
	 * dispatch check, then enrichment, so a rejected event is left exactly as the caller passed
	 * it.
	 */
	private boolean dispatchEvent(boolean overrideVariantCheck,
			AnalyticsEvent event, boolean isUpdate) {
		if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			ArtisanDebug
					.d("",
							String.format(
									"Event not logged in db, due to ARAnalyticsManager state  %s",
									this.state.toString()));
			return false;
		}

		// Example: analytics not always on and no active variants gives false; always on but
		// variantOverride true also gives false. A false result is bypassed only by
		// overrideVariantCheck, which page views and state changes of an enabled app pass.
		boolean canDispatch = (service.getConfiguration()
				.isAnalyticsAlwaysOn()
				|| service.getPlaylistManager().hasActiveVariants())
				&& !this.variantOverride;
		if (!(canDispatch || overrideVariantCheck)) {
			ArtisanDebug
					.d("dispatchEventOccured",
							"No variants are currently running, so events are not being stored");
			return false;
		}

		List<AnalyticsVariable> variables = event.getVariables();
		if (variables == null) {
			variables = new ArrayList<AnalyticsVariable>();
		}

		// The event's own list is extended in place, manager variables first and then user profile
		// variables, so a list the caller still holds grows by these entries; a null list is
		// replaced by a new one.
		variables.addAll(this.getVariables());
		variables.addAll(service.getUserProfileManager().getVariables());
		event.setVariables(variables);
		// A session already on the event, such as the previous session of a Backgrounded event, is
		// kept.
		if (event.getSession() == null) {
			event.setSession(service.getSession());
		}
		// Events without a type are stored as EVENT.
		if (event.getType() == null) {
			event.setType("EVENT");
		}
		if (handler != null) {
			boolean result = false;
			// Updates save the event's variables through the handler first and then update the
			// existing record; new events are logged directly.
			if (!isUpdate) {
				result = handler.logEvent(event);
			} else {
				handler.saveVariables(event.getVariables());
				result = handler.updateEvent(event);
			}

			if (result) {
				ArtisanDebug
						.d("Successfully added event occured analytics event to database "
								+ event);
				return true;
			} else {
				ArtisanDebug
						.e("Failed adding 'Event Occured' event to database");
				return false;
			}
		} else {
			ArtisanDebug
					.e("Analytics handler is null, so events wont be logged in db");
			return false;
		}
	}

	/**
	 * Moves the manager to NOT_TRACKING and stops the handler, returning true; when already
	 * NOT_TRACKING it does nothing and returns false. The effect is the same as stopTracking.
	 */
	@Override
	public final boolean isEnabled() {
		if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			return false;
		} else {
			setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
			// The Future from stop is not waited on, so the handler may still be finishing after
			// this returns.
			handler.stop();
			return true;
		}
	}

	/**
	 * Starts tracking only when the configuration has an analytics property, the service state
	 * allows recording and edit mode is off; otherwise it returns without logging. Only a manager
	 * in NOT_TRACKING is started, so a call while tracking just logs the failure message.
	 */
	@Override
	public final void flush() {
		ArtisanConfiguration config = service.getConfiguration();
		ArtisanState session = service.getState();

		if (config.getAnalyticsProperty() == null
				|| !session.canRecord() || session.isEditMode()) {
			return;
		}

		boolean success = false;

		ArtisanConfigOption.AnalyticsProperty property = config.getAnalyticsProperty();

		if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			this.deactivate();
			// The property is stored before the enabled check, so getAnalyticsProperty reflects it
			// even when analytics is disabled.
			this.analyticsProperty = property;

			// A disabled property counts as success but leaves the state at NOT_TRACKING, so every
			// later store is refused.
			if (!this.analyticsProperty.isAnalyticsEnabled()) {
				ArtisanDebug.d("Analytics Disabled");
				success = true;
			} else {
				// determine whether the app's own task is in the foreground
				// FOREGROUND is entered only when the top activity of the first running task
				// belongs to this app's package, compared case-insensitively. Otherwise the state
				// becomes BACKGROUND.
				ActivityManager am = (ActivityManager) context
						.getSystemService(Context.ACTIVITY_SERVICE);
				List<ActivityManager.RunningTaskInfo> taskInfo = am
						.getRunningTasks(Integer.MAX_VALUE);
				String name = taskInfo.get(0).topActivity.getPackageName()
						.toString();

				boolean canEnterForegroundState = name
						.equalsIgnoreCase(context.getPackageName().toString());

				// Only the foreground branch configures the handler and resolves the session's
				// database key; a background start skips both.
				if (canEnterForegroundState) {
					setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
					applyAnalyticsProperty();
					if (service.getSession() != null) {
						// Looks up the stored row for this session id and records it on the
						// session as its database key; when none is found only an error is logged.
						Optional<Integer> oId = database.getSessionRowId(service
								.getSession().getSessionId());
						if (oId.isPresent()) {
							service.getSession().setSessionDBKey(oId.get());
						} else {
							ArtisanDebug.e("problem getting session ID!");
						}
					}
				} else {
					setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND);
				}
				// start location service
				locationService.startListening();
				// Either state counts as a successful start, and location listening has begun in
				// both, so later events can carry location variables.
				success = true;
			}
		}

		if (success) {
			ArtisanDebug
					.i("Analytics handler created and startAdapter called to initiate analytics");
		} else {
			ArtisanDebug.d("", "Failed to create analytics handler");
		}
	}

	/**
	 * Records the state change as a new event with no previous session, so a BACKGROUND state here
	 * stores an event with an empty action after an error log.
	 */
	@Override
	public final void onSession(AnalyticsManagerState state) {
		this.sendStateChange(state, null, false);
	}

	/**
	 * Records the state change as an update of an existing event; for BACKGROUND the previous
	 * session is attached to the event.
	 */
	public final void onSession(AnalyticsManagerState state,
			Session previousSession) {
		this.sendStateChange(state, previousSession, true);
	}

	/**
	 * The service's name for the session-change overload above.
	 */
	public final void handleSessionState(AnalyticsManagerState state,
			Session previousSession) {
		onSession(state, previousSession);
	}

	/**
	 * The state is set before the event is dispatched, so passing NOT_TRACKING makes dispatchEvent
	 * refuse it. The variant check is bypassed when the configuration reports the app enabled.
	 */
	private void sendStateChange(AnalyticsManagerState state,
			Session previousSession, boolean isUpdate) {
		AnalyticsEvent event = new AnalyticsEvent();
		String appState = "";

		this.setState(state);

		// FOREGROUND gives Foregrounded; BACKGROUND with a previous session gives Backgrounded;
		// any other case keeps the empty action but is still dispatched.
		if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND) {
			appState = "Foregrounded";
		} else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND
				&& previousSession != null) {
			appState = "Backgrounded";
			event.setSession(previousSession);
		} else {
			ArtisanDebug
					.w("Given state: " + state
							+ " was not one of the expected values.");
			if (previousSession == null
					&& state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND) {
				ArtisanDebug
						.e("BACKGROUNDED event was supposed to be sent, but previousSession was -NULL-");
			}
		}

		// Every state event shares this category, an empty label and no control, so they are told
		// apart only by action and session.
		event.setCategory("Android_Application");
		event.setLabel("");
		event.setControl(null);
		event.setControlEvent(null);
		event.setTimestamp(System.currentTimeMillis());
		event.setAction(appState);

		boolean result = false;
		// isUpdate picks between updating the existing record and logging a new one; the override
		// flag is the same in both branches.
		if (isUpdate) {
			result = this
					.dispatchEvent(
							service.getConfiguration().isAppEnabled(),
							event, true);
		} else {
			result = this
					.dispatchEvent(
							service.getConfiguration().isAppEnabled(),
							event, false);
		}

		if (result) {
			ArtisanDebug
					.d("sendStateChangeEvent",
							String.format(
									"******* Added %s event to be sent off to server later *******",
									appState));
		} else {
			ArtisanDebug.w("sendStateChangeEvent",
					String.format(
							"******* Not dispatching %s event *******", appState));
		}
	}

	/**
	 * Makes one event-scoped variable named variation_id per id from the playlist manager; two
	 * running variations give two variables with the same name and different values, and none give
	 * an empty list.
	 */
	private List<AnalyticsVariable> buildVariationVariables() {
		Set<String> set = service.getPlaylistManager().getVariationIds();
		List<AnalyticsVariable> variationIds = new ArrayList<AnalyticsVariable>(
				set.size());
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String variationId = iter.next();
			variationIds.add(new AnalyticsVariable("variation_id", variationId,
					VariableScope.EVENT,
					VariableType.STRING,
					VariableSource.ARTISAN));
		}
		return variationIds;
	}

	/**
	 * The method getAnalyticsManagerProperty.
	 * @return AnalyticsManagerProperty
	 */
	@Override
	public final ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
		return this.analyticsProperty;
	}

	/**
	 * This method sets our state for this analytics manager. In doing so, this
	 * method will additionally perform any tasks that are useful when we
	 * switch states (such as Log.d statements)
	 * <p>
	 * The text is only for the log; a null state logs "null".
	 *
	 * @param state the new state of this analytics manager
	 */
	private void setState(AnalyticsManagerState state) {
		String s = null;
		if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND)
			s = "FOREGROUND STATE";
		else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND)
			s = "BACKGROUND STATE";
		else if (state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING)
			s = "NOT TRACKING STATE";
		ArtisanDebug.d("ARAnalyticsManager", "ARAnalyticsManager State set to "
				+ s);
		this.state = state;
	}

	/**
	 * Builds a fresh list each call: session-scoped device and app values, isFirstSession only for
	 * a new device, four geo variables only when a last location exists, one variation_id per
	 * variation, and event-scoped sessionLength only when a session exists.
	 */
	@Override
	public final Collection<? extends AnalyticsVariable> getVariables() {
		DeviceInfo info = service.getSystemInfo();
		ArtisanConfiguration config = service.getConfiguration();
		List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();

		// appVersion takes its value from the configuration's SDK version, while appBuild below
		// takes the device info's app version.
		variables.add(new AnalyticsVariable("appVersion", config
				.getSdkVersion(), VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // appVersion
		variables.add(new AnalyticsVariable("hardwareType", info.getModel(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // hardwareType
		variables.add(new AnalyticsVariable("osVersion", info.getOsVersion(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // osVersion
		// The sdkVersion value is a fixed literal, not read from the configuration.
		variables.add(new AnalyticsVariable("sdkVersion", "2.1.2",
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // sdkVersion
		variables.add(new AnalyticsVariable("interfaceIdiom", info
				.getDeviceType(), VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // interfaceIdiom
		variables.add(new AnalyticsVariable("appBuild", info.getAppVersion(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // appBuild
		variables.add(new AnalyticsVariable("osName", info.getPlatform(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // osName
		variables.add(new AnalyticsVariable("language", info.getLanguage(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // language

		if (info.isNewDevice()) {
			variables.add(new AnalyticsVariable("isFirstSession", "1",
					VariableScope.SESSION,
					VariableType.STRING,
					VariableSource.ARTISAN));
		}
		// Stays empty when no location has been seen, so no null geo variables are added.
		List<AnalyticsVariable> geoVars = new ArrayList<AnalyticsVariable>();
		ArtisanLocation loc = this.locationService.getLastLocation();
		if (loc != null) {
			geoVars.add(new AnalyticsVariable("geo-coordinate", loc
					.getGeocoordinate(),
					VariableScope.SESSION,
					VariableType.GEOLOCATION,
					VariableSource.ARTISAN));
			geoVars.add(new AnalyticsVariable("geo-countryCode", loc
					.getCountry(), VariableScope.SESSION,
					VariableType.STRING,
					VariableSource.ARTISAN));
			geoVars.add(new AnalyticsVariable("geo-locality", loc.getLocality(),
					VariableScope.SESSION,
					VariableType.STRING,
					VariableSource.ARTISAN));
			geoVars.add(new AnalyticsVariable("geo-administrativeArea", loc
					.getAdministrativeArea(),
					VariableScope.SESSION,
					VariableType.STRING,
					VariableSource.ARTISAN));
		}
		variables.addAll(geoVars);

		// geo-coordinates, geo-countryCode, geo-locality,
		// geo-administrativeArea

		variables.addAll(this.buildVariationVariables());

		// lastly add session length if session is valid
		if (null != service.getSession()) {
			Session session = service.getSession();
			// Example: a session created 12345 ms ago gives 12.345; Locale.US keeps the decimal
			// separator a period on every device locale.
			double sessionLength = (System.currentTimeMillis() - session.getCreatedDate()) / 1000.0;
			variables
					.add(new AnalyticsVariable("sessionLength", String.format(
							Locale.US, "%.3f", sessionLength),
							VariableScope.EVENT,
							VariableType.FLOAT,
							VariableSource.ARTISAN)); // sessionLength
		}

		return variables;
	}

	/**
	 * Returns the location tracker, the same object getLocationService returns.
	 */
	@Override
	public final LocationTracker getSessionState() {
		return this.locationService;
	}

	/**
	 * Passes the current property to the handler; before flush or startTracking has stored one,
	 * the handler receives null.
	 */
	public final void applyAnalyticsProperty() {
		this.handler.configure(this.analyticsProperty);
	}

    //**************************************************************************************
    // 							Public Methods
    //**************************************************************************************

    @Override
    public final void trackPageView(String pageLocation) {
        // The message server is sent the page view before any state check, so a connected service
        // sees it even in NOT_TRACKING; only the database store is gated by state.
        ArtisanDebug.d("ArtisanAnalytics - ", String.format("PAGEVIEW:%s", pageLocation));

        // Create the event for recording the page view
        AnalyticsEvent event = new AnalyticsEvent(null, EventType.PAGEVIEW);
        // The session is the current one at call time; storeEventToDb keeps it because it is not
        // null.
        event.setTimestamp(System.currentTimeMillis());
        event.setLocation(pageLocation);
        event.setSession(service.getSession()); // current session

        // Now have the message server send this message if we're supposed to
        if (this.service.getState().isConnected()) {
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
        // The caller's fromListener flag decides whether the tracking and pause checks in
        // storeEventToDb can be bypassed; the state check always applies.
        return this.storeEventToDb(fromListener, event, false);
    }

    // Helper method which records event into the database.
    private boolean storeEventToDb(boolean fromListener, AnalyticsEvent event, boolean sessionChanged) {
        // Returns true only when the handler confirms the write. The NOT_TRACKING check comes
        // before the fromListener bypass, so no caller can store while tracking is stopped.
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            ArtisanDebug.d("ArtisanAnalytics - ", String.format(
                    "Event not logged in db, due to ARAnalyticsManager state  %s",
                    this.state.toString()));
            return false;
        }
        // verify with remote config/playlist status
        ArtisanConfiguration config = this.service.getConfiguration();
        // Example: tracking disabled, no active variants and not paused gives shouldRecord false,
        // and the event is then kept only when fromListener is true. Tracking enabled but
        // analyticsPaused true also gives false.
        boolean remoteConfigEnabled = config.isTrackingEnabled()
                || this.service.getPlaylistManager().hasActiveVariants();
        boolean shouldRecord = (remoteConfigEnabled && !this.analyticsPaused);

		/*
         * If we have remote config set to disabled, we're not assigned to
		 * any variations, or we have paused recording events, don't do anything.
		 */
        if (!shouldRecord && !fromListener) {
            ArtisanDebug.d("ArtisanAnalytics - ", "No variants are currently running, so events are not being stored");
            return false;
        }

        // The event's own variables are copied into a set first. HashSet.addAll keeps an
        // existing equal element, so the event's own variables win over equal defaults or profile
        // variables.
        Set<AnalyticsVariable> variables = (event.getVariables() != null) ? new HashSet<AnalyticsVariable>(event
                .getVariables()) : new HashSet<AnalyticsVariable>();
        // Default variables are built fresh on every call, so session length and location describe
        // the moment of storing, which for delayed push events is when the timer fires.
        variables.addAll(this.getDefaultVariables());

        variables.addAll(service.getUserProfileManager().getVariables());

        // The event ends up holding this new set rather than the caller's collection, so the
        // caller's list is left unchanged.
        event.setVariables(variables);
        // A session set earlier by the caller (the previous one of a Backgrounded event) is kept.
        if (event.getSession() == null) {
            event.setSession(service.getSession()); // current session
        }

        // Get the analytics handler to process the event appropriately
        if (this.handler != null) {
            boolean addedEvent = false;
            // Session-change events save their variables through the handler and then update the
            // existing record; other events are logged as new.
            if (!sessionChanged) {
                addedEvent = this.getAnalyticsHandler().logEvent(event);
            }
            else {
                this.getAnalyticsHandler().saveVariables(event.getVariables());
                addedEvent = this.getAnalyticsHandler().updateEvent(event);
            }
            // Success is whatever the handler reports; a false result is only logged, and the
            // event is not retried.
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
        // Starts only when an analytics property exists, the service has started and it is not
        // connected, so a connected service returns at once. Unlike flush, FOREGROUND is entered
        // without checking which task is on top.
        ArtisanConfiguration configuration = this.service.getConfiguration();
        ArtisanState serviceState = this.service.getState();

        // verify that we have tracking information and that we have started the application appropriately
        if (configuration.getAnalyticsProperty() == null || !serviceState.isStarted()
                || serviceState.isConnected()) {
            return;
        }

        ArtisanConfigOption.AnalyticsProperty analyticsProperty = configuration.getAnalyticsProperty();

        // Only start when tracking is currently stopped
        boolean isStarted = false;
        // Only a manager in NOT_TRACKING is started; while tracking, the call logs that it is not
        // starting.
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            this.releaseFlag();
            this.analyticsProperty = analyticsProperty;

            // A disabled property counts as started but leaves the state at NOT_TRACKING, so all
            // stores stay refused.
            if (!this.analyticsProperty.isAnalyticsEnabled()) {
                ArtisanDebug.d("Analytics Disabled");
                isStarted = true;
            } else {
                /* Set the state and begin our analytics event handling */
                this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
                // The handler is configured with the property stored just above, before the
                // session's database id is resolved.
                this.startHandler();
                isStarted = true;

                /* Retrieve/update this session's database ID */
                if (this.service.getSession() != null) {
                    // Looks up the row for this session's identifier; when none is found the id
                    // stays unset and only an error is logged.
                    Optional<Integer> optSessionId = this.database.getSessionRowId(this.service.getSession().getIdentifier());
                    if (optSessionId.isPresent()) {
                        this.service.getSession().setDatabaseId(optSessionId.get());
                    } else {
                        ArtisanDebug.e("problem getting session ID!");
                    }


                }

                /* Now start location updates */
                this.locationService.startListening();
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
        // Returns false when already stopped; otherwise moves to NOT_TRACKING, asks the handler to
        // stop without waiting on the returned Future and returns true.
        if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
            return false;
        }
        // Set the state and stop this analytics manager
        this.setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
        this.handler.stop();
        return true;
    }

    /**
     * Bus subscription that hands the event to the base class's handling.
     */
    @Override
    @Subscribe
    public void onEventOccured(ArtisanEventOccured eventOccured) {
        super.onEventOccured(eventOccured);
    }

    @Subscribe
    public void onPushReceived(ArtisanPushReceivedEvent pushReceivedEvent) {
        ArtisanPushMessage message = pushReceivedEvent.getMessage();
        // Each push subscriber turns the message into one or more delayed stores; a null message
        // stores nothing.
        sendPushAnalytics(message, PushAction.RECEIVED);
    }

    @Subscribe
    public void onPushExecutePowerHookAction(ArtisanPushExecutePowerHookEvent eventPush) {
        ArtisanPushMessage message = eventPush.getMessage();
        // An opened push records two events, OPENED and then the action type, each scheduled on
        // its own timer.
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

    /**
     * Builds push id, campaign id, alert and, when present, payload variables, then schedules the
     * store 500 ms later on a new Timer. The store passes fromListener true, so tracking and pause
     * settings do not block it, but NOT_TRACKING at the moment the timer fires still does.
     */
    private void sendPushAnalytics(ArtisanPushMessage message, PushAction pushAction) {
        if (message == null) {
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

        // The push action's name becomes the event's name argument and the push id doubles as its
        // category.
        final AnalyticsEvent event = new AnalyticsEvent(pushAction.toString(),
                EventType.PUSH_NOTIFICATION);
        event.setTimestamp(System.currentTimeMillis());
        event.setCategory(message.getPushId()); // Set the push message identifier as category
        event.setVariables(analyticsVariables);
        // Example: a push handled at time t is stored at about t plus 500 ms, on the thread of
        // that Timer.
        Date date = new Date(new Date().getTime() + 500);
        // A new Timer per call means the two stores from one subscriber run on separate threads,
        // and this code does not fix which one runs first.
        final Timer timer = new Timer();
        final ArtisanAnalyticsManager analyticsManager = this;
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                analyticsManager.storeEvent(true, event);
                // the one store is done: end the timer's thread
                timer.cancel();
            }
        }, date);
    }

    @Subscribe
    public void onUserProfileCleared(UserProfileClearedEvent event) {
        // Stores a CLEAR_PROFILE event with fromListener true, so only NOT_TRACKING blocks it,
        // then posts a profile update on the bus whether or not the store succeeded.
        AnalyticsEvent analyticsEvent = new AnalyticsEvent(EventType.CLEAR_PROFILE);
        analyticsEvent.setSession(this.service.getSession());
        analyticsEvent.setTimestamp(System.currentTimeMillis());
        this.storeEventToDb(true, analyticsEvent, false);

        EventBus.post(new UserProfileUpdatedEvent());
    }

    @Subscribe
    public void onUserProfileVariableCleared(UserProfileVariableClearedEvent event) {
        String clearedVar = event.getClearedVariable();

        AnalyticsEvent analyticsEvent = new AnalyticsEvent(EventType.CLEAR_VARIABLE);
        // The cleared variable's name is carried in the event category.
        analyticsEvent.setCategory(clearedVar);
        analyticsEvent.setSession(this.service.getSession());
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
        // Stores the state change through storeEventToDb as an update of the existing record; the
        // previous session is used only for BACKGROUND.
        this.dispatchStateChange(newState, previousSession, true);
    }

    /**
     * The method changeState.
     *
     * @param newState
     */
    @Override
    public final void changeState(final AnalyticsManagerState newState) {
        // Stores the state change as a new event with no previous session, so BACKGROUND here
        // stores an empty action.
        this.dispatchStateChange(newState, null, false);
    }

    /**
     * Sets the state first, so a NOT_TRACKING argument makes storeEventToDb refuse the event.
     * FOREGROUND gives Foregrounded; BACKGROUND with a previous session gives Backgrounded and
     * attaches that session, which storeEventToDb keeps; any other case logs a warning and stores
     * the event with an empty action.
     */
    private void dispatchStateChange(final AnalyticsManagerState newState,
                                     final Session previousSession,
                                     final boolean sessionChanged) {
        final AnalyticsEvent event = new AnalyticsEvent(EventType.EVENT);

        String action = "";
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
        // Remote config being enabled is passed as fromListener, so when it is on the tracking and
        // pause checks in storeEventToDb are bypassed.
        boolean fromPlayservice = this.service.getConfiguration().isRemoteConfigEnabled();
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

    /**
     * Same output as buildVariationVariables, one variation_id per id; getDefaultVariables uses
     * this one.
     */
    private List<AnalyticsVariable> getPlaylistVariables() {
        Set<String> variables = this.service.getPlaylistManager().getVariationIds();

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
     * The method getDefaultVariables.
     * @return Collection<? extends ARAnalyticsVariable>
     */
    public @Override final Collection<? extends AnalyticsVariable> getDefaultVariables() {
        // Builds a fresh set each call from device info, location, campaign session variables,
        // variations and, when a session exists, session length plus install-scoped last session
        // date and user session count. pushEnabled is added only when push status is known and
        // isFirstSession only on a first session.
        DeviceInfo systemInfo = this.service.getSystemInfo();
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

        if (systemInfo.isFirstSession()) {
            variables.add(new AnalyticsVariable(
                    "isFirstSession", "1",
                    VariableScope.SESSION, VariableType.STRING,
                    VariableSource.ARTISAN));
        }

        variables.addAll(locationVariables());
        // Add in the campaign & variation ID's
        variables.addAll(this.service.getArtisanCampaignAnalytics().getSessionVariables());
        variables.addAll(this.getPlaylistVariables());

        // Session variables
        Session session = this.service.getSession();
        if (session != null) {
            // Measured from the session's start time; example: 2500 ms gives 2.500, formatted with
            // Locale.US so the separator is always a period.
            double sessionLength = (System.currentTimeMillis() - session.getStartTime()) / 1000.0;
            variables.add(new AnalyticsVariable(
                    "sessionLength", String.format(Locale.US, "%.3f", sessionLength),
                    VariableScope.EVENT, VariableType.FLOAT,
                    VariableSource.ARTISAN));
            // These two are install-scoped, unlike the session-scoped device values and the
            // event-scoped session length.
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
        // Callers add the result unconditionally, since an unknown location yields an empty set
        // rather than null.
        Set<AnalyticsVariable> locVariables = new HashSet<AnalyticsVariable>();

        // Get the current snapshot of our location
        ArtisanLocation artisanLocation = this.locationService.getLastLocation();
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
    public final LocationTracker getLocationService() {
        return locationService;
    }

    //**************************************************************************************
    // 					Ending Handler Specific Operations
    //**************************************************************************************


    /**
     * Start adapter to gather analytics
     */
    public final void startHandler() {
        // Same effect as applyAnalyticsProperty; startTracking calls it after entering FOREGROUND
        // so the handler gets the property just stored.
        this.handler.configure(this.analyticsProperty);
    }

}
