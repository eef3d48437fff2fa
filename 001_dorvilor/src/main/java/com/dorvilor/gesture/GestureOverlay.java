/*
 * Hides the drawn gesture trail and, only when built for an ArtisanBoundActivity, registers a
 * GestureListener fed by that activity and tags the view with a fixed string.
 */
package com.dorvilor.gesture;

import android.app.Activity;
import android.gesture.GestureOverlayView;

import com.dorvilor.services.ArtisanBoundActivity;
import com.dorvilor.utils.ArtisanDebug;

import java.util.ArrayList;

public final class GestureOverlay extends GestureOverlayView {
	
	private ArrayList<Point> points;	
	
	@SuppressWarnings("deprecation")
	public GestureOverlay(Activity activity) {
        super(activity);
        setGestureVisible(false);
     
        // Other activities get an overlay with no listener, so strokes on it do nothing.
        if(!(activity instanceof ArtisanBoundActivity)) {
        	ArtisanDebug.d("ART", "activity was not ArtisanBoundActivity");
        	return;
        }
              
        ArtisanBoundActivity boundActivity  = (ArtisanBoundActivity)activity;        
        points = new ArrayList<Point>();
        
        addOnGestureListener(new GestureListener(boundActivity));
        setTag("ARTISAN_GESTURE_OVERLAY_VIEW_TAG");
    }      
}
