/*
 * Drives the SDK end to end through host: each test starts it, causes events through the public
 * tracking calls, the UI or a raw store, then waits with host.await and reads the JSON events
 * host.server received. find and has are the shared readers: find picks the first received event
 * that matches a predicate, and has scans an event's variables array for one name and value pair.
 * Several tests need a fixed order: geo data is put on the server before startSdk, tracking is
 * awaited before events are made, and an upload or a background transition must empty the store
 * before anything is asserted.
 */
package com.dorvilor.analytics;

import static com.dorvilor.example.ExampleHost.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.Button;

import com.dorvilor.database.AnalyticsDao;
import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.incodeapi.ArtisanSocialSharingManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.manager.ArtisanConfigOption;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.LocationTracker;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.trackevent.TrackEvent_GB;
import com.dorvilor.utils.GzipHelper;
import com.fasterxml.jackson.databind.JsonNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Future;
import java.util.function.Predicate;

import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 4–8: UI events, custom events, page views, storage and upload, location. */
public class AnalyticsJobsTest extends WithExampleHost {

	/**
	 * Page views carry this canonical class name as their location, so it picks out the example
	 * activity's page view among the received events.
	 */
	private static final String SCREEN = ExampleActivity.class.getCanonicalName();
	@Test
	public void customEventPageViewAndClickReachTheServerWithTheirVariablesThenThePlaylistNamedInTheAnswerIsFetched() {
		host.server.putGeo("127.0.0.1", 48.85, 2.35, "FR", "Ile-de-France", "Paris");
		ArtisanService service = host.startSdk();
		// Waiting for a location first means every later event already carries the geo variables
		// asserted at the end.
		assertTrue(host.await(() -> service.getAnalyticsManager().getLocationService().getLastLocation() != null, 5000));
		ActivityController<ExampleActivity> first = host.launch(ExampleActivity.class);
		// the first upload's answer names the playlist; once fetched its running variants let view events in
		assertTrue(host.await(() -> service.getPlaylistManager().hasActiveVariants(), 10000));
		assertFalse(host.server.requests("/playlists/example-playlist.json").isEmpty());

		// Read after the first launch so the page view, the click and the custom event can all be
		// matched against this one session id.
		String session = service.getSession().getSessionId();
		ActivityController<ExampleActivity> second = host.launch(ExampleActivity.class); // a screen appears
		second.get().getButton().performClick();
		ArtisanTrackingManager.trackEvent("Bought", Map.of("item", "tea"), "Shop");
		host.stop(second);
		// Backgrounding the first activity after the second was stopped triggers the flush; the
		// Backgrounded event shows it ran and the zero event count shows the store was emptied.
		host.background(first); // in the background the flush sends what is stored
		assertTrue(host.await(() -> host.event("EVENT/Backgrounded") != null, 10000));
		assertTrue(host.await(() -> service.getAnalyticsManager().getDatabase().getEventCount() == 0, 5000));

		JsonNode custom = host.event("EVENT/Bought");
		// Matching on the session as well as the location limits this to a page view of the
		// current session.
		JsonNode page = find(e -> "PAGEVIEW".equals(e.path("type").asText()) && SCREEN.equals(e.path("location").asText())
				&& session.equals(e.path("session_id").asText()));
		JsonNode click = find(e -> "OnClickListener".equals(e.path("control_event").asText()));
		assertTrue(has(custom, "item", "tea") && has(custom, "category", "Shop"));
		assertEquals("Button", click.path("control").asText());
		// Every kind of event, whatever its source, must carry the session, a sessionLength
		// variable, the geo variables from putGeo and the application's profile variable.
		for (JsonNode event : new JsonNode[] {custom, page, click}) {
			assertEquals(session, event.path("session_id").asText());
			assertNotNull(variable(event, "sessionLength"));
			assertTrue(has(event, "geo-countryCode", "FR") && has(event, "geo-locality", "Paris"));
			assertTrue(has(event, ExampleApplication.PROFILE_VARIABLE, "blue"));
		}
	}

