// Runs the example app under Robolectric against the stand-in server and prints what the SDK did
// and what the server received (not part of the SDK; surefire runs it only when asked:
// mvn -B test -Dtest=ExampleRunner -Dsurefire.failIfNoSpecifiedTests=false).
package com.dorvilor.example;

import android.view.ViewGroup;

import com.dorvilor.activity.ArtisanActivity;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.config.ArtisanConfiguration;
import com.dorvilor.gesture.GestureOverlay;
import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.dorvilor.manager.ArtisanManager;
import com.dorvilor.powerhooks.PowerHookManager;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.stubserver.Recorded;
import com.dorvilor.viewtags.ViewTagMapper;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

/**
 * WithExampleHost supplies the host field used throughout.
 */
public class ExampleRunner extends WithExampleHost {

	private final PrintStream out = System.out;

	@Test
	public void run() throws Exception {
		String app = ExampleApplication.APP_ID;
		out.println();
		out.println("== Stand-in server: " + host.server.httpBase() + " (websocket " + host.server.wsBase() + "/ms), data "
				+ ExampleHost.DATA);

		out.println("== 1. Start: ExampleApplication.onCreate -> ArtisanManager.startArtisan");
		// startSdk fails with AssertionError if the service is not ready within 5 s; the later
		// awaits only bound their waits and never fail the run.
		ArtisanService service = host.startSdk();
		ArtisanConfiguration config = service.getConfiguration();
		// Prints true when ArtisanActivity's static view of the service is the one the host
		// created.
		out.println("  ArtisanService created and ready: " + (ArtisanActivity._getArtisanService() == service));
		out.println("  options applied: appId=" + config.getAppId() + " api=" + config.getApiBaseUrl() + " reflector="
				+ config.getReflectorBaseUrl() + " messages=" + config.buildMessageUrl("") + " analytics="
				+ config.getAnalyticsProperty().getServerURL());
		out.println("  register hooks ran: power hook " + ExampleApplication.POWER_HOOK + " ("
				+ PowerHookManager.getAllVariables().get(ExampleApplication.POWER_HOOK).getFriendlyName() + "), experiment \""
				+ ExampleApplication.EXPERIMENT + "\" " + ArtisanExperimentManager.getAllExperiments().containsKey(ExampleApplication.EXPERIMENT)
				+ ", profile " + profile(service));

		out.println("== 2. Remote configuration: GET /api/2/apps/" + app + "/configuration");
		out.println("  served: " + host.server.app(app).config);
		// Waits up to 5 s for the configuration request to be recorded and for the device's
		// analytics_always_on to equal the served flag; Boolean.equals needs the served value to
		// be a Boolean.
		host.await(() -> !host.server.requests("/api/2/apps/" + app + "/configuration").isEmpty()
				&& Boolean.valueOf(config.isAnalyticsAlwaysOn()).equals(host.server.app(app).config.get("analytics_always_on")), 5000);
		ArtisanState state = service.getState();
		out.println("  state: canRecord=" + state.canRecord() + " gestureActive=" + state.isGestureActive()
				+ " recordingPaused=" + state.isRecordingPaused() + " analyticsAlwaysOn=" + config.isAnalyticsAlwaysOn());

		out.println("== 3. Playlist named by the analytics answer (X-ARTISAN-PLAYLIST)");
		// Waits up to 5 s for the power hook to change from its registered default to this text.
		host.await(() -> "Hello from the server".equals(PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)), 5000);
		out.println("  power hook " + ExampleApplication.POWER_HOOK + "=\"" + PowerHookManager.getVariableValue(ExampleApplication.POWER_HOOK)
				+ "\", experiment variant green: " + ArtisanExperimentManager.isCurrentVariantForExperiment("green", ExampleApplication.EXPERIMENT));

		out.println("== 4. ExampleActivity: create, start, resume");
		ActivityController<ExampleActivity> controller = host.launch(ExampleActivity.class);
		ExampleActivity activity = controller.get();
		ViewGroup content = activity.findViewById(android.R.id.content);
		// Prints whether the content view's first child is a GestureOverlay, then the view tags;
		// name is read through the package-private field because it has no getter.
		out.println("  content wrapped in GestureOverlay: " + (content.getChildAt(0) instanceof GestureOverlay) + "; view tags: title="
				+ ViewTagMapper.getViewTag(activity.getTitleView()) + " name=" + ViewTagMapper.getViewTag(activity.name)
				+ " button=" + ViewTagMapper.getViewTag(activity.getButton()));
		// The last connected client must be this very activity object, not merely present.
		out.println("  client connected: " + (service.getLastConnectedClient().isPresent() && service.getLastConnectedClient().get() == activity) + "; session "
				+ service.getSession().getSessionId());
		out.println("  Analytics.db ARAppSession: " + host.sessions());
		// Waits up to 2 s for the title to leave its initial "Example" text.
		host.await(() -> !"Example".contentEquals(activity.getTitleView().getText()), 2000);
		out.println("  title text: \"" + activity.getTitleView().getText() + "\", button text: \"" + activity.getButton().getText() + "\"");

		out.println("== 5. ExampleActivity: pause, stop");
		// background stops the activity and lets 2 s of device time pass, so the SDK's background
		// timer can find the app in the background.
		host.background(controller);
		out.println("  client disconnected: " + !service.getLastConnectedClient().isPresent());
		// Waits up to 5 s for the SDK to clear ArtisanManager.started and for the server to
		// receive a Backgrounded event.
		host.await(() -> !ArtisanManager.started && host.event("EVENT/Backgrounded") != null, 5000);
		out.println("  after the 1.5 s background timer: ArtisanManager.started=" + ArtisanManager.started
				+ ", title text back to \"" + activity.getTitleView().getText() + "\"");

		List<Recorded> requests = host.server.requests();
		out.println("== What the server received (" + requests.size() + " requests)");
		for (Recorded r : requests) {
			// Only analytics requests get their events listed.
			out.println("  " + r + (r.path.endsWith("/analytics") ? "  events: " + events(r.text()) : ""));
		}
		out.println("== Done");
		out.println();
	}

	private static String profile(ArtisanService service) {
		// Builds "name=value " pairs and trims the last space, e.g. "favourite_colour=blue"; with
		// no variables the result is an empty string.
		StringBuilder b = new StringBuilder();
		for (AnalyticsVariable v : service.getUserProfileManager().getVariables()) {
			b.append(v.getName()).append('=').append(v.getValue()).append(' ');
		}
		return b.toString().trim();
	}

	/** The events in an analytics upload: type and action (or location), in order. */
	private static List<String> events(String body) throws IOException {
		List<String> found = new ArrayList<>();
		for (JsonNode e : new ObjectMapper().readTree(body).path("events")) {
			// asText("") turns a missing action into empty text, which switches the entry to the
			// location, so an event with type T, no action and location L gives "T L".
			String action = e.path("action").asText("");
			found.add(e.path("type").asText() + " " + (action.isEmpty() ? e.path("location").asText() : action));
		}
		return found;
	}
}
