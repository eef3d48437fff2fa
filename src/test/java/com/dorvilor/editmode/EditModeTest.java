/*
 * Drives the designer's edit mode through the UI and host.server's message socket. start launches
 * the activity and waits until the gesture overlay is active; drawA feeds touch events to that
 * overlay, login draws the A and fills the dialog's two text fields, and loggedIn waits until the
 * state is in edit mode with a device id that host.server's socket has seen. Tests then send
 * commands through host.server, await the SDK's answers, uploads and view changes, and end edit
 * mode through the connection notification, a logout intent or backgrounding. Every test reads the
 * SDK's ArtisanState in state to check edit mode, the token and the screen flags.
 */
package com.dorvilor.editmode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import com.dorvilor.example.ExampleActivity;
import com.dorvilor.example.ExampleApplication;
import com.dorvilor.example.WithExampleHost;
import com.dorvilor.gesture.GestureMatcher;
import com.dorvilor.gesture.Point;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.stubserver.MessageSocket;
import com.dorvilor.stubserver.Recorded;
import com.dorvilor.viewmanagement.ScreenshotUploader;
import com.dorvilor.viewmanagement.UploadRequest;
import com.dorvilor.viewtags.ViewTagMapper;
import com.fasterxml.jackson.databind.JsonNode;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.java_websocket.WebSocket;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 15–20: the designer's edit mode, started by drawing the login gesture on the example's screen. */
public class EditModeTest extends WithExampleHost {

	private static final String SCREEN = ExampleActivity.class.getCanonicalName();
	/**
	 * The SDK's state, taken in start and read by every test.
	 */
	private ArtisanState state;
	/**
	 * Kept so a test can send the activity to the background.
	 */
	private ActivityController<ExampleActivity> controller;
	private ExampleActivity activity;

	@Before
	public void start() {
		state = host.startSdk().getState();
		controller = host.launch(ExampleActivity.class);
		activity = controller.get();
		assertTrue(host.await(state::isGestureActive, 10000));
	}

