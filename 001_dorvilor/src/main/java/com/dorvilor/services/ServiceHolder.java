/*
 * Queues client connect and disconnect events until the service reports it is initialized, then
 * posts them on the event bus. A single shared instance, created lazily by getInstance, registers
 * itself on the bus so it receives the service's initialized and destroyed events. Each post runs
 * on one background thread that blocks on the serviceReady latch. Because that thread runs tasks
 * one at a time, events reach the bus in the order they were queued, and a slow start holds back
 * every later one.
 */
package com.dorvilor.services;

import android.app.Activity;

import com.dorvilor.otto.EventBus;
import com.dorvilor.otto.event.ArtisanClientConnectionEvent;
import com.dorvilor.otto.event.ArtisanClientDisconnectionEvent;
import com.dorvilor.otto.event.ArtisanServiceDestroyedEvent;
import com.dorvilor.otto.event.ArtisanServiceInitializedEvent;
import com.dorvilor.utils.ArtisanDebug;
import com.squareup.otto.DeadEvent;
import com.squareup.otto.Subscribe;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ServiceHolder {
    public static ServiceHolder instance;
    public static ServiceHolder getInstance() {
        if (ServiceHolder.instance == null) {
            ServiceHolder.instance = new ServiceHolder();
        }
        return ServiceHolder.instance;
    }

    private ArtisanService    service;
    /**
     * Counted down once per initialized event; replaced with a fresh latch on destroy so later
     * posts wait for the next initialization.
     */
    public CountDownLatch serviceReady;
    public ExecutorService executor;

    private ServiceHolder() {
        this.executor = Executors.newSingleThreadExecutor();
        this.serviceReady = new CountDownLatch(1);
        EventBus.register(this);
    }

    public final void postClientConnected(Activity activity) {
        this.postWhenReady(new ArtisanClientConnectionEvent(activity));
    }

    public final void postClientDisconnected(Activity activity) {
        this.postWhenReady(new ArtisanClientDisconnectionEvent(activity));
    }

    private void postWhenReady(final Object event) {
        Runnable r = new Runnable() {
            public final void run() {
                try {
                    ServiceHolder.this.serviceReady.await();
                }
                catch (InterruptedException e) {
                    ArtisanDebug.e("Thread interrupted while waiting for service to be initialized", e);
                }
                EventBus.post(event);
            }
        };
        this.executor.execute(r);
    }

    public final ArtisanService getService() {
        return this.service;
    }

    @Subscribe public final void onServiceInitialized(ArtisanServiceInitializedEvent event) {
        this.service = event.service;
        this.serviceReady.countDown();
    }

    @Subscribe public final void onServiceDestroyed(ArtisanServiceDestroyedEvent event) {
        this.serviceReady = new CountDownLatch(1);
    }

    @Subscribe public final void onDeadEvent(DeadEvent event) {
        ArtisanDebug.w(String.format("Warning -- dead event: %s",event));
    }
}
