package com.dorvilor.incodeapi;

import java.util.Date;

/**
 * Details of the InCode experiment combining details from the InCode Experiment in code
 * with the experiment details
 *
 */
public class InCodeExperimentDetails {

	private String experimentName;
	private String experimentId;
	private String experimentDescription;
	private String inCodeName;
	private String defaultVariation;
	private String currentVariationId;
	private String currentVariationName;
	private Date startDate;
	private Date endDate;
	private boolean isRunning;

	/**
	 * Values are read once here, so later changes to the experiment are not reflected. With only
	 * this constructor, experimentId, experimentName and currentVariationId stay null.
	 */
	public InCodeExperimentDetails(Experiment experiment) {

		super();
		experimentDescription = experiment.getDescription();
		inCodeName = experiment.getExperimentName();
		defaultVariation = experiment.getDefaultVariant();
		// getCurrentVariant, so when stopped this holds the published value or the default, not
		// the last started variant.
		currentVariationName = experiment.getCurrentVariant();
		startDate = experiment.getStartDate();
		endDate = experiment.getEndDate();
		isRunning = experiment.isRunning();
	}

	/**
	 * Adds the id and name from the JSON experiment details; inCodeName stays the name given in
	 * user code.
	 */
	public InCodeExperimentDetails(Experiment experiment, ExperimentDetails experimentDetails) {

		this(experiment);
		experimentId = experimentDetails.getExperimentId();
		experimentName = experimentDetails.getExperimentName();
		currentVariationId = experimentDetails.getCurrentVariationId();
	}

	@Override
	public String toString() {
		StringBuilder s = new StringBuilder();
		s.append("InCodeExperimentDetails - ");
		s.append("inCodeName: ").append(getInCodeName()).append(" | ");
		s.append("experimentName: ").append(getExperimentName()).append(" | ");
		s.append("experimentId: ").append(getExperimentId()).append(" | ");
		s.append("currentVariationName: ").append(getCurrentVariationName()).append(" | ");
		s.append("currentVariationId: ").append(getCurrentVariationId()).append(" | ");
		s.append("isRunning: ").append(isRunning());
		return s.toString();
	}

	/**
	 * Get the experiment name from the experiment details
	 * @return
	 * experiment name
	 */
	public String getExperimentName() {
		return experimentName;
	}

	/**
	 * Get the experiment id
	 * @return
	 * experiment id
	 */
	public String getExperimentId() {
		return experimentId;
	}

	/**
	 * Get the experiment Description
	 * @return
	 * experiment Description
	 */
	public String getExperimentDescription() {
		return experimentDescription;
	}

	/**
	 * Get the In Code identifier
	 * @return
	 * inCode identifier
	 */
	public String getInCodeName() {
		return inCodeName;
	}

	/**
	 * Get the default variation
	 * @return
	 * default variation specified in user code
	 */
	public String getDefaultVariation() {
		return defaultVariation;
	}

	/**
	 * Current variation Id from the experiment details
	 * @return
	 * current variation ID
	 */
	public String getCurrentVariationId() {
		return currentVariationId;
	}

	/**
	 * Current variant name of the InCode experiment
	 * @return
	 * current variant name
	 */
	public String getCurrentVariationName() {
		return currentVariationName;
	}


	/**
	 * Get start date
	 * @return
	 * startDate
	 */
	public Date getStartDate() {
		return startDate;
	}

	/**
	 * Get endDate
	 * @return
	 * endDate
	 */
	public Date getEndDate() {
		return endDate;
	}


	/**
	 * Indicates if this experiment is running
	 * @return
	 * true if the experiment is running
	 */
	public boolean isRunning() {
		return isRunning;
	}

}
