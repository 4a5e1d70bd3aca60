/*
 * Groups a queue of UserSessionState entries under a random batch id. fromJson rebuilds such a
 * group from JSON whose "eventModels" array holds one object per entry.
 */
package event;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.UserSessionState;

import java.util.Arrays;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatch {
    public final Queue<UserSessionState> events;
    public final String batchId;

    public EventBatch(Queue<UserSessionState> events) {
        // The queue is stored by reference, so later changes made by the caller show up in the
        // batch.
        this.events = events;
        // Each construction draws a new UUID, so fromJson never restores an earlier batchId.
        batchId = UUID.randomUUID().toString();
    }

    //---------------------------------------------------------------------------------------------
    // Static methods
    //---------------------------------------------------------------------------------------------

    public static EventBatch fromJson(JSONObject json) {
        Queue<UserSessionState> list = new ConcurrentLinkedQueue<>();
        JSONArray jsonArray;

        // A missing or non-array "eventModels" is logged and yields an empty batch, while one bad
        // element below makes the whole call return null.
        try {
            jsonArray = json.getJSONArray("eventModels");
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            jsonArray = new JSONArray();
        }

        try {
            for (int i = 0; i < jsonArray.length(); i++) {
                list.add(UserSessionState.fromJson(jsonArray.getJSONObject(i)));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
            return null;
        }
        return new EventBatch(list);
    }


}
