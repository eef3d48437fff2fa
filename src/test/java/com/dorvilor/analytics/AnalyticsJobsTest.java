package com.dorvilor.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.Button;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.stubserver.Recorded;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 4–8: UI events, custom events, page views, storage and upload, location. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class AnalyticsJobsTest {

	private static final String SCREEN = ExampleActivity.class.getCanonicalName();
	private ExampleHost host;
	private ArtisanService service;

	@Before
	public void up() throws Exception {
		host = new ExampleHost();
	}

	@After
	public void down() {
		host.close();
	}

	@Test
	public void customEventPageViewAndClickReachTheServerWithTheirVariablesThenThePlaylistNamedInTheAnswerIsFetched() {
		host.server.putGeo("127.0.0.1", 48.85, 2.35, "FR", "Ile-de-France", "Paris");
		service = host.startSdk();
		assertTrue(host.await(() -> service.getAnalyticsManager().getLocationService().getLastLocation() != null, 5000));
		ActivityController<ExampleActivity> first = host.launch(ExampleActivity.class);
		// the first upload's answer names the playlist; once fetched its running variants let view events in
		assertTrue(host.await(() -> service.getPlaylistManager().hasActiveVariants(), 10000));
		assertFalse(host.server.requests("/playlists/example-playlist.json").isEmpty());

		String session = service.getSession().getSessionId();
		ActivityController<ExampleActivity> second = host.launch(ExampleActivity.class); // a screen appears
		second.get().getButton().performClick();
		ArtisanTrackingManager.trackEvent("Bought", Map.of("item", "tea"), "Shop");
		host.stop(second);
		host.stop(first);
		host.passTime(Duration.ofSeconds(2)); // past the disconnect grace: in the background the flush sends what is stored
		assertTrue(host.await(() -> find(e -> "Backgrounded".equals(e.path("action").asText())) != null, 10000));
		assertTrue(host.await(() -> service.getAnalyticsManager().getDatabase().getEventCount() == 0, 5000));

		JsonNode custom = find(e -> "Bought".equals(e.path("action").asText()));
		JsonNode page = find(e -> "PAGEVIEW".equals(e.path("type").asText()) && SCREEN.equals(e.path("location").asText())
				&& session.equals(e.path("session_id").asText()));
		JsonNode click = find(e -> "OnClickListener".equals(e.path("control_event").asText()));
		assertTrue(has(custom, "item", "tea") && has(custom, "category", "Shop"));
		assertEquals("Button", click.path("control").asText());
		for (JsonNode event : new JsonNode[] {custom, page, click}) {
			assertEquals(session, event.path("session_id").asText());
			assertNotNull(value(event, "sessionLength"));
			assertTrue(has(event, "geo-countryCode", "FR") && has(event, "geo-locality", "Paris"));
			assertTrue(has(event, ExampleApplication.PROFILE_VARIABLE, "blue"));
		}
	}

	@Test
	public void aClickOnATaggedViewIsStoredThroughItsAccessibilityDelegateAndThroughTheListenerHook() {
		service = host.startSdk();
		ActivityController<ExampleActivity> activity = host.launch(ExampleActivity.class);
		assertTrue(host.await(() -> service.getPlaylistManager().hasActiveVariants(), 10000));
		Button button = activity.get().getButton();
		button.setOnClickListener(v -> TrackEvent_GB.onARViewClicked(v, "onBuy")); // the app's listener calls the hook

		button.performClick();
		upload();

		JsonNode hook = find(e -> "onBuy".equals(e.path("action").asText()));
		JsonNode delegate = find(e -> "Button".equals(e.path("control").asText()) && !"onBuy".equals(e.path("action").asText()));
		for (JsonNode event : new JsonNode[] {hook, delegate}) {
			assertTrue(event.path("category").asText(), event.path("category").asText().endsWith("::AAAC"));
			assertEquals("OnClickListener", event.path("control_event").asText());
			assertEquals(button.getText().toString(), event.path("label").asText());
			assertEquals("EVENT", event.path("type").asText());
		}
	}

	@Test
	public void everyTrackEventFormStoresItsParametersAsCustomEventVariables() {
		service = host.startSdk();
		host.launch(ExampleActivity.class);
		assertTrue(host.await(() -> service.getPlaylistManager().hasActiveVariants(), 10000));

		ArtisanTrackingManager.trackEvent("Opened");
		ArtisanTrackingManager.trackEvent("Searched", Map.of("query", "tea"));
		ArtisanTrackingManager.trackEvent("Shared", "Social");
		// an argument overrides the detail of the same name
		ArtisanTrackingManager.trackEvent("Filtered", Map.of("category", "old", "colour", "green"), "Drinks", "Hot", "Tea");
		upload();

		for (String name : new String[] {"Opened", "Searched", "Shared", "Filtered"}) {
			JsonNode event = find(e -> name.equals(e.path("action").asText()));
			assertEquals("Custom", event.path("category").asText());
			assertEquals(name, event.path("label").asText());
		}
		JsonNode searched = find(e -> "Searched".equals(e.path("action").asText()));
		assertTrue(has(searched, "query", "tea"));
		assertTrue(has(find(e -> "Shared".equals(e.path("action").asText())), "category", "Social"));
		JsonNode filtered = find(e -> "Filtered".equals(e.path("action").asText()));
		assertTrue(has(filtered, "category", "Drinks") && has(filtered, "subCategory", "Hot") && has(filtered, "subSubCategory", "Tea"));
		assertTrue(has(filtered, "colour", "green"));
		assertFalse(has(filtered, "category", "old"));
	}

	@Test
	public void anUploadThatFailsKeepsTheEventsForTheNextOne() {
		ArtisanConfigOption.AnalyticsProperty property = startWithAnalyticsAt("/missing"); // answered 404
		ArtisanTrackingManager.trackEvent("Kept", Map.of("k", "v"));
		upload();
		assertFalse(host.server.requests("/missing").isEmpty());
		assertTrue(storedLocally("Kept"));

		property.setServerURL(host.server.httpBase() + "/analytics");
		host.launch(ExampleActivity.class); // the next foreground starts the dispatcher again, which sends at once
		assertTrue(host.await(() -> find(e -> "Kept".equals(e.path("action").asText())) != null, 10000));
		assertTrue(host.await(() -> !storedLocally("Kept"), 5000));
	}

	@Test
	public void theKillSwitchStopsRecording() {
		host.server.app(ExampleApplication.APP_ID).config.put("active", false);
		service = host.startSdk();
		assertTrue(host.await(() -> !service.getState().canRecord(), 5000));

		ArtisanTrackingManager.trackEvent("Killed", Map.of("k", "v"));
		host.settle();
		drain();
		assertFalse(storedLocally("Killed"));
		assertNull(find(e -> "Killed".equals(e.path("action").asText())));
	}

	@Test
	public void aGeoIpAnswerOtherThan200LeavesNoLocation() {
		host.server.setGeoCredentials("geoip", "another-key"); // the SDK's key is refused: 403
		service = host.startSdk();
		assertTrue(host.await(() -> host.server.requests("/api/2/geoip/location.json").size() >= 2, 5000));
		drain();
		assertNull(service.getAnalyticsManager().getLocationService().getLastLocation());
	}

	/** Creates the application, points its analytics server URL at this path, then starts the SDK. */
	private ArtisanConfigOption.AnalyticsProperty startWithAnalyticsAt(String path) {
		host.application();
		ArtisanConfigOption.AnalyticsProperty property = ArtisanManager.ARTISAN_STARTUP_CONFIG.getAnalyticsProperty();
		property.setServerURL(host.server.httpBase() + path);
		service = host.startSdk();
		assertTrue(host.await(() -> service.getConfiguration().isAnalyticsAlwaysOn(), 5000));
		return property;
	}

	/** Lets queued events be stored, then runs the dispatcher's flush (one upload) to its end. */
	private void upload() {
		host.settle();
		drain();
		Future<?> done = service.getAnalyticsManager().getHandler().stop();
		assertTrue(host.await(done::isDone, 35000));
	}

	/** Returns once every task queued on the service's two executor threads before this call has ended. */
	private void drain() {
		ExecutorService executor = service.getExecutorService();
		CyclicBarrier both = new CyclicBarrier(2);
		Future<?> one = executor.submit(() -> both.await());
		Future<?> two = executor.submit(() -> both.await());
		assertTrue(host.await(() -> one.isDone() && two.isDone(), 35000));
	}

	private boolean storedLocally(String action) {
		for (AnalyticsEvent event : service.getAnalyticsManager().getDatabase().getAllEvents()) {
			if (action.equals(event.getAction())) {
				return true;
			}
		}
		return false;
	}

	/** The first event the stand-in received that matches, or null. */
	private JsonNode find(Predicate<JsonNode> match) {
		List<JsonNode> events = new ArrayList<>();
		for (Recorded r : host.server.requests("/analytics")) {
			try {
				new ObjectMapper().readTree(r.body).path("events").forEach(events::add);
			} catch (IOException e) {
				throw new AssertionError(e);
			}
		}
		return events.stream().filter(match).findFirst().orElse(null);
	}

	private static String value(JsonNode event, String name) {
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText())) {
				return v.path("value").asText();
			}
		}
		return null;
	}

	private static boolean has(JsonNode event, String name, String value) {
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText()) && value.equals(v.path("value").asText())) {
				return true;
			}
		}
		return false;
	}
}
