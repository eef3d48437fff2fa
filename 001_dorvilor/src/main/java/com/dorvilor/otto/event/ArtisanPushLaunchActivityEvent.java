/*
 * Like the power-hook event, pairs the push message with the service, giving a subscriber what it
 * needs to start the activity. Both fields are final.
 */
package com.dorvilor.otto.event;

import com.dorvilor.push.ArtisanPushMessage;
import com.dorvilor.services.IArtisanService;

/**
 * Posted when a push notification's launch-activity action was chosen.
 */
public final class ArtisanPushLaunchActivityEvent {

    private final ArtisanPushMessage message;
    private final IArtisanService service;

    public ArtisanPushLaunchActivityEvent(ArtisanPushMessage message, IArtisanService service) {
        this.message = message;
        this.service = service;
    }

    public ArtisanPushMessage getMessage() {
        return message;
    }

    public IArtisanService getService() {
        return service;
    }
}
