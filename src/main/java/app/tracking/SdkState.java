package app.tracking;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

public class SdkState {
    public AtomicBoolean pushOpenPending;
    public Map<String, Object> properties;

    /**
     * Starts with no push open pending. This constructor leaves properties null.
     */
    public SdkState() {
        pushOpenPending = new AtomicBoolean(false);
    }

    public static class Holder {
        public static final SdkState INSTANCE = new SdkState();
    }
}
