/*
 * Checks migration from a V1 database. The test writes the tables and rows a V1 install leaves
 * behind before the SDK starts. Starting the SDK must upload the old event ahead of the new
 * session and carry over the stored uuid, first-open id and user profile. row() builds the
 * ContentValues for each insert.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class MigrationTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aV1DatabaseIsMigratedAndItsEventsGoFirst() throws Exception {
        host = new HostRun();
        // what an install of the V1 SDK left behind
        SQLiteDatabase v1 = SQLiteDatabase.openOrCreateDatabase(host.app.getDatabasePath("abrix.v2.sql"), null);
        v1.execSQL("CREATE TABLE string_store (key TEXT, value TEXT)");
        v1.execSQL("CREATE TABLE events (id INTEGER PRIMARY KEY, data TEXT)");
        v1.insert("string_store", null, row("key", "uuid", "value", "v1-uuid"));
        v1.insert("string_store", null, row("key", "last_firstopen_id", "value", "v1-first-open"));
        v1.insert("string_store", null, row("key", "abx:userProfile", "value", "{\"user_id\":\"u1\"}"));
        // The "_l" suffix on the value "3_l" marks a long; after migration the parameter becomes
        // "long:3".
        v1.insert("events", null, row("data", "{\"group\":\"custom\",\"event_name\":\"v1_event\",\"log_id\":\"1:v1\","
                + "\"event_datetime\":\"2020-01-01T00:00:00.000Z\",\"param\":{\"qty\":\"3_l\"}}"));
        v1.close();

        host.start(new JSONObject());

        // The migrated event is sent before the new session's start_session.
        assertEquals(Arrays.asList("custom:v1_event", "abx:start_session"), host.eventNames());
        assertEquals("long:3", host.event(0).getJSONObject("param").getString("qty"));
        JSONObject open = host.event(1);
        assertEquals("string:basic_open", open.getJSONObject("param").getString("abx:open_type"));
        // The first-open id stored by V1 is sent with the new session.
        assertEquals("v1-first-open", open.getString("last_firstopen_id"));
        // The V1 user profile's user_id comes back as a typed user property.
        assertEquals("string:u1", open.getJSONObject("user_properties").getString("abx:user_id"));
        // The V1 uuid becomes the identity uuid sent with the common data.
        assertEquals("v1-uuid", host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity").getString("uuid"));
    }

    /**
     * Takes alternating keys and values: row("key", "uuid", "value", "v1-uuid") sets key=uuid and
     * value=v1-uuid. An odd number of arguments throws on the missing value.
     */
    static ContentValues row(String... pairs) {
        ContentValues values = new ContentValues();
        for (int i = 0; i < pairs.length; i += 2) {
            values.put(pairs[i], pairs[i + 1]);
        }
        return values;
    }
}
