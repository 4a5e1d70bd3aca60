/*
 * Turns the EventRecord in the event field into a UserSessionState payload. It takes session and
 * event order numbers from registry counters unless the event already carries them. It gathers the
 * last first-open, deep-link, open and previous IDs plus location. It splits the StateSource
 * snapshot into two JSON objects by a key prefix, tagging listed keys abx: and all others c:. The
 * event must be set before build, and build writes the order numbers into the event's own
 * properties map.
 */
package payload;

import app.selvedex.repository.DataRegistry;
import app.tracking.StateSource;

import data.DataKey;

import event.EventRecord;

import api.Endpoints;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.SessionData;
import io.selvedex.sdk.domain.model.UserSessionState;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class EventPayloadBuilder {

    public StateSource stateSource;
    public DataRegistry store;
    /**
     * Assign before build; build mutates this record's properties.
     */
    public EventRecord event;

    public EventPayloadBuilder(StateSource stateSource, DataRegistry store) {
        this.stateSource = stateSource;
        this.store = store;
    }

    public UserSessionState build() {
        final String lwid = store.getString(DataKey.STRING_LOCATION_LWID, null);
        // Missing coordinates read as 0.
        final double latitude = store.getDoubleOr(DataKey.DOUBLE_LOCATION_LAT, 0);
        final double longitude = store.getDoubleOr(DataKey.DOUBLE_LOCATION_LNG, 0);

        UserSessionState.LocationInfo locationInfo =
                new UserSessionState.LocationInfo(
                        lwid,
                        latitude,
                        longitude
                );

        SessionData propertySnapshot = stateSource.getState();

        // Guarantees a map for the order-number puts below.
        if (event.properties == null) event.properties = new HashMap<>();
        // eventName must not be null. An end_session arriving while the session counter is still 0
        // neither gets nor consumes a session order number.
        boolean doNotLimitOrder = event.eventName.equals("end_session") &&
                store.getLongOr(DataKey.LONG_SESSION_ORDER_NO, 0) == 0;

        long sessionOrderNo;
        if (doNotLimitOrder)
            sessionOrderNo = 0;
        else
            sessionOrderNo =
                    event.sessionOrderNo != 0 ? event.sessionOrderNo : store.increment(DataKey.LONG_SESSION_ORDER_NO);

        // An order number of 0, as in the end_session case, is left out. Values are strings with a
        // long: tag, e.g. long:5.
        if (sessionOrderNo > 0)
            event.properties.put("abx:session_order_no",
                    "long:" + sessionOrderNo);

        // Always written. A nonzero eventOrderNo is reused, otherwise the event counter is
        // incremented.
        event.properties.put("abx:event_order_no",
                "long:" +
                        (event.eventOrderNo != 0
                                ? event.eventOrderNo
                                : store.increment(DataKey.LONG_EVENT_ORDER_NO)));

        String lastFirstOpenId = store.getString(DataKey.STRING_LAST_FIRSTOPEN_ID, null);
        String lastDeepLinkId = store.getString(DataKey.STRING_LAST_DEEPLINK_ID, null);
        String lastOpenId = store.getString(DataKey.STRING_LAST_OPEN_ID, null);
        // A non-null prevId on the event overrides the stored previous ID.
        String prevId = event.prevId != null ? event.prevId : store.getString(DataKey.STRING_PREV_ID, null);

        // The event's own creation time wins, so its original date is kept.
        String eventDate = event.createdAtUtc != null ? event.createdAtUtc : CommonUtils.getCurrentUTCInDBFormat();
        // end_session takes the last ended session's ID; every other event takes the last created
        // one.
        String sessionId = event.eventName.equals("end_session") ? store.getString(DataKey.STRING_LAST_END_SESSION_ID, null) :
                store.getString(DataKey.STRING_LAST_CREATED_SESSION_ID, null);

        String group = event.group;
        String eventName = event.eventName;
        Map properties = event.properties;
        long sessionInterval = event.sessionInterval;
        long sessionLength = event.sessionLength;
        String logId = event.eventId;

        String userSnapshotId = propertySnapshot.snapshotId;

        JSONObject userProperties = new JSONObject();
        try {
            for(Map.Entry property: propertySnapshot.properties.entrySet()) {
                String key = (String) property.getKey();
                Object value = property.getValue();
                // Keys without the prefix become user properties. Keys in
                // Endpoints.userPropertyKeys get abx:, all others c:, e.g. level becomes c:level
                // if it is not listed.
                if(!key.startsWith("abxwalterci_")) {
                    if (Endpoints.userPropertyKeys.contains(key)) {
                        userProperties.put("abx:" + key, value);
                    } else {
                        userProperties.put("c:" + key, value);
                    }
                }
            }
        } catch (JSONException e) {
            // A JSONException ends the loop; entries written before it remain and later ones are
            // dropped.
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        JSONObject prefixedProperties = new JSONObject();
        try {
            for(Map.Entry property: propertySnapshot.properties.entrySet()) {
                String key = (String) property.getKey();
                Object value = property.getValue();
                if(key.startsWith("abxwalterci_")) {
                    // The lookup uses the bare name, so prefixedPropertyKeys holds names without
                    // the prefix. String.replace removes every occurrence of the prefix, not only
                    // the leading one.
                    key = key.replace("abxwalterci_", "");
                    if (Endpoints.prefixedPropertyKeys.contains(key)) {
                        prefixedProperties.put("abx:" + key, value);
                    } else {
                        prefixedProperties.put("c:" + key, value);
                    }
                }
            }
        } catch (JSONException e) {
            AbxLog.e(Arrays.toString(e.getStackTrace()), true);
        }

        return new UserSessionState(
                lastFirstOpenId,
                lastDeepLinkId,
                lastOpenId,
                prevId,
                eventDate,
                group, eventName,
                properties, sessionInterval, sessionLength, logId,
                sessionId,
                locationInfo, userSnapshotId,
                userProperties, prefixedProperties
        );
    }
}