	/** Holds a finger still on the overlay until the 2 s hold is noticed (its toast), draws an "A" in the given number of moves (up to the apex, down again), lifts it. */
	private void drawA(int moves) {
		View overlay = activity.getWindow().getDecorView().findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG");
		long down = SystemClock.uptimeMillis();
		overlay.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 60, 400, 0));
		// The toast shows the hold was noticed; moves sent before it would not count as the
		// gesture.
		assertTrue(host.await(() -> ShadowToast.shownToastCount() > 0, 10000));
		int apex = moves / 2;
		for (int i = 1; i <= moves + 1; i++) {
			int action = i == moves + 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			// For moves 30: apex 15 and integer 300 / 15 = 20, so y falls 400 − 20i to 100 at i 15
			// and climbs back to 400 at i 30, while x steps 150 / 30 = 5 up to 210; the UP event
			// at i 31 repeats the last point through Math.min.
			float y = i <= apex ? 400 - 300 / apex * i : 100 + 300 / apex * (Math.min(i, moves) - apex);
			overlay.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, 60 + 150 / moves * Math.min(i, moves), y, 0));
		}
		// Runs queued main-thread work so the dialog the gesture opens exists before callers look
		// for it.
		host.idle();
	}

	/** Draws the login "A" and answers the dialog. */
	private AlertDialog login(String email, String password) {
		drawA(30);
		// The latest alert dialog is taken as the login dialog; the assertion fails clearly if the
		// gesture was not recognised.
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertNotNull("login dialog", dialog);
		List<EditText> fields = new ArrayList<>();
		// Fields are collected in view-tree order; the first is used for the email and the second
		// for the password.
		collect(dialog.getWindow().getDecorView(), fields);
		fields.get(0).setText(email);
		fields.get(1).setText(password);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		return dialog;
	}

	/**
	 * Depth-first walk in child order, adding a view before its children, so fields come back in
	 * the order they appear in the tree.
	 */
	private static void collect(View view, List<EditText> out) {
		if (view instanceof EditText) {
			out.add((EditText) view);
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			collect(((ViewGroup) view).getChildAt(i), out);
		}
	}

	/** Logs the designer in; returns the device the stand-in sees on /ms once it has its id. */
	private MessageSocket.Device loggedIn() {
		login("designer@example.com", "secret");
		// Edit mode, a device id and a device on host.server's socket must all be present before
		// the two ids are compared.
		assertTrue(host.await(() -> state.isEditMode() && state.getDeviceId() != null && !host.server.devices().isEmpty(), 10000));
		MessageSocket.Device device = host.server.devices().get(0);
		assertEquals(state.getDeviceId(), device.deviceId);
		return device;
	}

	private Notification connectionNotification() {
		// Looked up by a fixed id; null means no connection notification is shown.
		return host.notification(2784726);
	}

	/** Sends the command and returns the data of its messageCallback (null after 10 s). */
	private JsonNode callback(String command) {
		// The id returned by sendCommand keys the reply; the result of await is ignored, so a
		// missing reply gives null rather than a failure.
		String id = host.server.sendCommand(null, command, null);
		host.await(() -> host.server.callback(id) != null, 10000);
		return host.server.callback(id);
	}

	/** Issue 10's "Done when", in one run. */
	@Test
	public void drawnALogsInAndTheDesignerDrivesTheLiveScreen() throws Exception {
		MessageSocket.Device device = loggedIn();
		assertEquals("designer-1", device.params.get("userId"));
		assertEquals(ExampleApplication.APP_ID, device.params.get("appId"));
		// The token the SDK keeps must be one that host.server issued.
		assertTrue(host.server.tokens().containsKey(state.getAuthToken()));
		assertNotNull("connection notification", connectionNotification());
		assertTrue("app icon put", host.await(() -> host.server.app(ExampleApplication.APP_ID).icon != null, 10000));

		// Clearing earlier requests leaves only those caused by the setState command below.
		host.server.clearRequests();
		host.server.sendCommand(null, "setState", Map.of("editingScreen", "1"));
		// The reflector upload needs a data part holding a view tree and a non-empty File part.
		assertTrue("screenshot with its view tree", host.await(() -> host.server.requests("/api/reflector").stream()
				.anyMatch(r -> new String(r.parts().get("data")).contains("\"children\"") && r.parts().get("File").length > 0), 10000));
		// The key is built from the app path, the screen's class name and the file name.
		assertTrue("S3-style upload", host.await(() -> host.server.requests("/s3/").stream()
				.anyMatch(r -> new String(r.parts().get("key")).equals("apps/example/" + SCREEN + "/screenshot_control.jpeg")), 10000));
		assertTrue("screen definition", host.await(() -> host.server.inbox().stream()
				.anyMatch(f -> f.text().contains("screenDefinitionUpdate") && f.text().contains(SCREEN)), 10000));

		// The title view's tag keys the change in the playlist sent below.
		String tag = ViewTagMapper.getViewTag(activity.getTitleView());
		Map<String, ?> text = Map.of("text", Map.of("type", "java.lang.CharSequence", "value", "Live from the designer"));
		// all_changes maps screen to tag to view_changes, so the text change reaches only the
		// title view of this screen.
		host.server.sendCommand(null, "updateCanvasPlaylist", Map.of("draftId", "draft-1",
				"playlist", Map.of("all_changes", Map.of(SCREEN, Map.of(tag, Map.of("view_changes", text))))));
		assertTrue("live preview", host.await(() -> "Live from the designer".contentEquals(activity.getTitleView().getText()), 10000));

		// Tapping the connection notification logs out: the socket closes and the state drops edit
		// mode and token.
		connectionNotification().contentIntent.send();
		assertTrue("socket closed", host.await(() -> !device.isOpen(), 10000));
		assertFalse(state.isEditMode());
		assertNull(state.getAuthToken());
	}

	@Test
	public void wrongPasswordKeepsNoTokenAndOpensNoSocket() {
		Dialog loginDialog = login("designer@example.com", "wrong");
		// The error is the first dialog after the login dialog that is not a progress dialog.
		assertTrue("error shown", host.await(() -> ShadowDialog.getLatestDialog() != loginDialog
				&& !(ShadowDialog.getLatestDialog() instanceof ProgressDialog), 10000));
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(error).getMessage().toString().contains("Invalid email or password"));
		// The neutral button retries, which opens the login dialog again.
		error.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		host.idle();
		List<EditText> fields = new ArrayList<>();
		collect(ShadowDialog.getLatestDialog().getWindow().getDecorView(), fields);
		assertEquals("try again, prefilled with the last user", "designer@example.com", fields.get(0).getText().toString());
		assertFalse(state.isEditMode());
		assertNull(state.getAuthToken());
		// No token, device or notification may remain after a failed login.
		assertTrue(host.server.tokens().isEmpty());
		assertTrue(host.server.devices().isEmpty());
		assertNull(connectionNotification());
	}

	@Test
	public void socketCommandsRunAndAnswer() {
		MessageSocket.Device device = loggedIn();
		JsonNode tests = callback("getInCodeTests");
		assertEquals(ExampleApplication.EXPERIMENT, tests.path("experiments").path(0).path("name").asText());
		assertEquals("dashboard", tests.path("targetDeviceId").asText());

		JsonNode registry = callback("retrieveConfigurations");
		// The count answered must equal the SDK's registered variables plus blocks.
		assertEquals(String.valueOf(PowerHookManager.getAllVariables().size() + PowerHookManager.getAllBlocks().size()),
				registry.path("count").asText());
		assertEquals(ExampleApplication.APP_ID, registry.path("app_id").asText());
		assertTrue(host.server.app(ExampleApplication.APP_ID).registry.path("config_settings").has(ExampleApplication.POWER_HOOK));

		// An unknown command must be logged and dropped without breaking the socket.
		host.server.sendCommand(null, "noSuchCommand", Map.of());
		assertTrue("logged", host.await(() -> ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains("noSuchCommand")), 10000));
		assertNotNull("and dropped: the socket still answers", callback("getInCodeTests"));

		host.server.sendCommand(null, "setState", Map.of("editingScreen", "1"));
		// After setState the SDK must be editing the screen with host.server's s3Url as its screen
		// URL.
		assertTrue(host.await(() -> state.isEditingScreen() && host.server.s3Url().equals(String.valueOf(state.getScreenUrl())), 10000));
		host.server.sendCommand(null, "notifyCloseConnection", Map.of());
		// notifyCloseConnection must leave screen editing and switch the notification to the
		// invisible presence icon; notifyOpenConnection switches it back to online.
		assertTrue(host.await(() -> !state.isEditingScreen() && connectionNotification().icon == android.R.drawable.presence_invisible, 10000));
		host.server.sendCommand(null, "notifyOpenConnection", Map.of());
		assertTrue(host.await(() -> connectionNotification().icon == android.R.drawable.presence_online, 10000));

		// The logout action of the 2.4.0 notification.
		host.application().startService(new Intent("com.dorvilor.ACTION_LOGOUT").setClass(host.application(), ArtisanService.class));
		assertTrue("socket closed", host.await(() -> !device.isOpen(), 10000));
		assertFalse(state.isEditMode());
	}

	@Test
	public void editModeShowsTheEverybodyPlaylist() throws Exception {
		String tag = ViewTagMapper.getViewTag(activity.getTitleView());
		// The change set replaces the title's text; the playlist entry points the title's tag at
		// it through its url field.
		host.server.putChangeSet("designers", "{\"view_changes\":{\"text\":{\"type\":\"java.lang.CharSequence\",\"value\":\"Shown to everybody\"}}}");
		host.server.putPlaylist("designers", "{\"all_changes\":{\"" + SCREEN + "\":{\"" + tag + "\":{\"variation_id\":\"v-d\","
				+ "\"start_date\":\"2015-01-01 00:00:00\",\"end_date\":\"2099-01-01 00:00:00\",\"url\":\"/changesets/designers.json\"}}}}");
		// Naming this playlist for the app makes it the one host.server serves as the everybody
		// playlist.
		host.server.app(ExampleApplication.APP_ID).playlist = "designers";
		loggedIn();
		assertTrue("everybody playlist shown", host.await(() -> "Shown to everybody".contentEquals(activity.getTitleView().getText()), 10000));
		Recorded pointer = host.server.requests("/api/2/apps/" + ExampleApplication.APP_ID + "/everybody_playlist.json").get(0);
		// The everybody playlist must be requested with the designer's auth token as a query
		// parameter.
		assertEquals(state.getAuthToken(), pointer.queryParams().get("auth_token"));
	}

	@Test
	public void goingToBackgroundLogsOut() {
		MessageSocket.Device device = loggedIn();
		// Backgrounding must end edit mode as a logout does: closed socket, no token, no
		// notification.
		host.background(controller);
		assertTrue("socket closed", host.await(() -> !device.isOpen(), 10000));
		assertFalse(state.isEditMode());
		assertNull(state.getAuthToken());
		assertNull(connectionNotification());
	}

	@Test
	public void failedUploadIsReportedAndItsTempFileRemoved() throws Exception {
		// A real file in the cache directory, so its removal can be checked afterwards.
		File shot = File.createTempFile("screenshot", "jpeg", host.application().getCacheDir());
		Files.write(shot.toPath(), new byte[] {1, 2, 3});
		// send must return false for the failing path, and the file must be deleted even then.
		assertFalse(UploadRequest.createS3Request(shot, host.server.httpBase() + "/nowhere", "apps/example/x/screenshot.jpeg").send());
		assertFalse(shot.exists());
		// The request must still have reached host.server.
		assertFalse(host.server.requests("/nowhere").isEmpty());
	}

	/** Issue 17: every reflector upload carries the screen's view tree as it is at that moment. */
	@Test
	public void eachReflectorUploadCarriesTheScreenAsItIsNow() throws Exception {
		MessageSocket.Device device = loggedIn();
		host.server.clearRequests();
		host.server.sendCommand(null, "setState", Map.of("editingScreen", "1"));
		// At least two uploads show that the screen keeps being sent while it is edited.
		assertTrue(host.await(() -> host.server.requests("/api/reflector").size() >= 2, 10000));
		for (Recorded upload : host.server.requests("/api/reflector")) {
			assertTrue(new String(upload.parts().get("data")).contains(activity.getTitleView().getText().toString()));
		}
		for (String text : new String[] {"Edited while shown", "Edited again"}) {
			activity.getTitleView().setText(text);
			// Counting first lets the check below skip uploads made before the edit.
			int before = host.server.requests("/api/reflector").size();
			// A later upload must carry the new text within 3 s.
			assertTrue(text + " within the poll's 3 s", host.await(() -> host.server.requests("/api/reflector").stream().skip(before)
					.anyMatch(r -> new String(r.parts().get("data")).contains(text)), 3000));
		}
		connectionNotification().contentIntent.send(); // log out, as the designer does
		assertTrue("socket closed", host.await(() -> !device.isOpen(), 10000));
	}

	/** Issue 25, finds 4, 24: the login gesture, drawn with few points (an "A" of 12), and the matcher's score with a second, worse template. */
	@Test
	public void aShortStrokeStillMatchesAndMoreTemplatesKeepTheBestScore() {
		// With 10 moves the stroke has 12 points, down, 10 moves and up: apex 5, y steps of 300 /
		// 5 = 60 and x steps of 150 / 10 = 15.
		drawA(10);
		assertNotNull("login dialog", ShadowAlertDialog.getLatestDialog());

		// Template points as x, y pairs, read two at a time into 16 Points.
		double[] star = {1.34, 0, 1.26, 0.04, 0.89, 0.17, 0.11, 0.40, -0.05, 0.44, -0.38, 0.50, -0.39, 0.50, -0.42, 0.51,
				-0.59, 0.54, -0.66, 0.54, -0.66, 0.51, -0.47, 0.08, -0.03, -0.96, 0.03, -1.08, 0.03, -1.10, -0.01, -1.10};
		float[] scores = new float[2];
		for (int templates = 1; templates <= 2; templates++) {
			List<Point> template = new ArrayList<>();
			List<Point> line = new ArrayList<>();
			List<Point> stroke = new ArrayList<>();
			for (int i = 0; i < 16; i++) {
				template.add(Point.of(star[2 * i], star[2 * i + 1]));
				// line runs x from 1 down to 1 − 15 / 7.5 = −1, all at y 0.
				line.add(Point.of(1 - i / 7.5, 0));
			}
			for (int i = 0; i <= 31; i++) {
				// The A in 32 points: x from 60 to 210 in steps of 5, y falling 20 per point to
				// 100 at i 15 and back to 400 at i 30, with point 31 repeating point 30.
				stroke.add(Point.of(60 + 5 * Math.min(i, 30), i <= 15 ? 400 - 20 * i : 100 + 20 * (Math.min(i, 30) - 15)));
			}
			GestureMatcher matcher = new GestureMatcher();
			matcher.addTemplate("A", template);
			if (templates == 2) {
				matcher.addTemplate("0", line); // compared before "A"
			}
			scores[templates - 1] = matcher.matchScore(stroke);
		}
		// Adding the worse line template must not change the score, so the best score found is the
		// one kept.
		assertEquals("best score, with a worse template added", scores[0], scores[1], 1e-6f);
	}

	/** Issue 25, find 35: a capture asked for before the screen is laid out is skipped: nothing is thrown on the UI thread. */
	@Test
	public void aCaptureBeforeLayoutIsSkipped() {
		// A plain activity that is created but never resumed, so its decor view has zero width.
		Activity unlaid = Robolectric.buildActivity(Activity.class).create().get();
		assertEquals(0, unlaid.getWindow().getDecorView().getWidth());
		// The test passes when captureScreen returns without throwing.
		new ScreenshotUploader(host.service(), unlaid, "[]", "screenshot.jpeg", ScreenshotUploader.UploadTarget.REFLECTOR).captureScreen();
	}

	/** Issue 25, find 6: after the server closes the socket, a logout before the 5 s retry leaves the socket closed. */
	@Test
	public void aLogoutWhileARetryIsPendingOpensNoNewSocket() throws Exception {
		MessageSocket.Device device = loggedIn();
		// The device's private connection field is read by reflection so the socket can be closed
		// from the server side.
		Field connection = MessageSocket.Device.class.getDeclaredField("connection");
		connection.setAccessible(true);
		((WebSocket) connection.get(device)).close(); // the server ends the session
		// The notification's icon changes once the SDK notices the close.
		assertTrue("closed notice", host.await(() -> connectionNotification().icon == 17301608, 10000));
		connectionNotification().contentIntent.send();
		// Logging out within 4 s stays ahead of the 5 s retry.
		assertTrue(host.await(() -> !state.isEditMode(), 4000));
		// Waiting 7 s covers the retry time; no open device may appear in that time.
		assertFalse("no socket after the retry delay", host.await(() -> host.server.devices().stream().anyMatch(MessageSocket.Device::isOpen), 7000));
	}
}
