package com.dorvilor.incodeapi;

import com.dorvilor.analytics.AnalyticsEvent;
import com.dorvilor.analytics.AnalyticsVariable;
import com.dorvilor.analytics.ExperimentTracker;
import com.dorvilor.analytics.VariableScope;
import com.dorvilor.analytics.VariableSource;
import com.dorvilor.analytics.VariableType;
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
 * Static registry of in-code experiments keyed by scrubbed name. The single instance only gives
 * access to this static state.
 */
public class ArtisanExperimentManager {

    private static HashMap<String, Experiment> experiments = new HashMap<String, Experiment>();
    /**
     * This stays null until setArtisanService is called. While it is null, the playlist-based
     * lookups return empty results.
     */
    private static IArtisanService service;

    private ArtisanExperimentManager() {
    }

    /**
     * The instance is created on the first getInstance call, through JVM class initialization.
     */
    private static class ARExperimentManagerInstanceHolder {
        private static final ArtisanExperimentManager INSTANCE = new ArtisanExperimentManager();
    }

    public static ArtisanExperimentManager getInstance() {
        return ARExperimentManagerInstanceHolder.INSTANCE;
    }

    public static void registerExperiment(String experimentName) {
        registerExperimentWithDescription(experimentName, "");
    }

    public static void registerExperimentWithDescription(String experimentName, String description) {
        experimentName = scrubExperimentName(experimentName);

        //log a warning about unexpected behaviour if the experiment name uses chars that we will replace with '_'
        if (experimentName.matches("[.$]")) {
            ArtisanDebug.e("Artisan in-code experiment names should not include periods or dollar signs. Unexpected behaviour may result.");
        }

        // Duplicates are ignored, so the first registration and its description are kept.
        if (experiments.containsKey(experimentName)) {
            ArtisanDebug.v("Attempt to register duplicate experiment name: " + experimentName);
            return;
        } else {
            Experiment experiment = new Experiment(experimentName, description);
            experiments.put(experimentName, experiment);
        }
    }

