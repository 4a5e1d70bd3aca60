/*
 * Turns a JSON object of user properties into queued set actions and hands them to the store,
 * capped by the configured maximum property count. Both methods first normalize the input through
 * CommonUtils, start counting from the number of stored properties, and apply the queue in one
 * applyUpdates call. mergeUserProperties only adds keys that are not stored yet, whereas
 * saveUserProperties also overwrites stored keys.
 */
package app.tracking;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.SessionData;
import io.selvedex.sdk.utils.CommonUtils;

import app.selvedex.repository.DataRegistry;
import app.config.S3ConfigHandler;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyUpdater {

    public DataRegistry registry;
    public UserPropertyStore userPropertyStore;
    public StoreDbHelper legacyStore;
    public EventPackageQueue eventQueue;

    public UserPropertyUpdater(DataRegistry registry, UserPropertyStore userPropertyStore, StoreDbHelper legacyStore, EventPackageQueue eventQueue) {
        this.registry = registry;
        this.userPropertyStore = userPropertyStore;
        this.legacyStore = legacyStore;
        this.eventQueue = eventQueue;
    }

    public final void mergeUserProperties(JSONObject json) {
        try {
            ActionQueueBuilder queue = new ActionQueueBuilder();
            SessionData userProperties = this.userPropertyStore.getState();
            json = CommonUtils.parseValueWithDataType(CommonUtils.truncate(json), CommonUtils.FixType.PREFIX);

            // The count grows with each queued key before applyUpdates validates it, so a key
            // later rejected there still uses up room in this loop.
            Iterator<String> keys = json.keys();
            int propertyCount = userProperties.properties.size();
            while (keys.hasNext()) {
                String key = keys.next();
                S3ConfigHandler config = S3ConfigHandler.Holder.INSTANCE;
                // Reaching the cap ends the loop, so no later key is looked at: with 99 of 100
                // stored and two new keys, only the first is queued.
                if (propertyCount >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    break;
                }
                // Stored keys are skipped, so merging never overwrites an existing value.
                if (!userProperties.properties.containsKey(key)) {
                    queue.enqueueSet(key, json.get(key));
                    propertyCount++;
                }
            }

            // Runs only if the loop finished; a JSON error before it discards every queued action.
            this.userPropertyStore.applyUpdates(queue);
        } catch (JSONException ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
    }

    public final void saveUserProperties(JSONObject json) {
        try {
            ActionQueueBuilder queue = new ActionQueueBuilder();
            SessionData userProperties = this.userPropertyStore.getState();
            json = CommonUtils.parseValueWithDataType(CommonUtils.truncate(json), CommonUtils.FixType.PREFIX);

            Iterator<String> keys = json.keys();
            int propertyCount = userProperties.properties.size();
            while (keys.hasNext()) {
                String key = keys.next();
                S3ConfigHandler config = S3ConfigHandler.Holder.INSTANCE;
                // Only new keys use up the cap; a stored key takes its new value even at the
                // maximum. With 98 of 100 stored, two new keys are queued besides any overwrites.
                boolean isNewKey = !userProperties.properties.containsKey(key);
                if (isNewKey && propertyCount >= config.propertyMaxSize) {
                    AbxLog.d("UserProperties reaches MAX_PROPERTY_KEYS: " + config.propertyMaxSize, true);
                    continue;
                }
                queue.enqueueSet(key, json.get(key));
                if (isNewKey) {
                    propertyCount++;
                }

            }

            // Overwrites of stored keys are queued too, and applyUpdates treats an equal value as
            // no change.
            this.userPropertyStore.applyUpdates(queue);
        } catch (JSONException ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
    }

}
