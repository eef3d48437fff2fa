/*
 * Carries a few flags and a user-defined map that Jackson fills from the JSON keys named in the
 * annotations. toString builds a one-line summary for logs.
 */
package com.dorvilor.configuration.model;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;

/**
 * Configuration instance, mapped to JSON through its field annotations.
 */
public class Configuration {
	@JsonProperty("active")
	private boolean active;
	@JsonProperty("permanently_disabled")
	private boolean permanentlyDisabled;
	@JsonProperty("design_mode")
	private boolean enableArtisanGesture;
	@JsonProperty("analytics_always_on")
	private boolean analyticsAlwaysOn;
	@JsonProperty("user_defined")
	private HashMap<String, Object> userDefined;

	/**
	 * active starts true, so a JSON document without the active key leaves it on. The other
	 * booleans default to false and userDefined to null.
	 */
	public Configuration() {
		this.active = true;
	}

	@Override
	public String toString() {
		// The summary leaves out active.
		return "Playlist Config - AnalyticsAlwaysOn: "
				+ this.analyticsAlwaysOn + " EnableArtisanGesture: "
				+ this.enableArtisanGesture + " PermanentyDisabled: "
				+ this.permanentlyDisabled + " UserDefined: "
				+ this.userDefined;
	}
}
