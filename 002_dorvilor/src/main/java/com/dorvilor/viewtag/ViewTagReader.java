/*
 * Reads view tags stored under the resource id artisan_view_id. It gathers them into a map from
 * tag to view by walking the tree depth-first from a root. Each read resolves the key again from
 * the view's resources.
 */
package com.dorvilor.viewtag;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

public final class ViewTagReader {
    /**
     * Generates a Map containing all accessible view tags currently in the view tree.
     */
    public static Map<String, View> collectTaggedViews(View rootView) {
        Map<String, View> tags = new HashMap<String, View>();
        String rootTag = readTag(rootView);

        if (rootTag != null) {
            tags.put(rootTag, rootView);
        }

        collectTaggedViewsInto(rootView, tags);
        return tags;
    }

    /**
     * Recursively builds the tag map.
     */
    private static void collectTaggedViewsInto(View rootView, Map<String, View> tags) {
        if (rootView instanceof ViewGroup) {
            ViewGroup rootViewGroup = (ViewGroup) rootView;
            for (int i = 0; i < rootViewGroup.getChildCount(); i++) {
                View childView = rootViewGroup.getChildAt(i);
                String childTag = readTag(childView);

                // Children are visited in index order, so when two views share a tag, the later
                // one replaces the earlier entry.
                if (childTag != null) {
                    tags.put(childTag, childView);
                }

                collectTaggedViewsInto(childView, tags);
            }
        }
    }

    public static String readTag(View view) {
        int tagKey = getTagKey(view.getContext());
        // Untagged views return null here, and the collectors skip them.
        return (String) view.getTag(tagKey);
    }

    public static int getTagKey(Context context) {
        int viewIdKey = context.getResources().getIdentifier("artisan_view_id", "id",
                context.getPackageName());
        // getIdentifier returns 0 when the id is not defined. The error is logged, but 0 is still
        // returned to callers.
        if (viewIdKey == 0) {
            ArtisanDebug.e("****** viewIdKey was 0. com.dorvilor.artisan_view_id was not found in the project. ******");
        }

        return viewIdKey;
    }
}
