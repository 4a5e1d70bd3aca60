/*
 * Carries a data subject request. getJson copies each field to its snake_case key, and getId
 * returns the fixed Endpoints.gdprRequestUrl. The fields are public and mutable, so they can
 * change between construction and serialization.
 */
package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubjectRequest implements IdentifiedModel{

    /**
     * These null initializers are always overwritten by the only constructor, so each field ends
     * up holding whatever the caller passed.
     */
    public String subjectRequestId = null;
    public String subjectRequestType = null;
    public String submittedTime = null;
    public JSONArray subjectIdentities = null;
    public String apiVersion = null;
    public String statusCallbackUrls = null;

    public JSONObject extensions = null;

    public SubjectRequest(String subjectRequestId,
                          String subjectRequestType,
                          String submittedTime,
                          JSONArray subjectIdentities,
                          String apiVersion,
                          String statusCallbackUrls,
                          JSONObject extensions) {

        this.subjectRequestId = subjectRequestId;
        this.subjectRequestType = subjectRequestType;
        this.submittedTime = submittedTime;
        this.subjectIdentities = subjectIdentities;
        this.apiVersion = apiVersion;
        this.statusCallbackUrls = statusCallbackUrls;
        this.extensions = extensions;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        // Null fields are left out of the body, because org.json drops a key whose value is null.
        // statusCallbackUrls is sent as a single string, not an array.
        json.put("subject_request_id", subjectRequestId);
        json.put("subject_request_type", subjectRequestType);
        json.put("submitted_time", submittedTime);
        json.put("subject_identities", subjectIdentities);
        json.put("api_version", apiVersion);
        json.put("status_callback_urls", statusCallbackUrls);
        json.put("extensions", extensions);
        return json;
    }

    @Override
    public String getId() {
        return Endpoints.gdprRequestUrl;
    }
}
