/*
 * Payload-free marker that names no variable, so subscribers cannot tell which one changed.
 */
package com.dorvilor.otto.event;

/**
 * Posted after the user profile changed.
 */
public final class UserProfileUpdatedEvent {

    public UserProfileUpdatedEvent() {
    }
}
