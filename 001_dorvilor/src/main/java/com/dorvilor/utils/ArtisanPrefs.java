/*
 * Stores and reads strings in one private shared-preferences file, keeping the application context
 * so any passed context works.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.SharedPreferences;

/** Preferences permanently stored here for some constants. */
public final class ArtisanPrefs {

	private Context context;

	public ArtisanPrefs(Context mContext) {
		context = mContext.getApplicationContext();
	}

	// Shared Preference object.
	private SharedPreferences getPrefs() {
		return context.getSharedPreferences("ArtisanShrdPrefs", Context.MODE_PRIVATE);
	}

	public final void putString(final String key, final String value) {
		// commit writes synchronously before returning.
		getPrefs().edit().putString(key, value).commit();
	}

	public final String getString(String key) {
		// Returns null when the key was never stored.
		return getPrefs().getString(key, null);
	}
}
