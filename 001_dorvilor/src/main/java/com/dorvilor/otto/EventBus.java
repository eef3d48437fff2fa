/*
 * Wraps one static Otto bus behind a set of current subscribers, which makes register and
 * unregister idempotent. Both methods are synchronized so the set and the bus stay in step. post
 * is not synchronized and relies on the bus accepting any thread.
 */
package com.dorvilor.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Set;

/**
 * The SDK's one event bus. Events are posted from timers, worker threads and the JavaScript
 * bridge, so the bus accepts any thread and delivers each event on the thread that posts it.
 */
public final class EventBus {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);
    /**
     * The objects registered now. The canvas manager registers again on every edit-state change
     * while a screen is edited and unregisters once: registering a registered object changes
     * nothing, where the bus itself would throw.
     */
    private static final Set<Object> REGISTERED = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());

    private EventBus() {
    }

    public static synchronized void register(Object object) {
        if (REGISTERED.add(object)) {
            BUS.register(object);
        }
    }

    /**
     * Unregistering an object that was never registered does nothing here, where the bus would
     * throw.
     */
    public static synchronized void unregister(Object object) {
        if (REGISTERED.remove(object)) {
            BUS.unregister(object);
        }
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
