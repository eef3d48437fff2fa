// Plays the Android host of the example app under Robolectric (not part of the SDK): starts the
// stand-in server with the example's data, creates the application, creates ArtisanService when
// the SDK starts it, takes activities through their lifecycle and plays the device where
// Robolectric differs from one (running tasks, uptime, a main looper that must be idled).
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.ServiceHolder;
import com.dorvilor.stubserver.Recorded;
import com.dorvilor.stubserver.StubServer;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.Closeable;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CyclicBarrier;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Usage, in a test class extending {@link WithExampleHost} (a host per test method, the stand-in
 * up with the example data):
 * <pre>
 * ArtisanService service = host.startSdk();        // application created, service created
 * ActivityController&lt;ExampleActivity&gt; a = host.launch(ExampleActivity.class);
 * host.await(() -&gt; ..., 5000);                   // bounded wait, idling the main looper
 * host.stop(a);                                     // pause + stop
 * </pre>
 */
public final class ExampleHost implements Closeable {

	/**
	 * The path is relative to the working directory, so runs must start from the folder that holds
	 * example/.
	 */
	public static final Path DATA = Paths.get("example", "example-data.json");
	/** How long the device has been up when the host starts (the SDK's 1 s grace counts from 0). */
	private static final Duration UPTIME = Duration.ofMinutes(5);
	/**
	 * This is the real time slept between polls in await; afterwards the device clock moves by
	 * however long the sleep actually took.
	 */
	private static final long STEP_MILLIS = 10;
	private static final ObjectMapper JSON = new ObjectMapper();

	/**
	 * Public so tests can read the requests the server recorded.
	 */
	public final StubServer server;
	private ServiceController<ArtisanService> serviceController;
	/**
	 * Increases by one per start command delivered, so the first gets 1, the next 2, and so on;
	 * nothing here resets it when the service is destroyed.
	 */
	private int startId;
	/**
	 * Set by close, so pump stops creating a service from start requests that the teardown
	 * triggers.
	 */
	private boolean closing;
	/**
	 * Holds every activity built, each destroyed in close; started holds only those currently
	 * started, which close must stop first.
	 */
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	/** Starts the stand-in with the example's data. With DORVILOR_EXAMPLE_LOG=1 in the environment the log goes to stdout. */
	public ExampleHost() throws IOException {
		if (System.getenv("DORVILOR_EXAMPLE_LOG") != null) {
			ShadowLog.stream = System.out;
		}
		server = new StubServer().load(DATA).start();
		// Both properties are set before any call to application(), because
		// ExampleApplication.onCreate reads them and throws without them.
		System.setProperty(ExampleApplication.SERVER_PROPERTY, server.httpBase());
		System.setProperty(ExampleApplication.SOCKET_PROPERTY, server.wsBase());
		ShadowSystemClock.advanceBy(UPTIME);
	}

