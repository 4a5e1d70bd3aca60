/*
 * Wraps a prebuilt common object and an array of events into one bulk upload body. getId formats
 * appId into Endpoints.bulkEventUrl.
 */
package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventBatchRequest implements IdentifiedModel {
    public JSONObject common;
    public JSONArray events;
    public String appId;

    ///////////////////////////////////////////////////////////////////////////
    // constructor
    ///////////////////////////////////////////////////////////////////////////

    public EventBatchRequest(
            JSONObject common, JSONArray events, String appId)
    {
        this.common = common;
        this.events = events;
        this.appId = appId;
    }

    ///////////////////////////////////////////////////////////////////////////
    // interface methods
    ///////////////////////////////////////////////////////////////////////////

    @Override
    public String getId() {
        return String.format(Endpoints.bulkEventUrl, appId);
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // The same JSONObject and JSONArray instances are placed into the body without copying,
        // and the events go under the short key evts. A null for either one drops that key.
        json.put("common", common);
        json.put("evts", events);
        return json;
    }

}
