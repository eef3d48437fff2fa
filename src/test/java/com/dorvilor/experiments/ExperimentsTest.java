package com.dorvilor.experiments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.TextView;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.dispatch.ArtisanAnalyticsDispatcher;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.stubserver.Recorded;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 9–13 through the example host: in-code experiments, power hooks, config registry, profile, playlists and view changes. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ExperimentsTest {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final String PLAYLIST = "example-playlist";
	private ExampleHost host;
	private ArtisanService service;

	@Before
	public void up() throws Exception {
		host = new ExampleHost();
	}

	@After
	public void down() {
		if (service == null) {
			host.server.stop(); // the SDK was not started
		} else {
			host.close();
		}
	}

	/** Starts the SDK, shows ExampleActivity and waits until the playlist the stand-in serves has been applied. */
	private ActivityController<ExampleActivity> startWithPlaylist() {
		service = host.startSdk();
		ActivityController<ExampleActivity> a = host.launch(ExampleActivity.class);
		assertTrue(host.await(() -> service.getChangeManager().getPlaylist() != null, 10000));
		return a;
	}

	/** Serves the example playlist with each {@code pairs[i]} of its JSON text replaced by {@code pairs[i + 1]}. */
	private void editPlaylist(String... pairs) throws IOException {
		String text = JSON.readTree(ExampleHost.DATA.toFile()).path("playlists").path(PLAYLIST).toString();
		for (int i = 0; i < pairs.length; i += 2) {
			assertTrue(pairs[i], text.contains(pairs[i]));
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		host.server.putPlaylist(PLAYLIST, text);
	}

	/** Stores the events broadcast so far, dispatches them and returns the uploaded one with this action (null after 5 s). */
	private JsonNode uploaded(String action) {
		host.idle();
		((ArtisanAnalyticsDispatcher) service.getAnalyticsManager().getHandler()).flush();
		JsonNode[] found = new JsonNode[1];
		host.await(() -> {
			for (Recorded r : host.server.requests("/analytics")) {
				try {
					for (JsonNode e : JSON.readTree(r.body).path("events")) {
						if (action.equals(e.path("action").asText())) {
							found[0] = e;
						}
					}
				} catch (IOException e) {
					throw new IllegalStateException(e);
				}
			}
			return found[0] != null;
		}, 5000);
		return found[0];
	}

	private static String variable(JsonNode event, String name) {
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText())) {
				return v.path("value").asText();
			}
		}
		return null;
	}

	/** The profile variable's value in artisan_library/profile.json. */
	private String savedProfileValue() throws IOException {
		File file = new File(host.application().getFilesDir(), "artisan_library/profile.json");
		return JSON.readTree(file).path(ExampleApplication.PROFILE_VARIABLE).path("value").asText();
	}

	/** Issue 9, done when: experiment, power hook and a view take the served playlist; the view goes back on stop; profile.json holds the profile. */
	@Test
	public void theServedPlaylistDrivesExperimentPowerHookAndViewUntilTheActivityStops() throws Exception {
		ActivityController<ExampleActivity> a = startWithPlaylist();
		assertTrue(host.await(() -> "green".equals(a.get().buttonColour())
				&& "Hello from the server".equals(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)), 5000));

		host.stop(a);
		host.restart(a); // the screen is entered again with the playlist in force
		assertEquals("Example, changed by the designer", a.get().getTitleView().getText().toString());
		host.stop(a);
		assertEquals("Example", a.get().getTitleView().getText().toString());

		assertEquals("blue", savedProfileValue());
	}

	/** Job 9: the variant decision comes from the playlist, its start reaches the playlist manager, viewed/target events are uploaded. */
	@Test
	public void inCodeExperimentRecordsItsVariationAndItsEvents() {
		ActivityController<ExampleActivity> a = startWithPlaylist();
		assertTrue(host.await(() -> ArtisanExperimentManager.isCurrentVariantForExperiment("green", ExampleApplication.EXPERIMENT)
				&& ArtisanExperimentManager.getCurrentVariationIds().contains("v-button"), 5000));

		ArtisanExperimentManager.setExperimentViewedForExperiment(ExampleApplication.EXPERIMENT);
		ArtisanExperimentManager.setTargetReachedForExperiment(ExampleApplication.EXPERIMENT, "bought");
		JsonNode viewed = uploaded("Button color Viewed by User");
		assertNotNull(viewed);
		assertEquals("Button color", variable(viewed, "inCodeExperimentName"));
		assertEquals("1", variable(viewed, "userViewedExperiment"));
		JsonNode target = uploaded("Target Reached for Button color");
		assertNotNull(target);
		assertEquals("bought", target.path("label").asText());
		assertEquals("1", variable(target, "userDefinedTarget"));
	}

	/** Job 10: a registered block runs with the playlist's data, one the playlist lacks with its default data. */
	@Test
	public void powerHookBlocksRunWithThePlaylistDataOrTheirDefault() {
		List<Map<String, String>> runs = new ArrayList<>();
		Map<String, String> fallback = new HashMap<>();
		fallback.put("text", "Hi");
		PowerHookManager.registerBlock("greeting", "Greeting", fallback, (data, meta) -> runs.add(data));
		PowerHookManager.registerBlock("farewell", "Farewell", fallback, (data, meta) -> runs.add(data));
		startWithPlaylist();

		PowerHookManager.executeBlock("greeting");
		PowerHookManager.executeBlock("farewell");
		assertEquals(2, runs.size());
		assertEquals("Hi from the server", runs.get(0).get("text"));
		assertSame(fallback, runs.get(1));
	}

	/** Job 11: the local registry returns the default, then the value set; unknown ids give "". */
	@Test
	public void configRegistryKeepsRegisteredValues() {
		ArtisanConfigManager.registerConfigurationWithId("columns", "2");
		ArtisanConfigManager.registerConfigurationWithId("columns", "9"); // a duplicate changes nothing
		assertEquals("2", ArtisanConfigManager.getValueForConfigurationById("columns"));
		ArtisanConfigManager.setValueForConfigurationById("columns", "3");
		ArtisanConfigManager.setValueForConfigurationById("rows", "4");
		assertEquals("3", ArtisanConfigManager.getValueForConfigurationById("columns"));
		assertEquals("", ArtisanConfigManager.getValueForConfigurationById("rows"));
	}

	/** Job 12: a set value is written to profile.json, rides on the next event and is read back when the service starts again. */
	@Test
	public void profileIsWrittenRidesOnEventsAndIsReloaded() throws Exception {
		ActivityController<ExampleActivity> a = startWithPlaylist();
		ArtisanProfileManager.setStringValue(ExampleApplication.PROFILE_VARIABLE, "red");
		assertEquals("red", savedProfileValue());

		ArtisanTrackingManager.trackEvent("Picked a colour");
		JsonNode event = uploaded("Picked a colour");
		assertNotNull(event);
		assertEquals("red", variable(event, ExampleApplication.PROFILE_VARIABLE));

		host.stop(a);
		service.stopSelf();
		host.pump();
		assertNull(host.service());
		host.restart(a); // starts the service again
		ArtisanService again = host.service();
		assertTrue(again != null && again != service);
		String reloaded = null;
		for (com.dorvilor.analytics.AnalyticsVariable v : again.getUserProfileManager().getVariables()) {
			if (ExampleApplication.PROFILE_VARIABLE.equals(v.getName())) {
				reloaded = v.getValue();
			}
		}
		assertEquals("red", reloaded);
	}

	/** Rule: outside its start/end dates an in-code experiment and a power hook give their defaults; inside, the experimental value. */
	@Test
	public void outsideItsDatesTheDefaultWins() throws Exception {
		PowerHookManager.registerVariable("banner", "Banner", "plain");
		editPlaylist("\"published_value\":\"blue\",", "",
				"\"2099-01-01 00:00:00\"}},\"power_hooks\"", "\"2016-01-01 00:00:00\"}},\"power_hooks\"",
				"\"value\":\"Hello from the server\"}", "\"value\":null,\"exp_value\":\"Experimental\","
						+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2016-01-01 00:00:00\",\"variation_id\":\"v-old\"},"
						+ "\"banner\":{\"default_value\":\"plain\",\"value\":\"published\",\"exp_value\":\"striped\","
						+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2099-01-01 00:00:00\",\"variation_id\":\"v-banner\"}");
		ActivityController<ExampleActivity> a = startWithPlaylist();

		assertEquals("blue", a.get().buttonColour());
		assertEquals(ExampleApplication.POWER_HOOK_DEFAULT, PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK));
		assertEquals("striped", PowerHookManager.getVariableValue("banner"));
	}

	/** Rule: when a change set fails to download, nothing of the playlist is applied and the view keeps its own value. */
	@Test
	public void aChangeSetThatFailsToDownloadLeavesTheViewUntouched() throws Exception {
		editPlaylist("/changesets/title.json", "/changesets/missing.json");
		service = host.startSdk();
		ActivityController<ExampleActivity> a = host.launch(ExampleActivity.class);
		ArtisanPlaylistManager playlists = (ArtisanPlaylistManager) service.getPlaylistManager();
		assertTrue(host.await(() -> !host.server.requests("/changesets/missing.json").isEmpty() && playlists.getDownloadTimer() != null, 10000));

		host.stop(a);
		host.restart(a);
		assertNull(service.getChangeManager().getPlaylist());
		assertEquals("Example", a.get().getTitleView().getText().toString());
	}

	/** Rule: every supported property is applied on enter, and unwinding puts back exactly the value captured before. */
	@Test
	public void unwindingRestoresExactlyTheCapturedValues() throws Exception {
		host.server.putChangeSet("title", "{\"view_changes\":{"
				+ "\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Changed\"},"
				+ "\"textColors\":{\"type\":\"android.content.res.ColorStateList\",\"value\":"
				+ "{\"focused\":\"#FF111111\",\"selected\":\"#FF222222\",\"pressed\":\"#FF333333\",\"normal\":\"#FF00FF00\"}},"
				+ "\"textSize\":{\"type\":\"float\",\"value\":\"31.5\"},"
				+ "\"typeface\":{\"type\":\"android.graphics.Typeface\",\"value\":{\"family\":\"monospace\",\"style\":1}},"
				+ "\"background\":{\"type\":\"android.graphics.drawable.Drawable\",\"value\":{\"drawable_type\":\"color_drawable\",\"color\":\"#FF0000FF\"}},"
				+ "\"visibility\":{\"type\":\"int\",\"value\":\"4\"},"
				+ "\"scaleX\":{\"type\":\"float\",\"value\":\"1.5\"},"
				+ "\"translationY\":{\"type\":\"java.lang.Float\",\"value\":\"7\"}}}");
		ActivityController<ExampleActivity> a = startWithPlaylist();
		File saved = new File(host.application().getFilesDir(), "artisan_library/playlists/example-1.0/playlist.json");
		assertTrue(host.await(() -> { // saved with its change set (read again while the SDK rewrites it)
			try {
				return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_16).contains("\"value\":\"Changed\"");
			} catch (IOException e) {
				return false;
			}
		}, 5000));
		host.stop(a);
		TextView title = a.get().getTitleView();
		CharSequence text = title.getText();
		ColorStateList colours = title.getTextColors();
		float size = title.getTextSize();
		Typeface typeface = title.getTypeface();
		assertNull(title.getBackground());

		host.restart(a);
		assertEquals("Changed", title.getText().toString());
		assertEquals(0xFF00FF00, title.getTextColors().getDefaultColor());
		assertEquals(31.5f * title.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.001f);
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertEquals(0xFF0000FF, ((ColorDrawable) title.getBackground()).getColor());
		assertEquals(View.INVISIBLE, title.getVisibility());
		assertEquals(1.5f, title.getScaleX(), 0f);
		assertEquals(7f, title.getTranslationY(), 0f);

		host.stop(a);
		assertEquals(text.toString(), title.getText().toString());
		assertSame(colours, title.getTextColors());
		assertEquals(size, title.getTextSize(), 0f);
		assertSame(typeface, title.getTypeface());
		assertEquals(0, ((ColorDrawable) title.getBackground()).getColor()); // no background: captured as a clear colour
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(1f, title.getScaleX(), 0f);
		assertEquals(0f, title.getTranslationY(), 0f);
	}
}
