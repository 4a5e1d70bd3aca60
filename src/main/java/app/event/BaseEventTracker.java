/*
 * Base for collectors that write values into a shared DataRegistry: subclasses implement collect
 * and onSyncRequest, and use trackInt and trackBoolean to store a value in its string form, tagged
 * with the concrete subclass's class name as its source.
 */
package app.event;

import app.selvedex.repository.DataRegistry;
import data.DataItem;
import data.DataKey;

public abstract class BaseEventTracker {
    public DataRegistry configStore;

    public BaseEventTracker(DataRegistry dataRegistry) {
        this.configStore = dataRegistry;
    }

    public abstract void collect();

    public abstract void onSyncRequest(InitListener listener);

    /**
     * value must be non-null because toString is called on it; priority and persistent go to
     * DataItem unchanged.
     */
    public void trackInt(DataKey key, Integer value, int priority, boolean persistent) {
        configStore.update(new DataItem(key, value.toString(), priority, this.getClass().getName(), persistent));
    }

    public void trackBoolean(DataKey key, Boolean value, int priority, boolean persistent) {
        configStore.update(new DataItem(key, value.toString(), priority, this.getClass().getName(), persistent));
    }
}
