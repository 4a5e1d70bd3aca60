package app.event;

import app.selvedex.repository.DataRegistry;
import data.DataItem;
import data.DataKey;

/**
 * Base for collectors that write values into the shared DataRegistry.
 */
public abstract class BaseEventTracker {
    public DataRegistry configStore;

    public BaseEventTracker(DataRegistry dataRegistry) {
        this.configStore = dataRegistry;
    }

    public abstract void collect();

    public abstract void onSyncRequest(InitListener syncRequest);

    /**
     * value must not be null, since toString is called on it. The source recorded is the runtime
     * subclass name.
     */
    public void trackInt(DataKey key, Integer value, int timing, boolean isDiff) {
        configStore.update(new DataItem(key, value.toString(), timing, this.getClass().getName(), isDiff));
    }

    public void trackBoolean(DataKey key, Boolean value, int timing, boolean isDiff) {
        configStore.update(new DataItem(key, value.toString(), timing, this.getClass().getName(), isDiff));
    }
}
