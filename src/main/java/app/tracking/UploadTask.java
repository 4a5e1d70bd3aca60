/*
 * Runnable that asks an EventPackageQueue to send its queued packages; EventBatcher.uploadIfReady
 * calls run directly.
 */
package app.tracking;

public class UploadTask implements Runnable {
    public final EventPackageQueue packageQueue;

    public UploadTask(EventPackageQueue packageQueue) {
        this.packageQueue = packageQueue;
    }

    @Override
    public void run() {
        packageQueue.sendQueuedPackages();
    }
}
