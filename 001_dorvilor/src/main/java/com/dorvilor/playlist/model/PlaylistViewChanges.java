package com.dorvilor.playlist.model;

import android.graphics.drawable.ColorDrawable;
import android.view.View;

import com.dorvilor.optional.Optional;
import com.dorvilor.reverseengineering.models.PropertyMetaData;
import com.dorvilor.reverseengineering.models.ViewMetaData;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewmanagement.ViewPropertyAccessor;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.sql.Date;
import java.util.Map;

/**
 * This class represents all of the changes we should be making
 * to a particular view in our Android app as part of a particular
 * PlaylistScreenChange
 *
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PlaylistViewChanges {

    /**
     * Null-safe equality: two nulls are equal, and one null is never equal to a value.
     */
    private static boolean objectsEqual(final Object first, final Object second) {
        boolean equal;

        if ((first == null && second == null) || (first != null && first.equals(second))) {
            equal = true;
        } else {
            equal = false;
        }

        return equal;
    }

    /**
     * This field is not bound to JSON directly. It is read and written as "downloaded_change_sets"
     * through getChanges and setChanges.
     */
    @JsonIgnore
    /**
     *  changeSet is a definition of a bunch of
     *  view properties we plan to change and their new values
     */
    private PlaylistChangeSet changeSet;

    @JsonProperty("variation_id")
    /**
     * variationId represents the variation
     * associated with the changes contained in this object
     */
    private String variationId;

    @JsonProperty("start_date")
    /**
     * startDate is when this change is active/effective
     */
    private Date startDate;

    @JsonProperty("end_date")
    /**
     * endDate is when this change is no longer active/valid
     * and should no longer take place
     */
    private Date endDate;

    @JsonProperty("url")
    /**
     * The url to use to download change sets related to this playlist view changes
     */
    private String url;

    /**
     * Not serialized. It is set only by markApplied, applyFrom and addChangeSets.
     */
    @JsonIgnore
    private boolean applied = false;

    /**
     * The key that is used in the map on the playlist object that corresponds to this playlist view changes
     */
    @JsonIgnore
    private String key;

    /**
     * This method stores the original value of each changed property of the view
     * and then applies the change
     */
    public final void captureOriginalValues(final View view, final ViewMetaData metaData) {
        // changeSet must already be set, or this throws before any property is touched.
        final Map<String, PlaylistChangeSetValue> changeValues = changeSet.getPropertyValues();

        for (final String key : changeValues.keySet()) {
            try {
                final PlaylistChangeSetValue changeValue = changeValues.get(key);
                // A property is handled when its value is non-empty or its type is CharSequence.
                // So an empty CharSequence, such as cleared text, is still applied, while other
                // empty values are skipped.
                final boolean shouldApply = changeValue.getValue().length() > 0 || changeValue.getType().equals("java.lang.CharSequence");

                if (shouldApply) {
                    final Object valueToSet = changeValue.getTypedValue();
                    final PropertyMetaData propertyMetaData = metaData.getProperties().get(key);

                    //try to get the original value of the property and store it for later
                    final Optional<Object> originalValueOptional = ViewPropertyAccessor.getViewProperty(propertyMetaData, view);
                    // The original value is captured before the change is set, because
                    // revertChanges restores from it.
                    if (originalValueOptional.isPresent()) {
                        changeValue.setAttachedObject(originalValueOptional.get());
                    } else {
                        // ColorDrawable(0) is fully transparent. It gives revertChanges something
                        // to put back for a view that had no background.
                        if ("background".equals(key)) {
                            //if background was unset, use a ColorDrawable so we can unwind that state
                            changeValue.setAttachedObject(new ColorDrawable(0));
                        }
                    }

                    //apply the property change to the view
                    ViewPropertyAccessor.setViewProperty(key, valueToSet, view);
                }
            } catch (final Exception e) {
                // A failure on one property is logged, and the remaining properties are still
                // processed.
                ArtisanDebug.e("Problem getting original value for property before applying changes for " + key, e);
            }
        }
    }

    /**
     * This method reverts the changes made for the view associated with these viewProperties
     */
    public final void revertChanges(final View view) {
        final Map<String, PlaylistChangeSetValue> changeValues = changeSet.getPropertyValues();
        for (final String key : changeValues.keySet()) {
            try {
                final PlaylistChangeSetValue changeSetValue = changeValues.get(key);

                //get the original value from the change set
                Object originalValue = changeSetValue.getAttachedObject();

                // A property with no captured original is skipped. Reverting before
                // captureOriginalValues therefore changes nothing.
                if (originalValue == null) {
                    ArtisanDebug.e("problem unwinding " + key + ": value is null");
                    continue;
                }

                ViewPropertyAccessor.setViewProperty(key, originalValue, view);
            } catch (final Exception e) {
                ArtisanDebug.e("Problem unwinding changes for property " + key, e);
            }
        }
    }

    /**
     * This method returns the date that this
     * configuration should no longer be used
     * @return End date
     */
    public final Date getEndDate() {
        return endDate;
    }

    /**
     * This method returns the changes that will be/are applied to the
     * screen content for the view that will be updated by these
     * PlaylistViewProperties
     *
     */
    @JsonProperty("downloaded_change_sets")
    public PlaylistChangeSet getChanges() {
        return changeSet;
    }

    /***
     * Sets the view changes on this object
     * @param changeSet The changes to apply
     */
    @JsonProperty("downloaded_change_sets")
    public void setChanges(PlaylistChangeSet changeSet) {
        this.changeSet = changeSet;
    }

    /**
     * This method returns the url to download a change set related to this object
     * @return The URL to download the change set
     */
    public final String getUrl() {
        return url;
    }

    private String getBaseKey() {
        // Requires key to have been set. Every "exp_" is removed, so "x" and "exp_x" give the same
        // base key.
        return key.replace("exp_", "");
    }

    /**
     * This method sets the key of the object that in the map on the playlist that corresponds to this playlist view changes
     * @param key
     */
    public final void setKey(final String key) {
        this.key = key;
    }

    /**
     * This method returns the date from which this configuration
     * is effective
     * @return Start Date
     */
    public final Date getStartDate() {
        return startDate;
    }

    /**
     * This method returns the id of the experiment
     * to which the configuration defined by these view changes
     * relates to
     * @return variation Id
     */
    public final String getVariationId() {
        return variationId;
    }

    /**
     * This method returns a boolean value indicating whether the changes in this object have been
     * applied to the application
     * @return boolean value
     */
    public final boolean isApplied() {
        return applied;
    }

    /**
     * This method marks a change as having been applied
     */
    public final void markApplied() {
        applied = true;
    }

    /**
     * Replaces the changes of this PlaylistViewChanges with those of the other
     * when both have the same url, and marks them as applied
     * @param other
     */
    public final void applyFrom(PlaylistViewChanges other) {
        // this.url must be non-null. When the urls differ, nothing changes, and applied keeps its
        // old value.
        if (this.url.equals(other.url)) {
            this.setChanges(other.getChanges());
            this.applied = true;
        }
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }

        if (obj == this) {
            return true;
        }

        if (!(obj instanceof PlaylistViewChanges)) {
            return false;
        }

        PlaylistViewChanges castObj = (PlaylistViewChanges) obj;

        // Applied and unapplied entries are never equal, even when their content matches.
        if (this.applied != castObj.applied) {
            return false;
        }

        boolean changesEqual = objectsEqual(this.getChanges(), castObj.getChanges());
        boolean variationIdEqual = objectsEqual(this.variationId, castObj.variationId);
        boolean startDateEqual = objectsEqual(this.startDate, castObj.startDate);
        boolean endDateEqual = objectsEqual(this.endDate, castObj.endDate);
        // The key is compared without "exp_", so an entry stored under "x" can equal one stored
        // under "exp_x".
        boolean baseKeyEqual = objectsEqual(this.getBaseKey(), castObj.getBaseKey());

        if (changesEqual && variationIdEqual && startDateEqual && endDateEqual && baseKeyEqual) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        int result = 53;

        result = 37 * result + (this.applied ? 0 : 1);
        result = 37 * result + (this.variationId == null ? 0 : this.variationId.hashCode());
        result = 37 * result + (this.changeSet == null ? 0 : this.changeSet.hashCode());
        result = 37 * result + (this.startDate == null ? 0 : this.startDate.hashCode());
        result = 37 * result + (this.endDate == null ? 0 : this.endDate.hashCode());
        result = 37 * result + (this.key == null ? 0 : this.getBaseKey().hashCode());

        return result;
    }

    /**
     * Adds the other's change sets to this object's change sets
     * @param other The other object to add the changes from
     */
    public final void addChangeSets(PlaylistViewChanges other) {
        // The change set is created on demand, and the entry is marked applied even if the other
        // has no changes.
        if (this.changeSet == null) {
            this.changeSet = new PlaylistChangeSet();
        }

        this.applied = true;
        this.changeSet.merge(other.getChanges());
    }
}
