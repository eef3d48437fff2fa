package com.dorvilor.incodeapi;

import android.text.TextUtils;

import com.dorvilor.annotation.JsonIgnore;
import com.dorvilor.annotation.JsonIgnoreProperties;
import com.dorvilor.annotation.JsonProperty;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An InCode Experiment initialised in user code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Experiment {

	@JsonProperty(
	value = "name"
	)
	
	private final String experimentName;
	@JsonProperty(
	value = "description"
	)
	private final String description;
	@JsonProperty(
	value = "defaultVariant"
	)
	
	private String defaultVariant;
	@JsonProperty(
	value = "variants"
	)
	
	private List<String> variants;
	/**
	 * Runtime state set while the experiment runs; kept out of JSON, which carries only name,
	 * description, default and variants.
	 */
	@JsonIgnore
	private String currentVariant;
	@JsonIgnore
	private boolean isRunning;
	@JsonIgnore
	private Date startDate;
	@JsonIgnore
	private Date endDate;
	@JsonIgnore
	private String variationId;
	@JsonIgnore
	private String publishedValue;


	/**
	 * Gets the published value
	 * @return
	 *  the published value as a string
	 */
	public String getPublishedValue() {
		return publishedValue;
	}

	/**
	 * Set the current published value
	 * @param publishedValue
	 * 	the published value
	 */
	public void setPublishedValue(String publishedValue) {
		this.publishedValue = publishedValue;
	}

	public Experiment(String name) {
		// Description defaults to the empty string.
		this(name,"");
	}

	public Experiment(String name, String experimentDescription) {
		experimentName = name;
		description = experimentDescription;
		defaultVariant = "";
		currentVariant = "";
		isRunning = false;
		variants =	new ArrayList<String>();
	}

	/**
	 * The first variant added becomes the default even when isDefaultVariant is false; a later
	 * variant flagged as default replaces it. A duplicate is only logged, so its flag never
	 * changes the default.
	 */
	public void addVariant(String variant, boolean isDefaultVariant) {
		if (variants.contains(variant)){
			String msg = String.format("Attempt to add duplicate Variant: %s for Experiment: %s",variant,experimentName);
			ArtisanDebug.i(msg);
			return;
		}

		if (isDefaultVariant || variants.isEmpty()) {
			defaultVariant = variant;
		}
		variants.add(variant);
	}

	/**
	 * Are we using this variant in the current InCode experiment
	 * @param variant
	 * 	(string - variant tested for)
	 * @return
	 *  true if the provided variant is the currently selected variant in  InCode experiment
	 */
	public boolean isCurrentVariant(String variant) {
		// Unknown variants always give false and log an error. A known variant is compared against
		// getCurrentVariant, so a published value also counts when stopped.
		if (variants.contains(variant)) {
			return getCurrentVariant().equals(variant);
		}
		ArtisanDebug.e("",
				String.format("Attempt to check if non existent variant %s is the current variant for experiment %s ", variant, experimentName));

		return false;
	}

	/**
	 * An empty or null variationText falls back to the default variant. The experiment counts as
	 * running only if the resolved variant is non-empty, so with no variants and no text it stays
	 * stopped.
	 */
	public void startExperiment(String variationText) {

		if (TextUtils.isEmpty(variationText)) {
			currentVariant = defaultVariant;
		}
		else {
			currentVariant	=	variationText;
		}
		if (TextUtils.isEmpty(currentVariant)) {
			isRunning =	false;
		}
		else {
			isRunning =	true;
		}
	}

	/**
	 * currentVariant is reset, but while stopped getCurrentVariant ignores it anyway.
	 */
	public void stopExperiment() {
		currentVariant = defaultVariant;
		isRunning	=	false;
	}

	/**
	 * Get the default variant
	 * @return
	 * default variant as string
	 */
	public String getDefaultVariant(){
		return defaultVariant;
	}

	/**
	 * Indicates if this experiment is running
	 * @return
	 * true if the experiment is running
	 */
	public boolean isRunning(){
		return isRunning;
	}

	/**
	 * Get all of the variants in the experiment
	 * @return
	 * List of variants
	 */
	public List<String> getVariants(){
		return variants;
	}


	/**
	 * Gets the experiment name
	 * @return
	 * the experiment name
	 */
	public String getExperimentName() {
		return experimentName;
	}


	/**
	 * Get experiment description
	 * @return
	 * the description
	 */
	public String getDescription() {
		return description;
	}

	/**
	 * Get the current variant value
	 * @return
	 *	the current variant value
	 */
	public String getCurrentVariant() {
		if (isRunning) {
			return currentVariant;
		}
		else {
			if (publishedValue != null) {
				return publishedValue;
			}
			return defaultVariant;
		}
	}

	protected void setStartDate(Date date) {
		startDate = date;
	}

	protected void setEndDate(Date date) {
		endDate = date;
	}

	protected Date getStartDate() {
		return startDate;
	}

	protected Date getEndDate() {
		return endDate;
	}

	protected void setVariationId(String currentVariationId) {
		this.variationId = currentVariationId;
	}

	protected String getVariationId() {
		return variationId;
	}

}
