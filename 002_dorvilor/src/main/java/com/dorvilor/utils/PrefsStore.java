/*
 * Reads and writes boolean and string values in one private SharedPreferences file named
 * "ArtisanShrdPrefs". Every instance shares that file, because getPrefs looks it up by the same
 * fixed name on each call.
 */
package com.dorvilor.utils;

import android.content.Context;
import android.content.SharedPreferences;

public final class PrefsStore {

	// Private members
	private Context context;

	/**
	 * Constructor
	 * 
	 * @param context
	 *            Context of Application
	 */
	public PrefsStore(Context context) {

		// Save the context
		this.context = context.getApplicationContext();
	}

	/**
	 * Specify a boolean preference to be saved
	 * 
	 * @param key
	 *            Key of the boolean
	 * @param value
	 *            Boolean value
	 */
	public final void setBoolean(String key, boolean value) {
		// commit() writes before returning, and its success flag is not passed on to the caller.
		getPrefs().edit().putBoolean(key, value).commit();
	}

	/**
	 * Specify a string preference to be saved
	 * 
	 * @param key
	 *            Key of the preference
	 * @param value
	 *            String value to be saved
	 */
	public final void setString(String key, String value) {
		getPrefs().edit().putString(key, value).commit();
	}

	/**
	 * Returns the boolean preference stored
	 * 
	 * @param key
	 *            Key of the boolean
	 * @return True if value not found, else saved value of boolean
	 */
	public final boolean getBoolean(String key) {
		return getPrefs().getBoolean(key, true);
	}

	/**
	 * Returns the string preference stored
	 * 
	 * @param key
	 *            Key of the preference
	 * @param defValue
	 *            Default value to be returned if internal value is not found
	 * @return Saved value of the String
	 */
	public final String getString(String key, String defValue) {
		// Returns defValue when the key is absent; a key holding a non-string value makes
		// SharedPreferences throw ClassCastException.
		return getPrefs().getString(key, defValue);
	}

	/**
	 * Get Shared Preferences
	 * 
	 * @return An instance of SharedPreferences class
	 */
	private SharedPreferences getPrefs() {
		
		// Uses only the application context saved by the constructor, so the store never holds on
		// to the context the caller passed in.
		return context.getSharedPreferences("ArtisanShrdPrefs", Context.MODE_PRIVATE);
	}
}
