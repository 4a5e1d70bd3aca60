/*
 * Lets a send result put a batch back on the EventPackageQueue; requeuePackage skips batches whose
 * batchId is in packageIds and does not persist the queue.
 */
package app.tracking;

import event.EventBatch;

public class PackageSendCallback implements EventSender2.SendCallback {
    public final EventPackageQueue packageQueue;

    public PackageSendCallback(EventPackageQueue packageQueue) {
        this.packageQueue = packageQueue;
    }

    public void requeuePackage(EventBatch eventPackage) {
        if (!packageQueue.packageIds.contains(eventPackage.batchId)) {
            packageQueue.packages.offer(eventPackage);
        }
    }
}
