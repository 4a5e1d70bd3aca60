/*
 * Represents the session state attached to an event and converts it to and from JSON. fromJson
 * reads strings through CommonUtils.convertNullStringToNull and parses location and param
 * separately, logging and skipping either one on a JSONException. getJson writes the fields back,
 * using explicit JSON null or empty objects for most missing values. LocationInfo carries the
 * nested coordinates.
 */
package io.selvedex.sdk.domain.model;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.Map;

import javax.annotation.Nullable;

import org.json.JSONException;
import org.json.JSONObject;

public final class UserSessionState implements IDataModel {

    public final String lastFirstopenId;
    public final String lastDeeplinkId;
    public final String lastOpenId;
    public final String prevId;
    public final String eventDatetime;
    public final String group;
    public final String eventName;
    /**
     * Null when the source had no param object. getJson then writes param as JSON null.
     */
    @Nullable
    public final Map<String, Object> params;
    public final long sessionInterval;
    public final long sessionLength;
    public final String logId;
    public final String sessionId;
    public final LocationInfo location;
    public final String userSnapshotId;
    public final JSONObject userProperties;
    public final JSONObject ci;

    /**
     * json.get throws when the location or param key is absent. That exception is caught and
     * logged, so a missing key still just leaves the value null.
     */
    public static UserSessionState fromJson(JSONObject json) throws JSONException {
        LocationInfo location = null;
        Map<String, Object> params = null;

        try {
            // A location is built only when the value is an object, so JSON null or a string
            // leaves it null. getString and getDouble throw on a missing lwid, lat or lng, which
            // discards the whole location.
            if (json.get("location") instanceof JSONObject) {
                location = new LocationInfo(
                        CommonUtils.convertNullStringToNull(json.getJSONObject("location").getString("lwid")),
                        json.getJSONObject("location").getDouble("lat"),
                        json.getJSONObject("location").getDouble("lng"));
            }
        } catch (JSONException e) {
            // Logging instead of rethrowing keeps a bad location from failing the whole parse.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        try {
            // Only an object is converted into a map by CommonUtils. A JSON null or any other type
            // leaves params null.
            if (json.get("param") instanceof JSONObject) {
                params = CommonUtils.getMapFromJSONObject(json.getJSONObject("param"));
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        // optLong gives 0 for a missing session_interval or session_length. optJSONObject gives
        // null for a missing or non-object user_properties or ci, which getJson later writes as
        // empty objects.
        return new UserSessionState(
                CommonUtils.convertNullStringToNull(json.optString("last_firstopen_id")),
                CommonUtils.convertNullStringToNull(json.optString("last_deeplink_id")),
                CommonUtils.convertNullStringToNull(json.optString("last_open_id")),
                CommonUtils.convertNullStringToNull(json.optString("prev_id")),
                CommonUtils.convertNullStringToNull(json.optString("event_datetime")),
                CommonUtils.convertNullStringToNull(json.optString("group")),
                CommonUtils.convertNullStringToNull(json.optString("event_name")),
                params,
                json.optLong("session_interval"),
                json.optLong("session_length"),
                CommonUtils.convertNullStringToNull(json.optString("log_id")),
                CommonUtils.convertNullStringToNull(json.optString("session_id")),
                location,
                CommonUtils.convertNullStringToNull(json.optString("user_snapshot_id")),
                json.optJSONObject("user_properties"),
                json.optJSONObject("ci")
        );
    }

    public UserSessionState(
            String lastFirstopenId,
            String lastDeeplinkId,
            String lastOpenId,
            String prevId,
            String eventDatetime,
            String group,
            String eventName,
            @Nullable Map<String, Object> params,
            long sessionInterval,
            long sessionLength,
            String logId,
            String sessionId,
            LocationInfo location,
            String userSnapshotId,
            JSONObject userProperties,
            JSONObject ci) {

        this.lastFirstopenId = lastFirstopenId;
        this.lastDeeplinkId = lastDeeplinkId;
        this.lastOpenId = lastOpenId;
        this.prevId = prevId;
        this.eventDatetime = eventDatetime;
        this.group = group;
        this.eventName = eventName;
        this.params = params;
        this.sessionInterval = sessionInterval;
        this.sessionLength = sessionLength;
        this.logId = logId;
        this.sessionId = sessionId;
        this.location = location;
        this.userSnapshotId = userSnapshotId;
        this.userProperties = userProperties;
        this.ci = ci;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // last_firstopen_id, last_open_id, event_datetime, group, event_name and log_id are put
        // directly, so a null value drops the key. The other nullable strings are written as
        // explicit JSON null.
        json.put("last_firstopen_id", lastFirstopenId);
        json.put("last_deeplink_id", (lastDeeplinkId != null)?lastDeeplinkId:JSONObject.NULL);
        json.put("last_open_id", lastOpenId);
        json.put("prev_id", (prevId != null)?prevId:JSONObject.NULL);
        json.put("event_datetime", eventDatetime);
        json.put("group", group);
        json.put("event_name", eventName);
        if (params != null) {
            JSONObject param = new JSONObject();
            // Entries are copied one by one into a new object, and a null map value makes org.json
            // skip that key. For example, {a=1, b=null} gives param {"a":1}.
            for (String key : params.keySet()) {
                param.put(key, params.get(key));
            }
            json.put("param", param);
        } else {
            json.put("param", JSONObject.NULL);
        }
        json.put("session_interval", sessionInterval);
        json.put("session_length", sessionLength);
        json.put("log_id", logId);
        json.put("session_id", (sessionId != null)?sessionId:JSONObject.NULL);

        if (location != null) {
            JSONObject loc = new JSONObject();
            // A location whose lwid is null is written as JSON null, coordinates included. This is
            // the same output as a missing location.
            if (location.lwid == null) {
                json.put("location", JSONObject.NULL);
            } else {
                loc.put("lwid", location.lwid);
                // A null lat or lng makes org.json leave that key out of loc.
                loc.put("lat", location.lat);
                loc.put("lng", location.lng);
                json.put("location", loc);
            }

        } else {
            json.put("location", JSONObject.NULL);
        }

        json.put("user_snapshot_id", (userSnapshotId != null)?userSnapshotId:JSONObject.NULL);

        // A missing user_properties or ci becomes an empty object, so the output always carries
        // both keys as objects. Stored instances are inserted themselves and are shared with this
        // model.
        if (userProperties != null) {
            json.put("user_properties", userProperties);
        } else {
            json.put("user_properties", new JSONObject());
        }

        if (ci != null) {
            json.put("ci", ci);
        } else {
            json.put("ci", new JSONObject());
        }

        return json;
    }

    /**
     * lat and lng are boxed Doubles. When fromJson builds a LocationInfo they come from getDouble,
     * so parsed values are never null.
     */
    public static class LocationInfo {

        public final String lwid;

        public final Double lat;
        public final Double lng;

        public LocationInfo(String lwid, Double lat, Double lng) {
            this.lwid = lwid;
            this.lat = lat;
            this.lng = lng;
        }
    }
}
