/*
 * Carries the departing Activity in a public final field, fixed at construction time.
 */
package com.dorvilor.otto.event;

import android.app.Activity;

/**
 * Posted when a client activity disconnected from the service.
 */
public final class ArtisanClientDisconnectionEvent {

    public final Activity activity;

    public ArtisanClientDisconnectionEvent(Activity activity) {
        this.activity = activity;
    }
}
