/*
 * Immutable action-history record. It is built either from stored values through the constructor
 * or from a JSON item through fromJSONObject. On both routes the constructor parses the contents
 * text into an ActionContent.
 */
package io.selvedex.sdk.domain.model;

import static io.selvedex.sdk.utils.CommonUtils.convertNullStringToNull;

import javax.annotation.Nullable;

import org.json.JSONObject;

/**
 * One action-history item, as stored locally and as the server lists it. contents is the push
 * content parsed from its JSON text.
 */
public class ActionHistory {
    public final String id;
    public final String type;
    public final ActionContent contents;
    public final long timestamp;
    @Nullable
    public final String groupCode;
    public final boolean isServerSynced;
    public final boolean isRead;

    /**
     * contents arrives as JSON text and is parsed here, so every instance holds only the parsed
     * form.
     */
    public ActionHistory(String id, String type, String contents, long timestamp,
            @Nullable String groupCode, boolean isServerSynced, boolean isRead) {
        this.id = id;
        this.type = type;
        this.contents = ActionContent.fromJSONString(contents);
        this.timestamp = timestamp;
        this.groupCode = groupCode;
        this.isServerSynced = isServerSynced;
        this.isRead = isRead;
    }

    /**
     * Reads the keys the server sends and the local store keeps: id, type, contents (an
     * object), timestamp, action_group and is_read.
     */
    public static ActionHistory fromJSONObject(JSONObject item, boolean isServerSynced) {
        // optJSONObject returns null when contents is missing or is not an object. An empty text
        // is then handed to the parser instead.
        JSONObject contents = item.optJSONObject("contents");
        // optString returns an empty string for a missing id or type, optLong returns 0 for a
        // missing timestamp, and optBoolean returns false for a missing is_read.
        return new ActionHistory(
                item.optString("id"),
                item.optString("type"),
                contents == null ? "" : contents.toString(),
                item.optLong("timestamp"),
                convertNullStringToNull(item.optString("action_group")),
                isServerSynced,
                item.optBoolean("is_read"));
    }
}
