/*
 * Sends one EventBatch and hands over a SendCallback, which declares no methods.
 */
package app.tracking;

import event.EventBatch;

public interface EventSender2 {
    void send(EventBatch eventPackage, SendCallback callback);

    public interface SendCallback {}
}
