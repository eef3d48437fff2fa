/*
 * Carries no data; its type alone marks the service's end.
 */
package com.dorvilor.otto.event;

/**
 * Posted when the service is destroyed.
 */
public final class ArtisanServiceDestroyedEvent {

    public ArtisanServiceDestroyedEvent() {
    }
}
