// The example app that embeds the SDK (not part of the SDK). Its host sets the stand-in server's
// addresses in the system properties SERVER_PROPERTY and SOCKET_PROPERTY before it is created.
package com.dorvilor.example;

import android.app.Application;

import com.dorvilor.application.ArtisanRegisteredApplication;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ExampleApplication extends Application implements ArtisanRegisteredApplication {

	/**
	 * The application id passed to startArtisan; ExampleRunner also uses it to build the
	 * configuration request path.
	 */
	public static final String APP_ID = "example";
	/** The stand-in's HTTP base, e.g. "http://127.0.0.1:43121". */
	public static final String SERVER_PROPERTY = "dorvilor.example.server";
	/** The stand-in's websocket base, e.g. "ws://127.0.0.1:43122". */
	public static final String SOCKET_PROPERTY = "dorvilor.example.socket";

	public static final String POWER_HOOK = "welcome_text";
	public static final String POWER_HOOK_DEFAULT = "Welcome";
	public static final String EXPERIMENT = "Button color";
	public static final String PROFILE_VARIABLE = "favourite_colour";
	public static final String PUSH_SENDER_ID = "123456789012";
	/**
	 * The block's id. Each run's data goes into BLOCK_RUNS, a static copy-on-write list, so it
	 * outlives a single host in the JVM and can be iterated while runs are appended without
	 * ConcurrentModificationException.
	 */
	public static final String BLOCK = "show_offer";
	/** The data of each run of the block, in order. */
	public static final List<Map<String, String>> BLOCK_RUNS = new CopyOnWriteArrayList<>();

	@Override
	public void onCreate() {
		super.onCreate();
		// ExampleHost's constructor sets both properties, so a host must exist before the
		// application is first created; otherwise startup stops here with IllegalStateException.
		String server = System.getProperty(SERVER_PROPERTY);
		String socket = System.getProperty(SOCKET_PROPERTY);
		if (server == null || socket == null) {
			throw new IllegalStateException("Set " + SERVER_PROPERTY + " and " + SOCKET_PROPERTY + " to the server's addresses");
		}
		ArtisanConfigOption options = new ArtisanConfigOption();
		// The API and reflector share the HTTP base, while messages go over the websocket base.
		options.setApiHostPort(server);
		options.setReflectorHostPort(server);
		options.setMessageHostPort(socket);
		options.setDebugLogs(true);
		options.setPushEnabled(true);
		options.setPushSenderId(PUSH_SENDER_ID);
		ArtisanConfigOption.AnalyticsProperty analytics = new ArtisanConfigOption.AnalyticsProperty();
		analytics.setAnalyticsEngineType(ArtisanConfigOption.AnalyticsEngineType.ARTISAN_ANALYTICS_ENGINE);
		analytics.setAnalyticsEnabled(true);
		// Uploads go to the /analytics path, which is where ExampleHost.events reads the recorded
		// requests.
		analytics.setServerURL(server + "/analytics");
		options.setAnalyticsProperty(analytics);
		ArtisanManager.startArtisan(this, APP_ID, options);
	}

	@Override
	public void registerPowerhooks() {
		PowerHookManager.registerVariable(POWER_HOOK, "Welcome text", POWER_HOOK_DEFAULT);
		// The block's default parameters map discount to "0"; the callback records each run's data
		// and ignores extraMetadata.
		PowerHookManager.registerBlock(BLOCK, "Show offer", Collections.singletonMap("discount", "0"),
				(data, extraMetadata) -> BLOCK_RUNS.add(data));
	}

	@Override
	public void registerInCodeExperiments() {
		ArtisanExperimentManager.registerExperiment(EXPERIMENT);
		ArtisanExperimentManager.addVariantForExperiment("blue", EXPERIMENT, true);
		ArtisanExperimentManager.addVariantForExperiment("green", EXPERIMENT);
	}

	@Override
	public void registerUserProfileVariables() {
		// Registers the string profile variable with "blue" as its given value, which
		// ExampleRunner prints from the service's profile manager.
		ArtisanProfileManager.registerString(PROFILE_VARIABLE, "blue");
	}
}
