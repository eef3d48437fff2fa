/*
 * Marker event with no fields, paired with ArtisanStartEditModeEvent.
 */
package com.dorvilor.otto.event;

/**
 * Posted when a designer's edit mode stops (also by the logout action).
 */
public final class ArtisanStopEditModeEvent {

    public ArtisanStopEditModeEvent() {
    }
}
