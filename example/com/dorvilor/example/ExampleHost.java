// Plays the Android host of the example app under Robolectric (not part of the SDK): starts the
// stand-in server with the example's data, creates the application, creates ArtisanService when
// the SDK starts it, takes activities through their lifecycle and plays the device where
// Robolectric differs from one (running tasks, uptime, a main looper that must be idled).
package com.dorvilor.example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.dorvilor.incodeapi.ArtisanProfileManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.ServiceHolder;
import com.dorvilor.stubserver.StubServer;

import java.io.Closeable;
import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Future;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowSystemClock;

/**
 * Usage, in a test class annotated {@code @RunWith(RobolectricTestRunner.class)},
 * {@code @Config(application = ExampleApplication.class)} and
 * {@code @LazyApplication(LazyApplication.LazyLoad.ON)} (so the application is created after the
 * server runs):
 * <pre>
 * ExampleHost host = new ExampleHost();            // stand-in up, example data loaded
 * ArtisanService service = host.startSdk();        // application created, service created
 * ActivityController&lt;ExampleActivity&gt; a = host.launch(ExampleActivity.class);
 * host.await(() -&gt; ..., 5000);                   // bounded wait, idling the main looper
 * host.stop(a);                                     // pause + stop
 * host.close();                                     // in @After
 * </pre>
 */
public final class ExampleHost implements Closeable {

	public static final Path DATA = Paths.get("example", "example-data.json");
	/** How long the device has been up when the host starts (the SDK's 1 s grace counts from 0). */
	public static final Duration UPTIME = Duration.ofMinutes(5);
	private static final long STEP_MILLIS = 10;

	public final StubServer server;
	private ServiceController<ArtisanService> serviceController;
	private int startId;
	private boolean closing;
	private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
	private final List<ActivityController<? extends Activity>> started = new ArrayList<>();

	/** Starts the stand-in with the example's data. */
	public ExampleHost() throws IOException {
		this(DATA);
	}

	/** Starts the stand-in with this data file (null: no data). With DORVILOR_EXAMPLE_LOG=1 in the environment the log goes to stdout. */
	public ExampleHost(Path data) throws IOException {
		if (System.getenv("DORVILOR_EXAMPLE_LOG") != null) {
			ShadowLog.stream = System.out;
		}
		server = new StubServer();
		if (data != null) {
			server.load(data);
		}
		server.start();
		System.setProperty(ExampleApplication.SERVER_PROPERTY, server.httpBase());
		System.setProperty(ExampleApplication.SOCKET_PROPERTY, server.wsBase());
		ShadowSystemClock.advanceBy(UPTIME);
	}

	/** The application; the first call creates it (its onCreate starts the SDK). */
	public Application application() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Creates the application, shows the launcher activity's task in front (as a device shows the
	 * app being launched), creates the service the SDK started and waits until it is ready.
	 */
	public ArtisanService startSdk() {
		Application app = application();
		showInFront(new ComponentName(app, ExampleActivity.class));
		pump();
		if (!await(() -> ServiceHolder.getInstance().getService() == service() && service() != null, 5000)) {
			throw new IllegalStateException("ArtisanService was not started");
		}
		return service();
	}

	/** The running service, or null. */
	public ArtisanService service() {
		return serviceController == null ? null : serviceController.get();
	}

	public ServiceController<ArtisanService> serviceController() {
		return serviceController;
	}

	/** Creates, starts and resumes an activity (shown in front), then lets the SDK see it. */
	public <T extends Activity> ActivityController<T> launch(Class<T> type) {
		ActivityController<T> controller = Robolectric.buildActivity(type);
		activities.add(controller);
		showInFront(new ComponentName(application(), type));
		controller.create();
		pump();
		controller.start();
		pump();
		controller.postCreate(null).resume().visible();
		started.add(controller);
		settle();
		return controller;
	}

	/** Pauses and stops an activity, then lets the SDK see it. */
	public void stop(ActivityController<? extends Activity> controller) {
		controller.pause().stop();
		started.remove(controller);
		settle();
	}

	/** Restarts a stopped activity (start, resume), then lets the SDK see it. */
	public void restart(ActivityController<? extends Activity> controller) {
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
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			ComponentName component = intent.getComponent();
			if (component == null || !component.getClassName().equals(ArtisanService.class.getName())) {
				continue;
			}
			if (serviceController == null) {
				if (closing) {
					continue;
				}
				if (activityManager().getRunningTasks(1).isEmpty()) {
					// no activity of the app shown yet: the home screen is in front, as on a device
					showInFront(new ComponentName("com.android.launcher3", "com.android.launcher3.Launcher"));
				}
				serviceController = Robolectric.buildService(ArtisanService.class, intent).create();
			} else {
				serviceController.withIntent(intent);
			}
			serviceController.startCommand(0, ++startId);
		}
		if (serviceController != null && shadowOf(serviceController.get()).isStoppedBySelf()) {
			serviceController.destroy();
			serviceController = null;
		}
	}

	/** Runs what is queued: the SDK's client connect/disconnect events, then the main looper. No time passes. */
	public void settle() {
		pump();
		try {
			Future<?> done = ServiceHolder.getInstance().executor.submit(() -> { });
			long end = System.currentTimeMillis() + 5000;
			while (!done.isDone() && System.currentTimeMillis() < end) {
				idle();
				Thread.sleep(1);
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		idle();
		pump();
	}

	/** Runs the main looper's due tasks. */
	public void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Waits until the condition holds, at most timeoutMillis of real time; meanwhile the device's
	 * clock runs in step with real time, the main looper runs and services are played.
	 */
	public boolean await(BooleanSupplier condition, long timeoutMillis) {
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
				return false;
			}
			// the device clock moves by the real time that passed, however busy the machine is
			long now = System.currentTimeMillis();
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(now - last));
			last = now;
		}
	}

	/** Lets device time pass (clock and main looper) without waiting for it. */
	public void passTime(Duration duration) {
		shadowOf(Looper.getMainLooper()).idleFor(duration);
		pump();
	}

	/** Shows this activity's task in front (what ActivityManager.getRunningTasks reports). */
	public void showInFront(ComponentName activity) {
		ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
		task.baseActivity = activity;
		task.topActivity = activity;
		task.numActivities = 1;
		task.numRunning = 1;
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
		closing = true;
		try {
			for (ActivityController<? extends Activity> a : new ArrayList<>(started)) {
				stop(a);
			}
			for (ActivityController<? extends Activity> a : activities) {
				a.destroy();
			}
			settle();
			if (serviceController != null) {
				serviceController.destroy();
				serviceController = null;
			}
		} finally {
			ArtisanManager.started = false;
			ArtisanProfileManager.getInstance().setArtisanService(null);
			server.stop();
		}
	}
}
