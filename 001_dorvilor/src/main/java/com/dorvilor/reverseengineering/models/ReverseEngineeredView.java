package com.dorvilor.reverseengineering.models;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.dorvilor.error.ArtisanException;
import com.dorvilor.optional.Optional;
import com.dorvilor.utils.ArtisanDebug;
import com.dorvilor.viewmanagement.ViewPropertyAccessor;
import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Snapshot of a live View subtree built eagerly in the constructor. Properties are read once and
 * every descendant is wrapped recursively, so the cost grows with the size of the tree.
 */
public class ReverseEngineeredView {

    private final String className;                 // canonical class name of the wrapped view
    private final String nameTag;                   // tag stored on the view under the "artisan_view_id" id
    private final String contextTagValueProperty;   // optional meta data for what to display as the view's 'contents'
    private final boolean isControl;                // is the underlying view clickable or long clickable?
    private final HashMap<String, ReverseEngineeredProperty> properties = new HashMap<>();
    private final ArrayList<ReverseEngineeredView> children = new ArrayList<>();

    private final HashMap<String, ViewMetaData> metaDataHierarchy;

    private final View wrappedView;

    /**
     * Leaves every field null or false and both collections empty. No view is read.
     */
    public ReverseEngineeredView() {
        className = null;
        nameTag = null;
        contextTagValueProperty = null;
        isControl = false;

        metaDataHierarchy = null;

        wrappedView = null;
    }

    /**
     * The hierarchy must hold an entry for "android.view.View" and for every subtype listed under
     * a known class. A missing key makes get return null, and reading its properties then fails.
     */
    public ReverseEngineeredView(View view, HashMap<String, ViewMetaData> metaDataHierarchy) {
        wrappedView = view;
        this.metaDataHierarchy = metaDataHierarchy;

        int viewNameTagKey = view.getResources().getIdentifier("artisan_view_id",
                "id",
                view.getContext().getPackageName());

        className = view.getClass().getCanonicalName();
        // The tag stored under this id must be a String or absent, otherwise the cast throws.
        nameTag = (String)view.getTag(viewNameTagKey);

        // it's a 'control' (basically can 'be acted on') if it is clickable or long clickable
        isControl = view.isClickable() || view.isLongClickable();

        contextTagValueProperty = applyContextTagValueProperty();

        // Properties are read before the children are wrapped, and each child repeats the whole
        // process.
        reverseEngineerProperties();
        reverseEngineerChildViews();
    }

    // adds the name tag as a property of its own
    private void addNameTag() {
        PropertyMetaData nameTagMetaData = PropertyMetaData.createPropertyMetaData("nameTag", "string");

        try {
            ReverseEngineeredProperty nameTagProperty =
                    new ReverseEngineeredProperty("nameTag", nameTag, nameTagMetaData);

            properties.put(nameTagProperty.getName(), nameTagProperty);
        }
        catch (ArtisanException e) {
            ArtisanDebug.e("problem creating nameTag property");
        }
    }

    /**
     * The name tag is added last, so it replaces any metadata property that is also named
     * "nameTag".
     */
    private void reverseEngineerProperties() {
        // walk over the properties defined at each level of the view
        // following down the subtypes required to arrive at its current type
        if (this.metaDataHierarchy.containsKey(this.className)) {
            ViewMetaData metaData = this.metaDataHierarchy.get(this.className);
            // Subtypes are merged in list order, so a property redefined at a later level replaces
            // the earlier one with the same name.
            for (String viewSubType : metaData.getViewSubtypes()) {
                properties.putAll(constructReverseEngineeredPropertiesForClass(viewSubType));
            }
        }
        else {
            // A class missing from the hierarchy gets only the base View properties.
            properties.putAll(constructReverseEngineeredPropertiesForClass("android.view.View"));
        }

        // add name tag property
        addNameTag();
    }

    private void reverseEngineerChildViews() {
        // if this view is a ViewGroup (container of other Views)
        // walk over the views in that container and build more ReverseEngineeredViews
        if (wrappedView instanceof ViewGroup) {
            ViewGroup wrappedViewGroup = (ViewGroup)wrappedView;
            for (int i = 0; i < wrappedViewGroup.getChildCount(); i++) {
                View childView = wrappedViewGroup.getChildAt(i);
                // Recursion depth equals the depth of the view tree, and every descendant shares
                // the same hierarchy map.
                ReverseEngineeredView reChildView = new ReverseEngineeredView(childView, this.metaDataHierarchy);
                children.add(reChildView);
            }
        }
    }

    private HashMap<String, ReverseEngineeredProperty> constructReverseEngineeredPropertiesForClass(String className) {
        HashMap<String, ReverseEngineeredProperty> returnProperties = new HashMap<>();

        // A property whose construction throws ArtisanException is left out of the result without
        // any logging.
        for (PropertyMetaData passedPropertyMetaData: metaDataHierarchy.get(className).getProperties().values()) {
            try {
                ReverseEngineeredProperty property = constructProperty(passedPropertyMetaData);
                returnProperties.put(property.getName(), property);
            }
            catch (ArtisanException e) { }
        }

        return returnProperties;
    }

    // constructs the ReverseEngineeredProperty representation of a PropertyMetaData. that is, using a
    // PropertyMetaData to create a ReverseEngineeredProperty that references an actual value from its wrapped view.
    private ReverseEngineeredProperty constructProperty(PropertyMetaData propertyMetaData) throws ArtisanException {
        String propertyName = propertyMetaData.getName();
        Optional<Object> value = ViewPropertyAccessor.getViewProperty(propertyMetaData, wrappedView);

        if (value.isPresent()) {
            return new ReverseEngineeredProperty(propertyName, value.get(), propertyMetaData);
        }
        else { // no value to use in the created reverse engineered property
            // A null value makes ReverseEngineeredProperty fall back to its default table, e.g. a
            // transparent drawable for "background".
            return new ReverseEngineeredProperty(propertyName, null, propertyMetaData);
        }
    }

    //<editor-fold desc="views that have 'string/text' in general, should use that as the display">
    // e.g.: TextView
    private String applyContextTagValueProperty() {
        // Matches TextView and every subclass, such as Button and EditText. All other views get
        // null.
        if (wrappedView instanceof TextView) {
            return "text";
        }

        return null;
    }
    //</editor-fold>

    @JsonProperty("class")
    public String getClassName() {
        return className;
    }

    public String getNameTag() {
        return nameTag;
    }

    @JsonProperty
    public String getContextTagValueProperty() {
        return contextTagValueProperty;
    }

    @JsonProperty
    public boolean isControl() {
        return isControl;
    }

    @JsonProperty
    public HashMap<String, ReverseEngineeredProperty> getProperties() {
        return properties;
    }

    @JsonProperty
    public ArrayList<ReverseEngineeredView> getChildren() {
        return children;
    }
}
