/*
 * Gathers the fields shared across SDK requests into the common block. getJson writes the scalar
 * values under snake_case keys and nests the identity and device info by calling their own
 * getJson. ActionHistoryFetchRequest and ActionHistoryId put this output under their common key.
 */
package io.selvedex.sdk.domain.model;

import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommon implements IDataModel {

    public final String requestDatetime;
    public final UserIdentity identity;
    public final DeviceInfo deviceInfo;
    public final String packageName;
    public final String appKey;
    public final String apiVersion;
    public final String sdkVersion;
    public final String installer;
    public final String appVersion;
    public final String buildId;

    public RequestCommon(
            String requestDatetime, UserIdentity identity, DeviceInfo deviceInfo,
            String packageName, String appKey, String apiVersion, String sdkVersion,
            String installer, String appVersion, String buildId) {
        this.requestDatetime = requestDatetime;
        this.identity = identity;
        this.deviceInfo = deviceInfo;
        this.packageName = packageName;
        this.appKey = appKey;
        this.apiVersion = apiVersion;
        this.sdkVersion = sdkVersion;
        this.installer = installer;
        this.appVersion = appVersion;
        this.buildId = buildId;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("request_datetime", this.requestDatetime);
        // identity and deviceInfo must be non-null, or this throws NullPointerException. Null
        // strings elsewhere only make org.json omit the key. Note that appKey is written as
        // appkey, without an underscore.
        json.put("identity", this.identity.getJson());
        json.put("device_info", this.deviceInfo.getJson());
        json.put("package_name", this.packageName);
        json.put("appkey", this.appKey);
        json.put("api_version", this.apiVersion);
        json.put("sdk_version", this.sdkVersion);
        json.put("installer", this.installer);
        json.put("app_version", this.appVersion);
        json.put("build_id", this.buildId);
        return json;
    }
}
