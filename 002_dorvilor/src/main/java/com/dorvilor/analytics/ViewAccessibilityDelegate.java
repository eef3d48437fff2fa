/*
 * Platform-delegate counterpart of the compat delegate, passing each accessibility event to the
 * same shared tracker after normal dispatch.
 */
package com.dorvilor.analytics;

import android.annotation.SuppressLint;
import android.view.View;

@SuppressLint("NewApi")
public final class ViewAccessibilityDelegate extends View.AccessibilityDelegate {
	
	public ViewAccessibilityDelegate() {
       
    }
	
	@Override
	public void sendAccessibilityEvent(View host,  int eventType) {
		super.sendAccessibilityEvent(host, eventType);
		CompatAccessibilityDelegate.trackAccessibilityEvent(host, eventType);  
	}
}
