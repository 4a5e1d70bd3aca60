/*
 * Identifies the action history of one user or device. getId picks one of two Endpoints templates
 * by idType, formats appKey and userId into it, and may append the history id and timestamp. The
 * body from getJson carries only the common block, so every other field travels in the path
 * instead.
 */
package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionHistoryId implements IdentifiedModel {

    public final ActionHistoryIdType idType;
    public final String appKey;
    public final String userId;

    @Nullable
    public final String historyId;
    public final long timestamp;
    public final RequestCommon common;

    public ActionHistoryId(ActionHistoryIdType idType,
                           String appKey,
                           String userId,
                           @Nullable String historyId,
                           long timestamp,
                           RequestCommon common) {

        this.idType = idType;
        this.appKey = appKey;
        this.userId = userId;
        this.historyId = historyId;
        this.timestamp = timestamp;
        this.common = common;
    }

    @Override
    public String getId() {
        StringBuilder builder = new StringBuilder();
        // Only ADID and USER_ID are matched. For any other idType the builder stays empty, so
        // getId returns just the optional suffix, or an empty string.
        if (idType == ActionHistoryIdType.ADID) {
            builder.append(String.format(Endpoints.actionHistoryDeviceUrl, appKey, userId));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            builder.append(String.format(Endpoints.actionHistoryUserUrl, appKey, userId));
        }

        // historyId and timestamp are appended together, e.g. historyId "h1" and 1000 give
        // "/h1/1000". Without historyId, the timestamp is left out.
        if (historyId != null) {
            builder.append("/")
                    .append(historyId)
                    .append("/")
                    .append(timestamp);
        }

        return builder.toString();
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // common must be non-null, because its serialized form is the whole body.
        json.put("common", common.getJson());

        return json;
    }
}
