/*
 * Holds the id and name that Jackson binds from a variation's JSON, skipping unknown keys, and
 * gives the class value equality on those two fields, with null treated as a value.
 */
package com.dorvilor.incodeapi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * The current variation of an experiment, read from the "current_variation" object of its JSON
 * details.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class VariationDetails {

	@JsonProperty(value = "id")
	private String id;
	@JsonProperty(value = "name")
	private String name;

	protected VariationDetails()
	{

	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * ExperimentDetails compares and hashes its variation by these, so both use id and name.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		// With both fields null the result is 31 * (31 * 1 + 0) + 0 = 961, and equal objects
		// always hash equal.
		int result = 1;
		result = prime * result + ((id == null) ? 0 : id.hashCode());
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!(obj instanceof VariationDetails))
			return false;
		VariationDetails other = (VariationDetails) obj;
		return (id == null ? other.id == null : id.equals(other.id))
				&& (name == null ? other.name == null : name.equals(other.name));
	}
}
