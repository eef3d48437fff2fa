package com.dorvilor.gesture;

import android.app.Activity;
import android.gesture.GestureOverlayView;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;

/**
 * An invisible gesture overlay that listens for the Artisan gesture on an
 * {@link ArtisanBoundActivity}.
 */
public final class GestureOverlay extends GestureOverlayView {

  private java.util.ArrayList<Point> points;

  @SuppressWarnings("deprecation")
  public GestureOverlay(Activity activity) {
    super(activity);
    // The stroke is not drawn, keeping the overlay invisible.
    setGestureVisible(false);
    // Only this activity type can supply the service, so other activities get no listener and the
    // overlay handles no gestures.
    if (activity instanceof ArtisanBoundActivity) {
      ArtisanBoundActivity artisanBoundActivity = (ArtisanBoundActivity) activity;
      points = new ArrayList<>();
      GestureListener gestureListener = new GestureListener(artisanBoundActivity);
      addOnGestureListener(gestureListener);
      setTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG");
    } else {
      ArtisanDebug.d("ARTISAN_GESTURE_OVERLAY_VIEW_TAG", "Activity was not ArtisanBoundActivity");
    }
  }
}
