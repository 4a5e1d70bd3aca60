/*
 * Adapts InAppApi.sendAllEvents to an invoke() call that always returns null.
 */
package callback;

import api.InAppApi;

public class VoidCallOne {
    public InAppApi api;

    public VoidCallOne(InAppApi api) {
        this.api = api;
    }

    public Void invoke() {
        api.sendAllEvents();
        return null;
    }
}
