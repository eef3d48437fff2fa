/*
 * Carries no data; subscribers react only to its arrival.
 */
package com.dorvilor.otto.event;

/**
 * Posted when the app comes to the foreground.
 */
public final class ArtisanAppForegroundEvent {

    public ArtisanAppForegroundEvent() {
    }
}
