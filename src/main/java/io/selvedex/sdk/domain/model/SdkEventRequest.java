/*
 * Builds the body for delete, restart and initialize events. getJson sends a trimmed identity with
 * the user id, the event type's wire value, a fixed platform, the event time and the caller's req
 * object. getId formats appKey into Endpoints.deleteRestartUrl. The two constructors differ only
 * in whether the event time is taken now or supplied by the caller.
 */
package io.selvedex.sdk.domain.model;

import event.IdentifiedModel;

import io.selvedex.sdk.utils.CommonUtils;

import api.Endpoints;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkEventRequest implements IdentifiedModel {
    public final UserIdentity identity;
    public final String userId;
    public final EventType eventType;
    public final String eventDatetime;
    public final JSONObject req;
    public final String appKey;

    /**
     * Stamps eventDatetime with the current UTC time from CommonUtils when the object is built,
     * not when it is serialized. A request built early and sent later therefore keeps its creation
     * time.
     */
    public SdkEventRequest(UserIdentity identity,
                           String userId,
                           EventType eventType,
                           JSONObject req,
                           String appKey) {

        this.identity = identity;
        this.userId = userId;
        this.eventType = eventType;
        this.eventDatetime = CommonUtils.getCurrentUTCInDBFormat();
        this.req = req;
        this.appKey = appKey;
    }

    public SdkEventRequest(UserIdentity identity,
                           String userId,
                           EventType eventType,
                           String eventDatetime,
                           JSONObject req,
                           String appKey) {

        this.identity = identity;
        this.userId = userId;
        this.eventType = eventType;
        this.eventDatetime = eventDatetime;
        this.req = req;
        this.appKey = appKey;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();

        // UserIdentity.getJson builds a new object on each call, so these removals leave the
        // identity model untouched. What remains is adid, gaid, uuid, idfa and idfv.
        JSONObject identity = this.identity.getJson();
        identity.remove("igaw_id");
        identity.remove("ad_id_opt_out");
        identity.remove("device_id");
        identity.remove("registration_id");
        identity.remove("is_push_enable");
        identity.remove("is_push_enable_os");
        json.put("identity", identity);

        // Null and the empty string both send JSON null. For example, a userId of "" gives
        // user_id: null.
        json.put("user_id", (userId != null && !userId.equals("")) ? userId : JSONObject.NULL);
        json.put("type", eventType.value);
        json.put("platform", "and");
        json.put("event_datetime", eventDatetime);
        json.put("req", req);
        return json;
    }

    @Override
    public String getId() {
        // appKey is formatted into the URL and is not part of the body.
        return String.format(Endpoints.deleteRestartUrl, appKey);
    }

    /**
     * Each constant's value is the string sent as type in the body.
     */
    public enum EventType {
        DELETE("delete"),
        RESTART("restart"),
        INITIALIZE("initialize");

        public final String value;

        EventType(String value) {
            this.value = value;
        }
    }
}
