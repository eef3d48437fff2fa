package com.dorvilor.incodeapi;

import android.text.TextUtils;

import com.dorvilor.utils.ArtisanDebug;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * An InCode Experiment initialised in user code.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Experiment {
    @JsonProperty("name")
    private final String experimentName;
    @JsonProperty("description")
    private final String description;
    @JsonProperty("defaultVariant")
    private String defaultVariant;
    @JsonProperty("variants")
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

    /**
     * Consulted only while the experiment is not running; when it is non-null it takes precedence
     * over the default variant.
     */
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
    
    /**
     * The description defaults to an empty string.
     */
    public Experiment(String experimentName) {
        this(experimentName, "");
    }

    public Experiment(String experimentName, String description) {
        this.experimentName = experimentName;
        this.description = description;
        defaultVariant = "";
        currentVariant = "";
        isRunning = false;
        variants = new ArrayList<String>();
    }

    /**
     * Add a {@code Variant} for the {@code Experiment} with the specified name
     * 
     * @param variantName
     *            Name of the Variant to be added
     * @param isDefault
     *            Set {@code true} boolean in-order if it is default Variant
     *            else set {@code false}
     */
    public void addVariant(String variantName, boolean isDefault) {
        // A duplicate is logged and dropped before the default check, so calling again with
        // isDefault true does not make an existing variant the default.
        if (variants.contains(variantName)) {
            ArtisanDebug.i(String.format("Attempt to add duplicate "
                    + "Variant: %s for Experiment: %s", variantName,
                    experimentName));
            return;
        }
        // The first variant added becomes the default even when isDefault is false; a later
        // variant added with isDefault true replaces it.
        if (isDefault || variants.isEmpty()) {
            this.defaultVariant = variantName;
        }
        variants.add(variantName);
    }

    /**
     * Set the current {@code Variant} to be served to the user
     * 
     * @param variantName
     *            name of current {@code Variant}
     */
    public void setCurrentVariant(String variantName) {
        // An unknown name is logged and leaves the current variant unchanged.
        if (variants.contains(variantName)) {
            currentVariant = variantName;
        } else {
            ArtisanDebug.e("", String.format("Attempt to set non exist current"
                            + " variant %s for experiment %s", variantName,
                            experimentName));
        }
    }

    /**
     * Check if the specified {@code Variant} is the current {@code Variant}.
     * An error is logged if the caller specifies a Variant which is not
     * part of the configured Experiment.
     * 
     * @param variantName
     *            name of the Variant to check
     * @return {@code true} if specified {@code Variant} is the current
     *         {@code Variant} or {@code false} otherwise
     */
    public boolean isCurrentVariant(String variantName) {
        if (variants.contains(variantName)) {
            // This compares against getCurrentVariant(), so while stopped the match is against
            // publishedValue or the default, not the stored currentVariant.
            return getCurrentVariant().equals(variantName);
        } else {
            ArtisanDebug.e("",
                    String.format("Attempt to check if non existent variant "
                            + "%s is the current variant for experiment %s ",
                            variantName, experimentName));
            return false;
        }
    }

    /**
     * Start the {@code Experiment} with the specified {@code Variant}. When
     * called with {@code variantName} set to {@code null} or empty, the
     * default {@code Variant} is used
     * 
     * @param variantName
     *            variant to be set as current {@code Variant} for this
     *            {@code Experiment}
     */
    public void startExperiment(String variantName) {
        // Any non-empty name is accepted here, including one not in variants; null or empty falls
        // back to the default.
        if (TextUtils.isEmpty(variantName)) {
            currentVariant = defaultVariant;
        } else {
            currentVariant = variantName;
        }
        // The experiment runs only if it ends with a non-empty variant. With an empty default and
        // a null argument it stays stopped.
        if (TextUtils.isEmpty(currentVariant)) {
            isRunning = false;
        } else {
            isRunning = true;
        }
    }

    /**
     * Stop the {@code Experiment}
     */
    public void stopExperiment() {
        // Stopping resets the current variant to the default.
        currentVariant = defaultVariant;
        isRunning = false;
    }

    /**
     * Get the default {@code Variant}
     * 
     * @return the name of the default {@code Variant}
     */
    public String getDefaultVariant() {
        return defaultVariant;
    }

    /**
     * Check if {@code Experiment} is running
     * 
     * @return {@code true} if running or {@code false} otherwise
     */
    public boolean isRunning() {
        return isRunning;
    }

    /**
     * Get the {@code List} of {@code Variant}s for {@code this Experiment}
     * 
     * @return {@code List} of {@code Variant}s for {@code this Experiment}
     */
    public List<String> getVariants() {
        // Returns the live list, so additions made through it skip the duplicate check and the
        // default rule.
        return variants;
    }

    /**
     * Get the name of the {@code Experiment}
     * 
     * @return name of the {@code Experiment}
     */
    public String getExperimentName() {
        return experimentName;
    }

    /**
     * Get the description of the {@code Experiment}
     * 
     * @return description of the {@code Experiment}
     */
    public String getDescription() {
        return description;
    }

    /**
     * Get the name of the current {@code Variant} for the {@code Experiment}
     * 
     * @return name of the current {@code Variant}
     */
    public String getCurrentVariant() {
        // Precedence: the current variant while running; otherwise publishedValue if non-null (an
        // empty string counts); otherwise the default.
        if (isRunning) {
            return currentVariant;
        } else {
            if(publishedValue != null) {
                return publishedValue;
            }            
            return defaultVariant;
        }
    }

    /**
     * @param startDate
     *            the startDate to set
     */
    protected void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    /**
     * @param endDate
     *            the endDate to set
     */
    protected void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    /**
     * @return the startDate
     */
    protected Date getStartDate() {
        return startDate;
    }

    /**
     * @return the endDate
     */
    protected Date getEndDate() {
        return endDate;
    }

    protected void setVariationId(String variationId) {
        this.variationId = variationId;
    }

    protected String getVariationId() {
        return variationId;
    }
}
