/*
 * Names the single cleared profile variable, unlike UserProfileClearedEvent, which covers all of
 * them at once.
 */
package com.dorvilor.otto.event;

/**
 * Posted after one user profile variable was cleared.
 */
public final class UserProfileVariableClearedEvent {

    private final String clearedVariable;

    public UserProfileVariableClearedEvent(String clearedVariable) {
        this.clearedVariable = clearedVariable;
    }

    public String getClearedVariable() {
        return clearedVariable;
    }
}
