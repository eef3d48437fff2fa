/*
 * Holds one experiment record that Jackson binds from JSON, giving its name and id plus the id and
 * name of its nested current variation. Unknown JSON keys are ignored, so extra fields in the
 * payload do not make binding fail. Equality and hashing both use the same four fields, so two
 * records parsed from identical JSON compare equal and hash alike.
 */
package com.dorvilor.incodeapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Experiment details read from JSON
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ExperimentDetails {

	@JsonProperty(value = "name")
	private String experimentName;
	@JsonProperty(value = "id")
	private String experimentId;
	@JsonProperty(value = "type")
	private String experimentType;
	/**
	 * Nested object that stays null when the JSON has no current_variation key; the variation
	 * getters below then return null.
	 */
	@JsonProperty(value = "current_variation")
	private VariationDetails variationDetails;

	/**
	 * Jackson uses this no-arg constructor to create the object before filling the annotated
	 * fields; being protected, only subclasses and same-package code can create empty instances.
	 */
	protected ExperimentDetails()
	{

	}

	public String getExperimentName() {
		return experimentName;
	}

	public String getExperimentId() {
		return experimentId;
	}

	/**
	 * Reads through the nested current_variation object, null when there is none; toString
	 * relies on it too.
	 */
	public String getCurrentVariationId() {
		return variationDetails == null ? null : variationDetails.getId();
	}

	public String getCurrentVariationName() {
		return variationDetails == null ? null : variationDetails.getName();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("ExperimentDetails [");
		s.append(String.format("experimentName=%s, ", experimentName));
		s.append(String.format("experimentId=%s, ", experimentId));
		s.append(String.format("experimentType=%s, ", experimentType));
		s.append(String.format("variationId=%s, ", getCurrentVariationId()));
		s.append(String.format("variationName=%s]", getCurrentVariationName()));
		return s.toString();
	}

	@Override
	public int hashCode() {
		// Folds id, name, type and variation with multiplier 31, with null counting as 0; if all
		// four are null the result goes 1, 31, 961, 29791, 923521.
		final int prime = 31;
		int result = 1;
		result = prime * result
				+ ((experimentId == null) ? 0 : experimentId.hashCode());
		result = prime * result
				+ ((experimentName == null) ? 0 : experimentName.hashCode());
		result = prime * result
				+ ((experimentType == null) ? 0 : experimentType.hashCode());
		result = prime * result
				+ ((variationDetails == null) ? 0 : variationDetails.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		// Uses instanceof rather than a class comparison, so a subclass instance with equal fields
		// also compares equal.
		if (!(obj instanceof ExperimentDetails))
			return false;
		ExperimentDetails other = (ExperimentDetails) obj;
		if (experimentId == null) {
			if (other.experimentId != null)
				return false;
		} else if (!experimentId.equals(other.experimentId))
			return false;
		if (experimentName == null) {
			if (other.experimentName != null)
				return false;
		} else if (!experimentName.equals(other.experimentName))
			return false;
		if (experimentType == null) {
			if (other.experimentType != null)
				return false;
		} else if (!experimentType.equals(other.experimentType))
			return false;
		if (variationDetails == null) {
			if (other.variationDetails != null)
				return false;
		} else if (!variationDetails.equals(other.variationDetails))
			return false;
		return true;
	}
	
	
}
