/*
 * Wraps ActionHistoryDbHelper and reports outcomes as Result values instead of exceptions.
 * insertActionHistories copies each JSON element into a table row marked as server-synced.
 * clearSyncedActionHistories removes every row that carries that mark.
 */
package actionhistory;

import app.tracking.OptionalValue;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import app.selvedex.repository.DataRegistry;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistoryError;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;
import io.selvedex.sdk.domain.model.Success;

import javax.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

public class ActionHistoryStore {
    public Context context;
    public ActionHistoryDbHelper dbHelper;

    public ActionHistoryStore(Context context, DataRegistry dataRegistry) {
        this.context = context;
        this.dbHelper = new ActionHistoryDbHelper(context);
    }

    /**
     * Each element is inserted on its own. A failure does not stop the loop, and the result is an
     * error if any element failed. A null array is an error too.
     */
    public Result<Empty> insertActionHistories(@Nullable JSONArray actionHistories) {
        if (actionHistories == null) {
            return ActionHistoryError.NULL_RESPONSE_ERROR.getError();
        }
        Result<Empty> result = Success.empty();
        for (int idx = 0; idx < actionHistories.length(); idx++) {
            try {
                // getJSONObject throws when an element is not an object. The catch below turns
                // that, like a failed insert, into an error result, and later elements are still
                // tried.
                JSONObject actionHistoryJson = actionHistories.getJSONObject(idx);
                // Missing fields fall back to org.json defaults: an empty string for text, 0 for
                // numbers and false for is_read. contents is stored as its JSON text, with an
                // empty string as the fallback. Every row is written with the synced flag set to
                // true.
                dbHelper.insertActionHistory(
                  actionHistoryJson.optString("id"),
                  actionHistoryJson.optString("type"),
                  OptionalValue.of(actionHistoryJson.optJSONObject("contents"))
                    .map(JSONObject::toString)
                    .orElseGet(() -> ""),
                  actionHistoryJson.optLong("timestamp"),
                  actionHistoryJson.optString("campaign_id"),
                  actionHistoryJson.optInt("campaign_revision_no"),
                  actionHistoryJson.optString("step_id"),
                  actionHistoryJson.optString("cycle_time"),
                  actionHistoryJson.optString("action_group"),
                  true,
                  actionHistoryJson.optBoolean("is_read")
                );
            } catch (Exception e) {
                result = ActionHistoryError.SQLITE_QUERY_ERROR.getError();
            }
        }
        return result;
    }

    /**
     * Deletes every row flagged as synced in one statement, whatever its type or timestamp. Any
     * exception while opening the database or deleting becomes SQLITE_QUERY_ERROR.
     */
    public Result<Empty> clearSyncedActionHistories() {
        try {
            SQLiteDatabase db = dbHelper.getWritableDatabase();
            String selection = ActionHistoryDbHelper.IS_SYNCED + " = 1";
            int deletedRows = db.delete(ActionHistoryDbHelper.TABLE_NAME, selection, null);
            AbxLog.d("clearSyncedActionHistoryInLocalDB: Deleted row count = " + deletedRows, true);
            return Success.empty();
        } catch (Exception ignored) {
            return ActionHistoryError.SQLITE_QUERY_ERROR.getError();
        }
    }
}
