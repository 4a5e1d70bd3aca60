/*
 * Shared timer that drives periodic uploads. Once startTimer runs, every uploadIntervalMillis each
 * observer gets update(null), which for EventBatcher means flushAll. startTimer creates a timer
 * only when none exists, and stop cancels it and clears the observers, so both the timer and the
 * registrations must be set up again after a stop. batchSize is read by EventBatcher.uploadIfReady
 * for its threshold.
 */
package app.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CopyOnWriteArrayList;

public class UploadScheduler implements Stoppable {
    public int batchSize = 30;
    public int uploadIntervalMillis = 60000;
    public Timer timer;
    public List<IObserver<Void>> observers;

    public UploadScheduler() {
        // The timer thread walks a snapshot, so observers may join or be cleared meanwhile.
        this.observers = new CopyOnWriteArrayList<>();
        StoppableRegistry.getInstance().register(this);
    }

    public static UploadScheduler getInstance() {
        return UploadSchedulerHolder.instance;
    }

    public void addObserver(IObserver<Void> observer) {
        this.observers.add(observer);
    }

    @Override
    public synchronized void stop() {
        if (timer != null) {
            timer.cancel();
            timer = null;
            // Observers are cleared only when a timer was running; a stop with no timer leaves
            // them registered.
            observers.clear();
        }
    }

    public final synchronized void startTimer() {
        if (timer == null) {
            timer = new Timer();
            // The first run waits one full interval; with the default 60000 ms, ticks come every
            // 60 seconds.
            timer.schedule(
                    new TimerTask() {
                        @Override
                        public void run() {
                            AbxLog.d(
                                    "Trying to upload events every "
                                            + (uploadIntervalMillis / 1000)
                                            + " seconds.",
                                    true);

                            for (IObserver<Void> observer : observers) {
                                observer.update(null);
                            }
                        }
                    },
                    uploadIntervalMillis,
                    uploadIntervalMillis);
        }
    }

    public static class UploadSchedulerHolder {
        public static final UploadScheduler instance = new UploadScheduler();
    }
}
