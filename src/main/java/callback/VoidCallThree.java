/*
 * Adapts InAppApi.registerWifiKeepAlive to an invoke() call that always returns null Void.
 */
package callback;

import api.InAppApi;

public class VoidCallThree {
    public InAppApi api;

    public VoidCallThree(InAppApi api) {
        this.api = api;
    }

    public Void invoke() {
        api.registerWifiKeepAlive();
        return null;
    }
}
