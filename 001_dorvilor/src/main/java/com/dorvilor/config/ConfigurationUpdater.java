/*
 * Downloads the app's configuration JSON and copies its flags into the service's state and
 * configuration, retrying every ten minutes after a failure. requestUpdate first cancels any
 * pending retry, then, unless recording is paused, queues a Volley GET. ConfigResponseListener
 * applies the flags, and both it (on a parse error) and ConfigErrorListener (on a request error)
 * schedule requestUpdate again through the shared timer field. cancelTimer keeps at most one retry
 * pending.
 */
package com.dorvilor.config;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.state2.ArtisanState;
import com.dorvilor.utils.ArtisanDebug;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is responsible to download the Artisan Configuration 
 *
 */
public final class ConfigurationUpdater {

	/*
	 * Fields
	 */
	private Timer timer;
	private IArtisanService service;

	/*
	 * Constructor
	 */
	public ConfigurationUpdater(IArtisanService service) {
		super();
		this.service = service;
	}
	
	/*
	 * Public Methods
	 */
	/**
	 * Cancels any scheduled update, and it does a new request.
	 */
	public void requestUpdate() {
		// Cancel any previously scheduled update
		cancelTimer();
		
		// The paused flag is set from "permanently_disabled" below, so once the server reports
		// true, neither requests nor retries are made.
		if (!this.service.getState().isRecordingPaused()) {
			ArtisanConfiguration configuration = this.service.getConfiguration();
			String relative="/api/";
			
			// With base URL B and app id "1", this gives B/api/2/apps/1/configuration.
			String requestUrl = configuration.buildApiUrl(relative) + "2/apps/" + configuration.getAppId() + "/configuration";

			// Creating a new request
			JsonObjectRequest jsonObjReq = new JsonObjectRequest(Request.Method.GET, requestUrl, (JSONObject) null, new ConfigResponseListener(), new ConfigErrorListener());

			// making the request
			this.service.getRequestQueue().add(jsonObjReq);
			
		} else {
			ArtisanDebug.d("", "Configuration update not requested due to permanent disabled property in ArtisanConfiguration");
		}
	}

	public final class ConfigResponseListener implements Response.Listener<JSONObject> {

		@Override
		public void onResponse(JSONObject response) {
			ArtisanState systemState = service.getState();

			try {
				// getBoolean throws when a key is missing or not a boolean; setters already run
				// keep their values, the remaining ones are skipped and a retry is scheduled.
				systemState.setRecordingAllowed(response.getBoolean("active"));
				systemState.setGestureOverride(response.getBoolean("enable_gesture"));
				systemState.setRecordingPaused(response.getBoolean("permanently_disabled"));
				service.getConfiguration().setAnalyticsAlwaysOn(response.getBoolean("analytics_always_on"));
				// analytics stops, or starts, with the flags just taken
				service.getAnalyticsManager().onConfigurationUpdated();
			} catch (JSONException e1) {
				ArtisanDebug.e("There was an error parsing Artisan Configuration: " + response.toString());


                // Any earlier timer is cancelled first so two retries never run side by side.
                cancelTimer();
				
				// Request another update in 10 minutes
				int delay = 10;
				timer = new Timer();
				// The delay is 10 * 60 * 1000 = 600000 ms; the Timer runs requestUpdate on its own
				// background thread.
				timer.schedule(new TimerTask() {
					@Override
					public void run() {
						requestUpdate();
					}
				}, delay * 60 * 1000);

				String message = String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", delay);
				ArtisanDebug.d("", message);		
			}

		}
	}

	public final class ConfigErrorListener implements Response.ErrorListener {
		@Override
		public void onErrorResponse(VolleyError error) {
			// Any Volley failure, such as a network error or an error status, ends here.
			ArtisanDebug.e("Error downloading  Artisan Configuration: " + error.getMessage());

        	// The same single-retry rule as in the response listener.
        	cancelTimer();        	
			
			// Request another update in 10 minutes
			int delay = 10;
			timer = new Timer();
			timer.schedule(new TimerTask() {
				@Override
				public void run() {
					requestUpdate();
				}
			}, delay * 60 * 1000);
			String message = String.format("Artisan configuration download operation scheduled, next download will start aftr %d minutes", delay);
			ArtisanDebug.d("", message);
		}
	}

	/*
	 * Private & Helpers
	 */
	private void cancelTimer() {
		if (timer != null) {
			timer.cancel();
			// Clearing the field lets requestUpdate and the listeners tell that no retry is
			// pending.
			timer = null;
		}
	}


}
