package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.ExperimentTracker;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanExperimentStarted;
import com.dorvilor.otto.event.ArtisanExperimentStopped;
import com.dorvilor.services.IArtisanService;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * <p>
 * This class helps a developer organize new experiments to run and their variations. Example of code usage are below.
 * </p>
 * 
 * <pre>
 * {
 * 	&#64;code
 *  if (ArtisanExperimentManager.isCurrentVariantForExperiment(&quot;Green Background&quot;, &quot;Background Color Experiment&quot;)) {
 * 		view.setBackground(R.color.green);
 *  } else {
 * 		view.setBackground(R.color.black);
 *  }
 * }
 * </pre>
 * 
 * <pre>
 * {
 * 	&#64;code
 *  ArtisanExperimentManager.setTargetReachedForExperiment(&quot;Background Color Experiment&quot;);
 * }
 * </pre>
 * 
 */
public class ArtisanExperimentManager
{
	/**
	 * Registry keyed by scrubbed experiment name, held in static state rather than on the
	 * singleton instance.
	 */
	private static HashMap<String, Experiment>	experiments;
	/**
	 * This stays null until setArtisanService is called. While it is null, the playlist-based
	 * lookups return empty results.
	 */
	private static IArtisanService service;

	static
	{
		experiments = new HashMap<String, Experiment>();
	}

	private ArtisanExperimentManager()
	{
	}

	/*
	 * Initialization-on-demand holder for the singleton instance.
	 */
	private static class ARExperimentManagerInstanceHolder
	{
		private static final ArtisanExperimentManager	INSTANCE;
		static
		{

			INSTANCE = new ArtisanExperimentManager();
		}
	}

	/**
	 * Returns the shared instance
	 */
	public static ArtisanExperimentManager getInstance()
	{
		return ArtisanExperimentManager.ARExperimentManagerInstanceHolder.INSTANCE;
	}

	/**
	 * <p>
	 * This method is used to register an experiment with Artisan.
	 * <p>
	 * <p>
	 * @param experimentName - name of the experiment to be registered
	 * </p>
	 */
	public static void registerExperiment(final String experimentName)
	{
		registerExperimentWithDescription(experimentName, "");
	}

	/**
	 * <p>
	 * This method is used to register an experiment with Artisan.
	 * <p>
	 * <p>
	 * @param experimentName - name of the experiment to be registered
	 * @param description    - more verbose information (nullable)
	 * </p>
	 */
	public static void registerExperimentWithDescription(String experimentName, final String description)
	{
		// Names are trimmed and have periods and dollar signs replaced before lookup, so keys are
		// always in scrubbed form.
		if (experimentName.matches(".*[.$].*"))
		{
			ArtisanDebug
					.e("Artisan in-code experiment names should not include periods or dollar signs. Unexpected behaviour may result.");
		}
		experimentName = ArtisanExperimentManager.scrubExperimentName(experimentName);

		// Re-registering keeps the existing experiment and its variants; the new description is
		// dropped.
		if (experiments.containsKey(experimentName))
		{
			ArtisanDebug.v("Attempt to register duplicate experiment name: " + experimentName);
			return;
		}

		final Experiment experiment = new Experiment(experimentName, description);
		experiments.put(experimentName, experiment);
	}

	/**
	 * <p>
	 * This method is used to add variants to an experiment. If this method is not called, the experiment will not start
	 * and default behaviour will persist
	 * <p>
	 * <p>
	 * @param variantName    - name of the variant being added
	 * @param experimentName - name of the experiment to which this variant belongs
	 * @param isDefault      - TRUE if this variant should be the default, FALSE otherwise
	 * </p>
	 */
	public static void addVariantForExperiment(final String variantName, String experimentName, final boolean isDefault)
	{
		experimentName = ArtisanExperimentManager.scrubExperimentName(experimentName);

		final Experiment experiment = getInstance().getExperiment(experimentName);

		if (experiment != null)
		{
			experiment.addVariant(variantName, isDefault);
		}
		else
		{
			ArtisanDebug.e(
					"",
					String.format(
							"Failed to add variant : %s in experiment name : %s", variantName, experimentName));
		}
	}

	/**
	 * <p>
	 * This method will add a variation to the provided experiment. The first variation added will be the default experiment
	 * Use addVariantForExperiment(String variantName, String experimentName, boolean isDefault) to specify
	 * </p>
	 *  <p>
	 * @param variantName
	 * @param experimentName
	 * </p>
	 */
	public static void addVariantForExperiment(final String variantName, final String experimentName)
	{
		// Passes false, so this overload never marks the variant as default itself.
		addVariantForExperiment(variantName, experimentName, false);
	}

