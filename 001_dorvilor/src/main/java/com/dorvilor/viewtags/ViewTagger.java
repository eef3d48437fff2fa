package com.dorvilor.viewtags;

import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.dorvilor.utils.ArtisanDebug;

public final class ViewTagger {

	/**
	 * Adds a View tag to a view hierarchy and all of its child views and
	 * viewgroups. This will only work on native Android Views. In other words,
	 * anything that extends '{@link View}', See {@link android.widget.TextView}
	 * for an example View. Children of an {@link AdapterView} are not tagged.
	 * 
	 * @param view
	 *            view to append a tag id to, along with all of it's
	 *            children{@link View}s.
	 * @param prefix
	 *            the prefix to use for a screen, for example:
	 *            "com.example.HomeActivity".
	 * @param i
	 *            the view's index within its parent.
	 */

	public final void tagViews(View view, String prefix, int i) {

		// AdapterViews are tagged, but their children are not visited.
		if (view instanceof AdapterView) {
			prefix = addTag((AdapterView<?>) view, prefix, i);
		} else if (view instanceof ViewGroup) {
			// The returned tag becomes the prefix for every child, so tags build a path through
			// the tree. With prefix "com.example.HomeActivity", a root at index 0 gets
			// "...ActivityA", and its third child gets "...ActivityAC".
			prefix = addTag((ViewGroup) view, prefix, i);
			ViewGroup vg = ((ViewGroup) view);
			for (int childIndex = 0; childIndex < vg.getChildCount(); childIndex++) {
				tagViews(vg.getChildAt(childIndex), prefix, childIndex);
			}
		} else {
			prefix = addTag(view, prefix, i);
		}
	}

	/**
	 * Stores the tag key within a Views setTag() method.
	 * 
	 * @param view
	 *            the view to store a tag within.
	 * @param prefix
	 *            the screen prefix to append to the tag.
	 * @param index
	 *            the view's index within its parent, appended as a letter
	 *            ("A", "B", "C"...).
	 * @return the {@link String} that was stored.
	 */
	private static String addTag(View view, String prefix, int index) {
		// The index maps to a letter: 0 gives 'A' and 2 gives 'C'. Indexes from 26 up give
		// characters past 'Z', such as '[' for 26.
		char letter = (char) ('A' + index);
		prefix = prefix + letter;
		view.setTag(ViewTagMapper.getViewIdKey(view.getContext()), prefix);
		ArtisanDebug.i("VIEW_UTILS", "Added tag to view: " + prefix);
		return prefix;
	}

}
