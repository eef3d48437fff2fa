package com.dorvilor.analytics;

import android.app.ActivityManager;
import android.content.Context;

import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.optional.OptionalResult;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.services.LocationTracker;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.storage.AnalyticsRecorder;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Handles all state and user interaction related analytics.
 */
public class ArtisanAnalyticsManager extends AnalyticsManager {
	private LocationTracker locationService;
	private Context context;
	private AnalyticsManagerState state;
	private boolean variantOverride;
	private ArtisanConfigOption.AnalyticsProperty analyticsProperty;

	/**
	 * Starts in NOT_TRACKING with no analytics property. Every event and pageview is dropped until
	 * flush moves the manager to FOREGROUND or BACKGROUND.
	 */
	public ArtisanAnalyticsManager(IArtisanService service,
			AnalyticsStore db, AnalyticsHandler handler) {
		super(handler, db, new AnalyticsRecorder(db));
		this.service = service;

		this.context = service.getContext();
		this.analyticsProperty = null;
		this.state = AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING;
		this.locationService = new LocationTracker(service);
	}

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

		// Passing true skips the active-variant check, so pageviews are stored whenever tracking
		// is on, even with no running variants.
		this.dispatchEvent(true, pageviewEvent, false);
	}

	@Override
	public final boolean handleEvent(final AnalyticsEvent event) {
		return this.dispatchEvent(false, event, false);
	}

	/**
	 * Returns true only when the handler stored the event. Returns false while NOT_TRACKING, when
	 * the variant gate is closed and overrideVariantCheck is false, when the handler is null, or
	 * when the handler call fails. isUpdate selects updateEvent instead of logEvent.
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

		// The gate is open when analytics is always on or a variant is active. variantOverride
		// closes it in either case, and only overrideVariantCheck gets past a closed gate.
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

		// The event's own list is extended in place. Dispatching the same event object again
		// appends the manager and profile variables a second time.
		List<AnalyticsVariable> variables = event.getVariables();
		if (variables == null) {
			variables = new ArrayList<AnalyticsVariable>();
		}

		variables.addAll(this.getVariables());
		variables.addAll(service.getUserProfileManager().getVariables());
		event.setVariables(variables);
		event.setSession(service.getSession());
		// Only fills an unset type, so pageviews keep "PAGEVIEW".
		if (event.getType() == null) {
			event.setType("EVENT");
		}
		if (handler != null) {
			boolean result = false;
			if (!isUpdate) {
				result = handler.logEvent(event);
			} else {
				// Variables are handed to the handler before the event update.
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
	 * Returns false if already NOT_TRACKING. Otherwise it switches to NOT_TRACKING, stops the
	 * handler and returns true, so a second call returns false.
	 */
	@Override
	public final boolean isEnabled() {
		if (this.state == AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING) {
			return false;
		} else {
			setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_NOT_TRACKING);
			handler.stop();
			return true;
		}
	}

	/**
	 * Does nothing without an analytics property, when recording is not allowed, or in edit mode.
	 * Tracking is only started from NOT_TRACKING; when already tracking, it only logs the failure
	 * message.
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
			this.analyticsProperty = property;

			// With analytics disabled the state stays NOT_TRACKING, so events keep being dropped,
			// yet this still counts as success.
			if (!this.analyticsProperty.isAnalyticsEnabled()) {
				ArtisanDebug.d("Analytics Disabled");
				success = true;
			} else {
				// determine whether the app's own task is in the foreground
				Context context = this.context;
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

				if (canEnterForegroundState) {
					setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_FOREGROUND);
					// The property was stored above, so the handler gets the current one. The
					// background path leaves the handler unconfigured.
					applyAnalyticsProperty();
					// Copies the database row id of the current session onto the session; a
					// missing row is only logged.
					if (service.getSession() != null) {
						OptionalResult oId = database.getSessionRowId(service
								.getSession().getSessionId());
						if (oId.isPresent()) {
							service.getSession().setSessionDBKey((Integer) oId.get());
						} else {
							ArtisanDebug.e("problem getting session ID!");
						}
					}
				} else {
					setState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND);
				}
				// start location service
				locationService.startListening();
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
	 * Records the state change as a new event; the overload below sends it as an update.
	 */
	@Override
	public final void onSession(AnalyticsManagerState state) {
		this.sendStateChange(state, null, false);
	}

	public final void onSession(AnalyticsManagerState state,
			Session previousSession) {
		this.sendStateChange(state, previousSession, true);
	}

	/**
	 * FOREGROUND gives the action "Foregrounded", and BACKGROUND with a previous session gives
	 * "Backgrounded". Any other case is still dispatched, with an empty action. isAppEnabled
	 * decides whether the variant gate is bypassed.
	 */
	private void sendStateChange(AnalyticsManagerState state,
			Session previousSession, boolean isUpdate) {
		AnalyticsEvent event = new AnalyticsEvent();
		String appState = "";

		// The state changes before dispatch. A change to NOT_TRACKING therefore never produces an
		// event, while FOREGROUND or BACKGROUND is dispatched under the new state.
		this.setState(state);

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

		event.setCategory("Android_Application");
		event.setLabel("");
		event.setControl(null);
		event.setControlEvent(null);
		event.setTimestamp(System.currentTimeMillis());
		event.setAction(appState);

		boolean result = false;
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
	 * Builds one EVENT-scoped "variation_id" variable per id; an empty set gives an empty list.
	 */
	private List<AnalyticsVariable> buildVariationVariables() {
		Set<String> set = service.getPlaylistManager().getVariationIds();
		List<AnalyticsVariable> variationIds = new ArrayList<AnalyticsVariable>(
				set.size());
		Iterator<String> iter = set.iterator();
		while (iter.hasNext()) {
			String variationId = (String) iter.next();
			variationIds.add(new AnalyticsVariable("variation_id", variationId,
					VariableScope.EVENT,
					VariableType.STRING,
					VariableSource.ARTISAN));
		}
		return variationIds;
	}

	@Override
	public final ArtisanConfigOption.AnalyticsProperty getAnalyticsProperty() {
		return this.analyticsProperty;
	}

	/**
	 * The text is only for the log; a null state logs "null".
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
	 * Built fresh for every dispatched event, with device values SESSION-scoped. isFirstSession is
	 * added only for a new device, and the geo values only once a location is known.
	 */
	@Override
	public final Collection<? extends AnalyticsVariable> getVariables() {
		DeviceInfo info = service.getSystemInfo();
		ArtisanConfiguration config = service.getConfiguration();
		List<AnalyticsVariable> variables = new ArrayList<AnalyticsVariable>();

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
		variables.add(new AnalyticsVariable("language", info.getLanguage2(),
				VariableScope.SESSION,
				VariableType.STRING,
				VariableSource.ARTISAN)); // language

		if (info.isNewDevice()) {
			variables.add(new AnalyticsVariable("isFirstSession", "1",
					VariableScope.SESSION,
					VariableType.STRING,
					VariableSource.ARTISAN));
		}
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
			// Seconds since session creation with three decimals, e.g. 2500 ms gives "2.500".
			// Locale.US keeps the decimal point whatever the device locale.
			long k = System.currentTimeMillis() - session.getCreatedDate();
			double sessionLength = (k) / 1000.0;
			variables
					.add(new AnalyticsVariable("sessionLength", String.format(
							Locale.US, "%.3f", sessionLength),
							VariableScope.EVENT,
							VariableType.FLOAT,
							VariableSource.ARTISAN)); // sessionLength
		}

		return variables;
	}

	@Override
	public final LocationTracker getSessionState() {
		return this.locationService;
	}

	/**
	 * Before flush has stored a property, the handler is configured with null.
	 */
	public final void applyAnalyticsProperty() {
		this.handler.configure(this.analyticsProperty);
	}

}
