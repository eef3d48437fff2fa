/*
 * Singleton that turns startup options into the service's ArtisanConfiguration and ArtisanState on
 * its first start. Startup has two stages: the static startArtisan launches ArtisanService, has
 * the application register its hooks, experiments and profile variables, and saves the app id and
 * options in static fields, and startArtisanManager later replays them through startWithOptions.
 * Every start path needs setArtisanService to have been called first; otherwise it logs an error
 * and returns without marking anything started. The static started flag lets only the first start
 * that has a service apply settings, and later calls do nothing.
 */
package com.dorvilor.manager;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.dorvilor.appinfo.ConfigStore;
import com.dorvilor.application.ArtisanRegisteredApplication;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanConstants;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.utils.DeviceInfo;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * This is the top level manager that handles startup configuration.
 */
public class ArtisanManager {

	/**
	 * Holder idiom: the JVM creates INSTANCE lazily and once, on the first getInstance call,
	 * without explicit locking.
	 */
	private static final class InstanceHolder {
		private static final ArtisanManager INSTANCE = new ArtisanManager();
	}

	public static ArtisanManager getInstance() {
		return InstanceHolder.INSTANCE;
	}

	private ArtisanService artisanService;
	/**
	 * Static and public, so it is shared across the process and never reset in this class; once
	 * true, every later start call is a no-op.
	 */
	public static boolean started = false;
	/**
	 * Saved by startArtisan and read by startArtisanManager, which does nothing while it is null.
	 */
	public static String ARTISAN_APP_ID;
	public static ArtisanConfigOption ARTISAN_STARTUP_CONFIG;
	/**
	 * Push options, taken from the start options.
	 */
	public static boolean ARTISAN_PUSH_ENABLED = false;
	public static String ARTISAN_PUSH_SENDER_ID;
	/**
	 * When set by the host, tagged views get no accessibility delegates that report UI events.
	 */
	public static boolean ARTISAN_DISABLE_AUTO_EVENT_COLLECTION = false;

	// Private Singleton constructor
	private ArtisanManager() {

	}

	/**
	 * @param artisanService
	 *            The artisanService to set
	 */
	public void setArtisanService(final ArtisanService artisanService) {
		this.artisanService = artisanService;
	}

