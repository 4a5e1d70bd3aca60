/*
 * Holds the current user properties in memory, restores them from storage on construction, and
 * applies queued set and unset actions to them. applyUpdates drains the queue and validates and
 * normalizes each key before changing the map. After each action it writes the whole state back to
 * storage under LAST_USER_PROPERTY, and it stores a new random snapshot id in the registry when
 * anything changed. getState returns a copy of the map tagged with that snapshot id.
 */
package app.tracking;

import io.selvedex.sdk.domain.ABXConstants;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;
import io.selvedex.sdk.domain.model.ActionQueueBuilder.QueuedAction;
import io.selvedex.sdk.domain.model.SessionData;
import io.selvedex.sdk.utils.CommonUtils;

import app.selvedex.repository.DataRegistry;
import data.DataItem;
import data.DataKey;
import storage.Storage;

import java.util.HashMap;
import java.util.Iterator;
import java.util.UUID;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class UserPropertyStore implements StateSource {

    public HashMap<String, Object> properties = new HashMap<>();
    public Storage storage;
    public StringListener logger;
    public DataRegistry registry;

    public UserPropertyStore(Storage storage, StringListener logger, DataRegistry registry) {
        this.storage = storage;
        this.logger = logger;
        this.registry = registry;

        // A stored value that is not valid JSON is reported to the logger, and the map then starts
        // empty.
        String lastState = storage.getString("LAST_USER_PROPERTY");
        if (lastState != null) {
            try {
                JSONObject json = new JSONObject(lastState);
                Iterator<String> keys = json.keys();
                while (keys.hasNext()) {
                    String key = keys.next();
                    Object val = json.get(key);
                    properties.put(key, val);
                }
            } catch (Exception e) {
                logger.onFailure(e.toString());
            }
        }
    }

    public Boolean applyUpdates(ActionQueueBuilder actionQueue) {
        boolean isChanged = false;

        while (actionQueue.queue.isEmpty() == false) {
            boolean isValid = true;
            QueuedAction action = actionQueue.queue.poll();

            if (CommonUtils.isNullOrEmpty(action.key)) {
                logger.onResult(String.format("UserProperty Key 에는 빈값이나 null을 사용할 수 없습니다. 호출은 무시됩니다. Input key : %s", action.key));
                isValid = false;
            }

            if (isValid) {
                // Dashes are rewritten before the length and pattern checks, and the rewrite
                // changes the queued action itself. "Total-Spend" becomes "Total_Spend", then
                // fails the lowercase pattern and is ignored.
                if (action.key.contains("-")) {
                    logger.onResult(String.format("UserProperty Key 에는 \"-\"를 사용할 수 없습니다. \"_\"으로 대체하여 저장하겠습니다. Input key : %s", action.key));
                    action.key = action.key.replace('-', '_');
                }
                
                if (action.key.length() > ABXConstants.MAX_KEY_LENGTH) {
                    logger.onResult(String.format("UserProperty Key 는 50자를 넘을 수 없습니다. 호출은 무시됩니다. Input key : %s", action.key));
                    isValid = false;
                }
                
                if (isValid) {
                    // Allowed characters are lowercase letters, digits, underscore and colon; an
                    // empty key cannot reach here because it was rejected above.
                    if (Pattern.matches("^[a-z0-9_:]*$", action.key) == false) {
                        logger.onResult(String.format("UserProperty Key 는 소문자 알파벳과 숫자만 사용할 수 있습니다. 호출은 무시됩니다. Input key : %s", action.key));
                        isValid = false;
                    }
                }
            }

            if (isValid) {
                switch(action.type) {
                    case SET: {
                        // A SET whose value equals the stored one changes nothing and does not
                        // count as a change.
                        if (!properties.containsKey(action.key) || !properties.get(action.key).equals(action.value)){
                            properties.put(action.key, action.value);
                            isChanged = true;
                        }
                        break;
                    }
                    case UNSET:
                        if (properties.containsKey(action.key)) {
                            properties.remove(action.key);
                            isChanged = true;
                        }
                        break;
                }
            }

            // Runs for every polled action, valid or not, so storage is rewritten once per queued
            // action.
            try {
                storage.putString("LAST_USER_PROPERTY", this.getState().getJson().toString());
            } catch (JSONException e) {
                logger.onFailure(e.toString());
            }
        }

        // The snapshot id is replaced at most once per call, however many actions changed the map.
        if (isChanged) {
            registry.update(new DataItem(DataKey.STRING_USER_SNAPSHOT_ID, UUID.randomUUID().toString(), 5, UserPropertyStore.class.getName(), true));
        }
        return isChanged;
    }

    @Override
    public SessionData getState() {
        HashMap<String, Object> snapshot = new HashMap<>();

        for (String key : properties.keySet()) {
            Object value = properties.get(key);
            snapshot.put(key, value);
        }

        // The snapshot id is null when the registry holds none yet.
        return new SessionData(registry.getString(DataKey.STRING_USER_SNAPSHOT_ID, null), snapshot);
    }

}