	/** Issue 14: each event reaches the server once, with its own variables once each, also when two uploads start together. */
	@Test
	public void eachEventIsSentOnceWithOnlyItsOwnVariablesWhenTwoUploadsStartTogether() {
		host.server.putGeo("127.0.0.1", 48.85, 2.35, "FR", "Ile-de-France", "Paris");
		ArtisanService service = host.startSdk();
		assertTrue(host.await(() -> service.getAnalyticsManager().getLocationService().getLastLocation() != null, 5000));
		host.launch(ExampleActivity.class);
		host.awaitTracking();
		host.launch(ExampleActivity.class); // a page view
		ArtisanTrackingManager.trackEvent("Picked fruit", Map.of("fruit", "plum", "qty", "3"));
		ArtisanTrackingManager.trackEvent("Reviewed", Map.of("stars", "4"));
		ArtisanSocialSharingManager.shareOnServiceType("Mastodon", true);
		host.settle();
		host.drain();
		// All three events must be in the store before the uploads start, otherwise the two
		// uploads would have nothing in common to send.
		assertTrue(host.await(() -> host.stored("EVENT/Picked fruit") && host.stored("EVENT/Reviewed") && host.stored("EVENT/Social Sharing"), 10000));
		// Two stop calls in a row each return a Future, so two uploads run over the same stored
		// events, which is the case under test.
		Future<?> one = service.getAnalyticsManager().getHandler().stop();
		Future<?> two = service.getAnalyticsManager().getHandler().stop();
		// The long timeout leaves room for both uploads to finish before the received events are
		// read.
		assertTrue(host.await(() -> one.isDone() && two.isDone(), 35000));

		List<JsonNode> events = host.events();
		// Type, action and timestamp together serve as an event's identity; if any event arrived
		// twice, the distinct count would fall below the list size.
		assertEquals(events.size(), events.stream().map(e -> e.path("type").asText() + e.path("action") + e.path("timestamp")).distinct().count());
		for (JsonNode event : events) {
			List<String> variables = new ArrayList<>();
			event.path("variables").forEach(v -> variables.add(v.path("name").asText() + "=" + v.path("value").asText()));
			// A name=value pair repeated within one event would make the set smaller than the
			// list; the event's action is the failure message.
			assertEquals(event.path("action").asText(), variables.size(), new HashSet<>(variables).size());
			// Each custom variable may appear only on the event that was tracked with it, so
			// variables must not spread to other events of the same upload.
			assertEquals("Picked fruit".equals(event.path("action").asText()), variable(event, "fruit") != null);
			assertEquals("Reviewed".equals(event.path("action").asText()), variable(event, "stars") != null);
		}
		JsonNode page = find(e -> "PAGEVIEW".equals(e.path("type").asText()));
		// The geo and profile variables must still reach every event, including the sharing event
		// and the page view, while custom variables stay apart.
		for (JsonNode event : new JsonNode[] {host.event("EVENT/Picked fruit"), host.event("EVENT/Reviewed"), host.event("EVENT/Social Sharing"), page}) {
			assertTrue(has(event, "geo-countryCode", "FR") && has(event, ExampleApplication.PROFILE_VARIABLE, "blue"));
		}
	}

	@Test
	public void aClickOnATaggedViewIsStoredThroughItsAccessibilityDelegateAndThroughTheListenerHook() {
		host.startSdk();
		ActivityController<ExampleActivity> activity = host.launch(ExampleActivity.class);
		host.awaitTracking();
		Button button = activity.get().getButton();
		// Replaces the example's own listener, so one click is recorded twice: once by the
		// accessibility delegate and once by the hook call with action onBuy.
		button.setOnClickListener(v -> TrackEvent_GB.onARViewClicked(v, "onBuy")); // the app's listener calls the hook

		button.performClick();
		host.upload("EVENT/onBuy");

		JsonNode hook = host.event("EVENT/onBuy");
		// The delegate's event is the Button event whose action is not onBuy, which tells it apart
		// from the hook's event.
		JsonNode delegate = find(e -> "Button".equals(e.path("control").asText()) && !"onBuy".equals(e.path("action").asText()));
		for (JsonNode event : new JsonNode[] {hook, delegate}) {
			// Both paths must give the same category suffix, the same control_event and the
			// button's text as label.
			assertTrue(event.path("category").asText(), event.path("category").asText().endsWith("::AAAC"));
			assertEquals("OnClickListener", event.path("control_event").asText());
			assertEquals(button.getText().toString(), event.path("label").asText());
			assertEquals("EVENT", event.path("type").asText());
		}
	}

