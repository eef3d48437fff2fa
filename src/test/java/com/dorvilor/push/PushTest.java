package com.dorvilor.push;

import static com.dorvilor.push.Device.find;
import static com.dorvilor.push.Device.givePush;
import static com.dorvilor.push.Device.uploadedEvents;
import static com.dorvilor.push.Device.variable;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.ExampleHost;
import com.dorvilor.incodeapi.ArtisanTrackingManager;
import com.dorvilor.services.ArtisanService;
import com.fasterxml.jackson.databind.JsonNode;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;

import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.experimental.LazyApplication;

/** Jobs 22 and 23: push registration, push display, its actions and push analytics. */
@RunWith(RobolectricTestRunner.class)
@Config(application = ExampleApplication.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class PushTest {

	private ExampleHost host;

	@Before
	public void up() throws Exception {
		host = new ExampleHost();
	}

	@After
	public void down() {
		host.close();
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SUCCESS);
	}

	private SharedPreferences prefs() {
		return host.application().getSharedPreferences("ArtisanShrdPrefs", Context.MODE_PRIVATE);
	}

	@Test
	public void registrationIdIsKeptAndSentAsDeviceToken() {
		ArtisanService service = host.startSdk();
		assertTrue(host.await(() -> prefs().getString("registrationId", null) != null, 5000));
		assertEquals(ExampleApplication.PUSH_SENDER_ID, prefs().getString("gcmSenderId", null));
		assertEquals(service.getSystemInfo().getAppVersion(), prefs().getString("appVersion", null));
		host.launch(ExampleActivity.class);
		Device.awaitTracking(host);
		ArtisanTrackingManager.trackEvent("Registered", "Test");
		JsonNode e = find(uploadedEvents(host, "EVENT/Registered"), "EVENT/Registered");
		assertEquals(prefs().getString("registrationId", null), variable(e, "deviceToken", "SESSION"));
		assertEquals("YES", variable(e, "pushEnabled", "SESSION"));
	}

	@Test
	public void unavailablePushServiceLeavesPushOff() {
		GooglePlayServicesUtil.setAvailability(ConnectionResult.SERVICE_MISSING);
		host.startSdk();
		host.launch(ExampleActivity.class);
		Device.awaitTracking(host);
		ArtisanTrackingManager.trackEvent("No push", "Test");
		JsonNode e = find(uploadedEvents(host, "EVENT/No push"), "EVENT/No push");
		assertEquals("NO", variable(e, "pushEnabled", "SESSION"));
		assertNull(variable(e, "deviceToken", "SESSION"));
		assertNull(prefs().getString("registrationId", null));
	}

	@Test
	public void launchAndClearActionsOpenTheAppAndRecordPushEvents() throws Exception {
		host.startSdk();
		Device.declareLauncher(host);
		givePush(host, "{\"ARTPID\":\"p2\",\"ARTISAN_CAMPAIGN_ID\":\"c2\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v2\",\"ttl\":3600,\"alert\":\"Back\","
				+ "\"title\":\"Come back\",\"text\":\"New items\",\"notificationId\":8,\"launchActivity\":true}");
		NotificationManager nm = (NotificationManager) host.application().getSystemService(Context.NOTIFICATION_SERVICE);
		Notification shown = shadowOf(nm).getNotification(8);
		assertEquals("Come back", shadowOf(shown).getContentTitle().toString());
		shown.contentIntent.send();
		host.settle();
		Intent launched = shadowOf(host.application()).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), launched.getComponent().getClassName());
		shown.deleteIntent.send();
		host.settle();
		host.launch(ExampleActivity.class);
		List<JsonNode> events = uploadedEvents(host, "PUSH_NOTIFICATION/RECEIVED", "PUSH_NOTIFICATION/OPENED",
				"PUSH_NOTIFICATION/INAPP_NO_ACTION", "PUSH_NOTIFICATION/CLEARED");
		for (String action : new String[] {"RECEIVED", "OPENED", "INAPP_NO_ACTION", "CLEARED"}) {
			JsonNode e = find(events, "PUSH_NOTIFICATION/" + action);
			assertEquals("p2", variable(e, "ARTPID", "EVENT"));
			assertEquals("c2", variable(e, "ARTISAN_CAMPAIGN_ID", "EVENT"));
		}
	}

	@Test
	public void pushPastItsTtlNoLongerAttributesEvents() {
		host.startSdk();
		ActivityController<ExampleActivity> activity = host.launch(ExampleActivity.class);
		Device.awaitTracking(host);
		long received = System.currentTimeMillis();
		givePush(host, "{\"ARTPID\":\"p3\",\"ARTISAN_CAMPAIGN_ID\":\"c3\",\"ARTISAN_CAMPAIGN_VARIATION_ID\":\"v3\",\"ttl\":1,\"title\":\"Brief\"}");
		ArtisanTrackingManager.trackEvent("Within ttl", "Test");
		host.stop(activity);
		assertTrue(host.await(() -> System.currentTimeMillis() > received + 1500, 5000));
		host.passTime(Duration.ofSeconds(2));
		host.restart(activity);
		ArtisanTrackingManager.trackEvent("Past ttl", "Test");
		List<JsonNode> events = uploadedEvents(host, "EVENT/Within ttl", "EVENT/Past ttl");
		assertEquals("c3", variable(find(events, "EVENT/Within ttl"), "ARTISAN_CAMPAIGN_ID", "SESSION"));
		JsonNode past = find(events, "EVENT/Past ttl");
		assertNotNull(variable(past, "sessionLength", "EVENT"));
		assertNull(variable(past, "ARTISAN_CAMPAIGN_ID", "SESSION"));
	}
}
