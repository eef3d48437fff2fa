/*
 * Gives service code a one-call login that passes the credentials to a new LoginManager. The
 * outcome reaches the caller only through the LoginAttempt callback.
 */
package com.dorvilor.auth;

import com.dorvilor.services.IArtisanService;

/**
 * Login through a service rather than an activity.
 */
public final class AuthUtils {

	/**
	 * Private, so the class offers only its static helper.
	 */
	private AuthUtils() {
	}

	/**
	 * Logs in with {@link LoginManager} (POST /api/2/tokens.json with email, password and app id);
	 * the attempt handles the result. That request has no field for the artisan user name or the
	 * login option, so they are not sent.
	 */
	public static void login(String username, String password, String artisanUsername, String loginOption,
			IArtisanService service, LoginAttempt attempt) {
		new LoginManager().login(username, password, service, attempt);
	}
}
