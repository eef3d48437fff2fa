package com.dorvilor.gesture;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.EditText;

import com.dorvilor.auth.AuthUtils;
import com.dorvilor.auth.LoginAttempt;
import com.dorvilor.auth.LoginDialog;
import com.dorvilor.services.IArtisanService;

/**
 * A click listener for {@link LoginDialog}
 */
public final class LoginClickListener implements DialogInterface.OnClickListener {

  final IArtisanService service;
  private final EditText usernameField;
  private final EditText passwordField;
  private final EditText extraField;
  final Context context;
  private LoginDialog.LoginCallback callback;
  final ProgressDialog progressDialog;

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
    progressDialog = new ProgressDialog(context);
    progressDialog.setMessage("Loading...");
  }


  @Override
  public final void onClick(DialogInterface dialog, int which) {
    // Progress is shown before the login call. This listener is handed to LoginAttempt, which
    // gives it a way to reach dismissProgress.
    progressDialog.show();
    String username = usernameField.getText().toString();
    String password = passwordField.getText().toString();
    // An empty string, not null, is sent when there is no extra field.
    String artisanUsername = "";
    if(null!=extraField)
      artisanUsername = extraField.getText().toString();
    // The login option comes from the callback, so the callback must not be null when a click
    // happens.
    AuthUtils.login(username,
                                     password,
                                     artisanUsername,
                                     callback.getLoginOption(),
                                     service,
                                     new LoginAttempt(context, this, dialog, username, service));
  }

  public final void dismissProgress() {
    progressDialog.cancel();
  }
}
