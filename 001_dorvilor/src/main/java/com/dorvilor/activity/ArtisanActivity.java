/*
 * Connects an activity's lifecycle and its content view to the artisan service. Each start starts
 * ArtisanService, tags the views under the content root, and posts a client-connected notice
 * through ServiceHolder. Stop posts the matching disconnect, and destroy clears the device id in
 * ArtisanState. Every setContentView variant wraps the content in a GestureOverlay unless the view
 * already is one or holds one. The work sits in public static methods that take the Activity, so
 * other activity classes can run the same steps from their own callbacks.
 */
package com.dorvilor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ListView;

import com.dorvilor.gesture.GestureOverlay;
import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.services.ArtisanService;
import com.dorvilor.services.ServiceHolder;
import com.dorvilor.state.ArtisanState;
import com.dorvilor.viewtags.ViewTagger;

public class ArtisanActivity extends Activity implements ArtisanBoundActivity {

	@Override
	protected void onStart() {
		super.onStart();
		artisanOnStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		artisanOnStop(this);
	}

	@Override
	protected void onDestroy() {
		// The device id is cleared before the framework's own teardown runs.
		artisanOnDestroy();
		super.onDestroy();
	}

	/**
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		artisanOnCreate(this);
	}

	/**
	 * No overlay check is needed here, because the layout is always inflated into a new
	 * GestureOverlay.
	 */
	public void setContentView(int layoutResID) {
		View view = artisanGetContentView(layoutResID, this);
		super.setContentView(view);
	}

	@Override
	public void setContentView(View view) {
		// Wrapping a view that is, or already contains, an overlay would nest a second overlay
		// around it.
		if (alreadyHaveGestureOverlay(view)) {
			super.setContentView(view);
		} else {
			view = artisanGetContentView(view, this);
			super.setContentView(view);
		}
	}

	@Override
	public void setContentView(View view, ViewGroup.LayoutParams params) {
		if (alreadyHaveGestureOverlay(view)) {
			super.setContentView(view, params);
		} else {
			view = artisanGetContentView(view, params, this);
			// The params are already set on the inner view, so the overlay is passed without
			// params and the activity gives it its default layout.
			super.setContentView(view);
		}

	}

	@Override
	public ArtisanService getArtisanService() {
		return _getArtisanService();
	}

	public static void artisanOnCreate(Activity activity) {
		activity.startService(new Intent(activity, ArtisanService.class));
	}

	public static void artisanOnStart(Activity activity) {
		// The service is started again on every start, not only at create, and startService on a
		// running service only delivers another start command.
		activity.startService(new Intent(activity, ArtisanService.class));

		// tag the views under the content view
		View contentView = activity.findViewById(android.R.id.content);
		new ViewTagger().tagViews(contentView, "", 0);
		// the same tags again, with the accessibility delegates that report clicks as events
		new com.dorvilor.viewtag.ViewTagger().tagView(contentView, "", 0, false);

		// The connect notice is posted only after the views are tagged.
		ServiceHolder.getInstance().postClientConnected(activity);
	}

	public static void artisanOnStop(Activity activity) {
		ServiceHolder.getInstance().postClientDisconnected(activity);
	}

	public static void artisanOnDestroy() {
		// Until a new id is set, getDeviceId returns null.
		ArtisanState.getInstance().setDeviceId(null);
	}

	/**
	 * Gets artisan wrapped content view by using layout inflater of activity
	 */
	public static View artisanGetContentView(int layoutResID, Activity activity) {
		GestureOverlay artisanParentView = new GestureOverlay(activity);
		// With attachToRoot true, the layout's root becomes a child of the overlay, and inflate
		// returns the overlay itself.
		activity.getLayoutInflater().inflate(layoutResID, artisanParentView, true);
		return artisanParentView;
	}

	/**
	 * Gets artisan wrapped content view created by developer using
	 * setContentView(View view) method
	 */
	public static View artisanGetContentView(View view, Activity activity) {
		if (alreadyHaveGestureOverlay(view)) {
			return view;
		}
		GestureOverlay artisanParentView = new GestureOverlay(activity);
		artisanParentView.addView(view);
		return artisanParentView;
	}

	/**
	 * Gets artisan wrapped content view created by developer using
	 * setContentView(View view, ViewGroup.LayoutParams params) method
	 */
	public static View artisanGetContentView(View view,
			ViewGroup.LayoutParams params, Activity activity) {

		if (alreadyHaveGestureOverlay(view)) {
			return view;
		}
		GestureOverlay artisanParentView = new GestureOverlay(activity);
		// The params are applied before addView, so the inner view keeps them inside the overlay.
		view.setLayoutParams(params);
		artisanParentView.addView(view);
		return artisanParentView;
	}

	/**
	 * To handle artisan specific operations onCreate of ListActivity
	 */
	public static void artisanOnListActivityCreate(ListView listView,
			Activity activity) {
		ViewGroup parentContent = (ViewGroup) activity
				.findViewById(android.R.id.content);
		if (listView == null || parentContent == null) {
			return;
		}

		if (parentContent instanceof GestureOverlay) {
			return;
		}

		if (parentContent.findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null) {
			return;
		}

		ViewParent parent = listView.getParent();
		// A list that has no ViewGroup parent yet is left unwrapped.
		if (parent instanceof ViewGroup) {
			// wrap current view with gesture overlay
			GestureOverlay artisanGestureOverlay = new GestureOverlay(activity);
			ViewGroup group = (ViewGroup) parent;
			// The slot is saved before removal so the overlay takes the list's place. For example,
			// a list at index 1 of three children gives an overlay at index 1, and the sibling
			// order does not change.
			final int index = group.indexOfChild(listView);
			// A view that still has a parent cannot be added to another group, so it is removed
			// first.
			group.removeView(listView);
			artisanGestureOverlay.addView(listView);
			group.addView(artisanGestureOverlay, index);
		}
	}

	public static boolean alreadyHaveGestureOverlay(View view) {
		boolean alreadyHaveGestureOverlay = false;
		if (view instanceof GestureOverlay) {
			alreadyHaveGestureOverlay = true;
		}

		// findViewWithTag checks the group itself as well as all its descendants, and compares the
		// tag with equals.
		if ((view instanceof ViewGroup) &&
				(((ViewGroup) view)
						.findViewWithTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG") != null)) {
			alreadyHaveGestureOverlay = true;
		}

		return alreadyHaveGestureOverlay;
	}

	public static ArtisanService _getArtisanService() {
		return ServiceHolder.getInstance().getService();
	}
}
