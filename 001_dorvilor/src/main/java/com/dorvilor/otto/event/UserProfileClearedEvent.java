/*
 * Payload-free marker; subscribers learn only that the whole profile was wiped.
 */
package com.dorvilor.otto.event;

/**
 * Posted after every user profile variable was cleared.
 */
public final class UserProfileClearedEvent {

    public UserProfileClearedEvent() {
    }
}
