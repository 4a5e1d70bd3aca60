/*
 * Keeps a local SQLite table of action-history records and turns its rows back into ActionHistory
 * objects. Callers insert rows one at a time, read them back filtered by action type with or
 * without LIMIT/OFFSET paging, and remove them by id, by synced flag or by age. The IsServerSynced
 * flag splits the table into two groups. Deletion by id and the latest-timestamp lookup only touch
 * rows flagged 1, while the age cleanup only touches rows flagged 0.
 */
package actionhistory;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.utils.CommonUtils;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Nullable;

public class ActionHistoryDbHelper extends SQLiteOpenHelper {
    public Guard guard = new Guard();

    /**
     * Raising this number makes SQLiteOpenHelper run onUpgrade on existing installs, which drops
     * the table and every stored row before recreating it.
     */
    private static final int DATABASE_VERSION = 1;
    private static final String DATABASE_NAME = "ActionHistory.db";

    // Table name.
    public static final String TABLE_NAME = "ActionHistory";

    // Table columns.
    private static final String HISTORY_ID = "HistoryId";
    private static final String ACTION_TYPE = "ActionType";
    private static final String CONTENTS = "Contents";
    private static final String TIME_STAMP = "TimeStamp";
    private static final String CAMPAIGN_REVISION_NO = "CampaignRevisionNO";
    private static final String CAMPAIGN_ID = "CampaignId";
    private static final String STEP_ID = "StepId";
    private static final String CYCLE_TIME = "CycleTime";
    private static final String GROUP_CODE = "GroupCode";
    public static final String IS_SYNCED = "IsServerSynced";
    public static final String IS_READ = "IsRead";

    /**
     * HistoryId has a UNIQUE constraint rather than being a primary key, and that constraint is
     * what lets insertActionHistory replace an earlier row with the same id.
     */
    private static final String PRIMARY_UNIQUE = HISTORY_ID + " TEXT UNIQUE";

    public ActionHistoryDbHelper(@Nullable Context context) {
        super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase db) {

        // IF NOT EXISTS lets onUpgrade call this again right after its drop. The two flag columns
        // default to 0, so a row written without them counts as unsynced and unread.
        String CREATE_TABLE =
          "CREATE TABLE IF NOT EXISTS " + TABLE_NAME + " (" + PRIMARY_UNIQUE + ", "
            + ACTION_TYPE + " TEXT "
            + "," + TIME_STAMP + " INT"
            + ", " + STEP_ID + " TEXT"
            + ", " + CYCLE_TIME + " TEXT"
            + ", " + CONTENTS + " TEXT"
            + ", " + CAMPAIGN_REVISION_NO + " INT"
            + ", " + CAMPAIGN_ID + " TEXT"
            + ", " + GROUP_CODE + " TEXT"
            + ", " + IS_SYNCED + " INT DEFAULT 0"
            + ", " + IS_READ + " INT DEFAULT 0"
            + ")";
        db.execSQL(CREATE_TABLE);
        AbxLog.d("ActionHistory Database onCreate", true);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // Upgrades keep no data: the table is dropped and rebuilt with the current schema.
        String dropTableAction = "DROP TABLE IF EXISTS " + TABLE_NAME;
        db.execSQL(dropTableAction);
        onCreate(db);
        AbxLog.d("ActionHistory Database onUpgrade", true);
    }

