/*
 * Tags each child added to a watched view group relative to its parent, and strips tracking hooks
 * from each removed child.
 */
package com.dorvilor.viewtag;

import android.view.View;
import android.view.ViewGroup;

public final class ViewHierarchyListener implements ViewGroup.OnHierarchyChangeListener {

    @Override
    public final void onChildViewAdded(View parent, View child) {
        ViewTagger viewTagger = new ViewTagger();
        viewTagger.tagChild(parent, child);
    }

    @Override
    public final void onChildViewRemoved(View parent, View child) {
        ViewTagger.untagView(child);
    }
}
