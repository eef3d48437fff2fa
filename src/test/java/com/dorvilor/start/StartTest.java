/*
 * Runs the SDK under Robolectric against the stub server held by host, and checks what a start
 * sets up, how activities and sessions follow the lifecycle, and how the remote configuration is
 * fetched, applied and retried. Each test edits the server's app data or the app's files when its
 * case needs it, calls host.startSdk, drives activities through host.launch, stop, background and
 * restart, and reads the results from the service and from host.server's request log. Work done
 * off the test thread is waited for with host.await rather than asserted at once. Some checks read
 * private SDK fields by name through ReflectionHelpers, so renaming those fields breaks these
 * tests.
 */
package com.dorvilor.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.ViewGroup;

import com.dorvilor.activity.ArtisanActivity;
import com.dorvilor.analytics.AnalyticsManagerState;
import com.dorvilor.analytics.ArtisanAnalyticsManager;
import com.dorvilor.appinfo.ConfigStore;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.gesture.GestureOverlay;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.SessionStarter;
import com.dorvilor.viewtags.ViewTagMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.concurrent.ScheduledThreadPoolExecutor;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 1–3: start, activity lifecycle and sessions, remote configuration. */
public class StartTest extends WithExampleHost {

	/**
	 * A path prefix: StubServer.requests(prefix) keeps every request whose path starts with it, so
	 * requests(CONFIG).size() counts the configuration fetches made so far.
	 */
	private static final String CONFIG = "/api/2/apps/" + ExampleApplication.APP_ID + "/configuration";

