/*
 * Holds one in-code experiment value bound from JSON: the variant shown while the experiment runs,
 * the published value used otherwise, its variation id, and its start and end dates.
 * getActiveValue chooses between the two values at call time. equals and hashCode both cover all
 * five fields.
 */
package com.dorvilor.playlist.model;

import com.dorvilor.incodeapi.ArtisanExperimentManager;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Date;

/**
 * An entry used in an experiment for in code activation.
 * 
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class ArtisanPlaylistInCodeEntry {
	@JsonProperty("value")
	private String variant;
	@JsonProperty("published_value")
	private String publishedValue;
	@JsonProperty("variation_id")
	private String variationId;
	@JsonProperty("start_date")
	private Date startDate;
	@JsonProperty("end_date")
	private Date endDate;

	/**
	 * Returns the variant value while the experiment is running, otherwise
	 * the published value.
	 */
	public final String getActiveValue() {
		// The check uses the current UTC time on every call, so the same entry switches from
		// variant to published value once the end date passes, without being reloaded.
		if (ArtisanExperimentManager.isRunning(ArtisanExperimentManager
				.getNowUTC(), this.startDate, this.endDate)) {
			return this.variant;
		} else {
			return this.publishedValue;
		}
	}

	public final String getPublishedValue() {
		return this.publishedValue;
	}

	public final String getVariationId() {
		return this.variationId;
	}

	public final Date getStartDate() {
		return startDate;
	}

	public final Date getEndDate() {
		return endDate;
	}

	@Override
	public boolean equals(Object object) {
		if (object == null) {
			return false;
		}
		if (object == this) {
			return true;
		}
		if (!(object instanceof ArtisanPlaylistInCodeEntry)) {
			return false;
		}
		ArtisanPlaylistInCodeEntry other = (ArtisanPlaylistInCodeEntry) object;
		// Dates compare through Date.equals, that is, by the exact millisecond instant.
		boolean inCodeValueEqual = valuesEqual(this.variant, other.variant);
		boolean inCodeIdEqual = valuesEqual(this.variationId, other
				.getVariationId());
		boolean startDateEqual = valuesEqual(this.startDate, other
				.getStartDate());
		boolean endDateEqual = valuesEqual(this.endDate, other.getEndDate());
		boolean publishedValEqual = valuesEqual(this.publishedValue, other
				.getPublishedValue());
		if (inCodeValueEqual && inCodeIdEqual && startDateEqual
				&& endDateEqual && publishedValEqual) {
			return true;
		}
		return false;
	}

	/**
	 * Both null gives true and exactly one null gives false. For example, valuesEqual(null, "a")
	 * is false, and valuesEqual("a", null) is false because "a".equals(null) is false.
	 */
	private static boolean valuesEqual(Object one, Object two) {
		if ((one == null && two == null)
				|| (one != null && one.equals(two))) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Mixes the same five fields as equals, each null contributing 0, so equal entries get
		// equal hashes.
		int result = 1961 + ((this.variationId == null) ? 0 : this.variationId
				.hashCode());
		result = 37 * result + ((this.variant == null) ? 0 : this.variant
				.hashCode());
		result = 37 * result + ((this.startDate == null) ? 0 : this.startDate
				.hashCode());
		result = 37 * result + ((this.endDate == null) ? 0 : this.endDate
				.hashCode());
		result = 37 * result + ((this.publishedValue == null) ? 0
				: this.publishedValue.hashCode());
		return result;
	}

}
