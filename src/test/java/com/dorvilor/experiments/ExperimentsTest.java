/*
 * Drives the SDK end to end through the example host: each test starts the service, launches
 * ExampleActivity or SecondScreen and checks in-code experiments, power hooks, the configuration
 * registry, the saved profile, view changes and view tags against what the server hands out.
 * editPlaylist rewrites the served playlist and must run before startWithPlaylist or startSdk, so
 * the edited text is the one fetched. startWithPlaylist keeps the started service in the shared
 * field for later steps. View changes are checked by stopping and restarting the activity:
 * re-entering the screen applies the playlist's changes, and stopping it puts the values back.
 */
package com.dorvilor.experiments;

import static com.dorvilor.example.ExampleHost.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.res.ColorStateList;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.incodeapi.ArtisanConfigManager;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.messages.commands.CanvasPlaylistUpdate;
import com.dorvilor.playlist.model.ArtisanPlaylist;
import com.dorvilor.playlistmanagement.ArtisanPlaylistManager;
import com.dorvilor.powerhooks.PowerHookBlock;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.powerhooks.PowerHookVariable;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.viewtags.ViewTagMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 9–14 through the example host: in-code experiments, power hooks, config registry, profile, playlists and view changes, view tags. */
public class ExperimentsTest extends WithExampleHost {

	/**
	 * One mapper reads both the example data file and profile.json as trees; the tests only call
	 * readTree on it, so a single static instance serves every test.
	 */
	private static final ObjectMapper JSON = new ObjectMapper();
	/**
	 * Key under "playlists" in the example data file whose text editPlaylist rewrites and the
	 * server then serves under the same name.
	 */
	private static final String PLAYLIST = "example-playlist";
	/**
	 * Set by startWithPlaylist and by tests that start the SDK themselves; later steps use it to
	 * reach the change and playlist managers, or to tell the first instance from one started after
	 * a restart.
	 */
	private ArtisanService service;

	/** Starts the SDK, shows ExampleActivity and waits until the playlist the stand-in serves has been applied. */
	private ActivityController<ExampleActivity> startWithPlaylist() {
		service = host.startSdk();
		ActivityController<ExampleActivity> a = host.launch(ExampleActivity.class);
		// Polls for up to ten seconds; a null playlist means nothing has been applied yet, which
		// is why the failed-download test cannot use this helper and waits on other conditions.
		assertTrue(host.await(() -> service.getChangeManager().getPlaylist() != null, 10000));
		return a;
	}

	/** Serves the example playlist with each {@code pairs[i]} of its JSON text replaced by {@code pairs[i + 1]}. */
	private void editPlaylist(String... pairs) throws IOException {
		// The subtree is written back as compact JSON, so each search string must match that form
		// exactly, e.g. "\"published_value\":\"blue\"," with no spaces after colons or commas.
		String text = JSON.readTree(ExampleHost.DATA.toFile()).path("playlists").path(PLAYLIST).toString();
		for (int i = 0; i < pairs.length; i += 2) {
			// Passing the search text as the message makes a pair that no longer matches fail here
			// by name, instead of quietly serving an unchanged playlist.
			assertTrue(pairs[i], text.contains(pairs[i]));
			// Pairs apply in order and replace every occurrence, so a later pair sees the text
			// earlier ones produced; an odd count of arguments reads past the array's end and
			// throws.
			text = text.replace(pairs[i], pairs[i + 1]);
		}
		host.server.putPlaylist(PLAYLIST, text);
	}

	/** The profile variable's value in artisan_library/profile.json. */
	private String savedProfileValue() throws IOException {
		File file = new File(host.application().getFilesDir(), "artisan_library/profile.json");
		// path() on an absent key yields a missing node whose asText() is "", so a profile without
		// this variable reads as an empty value; a missing file instead throws from readTree.
		return JSON.readTree(file).path(ExampleApplication.PROFILE_VARIABLE).path("value").asText();
	}

