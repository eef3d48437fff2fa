package com.dorvilor.gesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.widget.EditText;

import com.dorvilor.auth.AuthUtils;
import com.dorvilor.auth.LoginAttempt;
import com.dorvilor.auth.LoginDialog;
import com.dorvilor.auth.LoginManager;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.IArtisanService;

/**
 * Handles the login dialog's OK button. Success connects the managers; failure shows an error with
 * a retry option (see {@link LoginAttempt}). A click listener for {@link LoginDialog} too.
 */
public final class LoginClickListener implements OnClickListener {

	ProgressDialog dialog;
	Context context;
	ArtisanBoundActivity activity;
	private EditText usernameField;
	private EditText passwordField;
	IArtisanService service;
	private EditText extraField;
	private LoginDialog.LoginCallback callback;
	
	public LoginClickListener(ArtisanBoundActivity activity, Context context,EditText usernameField,EditText passwordField) {
		this.activity = activity;
		this.context = context;
		this.usernameField = usernameField;
		this.passwordField = passwordField;
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
	}

	/**
	 * LoginClickListener constructor
	 * @param artisanService - will be used to make the login call
	 * @param context used to instantiate a {@link ProgressDialog} to display whenever the button is clicked.
	 * @param username field holding the username
	 * @param password field holding the password
	 * @param extraField optional field holding the artisan username, may be null
	 * @param callback supplies the extra login value
	 */
	public LoginClickListener(IArtisanService artisanService,
	                          Context context,
	                          EditText username,
	                          EditText password,
	                          EditText extraField,
	                          LoginDialog.LoginCallback callback) {
		service = artisanService;
		this.context = context;
		usernameField = username;
		passwordField = password;
		this.extraField = extraField;
		this.callback = callback;
		// Made once, so every click shows the same dialog that dismissProgress cancels.
		dialog = new ProgressDialog(context);
		dialog.setMessage("Loading...");
	}

	public final void onClick(final DialogInterface dialogInterface, int which) {
		// Shown before the request starts and cancelled in the callback.
		dialog.show();
		
		final String username = usernameField.getText().toString();
		final String password = passwordField.getText().toString();
		
		// Built from a service with a callback (LoginDialog), the login goes through AuthUtils.
		// Progress is shown before the login call. This listener is handed to LoginAttempt, which
		// gives it a way to reach dismissProgress.
		if (service != null && callback != null) {
			// An empty string, not null, is sent when there is no extra field.
			String artisanUsername = "";
			if(null!=extraField)
				artisanUsername = extraField.getText().toString();
			// The login option comes from the callback.
			AuthUtils.login(username,
			                password,
			                artisanUsername,
			                callback.getLoginOption(),
			                service,
			                new LoginAttempt(context, this, dialogInterface, username, service));
			return;
		}

		LoginManager loginManager = new LoginManager();
		
		loginManager.login(username, password, activity,
				new LoginAttempt(context, this, dialogInterface, username, activity.getArtisanService()));
	}

	public final void dismissProgress() {
		dialog.cancel();
	}
}