	/**
	 * <p>
	 * This method returns a boolean which indicates if a variation is the current variation that is live
	 * </p>
	 *  <p>
	 * @param variantName    name of the variation (e.g. Green Background)
	 * @param experimentName name of the experiment (e.g. Background Color Experiment)
	 * @return
	 * </p>
	 */
	public static boolean isCurrentVariantForExperiment(final String variantName, String experimentName)
	{


		experimentName = ArtisanExperimentManager.scrubExperimentName(experimentName);

		final Experiment experiment = getInstance().getExperiment(experimentName);

		if (experiment == null)
		{
			return false;
		}

		// Checks the date window on every call; outside it, each call stops the experiment and
		// posts another stopped event.
		stopIfOutsideDates(experiment);
		return experiment.isCurrentVariant(variantName);
	}

	/**
	 * <p>
	 * This method sets the experiments target reached.
	 * 
	 * @param experimentName : name of the experiment
	 *                       </p>
	 */
	public static void setTargetReachedForExperiment(final String experimentName)
	{
		setTargetReachedForExperiment(experimentName, null);
	}

	/**
	 * <p>
	 * This method sets the experiments target reached.
	 * <p>
	 * 
	 * @param experimentName : name of the experiment
	 * @param description    : If not NULL, will be passed as described for target reached event
	 */
	public static void setTargetReachedForExperiment(final String experimentName, final String description)
	{
		final String trimmedName = scrubExperimentName(experimentName);
		final List<AnalyticsVariable> vars = new ArrayList<AnalyticsVariable>();
		vars.add(new AnalyticsVariable("inCodeExperimentName", trimmedName,
				VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN));
		vars.add(new AnalyticsVariable("userDefinedTarget",
				"1", VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN));
		// Description may be null; the event name embeds the scrubbed name, e.g. "Target Reached
		// for a_b".
		ExperimentTracker.sendCustomEvent(String.format("Target Reached for %s", trimmedName), description, vars, null,
				trimmedName);
	}

	public static void setExperimentViewedForExperiment(final String experimentName)
	{
		ExperimentTracker.trackExperimentView(scrubExperimentName(experimentName), AnalyticsEvent.EventOrigin.INCODE);
	}

	/**
	 * 
	 * <p>
	 * This is a low level method used to start an experiment. Starting a experiment without handling of runtime dates
	 * can have unexpected consequences.
	 * 
	 * @param experimentName The name of the experiment that contains the variation to start
	 * @param variationName  The name of the variant to start
	 * </p>
	 */
	public static void startExperiment(final String experimentName, final String variationName)
	{
		startExperiment(experimentName, variationName, null, null, null);
	}

	/**
	 * <p>
	 * This handles event propagation and the experiment start state
	 * 
	 * @param experimentName the name of the experiment that contains the variant to start
	 * @param variationName the name of the variant to start
	 * @param startDate start of the running period (nullable)
	 * @param endDate end of the running period (nullable)
	 * @param variationId id posted with the start event
	 * </p>
	 */
	public static void startExperiment(final String experimentName, final String variationName, final Date startDate,
			final Date endDate, final String variationId)
	{

		// The name is looked up as given, without scrubbing, so it must already match the
		// registered key.
		final Experiment exp = getInstance().getExperiment(experimentName);

		if (exp != null)
		{
			// Dates and variation ID are stored even when the window check below does not start
			// the experiment.
			exp.setStartDate(startDate);
			exp.setEndDate(endDate);
			exp.setVariationId(variationId);

			// The started event is posted only when the experiment is actually started.
			if (shouldBeStarted(exp))
			{
				exp.startExperiment(variationName);
				EventBus.post(new ArtisanExperimentStarted(variationId));
			}
		}
		else
		{
			ArtisanDebug.e("",
					String.format("Failed to start variant: %s for experiment: %s", variationName, experimentName));
		}
	}

	/**
	 * Uses the stored dates; with either one null the experiment always counts as running.
	 */
	private static boolean shouldBeStarted(final Experiment e)
	{
		return isRunning(getNowUTC(), e.getStartDate(), e.getEndDate());
	}

	public static boolean isRunning(final Date now, final Date start, final Date end)
	{
		// Both bounds are exclusive: now equal to start or to end counts as not running.
		if (end != null && start != null)
		{
			if (now.after(start) && now.before(end))
			{
				return true;
			}
			return false;
		}
		else
		{
			// A missing start or end date means always running
			return true;
		}
	}

	public static Date getNowUTC()
	{
		// Shifts the current instant back by the local zone plus DST offset, e.g. at UTC+2 the
		// returned Date is two hours earlier than the real instant.
		final Calendar now = Calendar.getInstance();
		final int timeZoneOffset = (now.get(Calendar.ZONE_OFFSET)
				+ now.get(Calendar.DST_OFFSET));
		now.add(Calendar.MILLISECOND, -timeZoneOffset);
		return now.getTime();
	}

