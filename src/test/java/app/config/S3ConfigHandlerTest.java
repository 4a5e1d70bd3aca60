/*
 * Checks S3ConfigHandler.loadConfig against values written to a DataRegistry backed by
 * SharedPreferences. A blocked-event entry matches only its exact category and name. A sampling
 * value that is not valid JSON still lets loading finish, leaving no samplings.
 */
package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.selvedex.repository.DataRegistry;
import app.tracking.LogDelegate;

import data.DataItem;
import data.DataKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class S3ConfigHandlerTest {

    @Test
    public void blockedListBlocksOnlyItsExactEntries() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        // Each entry is category:name. So purchase is blocked only under custom and login only
        // under abx. A longer name, the two-colon entry custom:a:b read as name a:b, and other:x
        // all fail to match.
        registry.update(new DataItem(DataKey.STRING_S3_CONFIG_BLOCKED_EVTLIST,
                "[\"custom:purchase\",\"abx:login\",\"custom:a:b\",\"other:x\"]", 5, "test", true));
        S3ConfigHandler config = new S3ConfigHandler();
        config.loadConfig(registry);

        assertTrue(config.isEventBlocked("purchase", "custom"));
        assertTrue(config.isEventBlocked("login", "abx"));
        assertFalse(config.isEventBlocked("purchase", "abx"));
        assertFalse(config.isEventBlocked("login", "custom"));
        assertFalse(config.isEventBlocked("purchases", "custom"));
        assertFalse(config.isEventBlocked("a:b", "custom"));
        assertFalse(config.isEventBlocked("x", "other"));
    }

    @Test
    public void anUnreadableSamplingStringStillLoadsTheConfig() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        // The value is not valid JSON. The assertion below shows that eventSamplings ends up empty
        // instead of loadConfig throwing.
        registry.update(new DataItem(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "{not json", 5, "test", true));
        S3ConfigHandler config = new S3ConfigHandler();
        config.loadConfig(registry);
        assertEquals(0, config.eventSamplings.length());
    }
}
