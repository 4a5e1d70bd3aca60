package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdRequest implements IdentifiedModel {

    public String deviceId;
    public String identifier;

    /**
     * enc becomes the identifier formatted into the deferred-deeplink URL, and only platform and
     * device_id go in the body. appKey is not stored.
     */
    public DeviceIdRequest(String appKey, String deviceId, String enc) {
        this.deviceId = deviceId;
        this.identifier = enc;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("platform", "and");
        json.put("device_id", deviceId);
        return json;
    }

    @Override
    public String getId() {
        return String.format(Endpoints.deferredDeeplinkUrl, identifier);
    }
}
