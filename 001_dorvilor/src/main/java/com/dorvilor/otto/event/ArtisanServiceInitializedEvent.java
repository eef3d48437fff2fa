/*
 * Exposes the initialized ArtisanService directly through a public final field rather than a
 * getter.
 */
package com.dorvilor.otto.event;

import com.dorvilor.services.ArtisanService;

/**
 * Posted once the service has finished its initialization.
 */
public final class ArtisanServiceInitializedEvent {

    public final ArtisanService service;

    public ArtisanServiceInitializedEvent(ArtisanService service) {
        this.service = service;
    }
}
