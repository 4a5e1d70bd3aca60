/*
 * Builds the request that lists a user's action history. getJson nests a condition object beside
 * the common block, and getId returns the fixed Endpoints.actionHistoryListUrl as the model's id.
 * All fields are set once in the constructor and read only during serialization.
 */
package io.selvedex.sdk.domain.model;

import api.Endpoints;

import event.IdentifiedModel;

import java.util.List;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 유저의 액션들을 REST API 요청을 통해서 가져오기 위한 데이터 모델.
 */
public class ActionHistoryFetchRequest implements IdentifiedModel {

    public final RequestCommon common;
    /**
     * Wrapped in a new JSONArray when getJson runs, so an empty list is sent as an empty
     * action_type array rather than dropping the key.
     */
    public final List<String> actionTypes;
    public final int skip;
    public final int limit;
    public final long fromTimestamp;
    @Nullable
    public final String userId;

    public ActionHistoryFetchRequest(RequestCommon common,
                                     List<String> actionTypes,
                                     int skip,
                                     int limit,
                                     long fromTimestamp,
                                     long unusedToTimestamp,
                                     boolean unusedAscending,
                                     @Nullable String userId) {
        this.common = common;
        this.actionTypes = actionTypes;
        this.skip = skip;
        this.limit = limit;
        this.fromTimestamp = fromTimestamp;
        this.userId = userId;
    }

    @Override
    public String getId() {
        return Endpoints.actionHistoryListUrl;
    }

    @Override
    public JSONObject getJson() throws JSONException {
        JSONObject json = new JSONObject();
        JSONObject condition = new JSONObject();

        // to_timestamp and ascending are always written as the constants 0 and false. A null
        // userId makes org.json remove the user_id key instead of sending JSON null.
        condition.put("action_type", new JSONArray(actionTypes))
                .put("skip", skip)
                .put("limit", limit)
                .put("from_timestamp", fromTimestamp)
                .put("to_timestamp", 0L)
                .put("ascending", false)
                .put("user_id", userId);

        json.put("condition", condition);
        // A null common throws NullPointerException here, and a JSONException from its getJson
        // propagates to the caller.
        json.put("common", common.getJson());

        return json;
    }
}
