package com.dorvilor.viewtag;

import android.annotation.SuppressLint;
import android.os.Build;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;

import com.dorvilor.analytics.CompatAccessibilityDelegate;
import com.dorvilor.analytics.ViewAccessibilityDelegate;
import com.dorvilor.manager.ArtisanManager;

/**
 * Parses View hierarchy and tags views (assigns a unique key to a view).
 */
public final class ViewTagger {
    private int tagKey;
    private boolean tagKeyLoaded;

    /**
     * Assigns a tag to all elements in the View tree.
     * @param view Root view
     * @param currentTag The current tag "X.Y.Z"
     * @param index the nth position of the view in the tree
     */
    public final void tagView(View view, String currentTag, int index, boolean autotag) {
        // Handle special AdapterView case
        if (view instanceof AdapterView<?>) {
            // AdapterView children are not walked here; they are tagged as they are added, through
            // the listener.
            buildTag(view, currentTag, index, autotag);
            // add the listener to the AdapterView if we need to track its interactions
            if (shouldTrack(view)) {
                ((AdapterView<?>) view).setOnHierarchyChangeListener(new ViewHierarchyListener());
            }
        } else if (view instanceof ViewGroup) { // Generate subtree recursively
            ViewGroup viewGroup = (ViewGroup) view;
            String pathHeader = buildTag(viewGroup, currentTag, index, autotag);

            // Track each element in tree recursively
            for (int i = 0; i < viewGroup.getChildCount(); i++) {
                // Each level appends one letter for the child's position. For example, parent "AB"
                // gives its third child "ABC".
                tagView(viewGroup.getChildAt(i), pathHeader, i, autotag);
            }

            // Watch for children added at runtime
            if (shouldTrack(view)) {
                ((ViewGroup) view).setOnHierarchyChangeListener(new ViewHierarchyListener());
            }
        } else {
            buildTag(view, currentTag, index, autotag);
        }
    }

    /**
     * Generates tag string, assigns it to view and returns tag.
     * @param view The view to tag.
     * @param parentTag The full parent tag
     * @param index The nth position of the view in the tree
     * @return string A string representing the tag
     */
    @SuppressLint("NewApi")
    private String buildTag(View view, String parentTag, int index, boolean autotag) {
        // A null parentTag becomes the text "null" in this concatenation, unless the autotag
        // branch below replaces it.
        String suffix = generateSuffix(index);
        String childTag = parentTag + suffix;

        // A view that already carries a tag keeps the plain path form even when autotag is set.
        // Otherwise autotagging turns parent "AB?" with index 0 into "ABA?": the "?" marks a
        // generated tag, and removing it from the parent keeps only one, at the end.
        boolean alreadyTagged = view.getTag(resolveTagKey(view)) != null;
        if (autotag && alreadyTagged == false) {
            if (parentTag == null) {
                parentTag = "";
            }
            String justPrefix = parentTag.replace("?", ""); // remove previous question mark if that was the case
            childTag = justPrefix + suffix + "?"; // add question mark to indicate this id was auto-generated
        }

        // Any existing tag under this key is overwritten.
        view.setTag(resolveTagKey(view), childTag);

        if (shouldTrack(view)) {
            // setAccessibilityDelegate is a framework method from API 14; older versions go
            // through ViewCompat.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setAccessibilityDelegate(new ViewAccessibilityDelegate());
            } else {
                ViewCompat.setAccessibilityDelegate(view, new CompatAccessibilityDelegate());
            }
        }

        return childTag;
    }

    /**
     * Returns the resource id used as the tag key.
     * @param view A view whose context is used to look up the key.
     * @return the tag key
     */
    private int resolveTagKey(View view) {
        if (!this.tagKeyLoaded) {
            this.tagKey = ViewTagReader.getTagKey(view.getContext());
        }
        return this.tagKey;
    }

    /**
     * Adds a tag to a View which has been added as child of another observed View.
     * @param parent the View that is receiving a new child View
     * @param child the new child View being added to the parent
     */
    public final void tagChild(View parent, View child) {
        String parentTag = readParentTag(parent);
        int index = 0;
        if (parent instanceof ViewGroup) {
            ViewGroup parentLayout = (ViewGroup) parent;
            // The suffix comes from the parent's child count when the callback runs, not from the
            // child's position in the parent, and passes the last suffix a sibling still carries,
            // since after removals the count alone can repeat it.
            index = parentLayout.getChildCount();
            for (int i = 0; i < parentLayout.getChildCount(); i++) {
                String path = readParentTag(parentLayout.getChildAt(i));
                path = path == null ? "" : path.replace("?", "");
                if (parentLayout.getChildAt(i) != child && path.length() > 0) {
                    index = Math.max(index, (path.charAt(path.length() - 1) - 65) + 1);
                }
            }
        }

        tagView(child, parentTag, index, true);
    }

    /**
     * Retrieves the parent tag
     * @param parent the parent View
     * @return the parent tag
     */
    private String readParentTag(View parent) {
        String parentTag = "";
        int tagKey = resolveTagKey(parent);
        try {
            // An untagged parent yields null. A non-String tag is ignored, leaving "".
            parentTag = (String) parent.getTag(tagKey);
        } catch (Exception e) {
        }
        return parentTag;
    }

    /**
     * Generates the letter for a position (0 is "A").
     * @param index position of the view in its parent
     * @return the letter as a string
     */
    private String generateSuffix(int index) {
        // 65 is 'A': index 0 gives "A" and 25 gives "Z". Index 26 and above produce non-letter
        // characters, such as "[" for 26.
        return "" + (char) (65 + index);
    }


    @SuppressLint("NewApi")
    public static void untagView(View view) {
        // Applies the same check as tagging, so only views that could have received a listener or
        // delegate have them removed. The tag itself stays on the view.
        if (shouldTrack(view)) {
            if (view instanceof ViewGroup) {
                ((ViewGroup) view).setOnHierarchyChangeListener(null);
            }

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                view.setAccessibilityDelegate(null);
            } else {
                ViewCompat.setAccessibilityDelegate(view, null);
            }
        }
    }

    private static boolean shouldTrack(View view) {
        // WebViews are never tracked, and the global flag turns tracking off for every view.
        return (view instanceof WebView == false) && (!ArtisanManager.ARTISAN_DISABLE_AUTO_EVENT_COLLECTION);
    }
}
