/*
 * Process-wide singleton, created lazily through the holder-class idiom, that stores one screen
 * name. The field is volatile, so a value set on one thread is seen by the others.
 */
package com.dorvilor.tracking;

/**
 * Remembers the screen the user is on: the canonical class name of the activity that connected
 * to the service last.
 */
public final class ScreenTracker {

    private volatile String currentScreen;

    private static final class Holder {
        private static final ScreenTracker INSTANCE = new ScreenTracker();
    }

    public static ScreenTracker getInstance() {
        return Holder.INSTANCE;
    }

    private ScreenTracker() {
    }

    public void setCurrentScreen(String screen) {
        this.currentScreen = screen;
    }
}