	@Test
	public void everyTrackEventFormStoresItsParametersAsCustomEventVariables() {
		host.startSdk();
		host.launch(ExampleActivity.class);
		host.awaitTracking();

		// These three calls cover the forms with no details, with a details map and with one
		// category string; each must still become a Custom event labelled with its name.
		ArtisanTrackingManager.trackEvent("Opened");
		ArtisanTrackingManager.trackEvent("Searched", Map.of("query", "tea"));
		ArtisanTrackingManager.trackEvent("Shared", "Social");
		// an argument overrides the detail of the same name
		ArtisanTrackingManager.trackEvent("Filtered", Map.of("category", "old", "colour", "green"), "Drinks", "Hot", "Tea");
		host.upload("EVENT/Opened", "EVENT/Searched", "EVENT/Shared", "EVENT/Filtered");

		for (String name : new String[] {"Opened", "Searched", "Shared", "Filtered"}) {
			JsonNode event = host.event("EVENT/" + name);
			assertEquals("Custom", event.path("category").asText());
			assertEquals(name, event.path("label").asText());
		}
		assertTrue(has(host.event("EVENT/Searched"), "query", "tea"));
		assertTrue(has(host.event("EVENT/Shared"), "category", "Social"));
		// The three trailing arguments are expected as category, subCategory and subSubCategory;
		// colour survives from the map, and the map's category is replaced rather than kept beside
		// it.
		JsonNode filtered = host.event("EVENT/Filtered");
		assertTrue(has(filtered, "category", "Drinks") && has(filtered, "subCategory", "Hot") && has(filtered, "subSubCategory", "Tea"));
		assertTrue(has(filtered, "colour", "green"));
		assertFalse(has(filtered, "category", "old"));
	}

	@Test
	public void anUploadThatFailsKeepsTheEventsForTheNextOne() {
		// Creating the application first makes ARTISAN_STARTUP_CONFIG reachable before the SDK
		// starts, so startSdk picks up the changed URL.
		host.application();
		ArtisanConfigOption.AnalyticsProperty property = ArtisanManager.ARTISAN_STARTUP_CONFIG.getAnalyticsProperty();
		property.setServerURL(host.server.httpBase() + "/missing"); // answered 404
		ArtisanService service = host.startSdk();
		// no playlist is named: this trackEvent form is stored once analytics_always_on has come
		assertTrue(host.await(() -> service.getConfiguration().isAnalyticsAlwaysOn(), 5000));
		ArtisanTrackingManager.trackEvent("Kept", Map.of("k", "v"));
		host.upload("EVENT/Kept");
		// The request to /missing shows the upload was attempted; the event still being stored
		// shows that a failed upload deletes nothing.
		assertFalse(host.server.requests("/missing").isEmpty());
		assertTrue(host.stored("EVENT/Kept"));

		// The URL is changed on the same property object, so the next upload goes to the working
		// path without the SDK being restarted.
		property.setServerURL(host.server.httpBase() + "/analytics");
		host.launch(ExampleActivity.class); // the next foreground starts the dispatcher again, which sends at once
		assertTrue(host.await(() -> host.event("EVENT/Kept") != null, 10000));
		// After a successful send the event must also leave the store.
		assertTrue(host.await(() -> !host.stored("EVENT/Kept"), 5000));
	}