    public static void addVariantForExperiment(String variantName, String experimentName, boolean isDefault) {

        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);
        if (experiment != null) {
            experiment.addVariant(variantName, isDefault);
        } else {
            ArtisanDebug.e("", String.format("Failed to add variant : %s in experiment name : %s", variantName, experimentName));
        }
    }

    public static void addVariantForExperiment(String variantName, String experimentName) {
        addVariantForExperiment(variantName, experimentName, false);
    }

    /**
     * Returns false for an unregistered experiment. As a side effect, it may stop the experiment
     * when now falls outside its dates.
     */
    public static boolean isCurrentVariantForExperiment(String variantName, String experimentName) {
        experimentName = scrubExperimentName(experimentName);
        Experiment experiment = getInstance().getExperiment(experimentName);

        if (null == experiment) {
            return false;
        }

        stopIfOutsideDates(experiment);
        return experiment.isCurrentVariant(variantName);
    }

    public static void setTargetReachedForExperiment(String experimentName) {
        setTargetReachedForExperiment(experimentName, null);
    }

    public static void setTargetReachedForExperiment(String experimentName, String description) {
        String formattedExperimentName = scrubExperimentName(experimentName);
        String formattedTargetDetails = description;

        Set<AnalyticsVariable> variables = new HashSet<AnalyticsVariable>();

        AnalyticsVariable experimentNameVar = new AnalyticsVariable("inCodeExperimentName", formattedExperimentName, VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        variables.add(experimentNameVar);

        // This marker is always the string "1".
        AnalyticsVariable targetVar = new AnalyticsVariable("userDefinedTarget", "1", VariableScope.EVENT, VariableType.STRING, VariableSource.ARTISAN);
        variables.add(targetVar);

        // For the name "my.exp" the event is named "Target Reached for my_exp".
        ExperimentTracker.trackEvent(String.format("Target Reached for %s", formattedExperimentName), formattedTargetDetails, variables, null, formattedExperimentName);
    }

    public static void setExperimentViewedForExperiment(String experimentName) {
        experimentName = scrubExperimentName(experimentName);
        ExperimentTracker.trackExperimentViewed(experimentName, AnalyticsEvent.ActionSource.INCODE);
    }

    public static void startExperiment(String experimentName, String variantName) {
        startExperiment(experimentName, variantName, null, null, null);
    }

    public static void startExperiment(String experimentName, String variantName, Date startDate, Date endDate, String variationId) {
        // The name is looked up as given, without scrubbing, so it must already be in scrubbed
        // form ("a_b", not "a.b").
        Experiment experiment = getInstance().getExperiment(experimentName);
        if (null != experiment) {
            // Dates and variation id overwrite any earlier values, even with null.
            experiment.setStartDate(startDate);
            experiment.setEndDate(endDate);
            experiment.setVariationId(variationId);

            // Outside the date window the variant is not started, but the dates are still stored.
            if (shouldBeStarted(experiment)) {
                experiment.startExperiment(variantName);
            }
        } else {
            ArtisanDebug.e("", String.format("Failed to start variant: %s for experiment: %s", variantName, experimentName));
        }
    }

    private static boolean shouldBeStarted(Experiment experiment) {
        Date nowUTC = getNowUTC();
        return isRunning(nowUTC, experiment.getStartDate(), experiment.getEndDate());
    }

    /**
     * A missing start or end date counts as always running. Both bounds are exclusive, so now
     * equal to the start date gives false.
     */
    public static boolean isRunning(Date nowUTC, Date startOnDate, Date endOnDate) {
        if (null == startOnDate || null == endOnDate) {
            return true;
        }
        return (nowUTC.after(startOnDate) && nowUTC.before(endOnDate));
    }

    public static Date getNowUTC() {
        //get a datatime offset dependent on the current UTC setting
        Calendar cal = Calendar.getInstance(); // creates calendar
        // Moves the time back by the zone plus DST offset. A zone of +1h with DST of +1h gives
        // 7,200,000 ms earlier.
        int offset = -(cal.get(Calendar.ZONE_OFFSET) + cal.get(Calendar.DST_OFFSET));
        cal.add(Calendar.MILLISECOND, offset);
        return cal.getTime();
    }

    public HashMap<String, Experiment> getExperiments() {
        // This is a shallow copy: the map is new but the Experiment objects are shared.
        return (HashMap<String, Experiment>) experiments.clone();
    }

    private Experiment getExperiment(String experimentName) {
        // Unknown names are logged and give null, and every caller checks for that.
        if (experiments.containsKey(experimentName)) {
            return experiments.get(experimentName);
        } else {
            ArtisanDebug.e("", String.format("Attempt to get unregistered experiment : %s", experimentName));
            return null;
        }
    }

    public static void clearAll() {
        // Entries are removed without being stopped first.
        experiments.clear();
    }

    public static void stopAllExperiments() {
        // Iterates over a copy, so the registry can change during the loop.
        HashMap<String, Experiment> experiments = getInstance().getExperiments();
        if (null != experiments) {
            for (Experiment experiment : experiments.values()) {
                experiment.stopExperiment();
            }
        }
    }

    private static void stopIfOutsideDates(Experiment experiment) {
        if (!shouldBeStarted(experiment)) {
            ArtisanDebug.d("Stopping experiment '" + experiment.getExperimentName() + "' due to dates");
            experiment.stopExperiment();
        }
    }

    /**
     * Throws on a null name. " my.exp$ " becomes "my_exp_", and the trimming is logged.
     */
    private static String scrubExperimentName(String experimentName) {
        String trimmedExperimentName = experimentName.trim();

        if (trimmedExperimentName.length() != experimentName.length()) {
            ArtisanDebug.e("", String.format("Trimmed experiment name that had leading or trailing whitespace : %s", experimentName));
        }
        return trimmedExperimentName.replaceAll("[$.]", "_");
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
            if (experimentDetail.getCurrentVariationId().equals(variationId)) {
                detailWithCurrentVariation = experimentDetail;
                break;
            }
        }
        return detailWithCurrentVariation;
    }

    public static Set<String> getCurrentVariationIds() {
        Set<String> variationIds = new HashSet<String>();
        
        if (service != null) {
            variationIds = service.getPlaylistManager().getCurrentVariationIds();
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
