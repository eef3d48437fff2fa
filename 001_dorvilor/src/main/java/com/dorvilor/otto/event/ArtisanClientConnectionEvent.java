/*
 * Carries the connecting Activity in a public final field, set once at construction.
 */
package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Posted when a client activity connected to the service.
 */
public final class ArtisanClientConnectionEvent {

    public final Activity activity;

    public ArtisanClientConnectionEvent(Activity activity) {
        this.activity = activity;
    }
}
