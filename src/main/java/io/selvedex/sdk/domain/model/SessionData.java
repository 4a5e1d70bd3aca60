/*
 * Pairs a property map with an optional snapshot id. getJson wraps only the map in a new
 * JSONObject, so the snapshot id never appears in that output.
 */
package io.selvedex.sdk.domain.model;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A snapshot of the user properties. snapshotId is null until an update has changed a property.
 */
public class SessionData implements IDataModel {
    public final String snapshotId;
    public final Map<String, Object> properties;

    public SessionData(String snapshotId, Map<String, Object> properties) {
        this.snapshotId = snapshotId;
        this.properties = properties;
    }

    /**
     * The bare property map, the form UserPropertyStore reads back.
     */
    @Override
    public JSONObject getJson() throws JSONException {
        return new JSONObject(properties);
    }
}