	@Test
	public void anUploadRemovesOnlyTheEventsItReadNotOthersOfTheSameMillisecond() {
		// Works on the store directly, without startSdk, so the test decides when an upload's read
		// and delete happen.
		AnalyticsStore store = new AnalyticsDao(host.application()); // the store ArtisanService builds
		long now = System.currentTimeMillis();
		store.saveEvent(pageView("cart", now));
		store.saveEvent(pageView("hall", now - 5));
		List<AnalyticsEvent> sent = store.getAllEvents(); // what AnalyticsUploader reads and sends
		// checkout has the same timestamp as cart; the delete must go by the events read, not by a
		// timestamp cut-off, or checkout would be removed too.
		store.saveEvent(pageView("checkout", now)); // stored while the upload runs
		store.saveEvent(pageView("thanks", now + 1));
		// Deletes only the list read before checkout and thanks were saved, so exactly those two
		// must remain.
		store.deleteEvents(sent);
		Set<String> left = new HashSet<>();
		store.getAllEvents().forEach(e -> left.add(e.getAction()));
		assertEquals(Set.of("checkout", "thanks"), left);
	}

	/**
	 * Builds a page view with a chosen timestamp, for tests where equal or close timestamps
	 * matter.
	 */
	private static AnalyticsEvent pageView(String page, long timestamp) {
		AnalyticsEvent event = new AnalyticsEvent(page, EventType.PAGEVIEW);
		event.setTimestamp(timestamp);
		return event;
	}

	@Test
	public void theKillSwitchStopsRecording() {
		// Setting active to false in the app's server config before start makes the SDK stop
		// recording once it has read that config.
		host.server.app(ExampleApplication.APP_ID).config.put("active", false);
		ArtisanService service = host.startSdk();
		// Waiting until canRecord is false ensures the event below is tracked only after the
		// switch has taken effect.
		assertTrue(host.await(() -> !service.getState().canRecord(), 5000));

		ArtisanTrackingManager.trackEvent("Killed", Map.of("k", "v"));
		// Even after an upload the event must appear neither in the store nor among the received
		// events.
		host.upload();
		assertFalse(host.stored("EVENT/Killed"));
		assertNull(host.event("EVENT/Killed"));
	}

	@Test
	public void aGeoIpAnswerOtherThan200LeavesNoLocation() {
		host.server.setGeoCredentials("geoip", "another-key"); // the SDK's key is refused: 403
		ArtisanService service = host.startSdk();
		assertTrue(host.await(() -> host.server.requests("/api/2/geoip/location.json").size() >= 2, 5000)); // challenge, then refused
		// Draining lets any pending handling of the refused answer finish before the test checks
		// that no location was set.
		host.drain();
		assertNull(service.getAnalyticsManager().getLocationService().getLastLocation());
	}

	/** The first event the stand-in received that matches, or null. */
	private JsonNode find(Predicate<JsonNode> match) {
		// Reads host.events() afresh on each call, so it sees only what was received so far;
		// callers upload first.
		return host.events().stream().filter(match).findFirst().orElse(null);
	}

