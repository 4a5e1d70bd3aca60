package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIdRequest implements IdentifiedModel {

    public String deviceId;
    public String appKey;

    /**
     * appKey is formatted into the deferred-deeplink URL, and only platform and device_id go in
     * the body. platform is not stored.
     */
    public DeviceIdRequest(String platform, String deviceId, String appKey) {
        this.deviceId = deviceId;
        this.appKey = appKey;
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
        return String.format(Endpoints.deferredDeeplinkUrl, appKey);
    }
}
