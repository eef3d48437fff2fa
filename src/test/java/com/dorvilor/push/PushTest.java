/*
 * Checks push support through the example host: registration stores its ids in the SDK's shared
 * preferences and reports them on tracked events, and pushes given to host.push become
 * notifications whose tap and clear intents are sent to open the app, run power-hook blocks and
 * record push events. Events are read back after host.upload. Google Play services availability is
 * set per test and put back after each one.
 */
package com.dorvilor.push;

import static com.dorvilor.example.ExampleHost.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.services.ArtisanService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/** Jobs 22 and 23: push registration, push display, its actions and push analytics. */
public class PushTest extends WithExampleHost {

	/**
	 * Availability is static, so a test that marks the service missing would otherwise leave push
	 * off for the tests after it.
	 */
	@After
	public void pushServiceBack() {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	/**
	 * The preferences file where the registration id, sender id and app version are read.
	 */
	private SharedPreferences prefs() {
		return host.application().getSharedPreferences("ArtisanShrdPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void registrationIdIsKeptAndSentAsDeviceToken() {
		ArtisanService service = host.startSdk();
		// Registration completes after start, so the id is polled for up to five seconds.
		assertTrue(host.await(() -> prefs().getString("registrationId", null) != null, 5000));
		assertEquals(ExampleApplication.PUSH_SENDER_ID, prefs().getString("gcmSenderId", null));
		assertEquals(service.getSystemInfo().getAppVersion(), prefs().getString("appVersion", null));
		host.launch(ExampleActivity.class);
		host.awaitTracking();
		ArtisanTrackingManager.trackEvent("Registered", "Test");
		host.upload("EVENT/Registered");
		JsonNode e = host.event("EVENT/Registered");
		assertEquals(prefs().getString("registrationId", null), variable(e, "deviceToken"));
		// The push flag is sent as a string, "YES" here and "NO" when the service is missing.
		assertEquals("YES", variable(e, "pushEnabled"));
	}

	@Test
	public void unavailablePushServiceLeavesPushOff() {
		// Set before start, so the SDK never registers and no id is stored.
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		host.startSdk();
		host.launch(ExampleActivity.class);
		host.awaitTracking();
		ArtisanTrackingManager.trackEvent("No push", "Test");
		host.upload("EVENT/No push");
		JsonNode e = host.event("EVENT/No push");
		assertEquals("NO", variable(e, "pushEnabled"));
		assertNull(variable(e, "deviceToken"));
		assertNull(prefs().getString("registrationId", null));
	}

	@Test
	public void launchAndClearActionsOpenTheAppAndRecordPushEvents() throws Exception {
		host.startSdk();
		host.push("{\"ARTPID\":\"p2\",\"ARTISAN_CAMPAIGN_ID\":\"c2\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v2\",\"ttl\":3600,\"alert\":\"Back\","
				+ "\"title\":\"Come back\",\"text\":\"New items\",\"notificationId\":8,\"launchActivity\":true}");
		Notification shown = host.notification(8);
		assertEquals("Come back", shadowOf(shown).getContentTitle().toString());
		// Sending the tap intent and settling lets its handling run before the started activity is
		// checked.
		shown.contentIntent.send();
		host.settle();
		Intent launched = shadowOf(host.application()).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), launched.getComponent().getClassName());
		shown.deleteIntent.send();
		host.settle();
		host.launch(ExampleActivity.class);
		// Each of the four push events carries the push and campaign ids.
		String[] actions = {"PUSH_NOTIFICATION/RECEIVED", "PUSH_NOTIFICATION/OPENED", "PUSH_NOTIFICATION/INAPP_NO_ACTION", "PUSH_NOTIFICATION/CLEARED"};
		host.upload(actions);
		for (String action : actions) {
			JsonNode e = host.event(action);
			assertEquals("p2", variable(e, "ARTPID"));
			assertEquals("c2", variable(e, "ARTISAN_CAMPAIGN_ID"));
		}
	}

	@Test
	public void pushPastItsTtlNoLongerAttributesEvents() {
		host.startSdk();
		ActivityController<ExampleActivity> activity = host.launch(ExampleActivity.class);
		host.awaitTracking();
		// Taken before the push, so waiting until 1500 ms later lies past the one-second ttl with
		// half a second to spare.
		long received = System.currentTimeMillis();
		host.push("{\"ARTPID\":\"p3\",\"ARTISAN_CAMPAIGN_ID\":\"c3\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v3\",\"ttl\":1,\"title\":\"Brief\"}");
		ArtisanTrackingManager.trackEvent("Within ttl", "Test");
		// Backgrounding and restarting begins a new session, which the later event shows through
		// its sessionLength.
		host.background(activity);
		assertTrue(host.await(() -> System.currentTimeMillis() > received + 1500, 5000));
		host.restart(activity);
		ArtisanTrackingManager.trackEvent("Past ttl", "Test");
		host.upload("EVENT/Within ttl", "EVENT/Past ttl");
		assertEquals("c3", variable(host.event("EVENT/Within ttl"), "ARTISAN_CAMPAIGN_ID"));
		JsonNode past = host.event("EVENT/Past ttl");
		assertNotNull(variable(past, "sessionLength"));
		// Past its ttl the push no longer tags events with its campaign.
		assertNull(variable(past, "ARTISAN_CAMPAIGN_ID"));
	}

	/** Issue 15: each shown push keeps its own tap and clear actions. */
	@Test
	public void eachShownPushKeepsItsOwnTapAndClearActions() throws Exception {
		// BLOCK_RUNS is static and collects every block run, so it is emptied first.
		ExampleApplication.BLOCK_RUNS.clear();
		host.startSdk();
		// Payload that runs block show_offer with discount 35 when its push is tapped.
		String hook = ",\"payload\":{\"powerHookAction\":{\"powerHookBlockId\":\"show_offer\",\"powerHookBlockParameters\":{\"discount\":\"35\"}}}}";
		host.push("{\"ARTPID\":\"p4101\",\"title\":\"Spring\",\"notificationId\":4101" + hook);
		host.push("{\"ARTPID\":\"p4102\",\"title\":\"Back\",\"notificationId\":4102,\"launchActivity\":true}");
		host.push("{\"ARTPID\":\"p4103\",\"title\":\"Later\",\"notificationId\":4103" + hook);
		host.notification(4101).contentIntent.send();
		host.notification(4102).deleteIntent.send();
		host.settle();
		// Only the first push is tapped, so exactly one block run with its parameters is recorded;
		// clearing the second and leaving the third add none.
		assertEquals(List.of(Map.of("discount", "35")), ExampleApplication.BLOCK_RUNS);
		host.launch(ExampleActivity.class);
		host.upload("PUSH_NOTIFICATION/OPENED", "PUSH_NOTIFICATION/CLEARED");
		assertEquals("p4101", variable(host.event("PUSH_NOTIFICATION/OPENED"), "ARTPID"));
		assertEquals("p4102", variable(host.event("PUSH_NOTIFICATION/CLEARED"), "ARTPID"));
	}

	/** Issue 15: a push without a message shows nothing, and the service keeps running. */
	@Test
	public void aPushWithoutAMessageShowsNothing() {
		ArtisanService service = host.startSdk();
		// A receive intent with no extras reaches the service directly.
		host.application().startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(host.application(), ArtisanService.class));
		host.settle();
		assertTrue(shadowOf((NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().isEmpty());
		// The same instance proves the service kept running after the empty push.
		assertSame(service, host.service());
	}
}
