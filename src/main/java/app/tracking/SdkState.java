package app.tracking;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkState {
    public AtomicBoolean initialized;
    public Map<String, Object> properties;

    /**
     * Starts uninitialized. This constructor leaves properties null.
     */
    public SdkState() {
        initialized = new AtomicBoolean(false);
    }

    public static class Holder {
        public static final SdkState INSTANCE = new SdkState();
    }
}