	/**
	 * This method will return all the experiments within Artisan
	 * <p>
	 * @return
	 * </p>
	 */
	public static HashMap<String, Experiment> getAllExperiments()
	{

		// Shallow copy: callers can change the returned map, but the Experiment objects are shared
		// with the registry.
		return (HashMap) experiments.clone();
	}

	private Experiment getExperiment(final String name)
	{
		// Unknown names are logged and give null; callers treat null as not registered.
		if (experiments.containsKey(name))
		{
			return experiments.get(name);
		}
		else
		{
			ArtisanDebug.e("",
					String.format(
							"Attempt to get unregistered experiment : %s", name));
			return null;
		}
	}

	public static void clearAll()
	{
		experiments.clear();
	}

	public static void stopAllExperiments()
	{
		// Iterates a copy, so listeners that clear or change the registry during the loop cannot
		// disturb the iteration.
		final HashMap<String, Experiment> experiments = getAllExperiments();
		if (experiments != null)
		{
			for (final Experiment exp : experiments.values())
			{
				exp.stopExperiment();
				// A stopped event is posted for every experiment, including ones that were never
				// started.
				EventBus.post(new ArtisanExperimentStopped(exp.getVariationId()));
			}
		}
	}

	private static void stopIfOutsideDates(final Experiment e)
	{
		if (!shouldBeStarted(e))
		{
			ArtisanDebug.d("Stopping experiment '" + e.getExperimentName() + "' due to dates");
			e.stopExperiment();
			EventBus.post(new ArtisanExperimentStopped(e.getVariationId()));
		}
	}

	private static String scrubExperimentName(final String name)
	{
		// A null name throws here. Example: " a.b$c " becomes "a_b_c" after trimming and
		// replacement.
		final String scrubbedName = name.trim();

		if (scrubbedName.length() != name.length())
		{
			ArtisanDebug.e(
					"",
					String.format(
							"Trimmed experiment name that had leading or trailing whitespace : %s", name));
		}

		return scrubbedName.replaceAll("[$.]", "_");
	}

	/**
	 * Always returns a new list, which is empty when there is no service, change manager or
	 * playlist.
	 */
	public static List<ExperimentDetails> getCurrentExperimentDetails() {
		List<ExperimentDetails> experimentDetailsList = new ArrayList<ExperimentDetails>();

		if (null != service && null != service.getChangeManager() && null != service.getChangeManager().getPlaylist()) {
			experimentDetailsList.addAll(service.getChangeManager().getPlaylist().getExperimentDetails().values());
			return experimentDetailsList;
		}
		return experimentDetailsList;
	}

	public static Map<String, InCodeExperimentDetails> getInCodeExperimentDetails() {

			Map<String, InCodeExperimentDetails> inCodeExperimentDetailsMap = new HashMap<String, InCodeExperimentDetails>();
			// Iterates over a snapshot of the registry.
			HashMap<String, Experiment> experiments = (HashMap<String, Experiment>) ArtisanExperimentManager.experiments.clone();

			Set<String> keySet = experiments.keySet();
			for (String experimentName : keySet) {
				Experiment experiment = experiments.get(experimentName);
				InCodeExperimentDetails details = null;
				// An experiment whose variation id matches one in the playlist is combined with
				// those playlist details. Otherwise it is reported on its own.
				if (experiment.getVariationId() != null) {
					ExperimentDetails experimentDetails = getExperimentDetailWithVariationId(experiment.getVariationId());

					if (experimentDetails != null) {
						details = new InCodeExperimentDetails(experiment, experimentDetails);
					}
				}
				if (details == null) {
					details = new InCodeExperimentDetails(experiment);
				}
				inCodeExperimentDetailsMap.put(experimentName, details);
			}
			return inCodeExperimentDetailsMap;
	}

	private static ExperimentDetails getExperimentDetailWithVariationId(String variationId) {
		ExperimentDetails detailWithCurrentVariation = null;
		List<ExperimentDetails> experimentDetailsList = ArtisanExperimentManager.getCurrentExperimentDetails();
		for (ExperimentDetails experimentDetail : experimentDetailsList) {
			// The first match wins.
			if (variationId.equals(experimentDetail.getCurrentVariationId())) {
				detailWithCurrentVariation = experimentDetail;
				break;
			}
		}
		return detailWithCurrentVariation;
	}

	public static Set<String> getCurrentVariationIds() {
		Set<String> variationIds = new HashSet<String>();
		
		if (service != null) {
			variationIds = service.getPlaylistManager().getVariationIds();
		}

		return variationIds;
	}

	/**
	 * This instance method sets the static service shared by all static calls.
	 */
	public void setArtisanService(IArtisanService service) {
		ArtisanExperimentManager.service = service;
	}
}
