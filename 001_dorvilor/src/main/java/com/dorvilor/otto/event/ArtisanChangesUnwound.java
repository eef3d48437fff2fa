/*
 * Payload-free marker event signalling that screen changes were reverted.
 */
package com.dorvilor.otto.event;

/**
 * Posted after the view changes applied to a screen were undone.
 */
public final class ArtisanChangesUnwound {

    public ArtisanChangesUnwound() {
    }
}
