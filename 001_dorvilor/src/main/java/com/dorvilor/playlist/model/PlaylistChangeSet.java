/*
 * Holds one view's property changes, keyed by property name, together with an uploaded url, as
 * bound from JSON. merge folds another change set's properties into this one. equals treats a
 * missing property map as an empty one.
 */
package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.HashMap;
import java.util.Map;

/**
 * Representation of an individual change set for a view.
 * 
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistChangeSet {
	@JsonProperty("view_changes")
	private Map<String, PlaylistChangeSetValue> propertyValues;

	@JsonProperty("uploaded_url")
	private String url;

	/**
	 * A fresh empty map is returned when none was bound, so puts into it are lost until
	 * setPropertyValues or merge installs a real map.
	 */
	public final Map<String, PlaylistChangeSetValue> getPropertyValues() {
		if (this.propertyValues == null) {
			return new HashMap<String, PlaylistChangeSetValue>();
		}
		return propertyValues;
	}

	public final void setPropertyValues(
			Map<String, PlaylistChangeSetValue> propertyValues) {
		this.propertyValues = propertyValues;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null) {
			return false;
		}
		if (obj == this) {
			return true;
		}
		if (!(obj instanceof PlaylistChangeSet)) {
			return false;
		}
		PlaylistChangeSet other = (PlaylistChangeSet) obj;
		boolean urlEqual = this.url == null ? other.url == null : this.url
				.equals(other.url);
		// A property absent from other yields null and returns false; combined with the size
		// check, this requires identical key sets.
		for (String k : getPropertyValues().keySet()) {
			PlaylistChangeSetValue thisVal = getPropertyValues().get(k);
			PlaylistChangeSetValue otherVal = other.getPropertyValues().get(k);
			if (!thisVal.equals(otherVal)) {
				return false;
			}
		}
		boolean sizesEqual = getPropertyValues().keySet().size() == other
				.getPropertyValues().keySet().size();
		return urlEqual && sizesEqual;
	}

	@Override
	public int hashCode() {
		int result = 1961 + ((this.url == null) ? 0 : this.url.hashCode());
		result = 37 * result + ((this.propertyValues == null) ? 0
				: this.propertyValues.hashCode());
		return result;
	}

	/**
	 * Incoming values replace same-named ones: {color: red} merged with {color: blue, size: 2}
	 * gives {color: blue, size: 2}. The url is copied only when this set had no map yet. merge
	 * must not be null.
	 */
	public final void merge(PlaylistChangeSet merge) {
		Map<String, PlaylistChangeSetValue> merged = merge.getPropertyValues();
		if (this.propertyValues == null) {
			this.propertyValues = new HashMap<String, PlaylistChangeSetValue>();
			this.url = merge.url;
		}
		this.propertyValues.putAll(merged);
	}
}
