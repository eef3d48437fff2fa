package com.dorvilor.push;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.stubserver.Recorded;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.Predicate;

/** What the push and bridge tests play of the device and read back from the stand-in. */
public final class Device {

	private Device() {
	}

	/** The example app's launcher activity, as its manifest would declare it on a device. */
	public static void declareLauncher(ExampleHost host) {
		String pkg = host.application().getPackageName();
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = pkg;
		launcher.activityInfo.name = ExampleActivity.class.getName();
		shadowOf(host.application().getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg), launcher);
	}

	/** Waits until the SDK stores events: its remote configuration or its playlist has arrived (events before that are dropped). */
	public static void awaitTracking(ExampleHost host) {
		ArtisanService s = host.service();
		if (!host.await(() -> s.getConfiguration().isTrackingEnabled() || s.getPlaylistManager().hasActiveVariants(), 8000)) {
			throw new AssertionError("the SDK did not start tracking");
		}
	}

	/** Delivers a push as the push service's receiver hands it to the SDK's service. */
	public static void givePush(ExampleHost host, String rawMessage) {
		Application app = host.application();
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, ArtisanService.class)
				.putExtra("com.dorvilor.EXTRA_MESSAGE", rawMessage));
		host.settle();
	}

	/**
	 * Waits until each wanted event ("TYPE/action") is stored by the SDK or already uploaded, then
	 * flushes the SDK's analytics once and returns every event the stand-in received.
	 */
	public static List<JsonNode> uploadedEvents(ExampleHost host, String... wanted) {
		AnalyticsStore store = host.service().getAnalyticsManager().getDatabase();
		host.await(() -> Arrays.stream(wanted).allMatch(w -> store.getAllEvents().stream().anyMatch(e -> w.equals(e.getType() + "/" + e.getAction()))
				|| received(host).stream().anyMatch(event(w))), 10000);
		Future<?> flush = host.service().getAnalyticsManager().getHandler().stop();
		host.await(flush::isDone, 10000);
		return received(host);
	}

	private static List<JsonNode> received(ExampleHost host) {
		List<JsonNode> events = new ArrayList<>();
		for (Recorded r : host.server.requests("/analytics")) {
			try {
				new ObjectMapper().readTree(r.body).path("events").forEach(events::add);
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return events;
	}

	/** An event of this "TYPE/action". */
	public static Predicate<JsonNode> event(String typeAndAction) {
		return e -> typeAndAction.equals(e.path("type").asText() + "/" + e.path("action").asText());
	}

	/** The value of the event's variable with this name and scope, or null. */
	public static String variable(JsonNode event, String name, String scope) {
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText()) && scope.equals(v.path("scope").asText())) {
				return v.path("value").asText(null);
			}
		}
		return null;
	}

	public static JsonNode find(List<JsonNode> events, String typeAndAction) {
		return events.stream().filter(event(typeAndAction)).findFirst().orElseThrow(() -> new AssertionError("not uploaded; got "
				+ events.stream().map(e -> e.path("type").asText() + "/" + e.path("action").asText()).toList()));
	}
}
