/*
 * Single stop hook that StoppableRegistry calls on each registered component.
 */
package app.tracking;

public interface Stoppable {
    void stop();
}
