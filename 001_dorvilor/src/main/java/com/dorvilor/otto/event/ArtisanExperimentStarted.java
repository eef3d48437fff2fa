/*
 * Immutable holder of the variation id, fixed in the constructor and read through a getter.
 */
package com.dorvilor.otto.event;

/**
 * Posted when the experiment variation with the given id started being used.
 */
public final class ArtisanExperimentStarted {

    private final String variationId;

    public ArtisanExperimentStarted(String variationId) {
        this.variationId = variationId;
    }

    public String getVariationId() {
        return variationId;
    }
}
