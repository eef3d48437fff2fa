/*
 * Posts a given event once after a set number of ticks, one tick per time unit, then stops and
 * resets itself so start can be called again.
 */
package com.dorvilor.services;

import com.dorvilor.otto.EventBus;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class TickScheduler<T extends TickScheduler.TickEvent> {

    public static class TickEvent {
        public long count;
        public TimeUnit unit;
    }

    private final long period;
    private final TimeUnit timeUnit;
    private final T event;

    public TickScheduler(long period, TimeUnit unit, T event) {
        EventBus.register(this);
        this.period = period;
        this.timeUnit = unit;
        this.event = event;
        this.reset();
    }

    private void reset() {
        this.scheduler = new ScheduledThreadPoolExecutor(1);
        this.tickCount = 0;
    }

    private ScheduledExecutorService scheduler;
    private int tickCount;

    private final Runnable tickTask = new Runnable() {
        public final void run() {
            // Example: with period 3 in seconds, ticks count 1, 2 and 3 at seconds 1 to 3, and the
            // event is posted at second 4 with count 3, after which stop shuts down the executor.
            if(tickCount >= period) {
                event.count = tickCount;
                event.unit = timeUnit;
                EventBus.post(event);
                stop();
            }
            else {
                ++tickCount;
            }
        }
    };

    public final synchronized void start() {
        this.scheduler.scheduleAtFixedRate(this.tickTask, 1, 1, this.timeUnit);
    }

    public final synchronized void stop() {
        // A fresh executor is needed because a shut-down one rejects new schedules.
        this.scheduler.shutdownNow();
        this.reset();
    }
}
