/*
 * Callback a tracker invokes, with no arguments, once it has finished collecting.
 */
package app.event;

/**
 * Told once a tracker has collected what it was asked to.
 */
public interface InitListener {
    void onInitialized();
}
