package com.dorvilor.configuration.model;

import com.dorvilor.json.JsonField;
import com.dorvilor.json.JsonType;

import java.util.HashMap;

/**
 * Configuration instance, mapped to JSON through its field annotations.
 */
@JsonType(serializeNullObjects = true)
public class Configuration {
	@JsonField(name = "active")
	private boolean active;
	@JsonField(name = "permanently_disabled")
	private boolean permanentlyDisabled;
	/**
	 * The JSON key design_mode maps to enableArtisanGesture.
	 */
	@JsonField(name = "design_mode")
	private boolean enableArtisanGesture;
	@JsonField(name = "analytics_always_on")
	private boolean analyticsAlwaysOn;
	@JsonField(name = "user_defined")
	private HashMap<String, Object> userDefined;

	/**
	 * active defaults to true. The other booleans default to false and userDefined to null.
	 */
	public Configuration() {
		this.active = true;
	}

	@Override
	public String toString() {
		return "Playlist Config - AnalyticsAlwaysOn: "
				+ this.analyticsAlwaysOn + " EnableArtisanGesture: "
				+ this.enableArtisanGesture + " PermanentyDisabled: "
				+ this.permanentlyDisabled + " UserDefined: "
				+ this.userDefined;
	}
}