	/**
	 * configOption is reassigned when null, so the block from the second null check on always runs
	 * with an option object.
	 */
	private void startWithOptions(final String appId, final String SDKVersion, ArtisanConfigOption configOption) {

		if (this.artisanService == null) {
			ArtisanDebug.e("Not Starting Artisan -- the service hasn't been added to the Artisan Manager");
			return;
		}

		final ArtisanConfiguration config = this.artisanService.getConfiguration();
		final ArtisanState state = this.artisanService.getState();
		// started is set before any configuration, so an exception later in this block still
		// prevents a second start.
		if (!started) {
			started = true;
			if (configOption != null) {
				// Without options the tracking flag keeps whatever value the configuration already
				// holds.
				config.setTrackingEnabled(configOption.isRemoteLog());
			}
			if (config.isTrackingEnabled()) {
				ArtisanDebug.d("Remote log enabled");
			} else {
				ArtisanDebug.d("Remote log disabled");
			}
			Log.d("Artisan", String.format("Starting Artisan with App ID : %s App Version : %s SDK Version : %s", appId,
					SDKVersion, "2.1.2"));
			final DeviceInfo arSystemInfo = this.artisanService.getSystemInfo();
			final ObjectMapper mapper = JsonConfig.getMapper();
			// Device info is serialized only for the debug log; an IOException is logged and
			// startup continues.
			try {
				final String formattedOutput = mapper.writeValueAsString(arSystemInfo);
				ArtisanDebug.d("Device Details = " + formattedOutput);
			} catch (IOException e) {
				ArtisanDebug.e("Error writing arSystemInfo to string", e);
			}
			config.setSdkVersion(SDKVersion);
			config.setAppId(appId);
			ConfigStore.getInstance().setAppId(appId);
			// The user id is cleared on the first start, before any option is applied.
			state.setUserId(null);
			// With no options a fresh object is built whose analytics property is still null, so
			// the configuration first receives null and the session is marked ended; the block
			// below then builds the default property and sets it again.
			if (configOption == null) {
				configOption = new ArtisanConfigOption();
				final ArtisanConfigOption.AnalyticsProperty analyticsProperty = configOption.getAnalyticsProperty();
				config.setAnalyticsProperty(analyticsProperty);
				state.endSession();
			}

			if (configOption != null) {
				if (configOption.getAnalyticsProperty() == null) {
					final ArtisanConfigOption.AnalyticsProperty analyticsProperty = new ArtisanConfigOption.AnalyticsProperty();
					analyticsProperty.setAnalyticsEngineType(ArtisanConstants.analyticsEngine);
					analyticsProperty.setAnalyticsEnabled(true);
					configOption.setAnalyticsProperty(analyticsProperty);
				}

				// The reflector default is written into configOption, changing the caller's
				// object; the other endpoint defaults live only in local variables.
				if (configOption.getReflectorHostPort() == null) {
					configOption.setReflectorHostPort("https://reflector-v2.sdk.example");
				}

				config.setReflectorBaseUrl(configOption.getReflectorHostPort());
				String apiHostPort = configOption.getApiHostPort();
				if (apiHostPort == null) {
					apiHostPort = "https://services-v2.sdk.example";
				}
				config.setApiBaseUrl(new String(apiHostPort.toString()));
				String messageHostPort = configOption.getMessageHostPort();
				if (messageHostPort == null) {
					messageHostPort = "wss://messaging-v2.sdk.example";
				}
				config.setMessageBaseUrl(messageHostPort.toString());
				String messageAPIHostPort = configOption.getMessageAPIHostPort();
				if (messageAPIHostPort == null) {
					messageAPIHostPort = "https://messaging-v2.sdk.example";
				}
				config.setMessageApiBaseUrl(new String(messageAPIHostPort.toString()));
				String staticContentHostPort = configOption.getStaticContentHostPort();
				if (staticContentHostPort == null) {
					staticContentHostPort = "https://s3.amazonaws.com/sdk-static";
				}
				config.setStaticContentBaseUrl(staticContentHostPort.toString());

				// Example: override true and never false make ArtisanState.isGestureActive return
				// true; never true makes it false whatever the other flags are.
				state.setGestureForced(configOption.isOverrideEnableArtisanGesture());
				state.setGestureNever(configOption.isNeverEnableArtisanGesture());
				config.setDebugLogging(configOption.isDebugLogs());
				config.setCrashReportingEnabled(configOption.isCrashReporting());
				config.setAppEnabled(configOption.isCollectUserInfo());
				config.setAnalyticsProperty(configOption.getAnalyticsProperty());
				// Push settings go into static fields rather than the configuration, so code can
				// read them without the service.
				ARTISAN_PUSH_ENABLED = configOption.isPushEnabled();
				ARTISAN_PUSH_SENDER_ID = configOption.getPushSenderId();

			}
		}
	}

	/**
	 * Null options give every endpoint its default, the default analytics property and an ended
	 * session.
	 */
	public void start(final String appId, final String SDKVersion) {
		this.startWithOptions(appId, SDKVersion, null);
	}

	@Deprecated
	public void start(final String appId, final String SDKVersion, final ArtisanConfigOption configOption) {
		this.startWithOptions(appId, SDKVersion, configOption);
	}

	@Deprecated
	public void start(final String appId, final ArtisanConfigOption configOption) {
		// The variants without an SDK version pass the fixed string "1.0".
		this.startWithOptions(appId, "1.0", configOption);
	}

	@Deprecated
	public void start(final String appId) {
		this.startWithOptions(appId, "1.0", null);
	}

	/**
	 * Second stage after startArtisan: runs only once an app id was saved, and still needs the
	 * service to be set.
	 */
	public void startArtisanManager() {
		if (ARTISAN_APP_ID != null) {
			this.startWithOptions(ARTISAN_APP_ID, "1.0", ARTISAN_STARTUP_CONFIG);
		}
	}

	public static void startArtisan(final ArtisanRegisteredApplication application, final String appID) {
		ArtisanManager.startArtisan(application, appID, null);
	}

	/**
	 * application is cast to Context, so the object passed must also be a Context or the cast
	 * throws ClassCastException.
	 */
	public static void startArtisan(final ArtisanRegisteredApplication application, final String appID,
			final ArtisanConfigOption configOption) {
		// startService returns before the service runs, so the app id and options are only stored
		// here and applied later by startArtisanManager.
		final Intent intent = new Intent((Context) application, ArtisanService.class);
		((Context) application).startService(intent);
		application.registerPowerhooks();
		application.registerInCodeExperiments();
		application.registerUserProfileVariables();
		ARTISAN_APP_ID = appID;
		ARTISAN_STARTUP_CONFIG = configOption;
	}
}