	/**
	 * True only for a variable with exactly this name and value; a missing variables field
	 * iterates as empty, so the answer is then false.
	 */
	private static boolean has(JsonNode event, String name, String value) {
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText()) && value.equals(v.path("value").asText())) {
				return true;
			}
		}
		return false;
	}

	/** Issues 24 and 25, finds 12, 19, 27, 36: a fresh store of either generation reads an event's one variable back with it, in Turkish too. */
	@Test
	public void aFreshStoreOfEitherGenerationReadsBackAnEventsVariableAlsoInTurkish() {
		// The default locale is saved here and restored in finally, so the Turkish setting does
		// not reach later tests in the same JVM.
		Locale locale = Locale.getDefault();
		Locale.setDefault(new Locale("tr", "TR")); // its capital of "i" is a dotted one
		try {
			// Generation 1 is the storage package's AnalyticsDao, generation 2 the one imported
			// from the database package; both run against the same database file name.
			for (int generation = 1; generation <= 2; generation++) {
				// Deleting the database file makes each generation create its tables from scratch,
				// as after a fresh install.
				host.application().deleteDatabase("Analytics.db"); // a fresh install
				AnalyticsStore store = generation == 1 ? new com.dorvilor.storage.AnalyticsDao(host.application())
						: new AnalyticsDao(host.application()); // the store ArtisanService builds
				Session session = new Session(host.application(), "t1-first");
				store.saveSession(session);
				AnalyticsEvent event = pageView("cart", System.currentTimeMillis());
				event.setSession(session);
				event.setVariables(new ArrayList<>(List.of(new AnalyticsVariable("item", "tea", VariableScope.EVENT, VariableType.STRING, VariableSource.CUSTOM))));
				store.saveEvent(event);
				List<String> read = new ArrayList<>();
				store.getAllEvents().get(0).getVariables().forEach(v -> read.add(v.getName() + "=" + v.getValue()));
				// Exactly one name=value entry is expected, so a lost variable and a duplicated
				// one both fail.
				assertEquals("generation " + generation, List.of("item=tea"), read);
				// An unknown session id must give an empty Optional rather than some row.
				assertFalse(store.getSessionRowId("t2-unknown").isPresent());
			}
		} finally {
			Locale.setDefault(locale);
		}
	}

	/** Issue 25, finds 13, 28: the standard client sends a post GzipHelper prepares, and its text comes back whole. */
	@Test
	public void theStandardClientSendsAGzipHelperPostAndItsTextDecompressesWhole() throws Exception {
		// The repeated text with accented characters gives the compression both non-ASCII bytes
		// and enough length to work on.
		String text = "{\"note\":\"" + "Crème brûlée, s'il vous plaît. ".repeat(12) + "\"}";
		HttpPost post = GzipHelper.getCompressedEntity(host.application(), text, new HttpPost(host.server.httpBase() + "/gzipped"));
		new DefaultHttpClient().execute(post); // the client the SDK's uploads use
		// The body host.server recorded for /gzipped is decompressed and must equal the original
		// text character for character.
		assertEquals(text, GzipHelper.decompress(host.server.requests("/gzipped").get(0).body));
	}

	/** Issue 25, find 11: a fix within 1 km reports the location at once and not once more at the 30 s timeout. */
	@Test
	public void aCloseFixIsReportedOnceNotAgainAtTheTimeout() {
		// With GeoIP refused, only the simulated GPS reading below can set the tracker's location.
		host.server.setGeoCredentials("geoip", "another-key"); // no GeoIP location
		LocationTracker tracker = host.startSdk().getAnalyticsManager().getLocationService();
		Location fix = new Location("gps");
		fix.setLatitude(48.85);
		fix.setLongitude(2.35);
		fix.setAccuracy(20);
		fix.setTime(System.currentTimeMillis());
		// Robolectric's shadow location manager delivers the reading to the listeners registered
		// with it.
		shadowOf((LocationManager) host.application().getSystemService(Context.LOCATION_SERVICE)).simulateLocation(fix);
		host.idle(); // the fix reaches the tracker, which reports it
		host.drain(); // the reverse geocoding of the report
		ArtisanLocation reported = tracker.getLastLocation();
		assertEquals(48.85, reported.getLatitude(), 1e-9);
		// Waits past the 30 s timeout: had the tracker reported again, getLastLocation would
		// return a different object and await would return true.
		assertFalse("reported again", host.await(() -> tracker.getLastLocation() != reported, 32000));
	}

	/** Issue 24, find 16: variables equal in name, value, scope, type, source and tag count once in a set, whatever sessions they hold. */
	@Test
	public void equalVariablesCountOnceInASetWhateverSessionsTheyHold() {
		AnalyticsVariable plain = new AnalyticsVariable("plan", "gold", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN);
		AnalyticsVariable withSessions = new AnalyticsVariable("plan", "gold", VariableScope.SESSION, VariableType.STRING, VariableSource.ARTISAN);
		// Only withSessions has a sessions list; a set of size 1 shows that equality and hash code
		// ignore sessions.
		withSessions.setSessions(new ArrayList<>());
		assertEquals(1, new HashSet<>(List.of(plain, withSessions)).size());
	}
}
