/*
 * Holds broadcast action names. The one here aliases ArtisanState's constant, so both always name
 * the same action.
 */
package com.dorvilor.intents;

import com.dorvilor.state2.ArtisanState;

/**
 * Actions of the local broadcasts the SDK sends to itself.
 */
public final class IntentActions {

    /** Sent by ArtisanState whenever the service state changes. */
    public static final String STATE_CHANGED_ACTION = ArtisanState.STATE_CHANGED_ACTION;

    private IntentActions() {
    }
}
