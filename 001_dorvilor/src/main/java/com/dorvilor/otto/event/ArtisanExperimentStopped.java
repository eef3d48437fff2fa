/*
 * Counterpart of ArtisanExperimentStarted, likewise holding only the variation id set at
 * construction.
 */
package com.dorvilor.otto.event;

/**
 * Posted when the experiment variation with the given id stopped being used.
 */
public final class ArtisanExperimentStopped {

    private final String variationId;

    public ArtisanExperimentStopped(String variationId) {
        this.variationId = variationId;
    }

    public String getVariationId() {
        return variationId;
    }
}