	@Test
	public void startCreatesTheServiceAppliesTheOptionsRunsTheHooksAndReloadsTheStoredPlaylist() throws Exception {
		// With no playlist id, StubServer answers the everybody playlist with a null url and adds
		// no playlist header to analytics answers, so only the file written below can supply the
		// values asserted at the end.
		host.server.app(ExampleApplication.APP_ID).playlist = null; // nothing to download: what applies comes from disk
		// The file must exist before startSdk, because the asserts below expect its values right
		// after the start.
		File stored = new File(host.application().getFilesDir(), "artisan_library/playlists/example-1.0/playlist.json");
		stored.getParentFile().mkdirs();
		// The asserts below expect the experiment variant green, which appears here only as value,
		// the profile variable blue, which appears here only as published_value, and the hook text
		// from power_hooks.
		Files.write(stored.toPath(), ("{\"in_code\":{\"Button color\":{\"value\":\"green\",\"published_value\":\"blue\","
				+ "\"variation_id\":\"v-disk\",\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2099-01-01 00:00:00\"}},"
				+ "\"power_hooks\":{\"single_values\":{\"welcome_text\":{\"value\":\"Hello from disk\"}}}}").getBytes(StandardCharsets.UTF_16));

		ArtisanService service = host.startSdk();

		assertSame(service, ArtisanActivity._getArtisanService());
		ArtisanConfiguration config = service.getConfiguration();
		assertEquals(ExampleApplication.APP_ID, config.getAppId());
		// The api and reflector hosts share the one HTTP base, and an empty message path must give
		// the websocket base exactly.
		assertEquals(host.server.httpBase(), config.getApiBaseUrl());
		assertEquals(host.server.httpBase(), config.getReflectorBaseUrl());
		assertEquals(host.server.wsBase(), config.buildMessageUrl(""));
		// StubServer routes any POST whose path ends in /analytics to its analytics answer, so
		// this URL reaches it.
		assertEquals(host.server.httpBase() + "/analytics", config.getAnalyticsProperty().getServerURL());
		assertFalse(config.isTrackingEnabled());
		assertTrue(service.getUserProfileManager().getVariables().stream()
				.anyMatch(v -> ExampleApplication.PROFILE_VARIABLE.equals(v.getName()) && "blue".equals(v.getValue())));
		assertEquals("Welcome text", PowerHookManager.getAllVariables().get(ExampleApplication.POWER_HOOK).getFriendlyName());
		assertEquals("Hello from disk", PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK));
		assertTrue(ArtisanExperimentManager.isCurrentVariantForExperiment("green", ExampleApplication.EXPERIMENT));
		// StubServer logs a request before its reply leaves, so once the fetch has been answered
		// it is already visible here.
		assertTrue(host.await(() -> !host.server.requests(CONFIG).isEmpty(), 5000));
	}

	@Test
	public void aSecondStartArtisanIsIgnored() throws Exception {
		ArtisanService service = host.startSdk();
		ArtisanConfigOption other = new ArtisanConfigOption();
		// A different base URL and app id (next line), so a second start that took effect would
		// show in the two checks at the end.
		other.setApiHostPort(host.server.httpBase() + "/elsewhere");

		ArtisanManager.startArtisan((ExampleApplication) host.application(), "other", other);
		host.pump();
		ArtisanManager.getInstance().startArtisanManager(); // what a new service's onCreate would run

		assertSame(service, host.service());
		assertEquals(ExampleApplication.APP_ID, service.getConfiguration().getAppId());
		assertEquals(host.server.httpBase(), service.getConfiguration().getApiBaseUrl());
	}

	@Test
	public void activityIsWrappedTaggedConnectedStartsAStoredSessionThenBackgroundsAndTheServiceStops() throws Exception {
		ArtisanService service = host.startSdk();
		// Waiting for the first fetch from the start before launching is what makes the count
		// checked below exactly two, the start's fetch plus the one on coming to the foreground.
		assertTrue(host.await(() -> !host.server.requests(CONFIG).isEmpty(), 5000));
		ActivityController<ExampleActivity> controller = host.launch(ExampleActivity.class);
		ExampleActivity activity = controller.get();

		ViewGroup content = activity.findViewById(android.R.id.content);
		assertEquals(1, content.getChildCount());
		// The content view must hold only the overlay, and the overlay's first child is the
		// activity's own layout, which holds the title view.
		GestureOverlay overlay = (GestureOverlay) content.getChildAt(0);
		assertSame(activity.getTitleView().getParent(), overlay.getChildAt(0));
		assertEquals("AAAA", ViewTagMapper.getViewTag(activity.getTitleView()));
		assertEquals("AAAC", ViewTagMapper.getViewTag(activity.getButton()));

		assertSame(activity, service.getLastConnectedClient().get());
		String session = service.getSession().getSessionId();
		// Exactly one session is stored for this one launch, and it is the session the service
		// reports.
		assertEquals(List.of(session), host.sessions());
		assertTrue(host.await(() -> host.server.requests(CONFIG).size() == 2, 5000));

		host.background(controller);
		assertFalse(service.getLastConnectedClient().isPresent());
		// Reads the private fields shutdownTimer and then scheduler; a single queued task means
		// backgrounding armed the shutdown exactly once.
		ScheduledThreadPoolExecutor shutdown = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "shutdownTimer"), "scheduler");
		assertEquals(1, shutdown.getQueue().size());
		assertTrue(host.await(() -> !ArtisanManager.started && host.event("EVENT/Backgrounded") != null, 5000));

		// The shutdown timer counts 40 one-minute ticks, then stops the service.
		Runnable tick = ReflectionHelpers.getField(ReflectionHelpers.getField(service, "shutdownTimer"), "tickTask");
		// Runs the tick 41 times (i from 0 to 40 inclusive), one more than the 40 ticks the timer
		// counts, so the count is passed whichever way it is compared.
		for (int i = 0; i <= 40; i++) {
			tick.run();
		}
		// Lets the stop that the last tick triggers be processed before the service is checked for
		// null.
		host.pump();
		assertNull(host.service());
	}

	@Test
	public void aQuickActivitySwitchInsideTheGraceKeepsTheSession() {
		ArtisanService service = host.startSdk();
		ActivityController<ExampleActivity> first = host.launch(ExampleActivity.class);
		String session = service.getSession().getSessionId();

		// Stopping one activity and launching the next at once must keep the session id.
		host.stop(first);
		ActivityController<ExampleActivity> second = host.launch(ExampleActivity.class);
		assertEquals(session, service.getSession().getSessionId());

		host.background(second);
		// A full background followed by a restart, unlike the stop above, must start a new
		// session, so two session ids end up stored.
		host.restart(second);
		assertNotEquals(session, service.getSession().getSessionId());
		assertEquals(2, host.sessions().size());
	}

	@Test
	public void configurationFlagsComeFromTheServerAndPermanentlyDisabledStopsTheUpdates() {
		// The live map the stub serves: each configuration GET copies it at that moment, so later
		// edits reach the SDK on the next fetch only.
		Map<String, Object> served = host.server.app(ExampleApplication.APP_ID).config;
		served.put("active", false);
		served.put("enable_gesture", true);
		served.put("analytics_always_on", true);
		ArtisanService service = host.startSdk();
		ArtisanState state = service.getState();

		assertTrue(host.await(() -> !state.canRecord(), 5000));
		assertTrue(state.isGestureActive());
		assertFalse(state.isRecordingPaused());
		assertTrue(service.getConfiguration().isAnalyticsAlwaysOn());
		// A well-formed answer must leave no retry scheduled; see retryTimer for what null means.
		assertNull(retryTimer(service));

		// Served only from the next fetch, which the foreground launch below triggers.
		served.put("permanently_disabled", true);
		ActivityController<ExampleActivity> controller = host.launch(ExampleActivity.class); // foreground: asks again
		assertTrue(host.await(state::isRecordingPaused, 5000));
		// Counts the fetches up to now, so the next check sees whether a background and restart
		// ask again; after permanently_disabled, no new request may come within 300 ms.
		int asked = host.server.requests(CONFIG).size();
		host.background(controller);
		host.restart(controller);
		assertFalse(host.await(() -> host.server.requests(CONFIG).size() > asked, 300));
	}

	@Test
	public void aMalformedOrFailedConfigurationAnswerSchedulesTheRetry() {
		host.server.app(ExampleApplication.APP_ID).config.put("enable_gesture", true);
		// Without this key the answer counts as malformed for the SDK, which is what schedules the
		// retry awaited next.
		host.server.app(ExampleApplication.APP_ID).config.remove("analytics_always_on");
		ArtisanService service = host.startSdk();

		assertTrue(host.await(() -> retryTimer(service) != null, 5000));
		assertTrue(service.getState().isGestureActive()); // the keys before the missing one still apply
		Timer malformed = retryTimer(service);

		host.server.removeApp(ExampleApplication.APP_ID); // the next answer is a 404
		host.launch(ExampleActivity.class);
		// Compared by identity: the failed answer must schedule a new Timer object, not keep the
		// one the malformed answer left.
		assertTrue(host.await(() -> retryTimer(service) != null && retryTimer(service) != malformed, 5000));
	}

	/**
	 * Reads the private field launchTask and then its timer; null means no retry is scheduled.
	 */
	private static Timer retryTimer(ArtisanService service) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(service, "launchTask"), "timer");
	}

	/** Issue 25, find 2: the Backgrounded event is filed under the previous session it is handed, not under the one running now. */
	@Test
	public void theBackgroundedEventIsFiledUnderThePreviousSessionItIsHanded() {
		ArtisanService service = host.startSdk();
		host.launch(ExampleActivity.class);
		Session previous = service.getSession();
		// Starts the next session, so the service's current session is no longer the one saved
		// above.
		new SessionStarter(service).startNewSession(); // the next session begins

		((ArtisanAnalyticsManager) service.getAnalyticsManager()).handleSessionState(AnalyticsManagerState.AR_ANALYTICS_MANAGER_STATE_BACKGROUND, previous);
		host.upload("EVENT/Backgrounded");
		// The event must carry the session handed to handleSessionState, not the one running when
		// it was filed.
		assertEquals(previous.getSessionId(), host.event("EVENT/Backgrounded").path("session_id").asText());
	}

	/** Issue 24, find 18: the shared store holds the application id the app started with. */
	@Test
	public void theSharedStoreHoldsTheApplicationIdTheAppStartedWith() {
		host.startSdk();
		// ConfigStore is a singleton, so this reads the id the start wrote into the store the
		// whole app shares.
		assertEquals(ExampleApplication.APP_ID, ConfigStore.getInstance().getAppId());
	}
}
