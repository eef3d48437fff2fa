package com.dorvilor.viewtags;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.dorvilor.utils.ArtisanDebug;

import java.util.HashMap;
import java.util.Map;

public final class ViewTagMapper {

	/**
	 * Collects all of the tags in the specified
	 * View into a Map. All Views without tags will be ignored.
	 * 
	 * @param view
	 *            the view to scan.
	 * 
	 * @return the tagged views.
	 */
	public static Map<String, View> collectTaggedViews(View view) {
		// Tags must be unique: a tag already in the map is replaced by the view found later in the
		// depth-first walk.
		Map<String, View> ids = new HashMap<String, View>();

		// if this view is tagged, then collect it
		String tag = getViewTag(view);
		if (tag != null) {
			ids.put(tag, view);
		}

		// collect views in this view's child ViewGroup
		collectTags(view, ids);
		return ids;
	}

	/**
	 * Recursively collects the tagged descendants of a View.
	 * 
	 * @param node
	 *            the view to scan.
	 * @param ids
	 *            the map to put the tagged views into.
	 */

	private static void collectTags(View node, Map<String, View> ids) {
		// Only ViewGroups have children. Any other view ends this branch of the recursion.
		if (node instanceof ViewGroup) {
			ViewGroup viewer = (ViewGroup) node;
			for (int i = 0; i < viewer.getChildCount(); i++) {
				View sub = viewer.getChildAt(i);
				String tag = getViewTag(sub);
				if (tag != null) {
					// Parents are added before their children, so a child that repeats a parent's
					// tag replaces the parent in the map.
					ids.put(tag, sub);
				}
				collectTags(sub, ids);
			}
		}
	}

	/**
	 * Gets a View's tag property if it exists, null otherwise.
	 * 
	 * @param view
	 *            the view to get the tag of.
	 * @return the view's tag property, or null if it doesn't exist.
	 */
	public static String getViewTag(View view) {
		// The cast fails with ClassCastException if a non-String object is stored under this key.
		String keyVal = (String) view.getTag(getViewIdKey(view.getContext()));
		return keyVal;
	}

	/**
	 * Looks up the "artisan_view_id" resource id used as the tag key.
	 * 
	 * @param context
	 *            the View's context.
	 * @return the view's ID key, or 0 if it doesn't exist.
	 */
	public static int getViewIdKey(Context context) {
		// The id is looked up by name on every call. A project without this id resource gets 0.
		int viewIdKey = context.getResources().getIdentifier("artisan_view_id",
				"id", context.getPackageName());
		if (viewIdKey == 0) {
			ArtisanDebug
					.e("****** viewIdKey was 0. com.dorvilor.artisan_view_id was not found in the project. ******");
		}
		return viewIdKey;
	}
}
