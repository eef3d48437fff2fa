package com.dorvilor.playlist.model;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * This class represents all the view changes for a screen,
 * keyed by variation id, optionally prefixed with "exp_".
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistScreenChanges extends HashMap<String, PlaylistViewChanges> {
    private static final long serialVersionUID = -6985529092631535150L;

    @JsonIgnore
    private String screenName;

    /*
     * Keys may carry an "exp_" prefix; the ids returned by this class
     * have that prefix removed, while the map keys keep it.
     */

    /**
     * This method returns the name of the screen for which this playlist contains
     * changes
     */
    public final String getScreenName() {
        return screenName;
    }

    /**
     * This method sets the name of the screen for which this playlist contains
     * changes for
     */
    public final void setScreenName(final String screenName) {
        this.screenName = screenName;
    }

    /**
     * This method returns an unordered set of all the variation Ids that have
     * configuration inside this playlist
     */
    public final Set<String> getVariationIds() {
        final Set<String> ids = new HashSet<String>();

        for (final String key : keySet()) {

            // Strips the first "exp_", so a plain key and its "exp_" form give the same id, and
            // the set holds that id once.
            ids.add(key.replaceFirst("exp_", ""));
        }

        return ids;
    }

    /**
     * Every lookup stamps the map key onto the value. The value's equals and hashCode read that
     * key, so values must be fetched through here, not through super.get.
     */
    private PlaylistViewChanges getViewChanges(final Object key) {
        final PlaylistViewChanges changes = super.get(key);
        if (changes != null) {
            changes.setKey((String) key);
        }

        return changes;
    }

    /**
     * This method returns a playlist collection of all the PlaylistViewChanges that
     * contain data for the experiment passed in to the method
     * @param id The id of the experiment for which we want to get all the view changes that relate to it
     * @return A list of PlaylistViewChanges
     */
    public final List<PlaylistViewChanges> getChangesForVariation(final String id) {
        final List<PlaylistViewChanges> changes = new ArrayList<PlaylistViewChanges>();

        // Both the plain and the "exp_" entry are returned, plain first. The list is empty when
        // neither key exists.
        if (containsKey(id)) {
            changes.add(getViewChanges(id));
        }

        if (containsKey("exp_" + id)) {
            changes.add(getViewChanges("exp_" + id));
        }

        return changes;
    }

    /***
     * For each of this map's keys that the other also has, takes over the other's changes
     */
    public final void mergeChanges(final PlaylistScreenChanges other) {
        // Only keys already in this map are visited. Keys that exist only in the other map are
        // ignored, and the other's values are copied only when the urls match.
        for (String key : keySet()) {
            PlaylistViewChanges otherValue = other.getViewChanges(key);
            if (otherValue != null) {
                PlaylistViewChanges myValue = this.getViewChanges(key);
                myValue.applyFrom(otherValue);
            }
        }
    }

    /**
     * This method returns the change set urls of the view changes
     * that have not been applied yet
     */
    @JsonIgnore
    public final Set<String> getUnappliedVariationIds() {
        final Set<String> changeSetIds = new HashSet<String>();

        for (final PlaylistViewChanges changes : this.values()) {
            if (!changes.isApplied()) {
                changeSetIds.add(changes.getUrl());
            }
        }

        return changeSetIds;
    }

    /***
     * applies the specified change sets, keyed by url, to the view changes not yet applied
     * @param changeSets
     */
    public final void applyChangeSets(Map<String, PlaylistChangeSet> changeSets) {
        for (final PlaylistViewChanges changes : this.values()) {
            String url = changes.getUrl();
            // Only unapplied entries whose url was downloaded are filled in. The others stay
            // unapplied, so they show up again in getUnappliedVariationIds.
            if (!changes.isApplied() && changeSets.containsKey(url)) {
                changes.setChanges(changeSets.get(url));
                changes.markApplied();
            }
        }
    }

    /***
     * Adds all the values from the other screen changes to this screen changes
     * @param other
     */
    public final void addChanges(final PlaylistScreenChanges other) {
        for (final String key : other.keySet()) {
            final PlaylistViewChanges otherChanges = other.getViewChanges(key);
            PlaylistViewChanges myChanges = this.getViewChanges(key);

            // Keys missing here get an empty entry. addChangeSets then marks it applied.
            if (myChanges == null) {
                myChanges = new PlaylistViewChanges();
                this.put(key, myChanges);
            }

            myChanges.addChangeSets(otherChanges);
        }
    }

    //overriden methods
    @Override
    public PlaylistViewChanges get(Object key) {
        // Map-style callers also get the key stamped on the returned value.
        return getViewChanges(key);
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaylistScreenChanges)) {
            return false;
        }

        PlaylistScreenChanges castObj = (PlaylistScreenChanges) obj;

        //make sure objects have same key/value pairs
        boolean mapsEqual = true;

        for (String key : this.keySet()) {
            // Values are compared under the same key in both maps. The size check below then rules
            // out extra keys in the other map.
            if (!getViewChanges(key).equals(castObj.getViewChanges(key))) {
                //values for key in each map are not equal
                mapsEqual = false;
                break;
            }
        }

        //make sure the two maps are the same size
        mapsEqual = mapsEqual && this.keySet().size() == castObj.keySet().size();

        if (mapsEqual) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 53;
        for (String key : this.keySet()) {
            // Each entry adds its key and then its value. getViewChanges stamps the key first
            // because the value's hash includes it.
            result = 37 * (37 * result + key.hashCode()) + getViewChanges(key).hashCode();
        }
        return result;
    }
}
