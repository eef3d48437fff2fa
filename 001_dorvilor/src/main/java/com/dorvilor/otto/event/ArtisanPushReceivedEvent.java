/*
 * Immutable wrapper around the received push message, set once and exposed through a getter.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

/**
 * Posted when a push message was received and shown.
 */
public final class ArtisanPushReceivedEvent {

    private final ArtisanPushMessage message;

    public ArtisanPushReceivedEvent(ArtisanPushMessage message) {
        this.message = message;
    }

    public ArtisanPushMessage getMessage() {
        return message;
    }
}
