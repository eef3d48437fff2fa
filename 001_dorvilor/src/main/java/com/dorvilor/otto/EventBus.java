package com.dorvilor.otto;

import com.squareup.otto.Bus;
import com.squareup.otto.ThreadEnforcer;

/**
 * The SDK's one event bus. Events are posted from timers, worker threads and the JavaScript
 * bridge, so the bus accepts any thread and delivers each event on the thread that posts it.
 */
public final class EventBus {

    private static final Bus BUS = new Bus(ThreadEnforcer.ANY);

    private EventBus() {
    }

    public static void register(Object object) {
        BUS.register(object);
    }

    public static void unregister(Object object) {
        BUS.unregister(object);
    }

    public static void post(Object event) {
        BUS.post(event);
    }
}
