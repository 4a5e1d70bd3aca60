/*
 * Buffers tracked events and turns them into EventBatch packages on the shared EventPackageQueue.
 * enqueue adds an event and packages the buffer once it holds ten. A reserved event name, a tick
 * from the UploadScheduler it registers with in its constructor, or a direct flushAll call
 * packages whatever is pending and asks the queue to send. flushToQueue packages and persists
 * instead of sending. A package is offered only if its batchId is absent from the queue's
 * packageIds.
 */
package app.tracking;

import app.event.ReservedEventNames;
import event.EventBatch;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.component.IObserver;
import io.selvedex.sdk.domain.model.UserSessionState;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Pending events will be sent when the last entry of pendingEvents is one of reservedEventNames.
 * Otherwise they will be packaged sequentially when they reach 10.
 */
public class EventBatcher implements IObserver<Void> {
    private static final int BATCH_SIZE = 10;
    public Queue<UserSessionState> pendingEvents;
    public EventPackageQueue packageQueue;
    public ReservedEventNames reservedNames;

    public EventBatcher(EventPackageQueue packageQueue, ReservedEventNames reservedNames) {
        this.packageQueue = packageQueue;
        this.reservedNames = reservedNames;
        this.pendingEvents = new ConcurrentLinkedQueue<>();
        // Registration makes each scheduler tick reach update and so flushAll;
        // UploadScheduler.stop clears its observers, after which this batcher gets no ticks unless
        // it is added again.
        UploadScheduler.getInstance().addObserver(this);
    }

    public synchronized void enqueue(UserSessionState event) {
        if (pendingEvents == null) {
            pendingEvents = new ConcurrentLinkedQueue<>();
        } else {
            // A buffer already holding ten or more is packaged before the new event joins, so the
            // new event starts the next batch.
            flushFullBatch();
        }

        pendingEvents.add(event);

        // Example: with three events pending, a reserved name makes a four-event package and sends
        // the queue; an ordinary name leaves the four pending until the tenth arrives.
        if (reservedNames.reservedEventNames.contains(event.eventName)) {
            flushAll();
        } else {
            flushFullBatch();
        }
    }

    public void onTimerTick() {
        flushAll();
    }

    public void uploadIfReady() {
        UploadTask uploadTask = new UploadTask(packageQueue);
        UploadScheduler scheduler = UploadScheduler.UploadSchedulerHolder.instance;
        Queue<EventBatch> packages = packageQueue.packages;
        AbxLog.d("EventQueue size : " + packages.size(), true);
        scheduler.startTimer();
        // With the default batchSize of 30 the threshold is 30 / 10 = 3 queued packages;
        // startTimer creates a timer only when none exists, so calling it each time keeps one
        // timer.
        if (packages.peek() != null && packages.size() >= scheduler.batchSize / 10) {
            AbxLog.d("Trying to upload " + scheduler.batchSize + " events.", true);
            // run is called directly, so sending happens on the caller's thread.
            uploadTask.run();
        }
    }

    public synchronized void flushToQueue() {
        if (pendingEvents == null) {
            pendingEvents = new ConcurrentLinkedQueue<>();
        }

        if (pendingEvents.size() > 0) {
            EventBatch eventPackage = new EventBatch(pendingEvents);
            if (!packageQueue.packageIds.contains(eventPackage.batchId)) {
                packageQueue.packages.offer(eventPackage);
            }
            packageQueue.persistPackages();
            pendingEvents = new ConcurrentLinkedQueue<>();
        } else {
            // An empty buffer still persists, writing the current package queue to storage.
            packageQueue.persistPackages();
        }
    }

    @Override
    public void update(Void data) {
        onTimerTick();
    }

    /**
     * Unlike flushFullBatch, this packages any nonzero count and then sends every queued package,
     * including ones left from earlier, even when nothing is pending.
     */
    public final synchronized void flushAll() {
        // A null buffer returns before any send.
        if (pendingEvents == null) return;

        synchronized (pendingEvents) {
            if (pendingEvents.size() > 0) {
                EventBatch eventPackage = new EventBatch(pendingEvents);
                if (!packageQueue.packageIds.contains(eventPackage.batchId)) {
                    packageQueue.packages.offer(eventPackage);
                }
                packageQueue.sendQueuedPackages();
                pendingEvents = new ConcurrentLinkedQueue<>();
            } else {
                packageQueue.sendQueuedPackages();
            }
        }
    }

    public final void flushFullBatch() {
        if (pendingEvents == null) return;

        synchronized (pendingEvents) {
            // Example: nine pending leaves the buffer as is; ten or more become one package
            // holding all of them, with no send and no persist.
            if (pendingEvents.size() >= BATCH_SIZE) {
                EventBatch eventPackage = new EventBatch(pendingEvents);
                if (!packageQueue.packageIds.contains(eventPackage.batchId)) {
                    packageQueue.packages.offer(eventPackage);
                }
                pendingEvents = new ConcurrentLinkedQueue<>();
            }
        }
    }
}
