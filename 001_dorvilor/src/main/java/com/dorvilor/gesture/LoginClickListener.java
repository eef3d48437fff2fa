package com.dorvilor.gesture;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.WindowManager;
import android.widget.EditText;

import com.dorvilor.auth.LoginManager;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.utils.ArtisanDebug;

import org.apache.http.HttpResponse;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles the login dialog's OK button. Success connects the managers; failure shows an error with
 * a retry option.
 */
public final class LoginClickListener implements OnClickListener {

	ProgressDialog dialog;
	Context context;
	ArtisanBoundActivity activity;
	private EditText usernameField;
	private EditText passwordField;
	
	public LoginClickListener(ArtisanBoundActivity activity, Context c,EditText usernameField,EditText passwordField) {
		this.activity = activity;
		context = c;
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
	}
	public final void onClick(final DialogInterface dialogInterface, int arg1) {
		// Shown before the request starts and cancelled in the callback.
		dialog.show();
		
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		
		LoginManager loginManager = new LoginManager();
		
		loginManager.login(username, password, activity, new LoginManager.LoginCallback() {
			
			@Override
			public void onLoginResult(JSONObject json, HttpResponse response) {

				SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
				SharedPreferences.Editor editor = preferences.edit();
				// Saved whether or not the login succeeds, so the next dialog is prefilled.
				editor.putString("ARloginUsername", username);
				editor.commit();

				int statusCode = 0;
				// Dismissing throws IllegalArgumentException if the window is already gone; it is
				// ignored so the result is still handled.
				try {
					dialog.cancel();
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
					activity.getArtisanService().registerCanvasManagerReceiver();
					activity.getArtisanService().getCanvasManager().onAuthenticated();
					activity.getArtisanService().getCanvasManager().connect();
					activity.getArtisanService().getPlaylistManager().onAuthenticated();
				} else {
					ArtisanDebug.e("", "Artisan Authentication failed");
					String message = null;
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
					AlertDialog.Builder builder = new AlertDialog.Builder(context);
					builder.setTitle("Error");
					final String messageToDisplay = message;
					builder.setMessage(messageToDisplay);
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
							GestureListener gestureListener = new GestureListener(activity);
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
		});
	}
}