	/** Issue 9, done when: experiment, power hook and a view take the served playlist; the view goes back on stop; profile.json holds the profile. */
	@Test
	public void theServedPlaylistDrivesExperimentPowerHookAndViewUntilTheActivityStops() throws Exception {
		ActivityController<ExampleActivity> a = startWithPlaylist();
		// Both conditions are polled together for up to five seconds, since the button colour and
		// the power hook value may take effect after the playlist itself is set.
		assertTrue(host.await(() -> "green".equals(a.get().buttonColour())
				&& "Hello from the server".equals(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)), 5000));

		host.stop(a);
		host.restart(a); // the screen is entered again with the playlist in force
		assertEquals("Example, changed by the designer", a.get().getTitleView().getText().toString());
		host.stop(a);
		// Stopping the screen puts the title back to the text it had before the designer's change.
		assertEquals("Example", a.get().getTitleView().getText().toString());

		// The test writes no profile value itself, so this "blue" comes from starting the app with
		// the served playlist.
		assertEquals("blue", savedProfileValue());
	}

	/** Job 9: the variant decision comes from the playlist, its start reaches the playlist manager, viewed/target events are uploaded. */
	@Test
	public void inCodeExperimentRecordsItsVariationAndItsEvents() {
		startWithPlaylist();
		// Waits until the variant "green" is chosen and its variation id "v-button" is listed, so
		// the calls below act on a decided experiment.
		assertTrue(host.await(() -> ArtisanExperimentManager.isCurrentVariantForExperiment("green", ExampleApplication.EXPERIMENT)
				&& ArtisanExperimentManager.getCurrentVariationIds().contains("v-button"), 5000));

		ArtisanExperimentManager.setExperimentViewedForExperiment(ExampleApplication.EXPERIMENT);
		ArtisanExperimentManager.setTargetReachedForExperiment(ExampleApplication.EXPERIMENT, "bought");
		// Each name passed here is an event the test then reads back with host.event.
		host.upload("EVENT/Button color Viewed by User", "EVENT/Target Reached for Button color");
		JsonNode viewed = host.event("EVENT/Button color Viewed by User");
		assertEquals("Button color", variable(viewed, "inCodeExperimentName"));
		// Flags on uploaded events are strings, so viewed and target are checked as "1".
		assertEquals("1", variable(viewed, "userViewedExperiment"));
		JsonNode target = host.event("EVENT/Target Reached for Button color");
		assertEquals("bought", target.path("label").asText());
		assertEquals("1", variable(target, "userDefinedTarget"));
	}

	/** Job 10: a registered block runs with the playlist's data, one the playlist lacks with its default data. */
	@Test
	public void powerHookBlocksRunWithThePlaylistDataOrTheirDefault() {
		// Records the data map each block receives, in call order, so index 0 belongs to greeting
		// and index 1 to farewell.
		List<Map<String, String>> runs = new ArrayList<>();
		Map<String, String> fallback = new HashMap<>();
		fallback.put("text", "Hi");
		// Both blocks are registered before the SDK starts, with the same fallback map; only
		// greeting gets data from the playlist.
		PowerHookManager.registerBlock("greeting", "Greeting", fallback, (data, meta) -> runs.add(data));
		PowerHookManager.registerBlock("farewell", "Farewell", fallback, (data, meta) -> runs.add(data));
		startWithPlaylist();

		PowerHookManager.executeBlock("greeting");
		PowerHookManager.executeBlock("farewell");
		assertEquals(2, runs.size());
		assertEquals("Hi from the server", runs.get(0).get("text"));
		// assertSame shows the block the playlist lacks receives the very fallback object it was
		// registered with, not a copy of it.
		assertSame(fallback, runs.get(1));
	}

	/** Job 11: the local registry returns the default, then the value set; unknown ids give "". */
	@Test
	public void configRegistryKeepsRegisteredValues() {
		ArtisanConfigManager.registerConfigurationWithId("columns", "2");
		ArtisanConfigManager.registerConfigurationWithId("columns", "9"); // a duplicate changes nothing
		assertEquals("2", ArtisanConfigManager.getValueForConfigurationById("columns"));
		ArtisanConfigManager.setValueForConfigurationById("columns", "3");
		// Setting an id that was never registered does not register it: the next read of "rows"
		// still gives "".
		ArtisanConfigManager.setValueForConfigurationById("rows", "4");
		assertEquals("3", ArtisanConfigManager.getValueForConfigurationById("columns"));
		assertEquals("", ArtisanConfigManager.getValueForConfigurationById("rows"));
	}

	/** Job 12: a set value is written to profile.json, rides on the next event and is read back when the service starts again. */
	@Test
	public void profileIsWrittenRidesOnEventsAndIsReloaded() throws Exception {
		ActivityController<ExampleActivity> a = startWithPlaylist();
		ArtisanProfileManager.setStringValue(ExampleApplication.PROFILE_VARIABLE, "red");
		// Read right away without waiting, so the value is on disk by the time setStringValue
		// returns.
		assertEquals("red", savedProfileValue());

		ArtisanTrackingManager.trackEvent("Picked a colour");
		host.upload("EVENT/Picked a colour");
		// The profile variable travels as a variable on an ordinary tracked event.
		assertEquals("red", variable(host.event("EVENT/Picked a colour"), ExampleApplication.PROFILE_VARIABLE));

		host.stop(a);
		service.stopSelf();
		host.pump();
		// After stopSelf and a pump the host reports no service, so whatever the next instance
		// knows about the profile must come from profile.json.
		assertNull(host.service());
		host.restart(a); // starts the service again
		ArtisanService again = host.service();
		// A new, non-null instance proves the profile below was reloaded rather than kept in the
		// old service's memory.
		assertTrue(again != null && again != service);
		assertTrue(again.getUserProfileManager().getVariables().stream()
				.anyMatch(v -> ExampleApplication.PROFILE_VARIABLE.equals(v.getName()) && "red".equals(v.getValue())));
	}

	/** Job 14: the screen's views carry path tags and click delegates; a view added later is autotagged, a removed one untagged. */
	@Test
	public void viewsAreTaggedByPathAndViewsAddedLaterAreAutotagged() {
		host.startSdk();
		ExampleActivity a = host.launch(ExampleActivity.class).get();
		ViewGroup root = (ViewGroup) a.getTitleView().getParent();
		assertEquals("AAA", ViewTagMapper.getViewTag(root));
		// collectTaggedViews maps each tag under root to its view; the button is looked up by its
		// path tag and must be the same object.
		assertSame(a.getButton(), ViewTagMapper.collectTaggedViews(root).get("AAAC"));
		assertNotNull(a.getButton().getAccessibilityDelegate());

		TextView later = new TextView(a);
		root.addView(later);
		assertEquals("AAAE?", ViewTagMapper.getViewTag(later)); // the suffix counts the children once it is added
		// A view added after launch gets a click delegate as soon as it is added, not only when
		// the screen is next entered.
		assertNotNull(later.getAccessibilityDelegate());
		root.removeView(later);
		// Removal clears the delegate again, so the view carries nothing from the SDK once it
		// leaves the screen.
		assertNull(later.getAccessibilityDelegate());
	}

	/** Rule: outside its start/end dates an in-code experiment, a power hook and a view change give their defaults; inside, the experimental value. */
	@Test
	public void outsideItsDatesTheDefaultWins() throws Exception {
		// Registered before start with default "plain", so the served banner entry has a variable
		// to set.
		PowerHookManager.registerVariable("banner", "Banner", "plain");
		// Change set served for a view change whose window has already ended; the final assertion
		// checks its text never shows.
		host.server.putChangeSet("stale", "{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"stale text\"}}}");
		// Adds a view change AAAB with an ended window, removes the button's published value,
		// moves the in-code experiment's end into the past, turns the served power hook into one
		// with a null value and an ended experimental window, and adds a banner hook whose
		// experimental window is still open.
		editPlaylist("/changesets/title.json\"}", "/changesets/title.json\"},\"AAAB\":{\"variation_id\":\"v-stale\","
						+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2020-01-01 00:00:00\",\"url\":\"/changesets/stale.json\"}",
				"\"published_value\":\"blue\",", "",
				"\"2099-01-01 00:00:00\"}},\"power_hooks\"", "\"2016-01-01 00:00:00\"}},\"power_hooks\"",
				"\"value\":\"Hello from the server\"}", "\"value\":null,\"exp_value\":\"Experimental\","
						+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2016-01-01 00:00:00\",\"variation_id\":\"v-old\"},"
						+ "\"banner\":{\"default_value\":\"plain\",\"value\":\"published\",\"exp_value\":\"striped\","
						+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2099-01-01 00:00:00\",\"variation_id\":\"v-banner\"}");
		ActivityController<ExampleActivity> a = startWithPlaylist();

		// With the experiment's window ended and its published value removed, the button keeps
		// "blue".
		assertEquals("blue", a.get().buttonColour());
		assertEquals(ExampleApplication.POWER_HOOK_DEFAULT, PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK));
		// Inside its window the banner gives the experimental "striped", not the published
		// "published" nor the registered "plain".
		assertEquals("striped", PowerHookManager.getVariableValue("banner"));
		host.stop(a);
		host.restart(a); // the screen is entered with the playlist in force
		// The title's change has no ended window, so it is still applied alongside the ones that
		// were skipped.
		assertEquals("Example, changed by the designer", a.get().getTitleView().getText().toString());
		// The root's second child keeps its empty text, so "stale text" from the ended change was
		// never applied.
		assertEquals("", ((TextView) ((ViewGroup) a.get().getTitleView().getParent()).getChildAt(1)).getText().toString());
	}

	/** Issue 16: in Android's order (the next screen resumes before the last one stops) each screen's changes are undone when it stops. */
	@Test
	public void eachScreenUndoesItsOwnChangesWhenItStops() throws Exception {
		// Change set for SecondScreen's AAAA view, so each screen has a change of its own.
		host.server.putChangeSet("second", "{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Second, changed\"}}}");
		// Screens are keyed by canonical class name, so the nested SecondScreen gets its own entry
		// at the head of all_changes.
		editPlaylist("\"all_changes\":{", "\"all_changes\":{\"" + SecondScreen.class.getCanonicalName() + "\":{\"AAAA\":{\"variation_id\":\"v-second\","
				+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2099-01-01 00:00:00\",\"url\":\"/changesets/second.json\"}},");
		ActivityController<ExampleActivity> a = startWithPlaylist();
		host.stop(a);
		host.restart(a);
		assertEquals("Example, changed by the designer", a.get().getTitleView().getText().toString());

		// Launching b while a is still started reproduces the order in which the next screen
		// resumes before the last one stops.
		ActivityController<SecondScreen> b = host.launch(SecondScreen.class);
		host.stop(a);
		assertEquals("Second, changed", b.get().getTitleView().getText().toString());
		// Stopping a undoes only a's change; b's text is left as its own playlist entry set it.
		assertEquals("Example", a.get().getTitleView().getText().toString());
		host.restart(a);
		host.stop(b);
		assertEquals("Example, changed by the designer", a.get().getTitleView().getText().toString());
		// After a is entered again and b stops, each screen shows its own state: a changed, b back
		// to "Example".
		assertEquals("Example", b.get().getTitleView().getText().toString());
	}

	/** A second screen of the app, with the example's views. */
	public static class SecondScreen extends ExampleActivity {
	}

	/** Rule: when a change set fails to download, nothing of the playlist is applied and the view keeps its own value. */
	@Test
	public void aChangeSetThatFailsToDownloadLeavesTheViewUntouched() throws Exception {
		// Points the title's change set at a path the server does not serve, so its download
		// fails.
		editPlaylist("/changesets/title.json", "/changesets/missing.json");
		service = host.startSdk();
		ActivityController<ExampleActivity> a = host.launch(ExampleActivity.class);
		ArtisanPlaylistManager playlists = (ArtisanPlaylistManager) service.getPlaylistManager();
		// Waits until the missing file has been requested and the playlist manager holds a
		// download timer, so the failure has been met before the checks below.
		assertTrue(host.await(() -> !host.server.requests("/changesets/missing.json").isEmpty() && playlists.getDownloadTimer() != null, 10000));

		host.stop(a);
		host.restart(a);
		// The whole playlist is dropped, not only the failing view change, so the change manager
		// has none.
		assertNull(service.getChangeManager().getPlaylist());
		assertEquals("Example", a.get().getTitleView().getText().toString());
	}

	/** Rule: every supported property is applied on enter, and unwinding puts back exactly the value captured before. */
	@Test
	public void unwindingRestoresExactlyTheCapturedValues() throws Exception {
		// Replaces the title change set with one that sets text, colours, size, typeface,
		// background, visibility, scale and translation at once.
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
		// The SDK saves the playlist under the app's files directory, as UTF-16 text.
		File saved = new File(host.application().getFilesDir(), "artisan_library/playlists/example-1.0/playlist.json");
		// Read again on each poll; an IOException while the file is being rewritten counts as not
		// yet saved rather than failing the test.
		assertTrue(host.await(() -> { // saved with its change set (read again while the SDK rewrites it)
			try {
				return new String(Files.readAllBytes(saved.toPath()), StandardCharsets.UTF_16).contains("\"value\":\"Changed\"");
			} catch (IOException e) {
				return false;
			}
		}, 5000));
		// Stopping first leaves the title with its own values, which are captured below for
		// comparison after unwinding.
		host.stop(a);
		TextView title = a.get().getTitleView();
		CharSequence text = title.getText();
		ColorStateList colours = title.getTextColors();
		float size = title.getTextSize();
		Typeface typeface = title.getTypeface();
		// No background is set before the change; after unwinding it comes back as a
		// ColorDrawable.
		assertNull(title.getBackground());

		host.restart(a);
		assertEquals("Changed", title.getText().toString());
		assertEquals(0xFF00FF00, title.getTextColors().getDefaultColor());
		// The size is given in scaled pixels, so the expected pixels are 31.5 times scaledDensity;
		// at a scaledDensity of 2 that is 63.
		assertEquals(31.5f * title.getResources().getDisplayMetrics().scaledDensity, title.getTextSize(), 0.001f);
		// Style 1 in the change set is Typeface.BOLD.
		assertEquals(Typeface.BOLD, title.getTypeface().getStyle());
		assertEquals(0xFF0000FF, ((ColorDrawable) title.getBackground()).getColor());
		// Visibility value "4" equals View.INVISIBLE.
		assertEquals(View.INVISIBLE, title.getVisibility());
		assertEquals(1.5f, title.getScaleX(), 0f);
		assertEquals(7f, title.getTranslationY(), 0f);

		host.stop(a);
		assertEquals(text.toString(), title.getText().toString());
		// assertSame shows unwinding restores the very ColorStateList object captured before, not
		// an equal copy.
		assertSame(colours, title.getTextColors());
		assertEquals(size, title.getTextSize(), 0f);
		assertSame(typeface, title.getTypeface());
		assertEquals(0, ((ColorDrawable) title.getBackground()).getColor()); // no background: captured as a clear colour
		assertEquals(View.VISIBLE, title.getVisibility());
		assertEquals(1f, title.getScaleX(), 0f);
		assertEquals(0f, title.getTranslationY(), 0f);
	}

	/** Issue 25, finds 7, 9, 10, 26, 34: two playlists read from the same text are equal and hash alike, and power hooks compare without throwing. */
	@Test
	public void playlistsReadAlikeAreEqualAndHashAlikeAndPowerHooksCompareSafely() throws Exception {
		// Moves the in-code experiment's end into the past, so both copies read the same ended
		// state.
		String text = JSON.readTree(ExampleHost.DATA.toFile()).path("playlists").path(PLAYLIST).toString()
				.replace("\"2099-01-01 00:00:00\"}},\"power_hooks\"", "\"2016-01-01 00:00:00\"}},\"power_hooks\""); // the in-code test has ended
		ArtisanPlaylist one = JsonConfig.getMapper().readValue(text, ArtisanPlaylist.class);
		// Two independent reads of one text, so equality cannot come from shared objects.
		ArtisanPlaylist two = JsonConfig.getMapper().readValue(text, ArtisanPlaylist.class);
		assertTrue(one.getActiveExperimentKeys().contains("v-title")); // refreshes the keys of one only
		// Equality and hash must hold even though only one has had its active keys refreshed.
		assertEquals(one, two);
		assertEquals(one.hashCode(), two.hashCode());

		Map<String, String> data = new HashMap<>();
		PowerHookBlock block = new PowerHookBlock("Greeting", data, null);
		// Same name and the same data map give equal blocks.
		assertEquals(block, new PowerHookBlock("Greeting", data, null));
		PowerHookBlock started = new PowerHookBlock("Greeting", data, null);
		started.setStart(new Date(0));
		// A start date set on one block makes it differ from one without.
		assertNotEquals(block, started);
		PowerHookVariable banner = new PowerHookVariable("Banner", "plain");
		assertEquals(banner, new PowerHookVariable("Banner", "plain"));
		assertEquals(banner.hashCode(), new PowerHookVariable("Banner", "plain").hashCode());
		// equals returns false for null or a value of another type instead of throwing.
		assertFalse(banner.equals(null) || banner.equals("plain"));
	}

	/** Issue 25, find 25 (job 19): designer changes merged into a playlist that has no canvas changes yet, as applyCanvasUpdate builds it, are kept. */
	@Test
	public void canvasChangesMergedIntoAPlaylistWithoutAnyAreKept() {
		String screen = ExampleActivity.class.getCanonicalName();
		// Immutable nested maps; the update's layout is all_changes, then screen name, then view
		// tag, then view_changes.
		Map<String, Object> text = Map.of("text", Map.of("type", "java.lang.CharSequence", "value", "Live"));
		// A fresh playlist starts with no canvas changes, the case being merged into.
		ArtisanPlaylist playlist = new ArtisanPlaylist();
		playlist.mergeCanvasChanges(new CanvasPlaylistUpdate(Map.of("all_changes", Map.of(screen, Map.of("AAAA", Map.of("view_changes", text)))))
				.getCanvasChanges());
		// The merged screen holds exactly the one view tag from the update.
		assertEquals(Set.of("AAAA"), playlist.getCanvasChanges().getScreenChanges(screen).keySet());
	}

	/** Issue 24, find 22: experiment details without a current variation are listed and shown, their variation null. */
	@Test
	public void experimentDetailsWithoutACurrentVariationAreListedAndShown() throws Exception {
		// Inserts a draft experiment before "in_code" that names no variation.
		editPlaylist("\"in_code\":", "\"experiment_details\":{\"e-draft\":{\"name\":\"Draft\",\"id\":\"e-draft\",\"type\":\"in_code\"}},\"in_code\":");
		startWithPlaylist();
		assertTrue(host.await(() -> ArtisanExperimentManager.getCurrentVariationIds().contains("v-button"), 5000));
		// The list holds a single entry, and its text shows variationId=null instead of failing on
		// the missing variation.
		assertEquals(1, ArtisanExperimentManager.getCurrentExperimentDetails().size());
		assertTrue(ArtisanExperimentManager.getCurrentExperimentDetails().get(0).toString().contains("variationId=null"));
		// The in-code experiment is still reported alongside it.
		assertNotNull(ArtisanExperimentManager.getInCodeExperimentDetails().get(ExampleApplication.EXPERIMENT));
	}

	/** Issue 24, find 33: a view added after a sibling was removed gets a tag no sibling carries. */
	@Test
	public void aViewAddedAfterARemovalGetsATagNoSiblingCarries() {
		host.startSdk();
		ExampleActivity a = host.launch(ExampleActivity.class).get();
		ViewGroup root = (ViewGroup) a.getTitleView().getParent();
		TextView first = new TextView(a);
		TextView second = new TextView(a);
		TextView third = new TextView(a);
		root.addView(first);
		root.addView(second);
		root.removeView(first);
		root.addView(third);
		// Adding two views and removing the first leaves the child count where it was before the
		// second was added; a tag taken from the count alone would hand the third view the
		// second's tag, which this check rules out.
		assertNotEquals(ViewTagMapper.getViewTag(second), ViewTagMapper.getViewTag(third));
		// The second view is still found under its own tag after the removal and the later
		// addition.
		assertSame(second, ViewTagMapper.collectTaggedViews(root).get(ViewTagMapper.getViewTag(second)));
	}
}