	/** The application; the first call creates it (its onCreate starts the SDK). */
	public Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the application, declares its launcher activity (as its manifest would), shows that
	 * activity's task in front (as a device shows the app being launched), creates the service the
	 * SDK started and waits until it is ready.
	 */
	public ArtisanService startSdk() {
		Application app = application();
		// Registers ExampleActivity as the answer to a launcher intent for this package.
		ResolveInfo launcher = new ResolveInfo();
		launcher.activityInfo = new ActivityInfo();
		launcher.activityInfo.packageName = app.getPackageName();
		launcher.activityInfo.name = ExampleActivity.class.getName();
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName()), launcher);
		// The app is shown in front before pump, so the service created there sees the app rather
		// than the home screen.
		showInFront(new ComponentName(app, ExampleActivity.class));
		pump();
		// Waits up to 5 s for ServiceHolder to hold the very service this host created; otherwise
		// check throws AssertionError.
		check(await(() -> ServiceHolder.getInstance().getService() == service() && service() != null, 5000), "ArtisanService started");
		return service();
	}

	/** The running service, or null. */
	public ArtisanService service() {
		return serviceController == null ? null : serviceController.get();
	}

	/** Creates, starts and resumes an activity (shown in front), then lets the SDK see it. */
	public <T extends Activity> ActivityController<T> launch(Class<T> type) {
		// Added to activities before any lifecycle step, so close destroys it even if a later step
		// throws.
		ActivityController<T> controller = Robolectric.buildActivity(type);
		activities.add(controller);
		// The task goes in front before create, so the SDK sees this activity on top during its
		// lifecycle calls.
		showInFront(new ComponentName(application(), type));
		controller.create();
		// Each pump delivers the service start requests made by the preceding lifecycle step
		// before the next step runs.
		pump();
		controller.start();
		pump();
		controller.postCreate(null).resume().visible();
		// Recorded as started only once resumed, so close knows to pause and stop it.
		started.add(controller);
		settle();
		return controller;
	}

	/** Pauses and stops an activity, then lets the SDK see it. */
	public void stop(ActivityController<? extends Activity> controller) {
		controller.pause().stop();
		// Removed here so close does not stop it a second time.
		started.remove(controller);
		settle();
	}

	/**
	 * Stops an activity and lets the SDK's 1 s disconnect grace pass on the device clock, so the
	 * background timer (1.5 s of real time) finds the app in the background.
	 */
	public void background(ActivityController<? extends Activity> controller) {
		stop(controller);
		passTime(Duration.ofSeconds(2));
	}

	/** Restarts a stopped activity (start, resume), then lets the SDK see it. */
	public void restart(ActivityController<? extends Activity> controller) {
		// The task is built from the live activity's class, so a controller of any activity type
		// can be restarted.
		showInFront(new ComponentName(application(), controller.get().getClass()));
		controller.restart();
		pump();
		controller.resume();
		started.add(controller);
		settle();
	}

	/**
	 * Plays the system's part for services: creates ArtisanService on its first start request,
	 * delivers later requests to onStartCommand, and destroys it when it stopped itself. A service
	 * created before any activity of the app is shown finds the home screen in front.
	 */
	public void pump() {
		Application app = application();
		Intent intent;
		// Drains every start request Robolectric queued, in order; requests for other services are
		// dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null || !component.getClassName().equals(ArtisanService.class.getName())) {
				continue;
			}
			if (serviceController == null) {
				// During close a first request is ignored, so no new service appears at teardown.
				if (closing) {
					continue;
				}
				// An empty task list means no showInFront call has happened yet.
				if (activityManager().getRunningTasks(1).isEmpty()) {
					// no activity of the app shown yet: the home screen is in front, as on a device
					showInFront(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
				}
				serviceController = Robolectric.buildService(ArtisanService.class, intent).create();
			} else {
				// Later requests reuse the running instance; only the intent is swapped before
				// onStartCommand.
				serviceController.withIntent(intent);
			}
			// Uses flags 0 and the next start id, e.g. 1 for the first request after the host
			// starts.
			serviceController.startCommand(0, ++startId);
		}
		// Checked after the queue is empty: a service that called stopSelf is destroyed and
		// forgotten, so the next request creates a fresh one.
		if (serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf()) {
			serviceController.destroy();
			serviceController = null;
		}
	}

	/** Runs what is queued: the SDK's client connect/disconnect events, then the main looper. No time passes. */
	public void settle() {
		pump();
		try {
			// An empty task finishes only once the executor reaches it, so waiting for it lets
			// earlier queued work be taken. Meanwhile the main looper is idled between 1 ms
			// sleeps, so work posted back to it runs.
			Future<?> done = ServiceHolder.getInstance().executor.submit(() -> { });
			// The wait is bounded at 5 s of real time; a timeout is not reported, and the method
			// simply goes on.
			long end = System.currentTimeMillis() + 5000;
			while (!done.isDone() && System.currentTimeMillis() < end) {
				idle();
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			// Restores the interrupt flag, then still idles and pumps once.
			Thread.currentThread().interrupt();
		}
		// A last idle and pump handle what the executor's tasks posted to the main thread or
		// queued as service starts.
		idle();
		pump();
	}

	/** Runs the main looper's due tasks. */
	public void idle() {
		// Runs only tasks already due and never moves the device clock.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the condition holds, at most timeoutMillis of real time; meanwhile the device's
	 * clock runs in step with real time, the main looper runs and services are played.
	 */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
		// The condition is checked before the deadline is looked at, so even a zero timeout gives
		// it one try.
		long end = System.currentTimeMillis() + timeoutMillis;
		long last = System.currentTimeMillis();
		while (true) {
			pump();
			idle();
			if (condition.getAsBoolean()) {
				return true;
			}
			if (System.currentTimeMillis() >= end) {
				return false;
			}
			try {
				Thread.sleep(STEP_MILLIS);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
				// Restores the interrupt flag and returns false, as on a timeout.
				return false;
			}
			// the device clock moves by the real time that passed, however busy the machine is
			long now = System.currentTimeMillis();
			// For example, a 10 ms sleep that took 13 ms moves the clock by 13 ms, running any
			// tasks that fall due within it.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** Lets device time pass (clock and main looper) without waiting for it. */
	public void passTime(Duration duration) {
		// Advances the main looper's clock by duration and runs tasks falling due within it, with
		// no real waiting; pump then delivers any service starts those tasks made.
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		pump();
	}

	/** Hands a push message to the SDK's service, as the push service's receiver does. */
	public void push(String rawMessage) {
		Application app = application();
		// Goes through startService, so pump delivers it to onStartCommand as a later start
		// request with the raw JSON in the extra; settle then lets it be handled.
		app.startService(new Intent("com.google.android.c2dm.intent.RECEIVE").setClass(app, ArtisanService.class)
				.putExtra("com.dorvilor.EXTRA_MESSAGE", rawMessage));
		settle();
	}

	/** The notification shown with this id, or null. */
	public Notification notification(int id) {
		return shadowOf((NotificationManager) application().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(id);
	}

	/** Waits until the SDK stores every kind of event: tracking is on or a running playlist has come. */
	public void awaitTracking() {
		ArtisanService s = service();
		// Fails with AssertionError after 10 s.
		check(await(() -> s.getConfiguration().isTrackingEnabled() || s.getPlaylistManager().hasActiveVariants(), 10000), "tracking");
	}

	/** Waits until every task queued so far on the service's executor (two threads) has ended. */
	public void drain() {
		ExecutorService executor = service().getExecutorService();
		// Each task blocks on the two-party barrier until the other runs too. Both therefore
		// finish only when both worker threads have reached them, past the work queued earlier.
		CyclicBarrier both = new CyclicBarrier(2);
		Future<?> one = executor.submit(() -> both.await());
		Future<?> two = executor.submit(() -> both.await());
		// Fails with AssertionError after 35 s.
		check(await(() -> one.isDone() && two.isDone(), 35000), "executor drained");
	}

	/**
	 * Lets what is queued be stored, waits until each wanted "TYPE/action" event is stored or
	 * sent, then runs one analytics upload (the dispatcher's flush) to its end.
	 */
	public void upload(String... wanted) {
		settle();
		drain();
		// Waits at most 10 s and goes on either way; e.g. upload("EVENT/Backgrounded") waits for
		// that event to be in the database or already received by the server.
		await(() -> Arrays.stream(wanted).allMatch(w -> stored(w) || event(w) != null), 10000);
		// Stopping the analytics handler runs its flush, and the returned future ends when the
		// upload has.
		Future<?> done = service().getAnalyticsManager().getHandler().stop();
		check(await(done::isDone, 35000), "upload ended");
	}

	/** Whether an event of this "TYPE/action" is stored in Analytics.db. */
	public boolean stored(String typeAndAction) {
		// Joins type and action with "/", so an event with type EVENT and action Backgrounded
		// matches "EVENT/Backgrounded".
		return service().getAnalyticsManager().getDatabase().getAllEvents().stream()
				.anyMatch(e -> typeAndAction.equals(e.getType() + "/" + e.getAction()));
	}

	/** Every analytics event the stand-in received, in order. */
	public List<JsonNode> events() {
		List<JsonNode> events = new ArrayList<>();
		// Each recorded /analytics body holds an events array, and the arrays are flattened in
		// request order.
		for (Recorded r : server.requests("/analytics")) {
			try {
				JSON.readTree(r.body).path("events").forEach(events::add);
			} catch (IOException e) {
				// Rethrown unchecked so events() can be called inside lambdas such as upload's
				// wait.
				throw new UncheckedIOException(e);
			}
		}
		return events;
	}

	/** The first event of this "TYPE/action" the stand-in received, or null. */
	public JsonNode event(String typeAndAction) {
		// A missing type or action reads as empty text, so such an event matches only a string
		// with an empty part around the "/".
		return events().stream().filter(e -> typeAndAction.equals(e.path("type").asText() + "/" + e.path("action").asText()))
				.findFirst().orElse(null);
	}

	/** The value of the event's variable with this name, or null. */
	public static String variable(JsonNode event, String name) {
		// variables is an array of objects with name and value; a missing array iterates nothing
		// and gives null.
		for (JsonNode v : event.path("variables")) {
			if (name.equals(v.path("name").asText())) {
				// asText(null) also gives null when the value is missing.
				return v.path("value").asText(null);
			}
		}
		return null;
	}

	/** The Session_ID of each session stored in Analytics.db. */
	public List<String> sessions() {
		List<String> ids = new ArrayList<>();
		String path = application().getDatabasePath("Analytics.db").getPath();
		// Opened read-only, and try-with-resources closes the cursor and the database even when
		// the query fails.
		try (SQLiteDatabase db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READONLY);
				Cursor c = db.rawQuery("select Session_ID from ARAppSession", null)) {
			while (c.moveToNext()) {
				ids.add(c.getString(0));
			}
		}
		return ids;
	}

	private static void check(boolean done, String what) {
		if (!done) {
			throw new AssertionError("timed out waiting for: " + what);
		}
	}

	/** Shows this activity's task in front (what ActivityManager.getRunningTasks reports). */
	private void showInFront(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = activity;
		task.topActivity = activity;
		task.numActivities = 1;
		task.numRunning = 1;
		// Replaces the whole task list with this single task, so only it is reported as running.
		shadowOf(activityManager()).setTasks(Collections.singletonList(task));
	}

	private ActivityManager activityManager() {
		return (ActivityManager) application().getSystemService(Context.ACTIVITY_SERVICE);
	}

	/**
	 * Ends the run as the process would end: stops and destroys the activities, destroys the
	 * service, stops the server. The next host in the same JVM starts the SDK afresh, as a new
	 * process would: ArtisanManager.started cleared, the profile manager queueing again.
	 */
	@Override
	public void close() {
		// Set first, so the pumps inside stop and settle below create no new service.
		closing = true;
		try {
			// Iterates a copy, because stop removes each controller from started.
			for (ActivityController<? extends Activity> a : new ArrayList<>(started)) {
				stop(a);
			}
			for (ActivityController<? extends Activity> a : activities) {
				a.destroy();
			}
			// Lets the events from the stops run before the service is destroyed.
			settle();
			if (serviceController != null) {
				serviceController.destroy();
				serviceController = null;
			}
		} finally {
			// Runs even if a teardown step throws, so the next host does not inherit a started SDK
			// or a running server.
			ArtisanManager.started = false;
			ArtisanProfileManager.getInstance().setArtisanService(null);
			server.stop();
		}
	}
}
