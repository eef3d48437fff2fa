/*
 * Handles the server's reply to a login started from the login dialog, acting as the LoginManager
 * callback. The constructor captures the context, the dialog, its progress listener and the
 * service. onLoginResult then saves the typed user name, takes down the login UI and decides
 * success from the HTTP status alone. On success it sets up the service's canvas manager and
 * clears the playlists; on failure it shows an error dialog. The Try Again button builds a new
 * GestureListener, so a retry goes back through the same login dialog.
 */
package com.dorvilor.auth;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;

import com.dorvilor.gesture.GestureListener;
import com.dorvilor.gesture.LoginClickListener;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The result of one login from the login dialog: saves the user name, closes the progress and the
 * dialog, and on HTTP 200 starts the canvas and the playlists; otherwise shows the error with a
 * "Try Again" that reopens the dialog.
 */
public final class LoginAttempt implements LoginManager.LoginCallback {

	/**
	 * Used for the preferences and as the owner of the error dialog, so it must be able to host a
	 * window.
	 */
	private final Context context;
	/**
	 * The login dialog's click listener; only its progress indicator is touched here.
	 */
	private final LoginClickListener listener;
	private final DialogInterface dialogInterface;
	private final String username;
	private final IArtisanService service;

	public LoginAttempt(Context context, LoginClickListener listener, DialogInterface dialogInterface,
			String username, IArtisanService service) {
		this.context = context;
		this.listener = listener;
		this.dialogInterface = dialogInterface;
		this.username = username;
		this.service = service;
	}

	@Override
	public void onLoginResult(JSONObject json, HttpResponse response) {

		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = preferences.edit();
		// Saved whether or not the login succeeds, so the next dialog is prefilled.
		editor.putString("ARloginUsername", username);
		editor.commit();

		// Keeps 0 when there is no response, so the 200 check below fails.
		int statusCode = 0;
		// Dismissing throws IllegalArgumentException if the window is already gone; it is
		// ignored so the result is still handled.
		try {
			listener.dismissProgress();
			dialogInterface.dismiss();
		} catch (IllegalArgumentException e) {
		}
		boolean success = false;
		// A null response counts as failure, and only status 200 succeeds.
		if (response != null) {
			statusCode = response.getStatusLine().getStatusCode();
			if (statusCode == 200) {
				success = true;
			}
		}				
		if (success) {
			ArtisanDebug.d("", "Artisan Authentication success");
			// This runs only on success: the canvas receiver is registered, screenshots are sent
			// and cached playlists are dropped. A failed login leaves the service as it was.
			service.registerCanvasManagerReceiver();
			service.getCanvasManager().sendToolsScreenshot();
			service.getCanvasManager().captureScreenshotDelayed();
			service.getPlaylistManager().clearPlaylists();
		} else {
			ArtisanDebug.e("", "Artisan Authentication failed");
			String message = null;
			// Example: a body {"message":"Bad password"} gives "Unable to sign you in: Bad
			// password". A null body, or one without that key, gives the generic text below.
			if(json != null) {
				try {
					// A missing "message" field throws JSONException and falls through to
					// the generic text.
					message = String.format("Unable to sign you in: %s", json.getString("message"));
				} catch(JSONException exception) {
					message = null;
				}
			}

			if(message == null) {
				message = "There was an error logging into Artisan. Please try again.";
			}
			// Built on the same context as the login dialog.
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle("Error");
			builder.setMessage(message);
			// Ok only closes the error; no retry happens.
			builder.setPositiveButton("Ok", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			});

			builder.setNeutralButton("Try Again", new OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					// A new listener is built only to reuse its dialog.
					GestureListener gestureListener = new GestureListener(service);
					gestureListener.showLoginDialog(context);
				}
			});
			// BadTokenException means the context's window is no longer valid, and the
			// error dialog is skipped.
			try {
				builder.show();
			} catch (WindowManager.BadTokenException e) {

			}
			
		}				
	}
}
