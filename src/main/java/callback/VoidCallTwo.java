/*
 * Adapts InAppApi.requestGdprForgetMe to an invoke() call that always returns null Void.
 */
package callback;

import api.InAppApi;

public class VoidCallTwo {
    public InAppApi api;

    public VoidCallTwo(InAppApi api) {
        this.api = api;
    }

    public Void invoke() {
        api.requestGdprForgetMe();
        return null;
    }
}
