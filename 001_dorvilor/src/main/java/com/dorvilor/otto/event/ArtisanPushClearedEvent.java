/*
 * Wraps the dismissed push message unchanged, so subscribers can see which notification was
 * cleared.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;

/**
 * Posted when a shown push notification was cleared by the user.
 */
public final class ArtisanPushClearedEvent {

    private final ArtisanPushMessage message;

    public ArtisanPushClearedEvent(ArtisanPushMessage message) {
        this.message = message;
    }

    public ArtisanPushMessage getMessage() {
        return message;
    }
}
