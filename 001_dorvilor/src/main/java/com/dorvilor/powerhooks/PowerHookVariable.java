/*
 * Holds a powerhook variable's default, published and experimental string values plus its friendly
 * name, and returns the one in effect from the inherited schedule. getCurrentValue gives the
 * experimental value while the experiment runs. Otherwise it gives the published value, or the
 * default when published is null, and it posts an experiment started or stopped event on each
 * call. PowerHookManager stores registered instances and replaces them with server instances after
 * carrying over the default and the name.
 */
package com.dorvilor.powerhooks;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.dorvilor.utils.ObjectUtils;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Model class for PowerHookVariable
 * See Powerhook Block for explanation of selected fields.
 */

@JsonIgnoreProperties(ignoreUnknown=true)
public class PowerHookVariable extends PowerHook {
	
	@JsonProperty("default_value")
	private String defaultValue;
	
	@JsonProperty("friendly_name")
	private String friendlyName;
	
	@JsonProperty("exp_value")
	private String experimentalValue;

	@JsonProperty("value")
	private String publishedValue;

    /**
     * Jackson uses this constructor. Because every string starts empty, JSON without "value"
     * leaves publishedValue empty rather than null, and getCurrentValue then returns the empty
     * string instead of the default.
     */
    public PowerHookVariable() {
        super();
        defaultValue = new String();
        friendlyName = new String();
		experimentalValue = new String();
		publishedValue = new String();
    }
	
	/**
	 * Experimental and published values stay null and start and end are null, so isRunning is
	 * false and getCurrentValue falls through to the default.
	 */
	public PowerHookVariable(String friendlyName, String defaultValue) {
		this.friendlyName = friendlyName;
		this.defaultValue = defaultValue;
	}


	public String getPublishedValue() {
		return publishedValue;
	}

	public void setPublishedValue(String publishedValue) {
		this.publishedValue = publishedValue;
	}

	public String getDefaultValue() {
		return defaultValue;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

    @JsonIgnore
	public String getCurrentValue() {
		String result;

		// Example: with start 10:00 UTC, end 12:00 UTC and now 11:00, the experimental value is
		// returned. At 12:00 exactly or later, the published value is returned, or the default if
		// published is null.
		if (this.isRunning()) {
            EventBus.post(new ArtisanExperimentStarted(getVariationId()));
			result = this.experimentalValue;
		}
		else {
            EventBus.post(new ArtisanExperimentStopped(getVariationId()));
			if (this.publishedValue != null) {
				result = this.publishedValue;
			}
			else {
				result = this.defaultValue;
			}
		}
		
		return result;
	}

	public String getExperimentalValue() {
		return experimentalValue;
	}

	public void setDefaultValue(String defaultValue) {
		this.defaultValue = defaultValue;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setExperimentalValue(String experimentalValue) {
		this.experimentalValue = experimentalValue;
	}

    @Override
    public boolean equals(Object o) {
        // Compares the schedule, the variation id and all four values. The experiment name is not
        // compared. The dates and the experimental and published values may be null.
        if (!(o instanceof PowerHookVariable)) {
            return false;
        }
        PowerHookVariable variable = (PowerHookVariable)o;

        boolean valid = (ObjectUtils.areEqual(this.start, variable.getStart()) && ObjectUtils.areEqual(this.end, variable.getEnd()) && this.getVariationId().equals(variable.getVariationId()));
        // defaultValue, friendlyName and variationId are dereferenced on this object, so they must
        // be non-null here.
        valid &= (this.defaultValue.equals(variable.getDefaultValue()) && this.friendlyName.equals(variable.getFriendlyName()));
        valid &= (ObjectUtils.areEqual(this.experimentalValue, variable.getExperimentalValue()) && ObjectUtils.areEqual(this.publishedValue, variable.getPublishedValue()));

        return valid;
    }

    @Override
    public int hashCode() {
        // Covers the four values, which equals compares too, so equal variables hash alike.
        int result = 53;
        result = 37 * result + (this.friendlyName == null      ? 0 : this.friendlyName.hashCode());
        result = 37 * result + (this.defaultValue == null      ? 0 : this.defaultValue.hashCode());
        result = 37 * result + (this.publishedValue == null    ? 0 : this.publishedValue.hashCode());
        result = 37 * result + (this.experimentalValue == null ? 0 : this.experimentalValue.hashCode());

        return result;
    }
}
