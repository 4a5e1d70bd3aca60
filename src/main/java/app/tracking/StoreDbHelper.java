/*
 * Reads an existing SQLite database that holds a string_store key–value table and an events table,
 * and reshapes event parameter JSON. The database is opened once in the constructor through
 * getReadableDatabase. If that fails, the field stays null, getValue then returns null and
 * hasRequiredTables returns false. The create and upgrade hooks do nothing, so this helper never
 * builds the tables and only reads what is already there. sanitizeParams walks a parameter object
 * recursively and passes string values through convertValueSuffix.
 */
package app.tracking;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;

import io.selvedex.sdk.component.AbxLog;

import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class StoreDbHelper extends SQLiteOpenHelper {

    public SQLiteDatabase database;

    public StoreDbHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
        super(context, name, null, version);
        try {
            this.database = getReadableDatabase();
        } catch (Exception ex) {
            this.database = null;

            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
    }

    public void onCreate(SQLiteDatabase db) {
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
    }

    @Override
    public void onDowngrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        // 다운그레이드는 현재 지원하지 않습니다.
    }

    public String getValue(String key) {

        String TABLE_NAME = "string_store";

        String value = null;
        if (database != null) {
            // Returns column 1 (value) of the first row whose key matches. No matching row, or any
            // of the caught errors, gives null, and the error is logged as a warning.
            try (Cursor cursor = database.query(TABLE_NAME,
                                                new String[] {"key", "value"},
                                                "key = ?",
                                                new String[] { key},
                                                null, null, null, null)) {
                if (cursor.moveToFirst()) {
                    value = cursor.getString(1);
                }
            } catch (SQLiteException ex) {
                AbxLog.w(String.format("getValue from %s failed: %s", TABLE_NAME, ex.getMessage()), true);
            } catch (StackOverflowError ex) {
                AbxLog.w(String.format("getValue from %s failed: %s", TABLE_NAME, ex.getMessage()), true);
            } catch (RuntimeException ex) {
                AbxLog.w(String.format("getValue from %s failed: %s", TABLE_NAME, ex.getMessage()), true);
            }
        }

        return value;
    }

    public boolean hasRequiredTables() {

        if (database == null) return false;

        boolean hasStringStore = false;
        boolean hasEvents = false;
        // Each query lists sqlite_master entries with that table name, so a count above zero means
        // the table exists.
        try (Cursor checkStoreTable = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'string_store'", null);
             Cursor checkEventsTable = database.rawQuery("select DISTINCT tbl_name from sqlite_master where tbl_name = 'events'", null)) {
            if (checkStoreTable == null || checkEventsTable == null) return false;

            if (checkStoreTable.getCount() > 0) {
                hasStringStore = true;
            }

            if (checkEventsTable.getCount() > 0) {
                hasEvents = true;
            }
        }

        // 두 테이블 중 하나라도 있으면 true
        return hasStringStore || hasEvents;
    }

    public final JSONObject sanitizeParams(JSONObject params) {
        JSONObject sanitized = new JSONObject();
        try {
            for (Iterator<String> it = params.keys(); it.hasNext(); ) {
                String key = it.next();
            
                // These three keys hold nested objects and are sanitized recursively; a value that
                // is not an object becomes JSON null.
                if (key.equals("param") || key.equals("user_properties") || key.equals("location")) {
                    if (params.optJSONObject(key) != null) {
                        sanitized.put(key, sanitizeParams(params.optJSONObject(key)));
                    } else {
                        sanitized.put(key, JSONObject.NULL);
                    }
                } else if (key.equals("abx:items")) {
                    // getJSONArray and getJSONObject throw when abx:items is not an array or an
                    // item is not an object; the catch below then returns only the keys copied so
                    // far.
                    JSONArray items = params.getJSONArray(key);
                    JSONArray validItems = new JSONArray();
                    for (int i = 0; i < items.length(); i++) {
                        JSONObject item = items.getJSONObject(i);
                        if (item != null) {
                            validItems.put(sanitizeParams(item));
                        }
                    }
                    sanitized.put(key, validItems);
                } else {
                    // Numbers, booleans and other non-string values are copied unchanged; only
                    // strings go through the suffix conversion.
                    Object value = params.get(key);
                    if (value instanceof String) {
                        value = convertValueSuffix((String)value);
                    }
                    sanitized.put(key, value);
                }
            }
        } catch(JSONException ex) {
            AbxLog.e(Arrays.toString(ex.getStackTrace()), true);
        }
        return sanitized;
    }

    /**
     * Turns a trailing type marker into a prefix by dropping the last two characters: "12_l"
     * becomes "long:12" and "yes_b" becomes "boolean:yes". Strings with no known marker, and those
     * shorter than two characters, come back unchanged, while "_s" alone becomes "string:".
     */
    public final String convertValueSuffix(String value) {
        if (value.length() < 2) {
            return value;
        }

        String rawValue = value.substring(0, value.length()-2);

        if (value.endsWith("_s")) {
            value = "string:" + rawValue;
        } else if (value.endsWith("_l")){
            value = "long:" + rawValue;
        } else if (value.endsWith("_d")) {
            value = "double:" + rawValue;
        } else if (value.endsWith("_b")) {
            value = "boolean:" + rawValue;
        }

        return value;
    }

}
