/*
 * Holds the SDK's process-wide flags in one shared instance. Each flag is an AtomicBoolean, so any
 * thread can read or flip it without holding a lock.
 */
package app.config;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Process-wide app state shared by the SDK's parts. Every flag starts false.
 */
public class AppStateHolder {
    /** The host app is resumed. */
    public final AtomicBoolean foreground = new AtomicBoolean(false);
    /** A start_session was sent and its end_session not yet. */
    public final AtomicBoolean sessionActive = new AtomicBoolean(false);
    /** An in-app message dialog is on screen. */
    public final AtomicBoolean inAppMessageShown = new AtomicBoolean(false);
    /** The debug app is installed, so logs also go to logcat. */
    public final AtomicBoolean qaMode = new AtomicBoolean(false);
    /** The server refused the app, so nothing more is sent. */
    public final AtomicBoolean appStopped = new AtomicBoolean(false);

    /**
     * The JVM initializes this nested class on the first access to INSTANCE, so the single
     * instance is created once, at that moment.
     */
    public static class Holder {
        public static final AppStateHolder INSTANCE = new AppStateHolder();
    }
}
