/*
 * Collects key/value actions in first-in, first-out order in the public queue. enqueueSet appends
 * one SET entry per call and returns the same builder, so calls can be chained.
 */
package io.selvedex.sdk.domain.model;

import java.util.LinkedList;
import java.util.Queue;

public class ActionQueueBuilder {

    public Queue<QueuedAction> queue = new LinkedList<>();

    public ActionQueueBuilder enqueueSet(String key, Object value) {
        queue.offer(new QueuedAction(ActionType.SET, key, value));
        return this;
    }

    public enum ActionType {
        SET, UNSET
    }

    public static class QueuedAction {

        public ActionType type;
        public String key;
        public Object value;

        public QueuedAction(ActionType type, String key, Object value) {
            this.type = type;
            this.key = key;
            this.value = value;
        }
    }
}