    /**
     * An empty override stops the base class from throwing when it finds a newer version, so the
     * file is opened as it is.
     */
    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // It does not support downgrade
    }


    /**
     * With CONFLICT_REPLACE, inserting an id that already exists removes the old row and writes
     * this one, so repeated inserts of one id leave a single row. A return of -1 is turned into an
     * exception for the caller. ContentValues stores the booleans as 1 and 0, which the readers
     * compare against.
     */
    public void insertActionHistory(
      String id,
      String type,
      String contents,
      long timestamp,
      String campaignId,
      int campaignRevisionNo,
      String stepId,
      String cycleTime,
      String actionGroupCode,
      boolean isServerSynced,
      boolean isRead
    ) throws Exception {
        SQLiteDatabase db = this.getWritableDatabase();

        ContentValues values = new ContentValues();
        values.put(HISTORY_ID, id);
        values.put(ACTION_TYPE, type);
        values.put(CONTENTS, contents);
        values.put(TIME_STAMP, timestamp);
        values.put(CAMPAIGN_ID, campaignId);
        values.put(CAMPAIGN_REVISION_NO, campaignRevisionNo);
        values.put(STEP_ID, stepId);
        values.put(CYCLE_TIME, cycleTime);
        values.put(GROUP_CODE, actionGroupCode);
        values.put(IS_SYNCED, isServerSynced);
        values.put(IS_READ, isRead);

        long newRowId = db.insertWithOnConflict(TABLE_NAME, null, values, SQLiteDatabase.CONFLICT_REPLACE);
        if (newRowId != -1) {
            AbxLog.d("Insert Success, newRowId in ActionHistoryTable : " + newRowId,true);
        } else {
            AbxLog.d("Insert to ActionHistoryTable fail",true);
            throw new Exception("Insert to ActionHistoryTable fail");
        }
    }

    /**
     * Returns up to limit rows whose ActionType is one of actionTypes, after skipping the first
     * skip matches. For example, skip 20 with limit 10 yields matches 21 to 30. Type values are
     * bound as ? arguments, while limit and skip are ints appended to the SQL text. Campaign, step
     * and cycle columns are not read back.
     */
    public List<ActionHistory> queryActionHistoryPage(int skip, int limit, List<String> actionTypes) {

        StringBuilder getActionHistoryQueryStringBuilder = new StringBuilder();
        List<ActionHistory> actionHistories = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[actionTypes.size()];

        // Builds "?, ?, ?" for three types, with a comma after every placeholder except the last.
        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            selectionArgs[i] = String.valueOf(actionType);
            getActionHistoryQueryStringBuilder.append("?");
            if (i < actionTypes.size() - 1) getActionHistoryQueryStringBuilder.append(", ");
        }

        String getActionHistoryQuery = "SELECT * FROM " + TABLE_NAME +
          " WHERE " + ACTION_TYPE + " IN (" + getActionHistoryQueryStringBuilder.toString() + ")" +
          " LIMIT " + limit + " OFFSET " + skip;
        AbxLog.d("getActionHistoryQuery: " + getActionHistoryQuery,true);
        try (Cursor rows = db.rawQuery(getActionHistoryQuery, selectionArgs)) {

            while (rows.moveToNext()) {
                String id = rows.getString(rows.getColumnIndex(HISTORY_ID));
                String type = rows.getString(rows.getColumnIndex(ACTION_TYPE));
                String contents = rows.getString(rows.getColumnIndex(CONTENTS));
                long timeStamp = rows.getLong(rows.getColumnIndex(TIME_STAMP));
                // Turns the text "null" stored in GroupCode into a Java null, so it is not taken
                // for a real group code.
                String groupCode = CommonUtils.convertNullStringToNull(rows.getString(rows.getColumnIndex(GROUP_CODE)));
                boolean isSynced = rows.getInt(rows.getColumnIndex(IS_SYNCED)) == 1;
                boolean isRead = rows.getInt(rows.getColumnIndex(IS_READ)) == 1;
                ActionHistory actionHistory = new ActionHistory(id, type, contents, timeStamp, groupCode, isSynced, isRead);
                actionHistories.add(actionHistory);
            }
        }
        return actionHistories;
    }

    /**
     * @param actionTypes action type list to query
     *
     * @return ActionHistory List.
     */
    public List<ActionHistory> queryActionHistoryByTypes(List<String> actionTypes) {

        StringBuilder getActionHistoryQueryStringBuilder = new StringBuilder();
        List<ActionHistory> actionHistories = new ArrayList<>();
        SQLiteDatabase db = this.getReadableDatabase();
        String[] selectionArgs = new String[actionTypes.size()];

        for (int i = 0; i < actionTypes.size(); i++) {
            String actionType = actionTypes.get(i);
            selectionArgs[i] = String.valueOf(actionType);
            getActionHistoryQueryStringBuilder.append("?");
            if (i < actionTypes.size() - 1) getActionHistoryQueryStringBuilder.append(", ");
        }

        String getActionHistoryQuery = "SELECT * FROM " + TABLE_NAME +
          " WHERE " + ACTION_TYPE + " IN (" + getActionHistoryQueryStringBuilder.toString()+")";
        AbxLog.d("getActionHistoryQuery: " + getActionHistoryQuery,true);
        try (Cursor rows = db.rawQuery(getActionHistoryQuery, selectionArgs)) {

            while (rows.moveToNext()) {
                String id = rows.getString(rows.getColumnIndex(HISTORY_ID));
                String type = rows.getString(rows.getColumnIndex(ACTION_TYPE));
                String contents = rows.getString(rows.getColumnIndex(CONTENTS));
                long timeStamp = rows.getLong(rows.getColumnIndex(TIME_STAMP));
                String groupCode = CommonUtils.convertNullStringToNull(rows.getString(rows.getColumnIndex(GROUP_CODE)));
                boolean isSynced = rows.getInt(rows.getColumnIndex(IS_SYNCED)) == 1;
                boolean isRead = rows.getInt(rows.getColumnIndex(IS_READ)) == 1;
                ActionHistory actionHistory = new ActionHistory(id, type, contents, timeStamp, groupCode, isSynced, isRead);
                actionHistories.add(actionHistory);
            }
        }
        return actionHistories;
    }

    /**
     * Deletes only when the id, the exact timestamp and a synced flag of 1 all match, so an
     * unsynced row with the same id and timestamp is kept. The id is bound as an argument, while
     * the timestamp is written into the SQL text as a number.
     */
    public void deleteActionHistory(String id, long timeStamp) {

        SQLiteDatabase db = this.getWritableDatabase();

        String deleteActionHistoryQuery = HISTORY_ID + " = ?" +
            " AND " + TIME_STAMP + " = " + timeStamp +
            " AND " + IS_SYNCED + " = 1";

        int deletedRows = db.delete(TABLE_NAME, deleteActionHistoryQuery, new String[]{String.valueOf(id)});
        AbxLog.d("deleteActionHistory: Deleted row count = " + deletedRows, true);
    }

    /**
     * An aggregate query always yields one row, and MAX is NULL when there are no synced rows.
     * Try-with-resources closes the cursor before the return.
     */
    public long getLastServerTimeStamp() {

        SQLiteDatabase db = this.getReadableDatabase();

        // Select the latest timestamp among server-synced rows
        String getLastServerTimeStampQuery = "SELECT MAX("+ TIME_STAMP +")"
                + " FROM " + TABLE_NAME
                + " WHERE " + IS_SYNCED + " = 1";

        AbxLog.d("getLastServerTimeStampQuery: " + getLastServerTimeStampQuery, true);
        try (Cursor cursor = db.rawQuery(getLastServerTimeStampQuery, null)) {
            if (cursor != null) {
                cursor.moveToFirst();
                return cursor.getLong(0);
            }
        }

        return 0;
    }

    /**
     * Removes unsynced rows whose timestamp is strictly below the cutoff. A row equal to the
     * cutoff stays, and synced rows are never touched here.
     */
    public void deleteOutdatedPushData(long cutoffTimestamp) {
        SQLiteDatabase db = this.getWritableDatabase();

        String deleteActionHistoryQuery = IS_SYNCED + " = 0" +
            " AND " + TIME_STAMP + " < " + cutoffTimestamp;

        int deletedRows = db.delete(TABLE_NAME, deleteActionHistoryQuery, null);
        AbxLog.d("deleteOutdatedPushData: Deleted row count = " + deletedRows, true);
    }

    // Empty marker type held by this helper.
    public static class Guard {
        public Guard() {
        }
    }
}
