package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Address of an action-history resource. The target goes into getId, while the body carries only
 * common.
 */
public class ActionHistoryId implements IdentifiedModel {

    public final ActionHistoryIdType idType;
    public final String id;
    public final String subId;

    @Nullable
    public final String extra;
    public final long timestamp;
    public final RequestCommon common;

    public ActionHistoryId(ActionHistoryIdType idType,
                           String id,
                           String subId,
                           @Nullable String extra,
                           long timestamp,
                           RequestCommon common) {

        this.idType = idType;
        this.id = id;
        this.subId = subId;
        this.extra = extra;
        this.timestamp = timestamp;
        this.common = common;
    }

    @Override
    public String getId() {
        StringBuilder builder = new StringBuilder();
        // Any other idType leaves the prefix empty.
        if (idType == ActionHistoryIdType.ADID) {
            builder.append(String.format(Endpoints.actionHistoryDeviceUrl, id, subId));
        } else if (idType == ActionHistoryIdType.USER_ID) {
            builder.append(String.format(Endpoints.actionHistoryUserUrl, id, subId));
        }

        // extra and timestamp are appended together, e.g. extra "click" and 1000 give
        // "/click/1000". Without extra, the timestamp is left out.
        if (extra != null) {
            builder.append("/")
                    .append(extra)
                    .append("/")
                    .append(timestamp);
        }

        return builder.toString();
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        json.put("common", common.getJson());

        return json;
    }
}
