/*
 * Posts the pending analytics events in one synchronous request on the calling thread. It reads
 * all stored events, serializes them with the app credentials into JSON, queues a Volley request
 * and blocks on a RequestFuture for up to thirty seconds. Only after a reply arrives are exactly
 * those events deleted, so a timeout or an error leaves them for the next run. The nested body
 * class flattens each event and its variables into ordered maps that Jackson writes as JSON
 * objects.
 */
package com.dorvilor.dispatch;

import com.android.volley.toolbox.RequestFuture;
import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.json.JsonConfig;
import com.dorvilor.network.ArtisanAPIJsonUploadBody;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.storage.AnalyticsStore;
import com.dorvilor.trackevent.Session;
import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/**
 * One analytics dispatch, run one at a time by DispatchScheduler: POSTs every pending
 * event (with its variables) as JSON to the analytics server URL, removes the sent events from the
 * store once the server accepted them, and hands the reply's X-ARTISAN-PLAYLIST header (read by
 * PlaylistRequest) to the playlist manager as this device's playlist URL.
 */
public final class AnalyticsUploader implements Runnable {

	/** How long one dispatch waits for the server's reply. */
	private static final int UPLOAD_TIMEOUT_SECONDS = 30;

	/**
	 * Null when the scheduler had no URL yet; run then returns before touching the store.
	 */
	private final String serverUrl;
	private final IArtisanService service;

	public AnalyticsUploader(String serverUrl, IArtisanService service) {
		this.serverUrl = serverUrl;
		this.service = service;
	}

	@Override
	public final void run() {
		// submitDispatch before the scheduler was started has no URL to post to.
		if (this.serverUrl == null) {
			ArtisanDebug.d("No analytics server URL yet, dispatch skipped");
			return;
		}

		// The list is read once and serves both as the payload and as the exact set deleted
		// afterwards.
		AnalyticsStore store = this.service.getAnalyticsManager().getDatabase();
		List<AnalyticsEvent> events = store.getAllEvents();

		try {
			AnalyticsUploadBody upload = new AnalyticsUploadBody(this.service, events);

			// One future is both the success and the error listener, so get either returns the
			// header value or throws with the failure.
			RequestFuture<String> future = RequestFuture.newFuture();
			PlaylistRequest request = new PlaylistRequest(this.serverUrl, future, future);
			request.setBodyContentType("application/json; charset=utf-8");
			request.setBody(JsonConfig.getMapper().writeValueAsBytes(upload));
			// A POST must reach the server each time, never be answered from the cache.
			request.setShouldCache(false);
			future.setRequest(request);
			this.service.getRequestQueue().add(request);

			// Blocks the calling thread until the reply, an error or the 30-second timeout. A
			// timeout throws and skips the deletion.
			String playlistUrl = future.get(UPLOAD_TIMEOUT_SECONDS, TimeUnit.SECONDS);
			ArtisanDebug.d(String.format("Dispatched %d analytics events to %s", events.size(), this.serverUrl));

			// Only what was read above is removed; events recorded meanwhile wait for the next
			// dispatch.
			store.deleteEvents(events);

			// An absent or blank header leaves the playlist manager untouched.
			if (playlistUrl != null && playlistUrl.trim().length() > 0) {
				this.service.getPlaylistManager().removePlaylist(playlistUrl);
			}
		} catch (Exception e) {
			// The events stay stored and go with the next dispatch.
			ArtisanDebug.e("Analytics dispatch to " + this.serverUrl + " failed", e);
		}
	}

	/**
	 * The upload body: the common app_id / auth_token / version / "t" fields, the device id and the
	 * events.
	 */
	@JsonIgnoreProperties(ignoreUnknown = true)
	public static final class AnalyticsUploadBody extends ArtisanAPIJsonUploadBody {

		@JsonProperty("device_id")
		private String deviceId;

		@JsonProperty("events")
		private List<Map<String, Object>> events;

		/**
		 * The base constructor reads the app id, auth token and SDK version from the service, so
		 * its configuration and state must already exist.
		 */
		public AnalyticsUploadBody(IArtisanService service, List<AnalyticsEvent> events) {
			super(service.getConfiguration().getAppId(), service.getState().getAuthToken(),
					service.getConfiguration().getSdkVersion());
			this.deviceId = service.getSystemInfo().getDeviceId();
			this.events = new ArrayList<Map<String, Object>>();
			for (AnalyticsEvent event : events) {
				this.events.add(toMap(event));
			}
		}

		private static Map<String, Object> toMap(AnalyticsEvent event) {
			// LinkedHashMap keeps insertion order, so the JSON keys come out in the order written
			// here.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			Session session = event.getSession();
			// An event without a session puts null under both session keys instead of failing.
			map.put("session_id", session == null ? null : session.getSessionId());
			map.put("session_created_date", session == null ? null : session.getCreatedDate());
			map.put("timestamp", event.getTimestamp());
			map.put("category", event.getCategory());
			map.put("action", event.getAction());
			map.put("control_event", event.getControlEvent());
			map.put("control", event.getControl());
			map.put("label", event.getLabel());
			map.put("type", event.getType());
			map.put("location", event.getLocation());

			List<Map<String, Object>> variables = new ArrayList<Map<String, Object>>();
			// A null variable list becomes an empty array, so every event carries a variables key.
			if (event.getVariables() != null) {
				for (AnalyticsVariable variable : event.getVariables()) {
					Map<String, Object> var = new LinkedHashMap<String, Object>();
					var.put("name", variable.getName());
					var.put("value", variable.getValue());
					var.put("scope", variable.getScope());
					var.put("type", variable.getType());
					var.put("source", variable.getSource());
					var.put("tag", variable.isTag());
					variables.add(var);
				}
			}
			map.put("variables", variables);
			return map;
		}
	}
}
