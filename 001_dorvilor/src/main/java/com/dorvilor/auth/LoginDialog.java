/*
 * Wraps GestureListener's login dialog so a service can show it from a plain context, without a
 * gesture. The anonymous callback supplies no login option, so AuthUtils receives null for it.
 */
package com.dorvilor.auth;

import android.content.Context;

import com.dorvilor.gesture.GestureListener;
import com.dorvilor.services.IArtisanService;

/**
 * The "Artisan Login" dialog for a service: the same dialog the gesture shows, whose OK button logs
 * in through {@link AuthUtils}.
 */
public final class LoginDialog {

	/**
	 * Supplies the login option that the OK button passes to {@link AuthUtils#login}.
	 */
	public interface LoginCallback {
		String getLoginOption();
	}

	private final Context context;
	private final IArtisanService service;

	public LoginDialog(Context context, IArtisanService service) {
		this.context = context;
		this.service = service;
	}

	/**
	 * Builds a new GestureListener on each call, so nothing is kept between shows.
	 */
	public void show() {
		new GestureListener(service).showLoginDialog(context, new LoginCallback() {
			/**
			 * This dialog offers no login option to choose, so there is none (null).
			 */
			@Override
			public String getLoginOption() {
				return null;
			}
		});
	}
}
