/*
 * The host Application implements this contract so the SDK can pull in its power hooks,
 * experiments and profile variables at start.
 */
package com.dorvilor.application;

/**
 * Implemented by the host app's {@link android.app.Application}. ArtisanManager.startArtisan calls
 * these once, after starting the service, so the app registers its power hooks, in-code
 * experiments and user profile variables.
 */
public interface ArtisanRegisteredApplication {

    void registerPowerhooks();

    void registerInCodeExperiments();

    void registerUserProfileVariables();
}
