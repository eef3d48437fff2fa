/*
 * Marker event with no fields; its type alone announces edit mode.
 */
package com.dorvilor.otto.event;

/**
 * Posted when a designer's edit mode starts.
 */
public final class ArtisanStartEditModeEvent {

    public ArtisanStartEditModeEvent() {
    }
}
