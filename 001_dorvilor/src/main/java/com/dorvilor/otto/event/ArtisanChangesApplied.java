/*
 * Payload-free marker event; its type alone signals the applied changes.
 */
package com.dorvilor.otto.event;

/**
 * Posted after the playlist's view changes were applied to a screen.
 */
public final class ArtisanChangesApplied {

    public ArtisanChangesApplied() {
    }
}
