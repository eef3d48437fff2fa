package com.dorvilor.services;

/*
 * Implemented by activities that give access to the ArtisanService.
 */

public interface ArtisanBoundActivity {
    /**
     * Needed because ArtisanService.onBind returns null, so no binder exposes the service.
     */
    ArtisanService getArtisanService();
}
