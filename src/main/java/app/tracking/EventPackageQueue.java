/*
 * Keeps the queue of EventBatch packages waiting to be sent, backed by storage. The constructor
 * reloads the stored JSON, regroups it through splitIntoBatches and only then creates packageIds.
 * persistPackages writes the whole queue back, and sendQueuedPackages drains it into the
 * EventSender2, passing a PackageSendCallback that can offer a package back. EventBatcher and
 * PackageSendCallback add packages straight to the public packages queue.
 */
package app.tracking;

import app.selvedex.repository.DataRegistry;
import app.deeplink.DeeplinkUtils;
import data.DataItem;
import data.DataKey;
import event.EventBatch;
import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SyncRequest;
import io.selvedex.sdk.domain.model.UserSessionState;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventPackageQueue {
    public Queue<EventBatch> packages;
    public HashSet<String> packageIds;
    public EventSender2 sender;
    public DataRegistry storage;

    public EventPackageQueue(EventSender2 sender, DataRegistry storage) {
        this.storage = storage;
        this.sender = sender;
        // loadPackages reads storage, so storage must be assigned first.
        this.packages = loadPackages();
        AbxLog.d("getPreviousPackageQueue : " + packages.size(), true);
        packageIds = new HashSet<>();
    }

    public void persistPackages() {
        // The stored form is an array with one object per package, each holding its non-null
        // events' JSON under eventModels; a package whose JSON fails is logged and left out while
        // the rest are still written.
        JSONArray jsonPackages = new JSONArray();
        for (EventBatch eventPackage : packages) {
            try {
                JSONObject jsonPackage = new JSONObject();
                JSONArray eventModels = new JSONArray();
                for (UserSessionState event : eventPackage.events) {
                    if (event != null) {
                        eventModels.put(event.getJson());
                    }
                }
                jsonPackage.put("eventModels", eventModels);
                jsonPackages.put(jsonPackage);
            } catch (JSONException exception) {
                AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
            }
        }
        // The whole array replaces the stored value under STRING_UNSENT_EVENTPACKAGES, so an empty
        // queue stores "[]".
        storage.update(
                new DataItem(
                        DataKey.STRING_UNSENT_EVENTPACKAGES,
                        jsonPackages.toString(),
                        5,
                        EventPackageQueue.class.getName(),
                        true));
    }

    public void sendQueuedPackages() {
        // While the sync state is INIT_RESTART_NOT_SYNCED nothing is polled, so packages stay
        // queued for a later call.
        if (DeeplinkUtils.getDrState(storage) == SyncRequest.INIT_RESTART_NOT_SYNCED) {
            AbxLog.d("Initializing restart not synced! Cannot send events.", true);
            return;
        }

        // The count is taken once, so a package offered back during the loop waits for the next
        // call instead of being polled again in this one.
        int count = packages.size();
        for (int i = 0; i < count; i++) {
            EventBatch eventPackage = packages.poll();
            sender.send(eventPackage, new PackageSendCallback(this));
        }
    }

    public final Queue<EventBatch> loadPackages() {
        String packageQueueStr =
                storage.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, (String) null);
        // No stored value, or text that is not a JSON array, gives an empty queue.
        if (packageQueueStr == null) {
            return new ConcurrentLinkedQueue<>();
        }

        JSONArray jsonPackages = null;
        try {
            jsonPackages = new JSONArray(packageQueueStr);
        } catch (JSONException e) {
            AbxLog.d(Arrays.toString(e.getStackTrace()), true);
        }
        if (jsonPackages == null) {
            return new ConcurrentLinkedQueue<>();
        }

        Queue<EventBatch> eventPackages = new ConcurrentLinkedQueue<>();

        try {
            // A failure on one entry ends the loop; packages read before it are kept.
            for (int i = 0; i < jsonPackages.length(); ++i) {
                EventBatch eventPackage = EventBatch.fromJson(jsonPackages.getJSONObject(i));
                if (eventPackage != null) {
                    eventPackages.offer(eventPackage);
                }
            }
        } catch (Exception exception) {
            AbxLog.e(Arrays.toString(exception.getStackTrace()), true);
        }
        return splitIntoBatches(eventPackages);
    }

    public final Queue<EventBatch> splitIntoBatches(Queue<EventBatch> eventPackages) {
        Queue<UserSessionState> events = new ConcurrentLinkedQueue<>();
        for (EventBatch eventPackage : eventPackages) {
            events.addAll(eventPackage.events);
        }
        // Only the newest 1000 events are kept, because poll drops from the head, where the oldest
        // are. Example: 1005 stored events lose their first 5.
        while (events.size() > 1000) {
            events.poll();
        }
        eventPackages = new ConcurrentLinkedQueue<>();
        Queue<UserSessionState> batchBuffer = new ConcurrentLinkedQueue<>();
        for (UserSessionState e : events) {
            batchBuffer.add(e);
            // Example: stored packages of 4, 10 and 7 events, 21 in all, come back as packages of
            // 10, 10 and 1.
            if (batchBuffer.size() == 10) {
                eventPackages.add(new EventBatch(batchBuffer));
                batchBuffer = new ConcurrentLinkedQueue<>();
            }
        }
        if (!batchBuffer.isEmpty()) {
            eventPackages.add(new EventBatch(batchBuffer));
        }
        return eventPackages;
    }
}
