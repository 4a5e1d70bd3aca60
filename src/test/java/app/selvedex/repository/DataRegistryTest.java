/*
 * Tests DataRegistry's rules over a Storage: which update wins by priority, what collect() writes,
 * when listeners hear a change, that increment counts correctly under two threads, and that an
 * update made during a save is saved later. newRegistry() makes a registry on the application's
 * shared preferences. A second registry made that way shows only what an earlier one wrote there.
 */
package app.selvedex.repository;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.tracking.LogDelegate;

import data.DataItem;
import data.DataKey;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;
import storage.Storage;

@RunWith(RobolectricTestRunner.class)
public class DataRegistryTest {

    private static DataRegistry newRegistry() {
        return new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
    }

    @Test
    public void lowerPriorityNeverReplacesStoredItem() {
        DataRegistry registry = newRegistry();
        // Stored at priority 5.
        registry.update(new DataItem(DataKey.STRING_APPKEY, "first", 5, "test", true));
        // Priority 3 is lower than the stored 5, so "first" stays.
        registry.update(new DataItem(DataKey.STRING_APPKEY, "lower", 3, "test", true));
        assertEquals("first", registry.getString(DataKey.STRING_APPKEY, null));
        // Equal priority replaces, so an update wins whenever its priority is at least the stored
        // one.
        registry.update(new DataItem(DataKey.STRING_APPKEY, "equal", 5, "test", true));
        assertEquals("equal", registry.getString(DataKey.STRING_APPKEY, null));
    }

    @Test
    public void persistentItemsSurviveANewRegistryOnTheSameStorage() {
        DataRegistry registry = newRegistry();
        // The last argument false makes this item non-persistent.
        registry.update(new DataItem(DataKey.LONG_SESSION_ORDER_NO, 7L, 5, "test", false));
        registry.collect();
        // only non-persistent changes: nothing is written
        assertEquals(-1L, newRegistry().getLongOr(DataKey.LONG_SESSION_ORDER_NO, -1L));

        registry.update(new DataItem(DataKey.INT_BATT_L, 42, 5, "test", true));
        registry.update(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        registry.collect();

        DataRegistry reloaded = newRegistry();
        assertEquals(42, reloaded.getInt(DataKey.INT_BATT_L, -1));
        assertTrue(reloaded.getBooleanOr(DataKey.BOOLEAN_IS_PUSH_ENABLE, false));
        // Once persistent changes are pending, collect() also writes the earlier non-persistent
        // value 7.
        assertEquals(7L, reloaded.getLongOr(DataKey.LONG_SESSION_ORDER_NO, -1L));
    }

    @Test
    public void listenersHearAChangeOnlyOnceNotificationIsOn() {
        DataRegistry registry = newRegistry();
        List<String> heard = new ArrayList<>();
        // The listener gets the old and new items; old is null for the first value, which would
        // print "null>a".
        registry.addListener(DataKey.STRING_ADID, (old, now) -> heard.add((old == null ? null : old.value) + ">" + now.value));

        registry.update(new DataItem(DataKey.STRING_ADID, "a", 5, "test", false));
        // Notification is off at first, so even a successful update calls no listener.
        assertTrue(heard.isEmpty());

        registry.notifyEnabled = true;
        registry.update(new DataItem(DataKey.STRING_ADID, "b", 5, "test", false));
        // Priority 1 is below the stored 5, so the update is rejected and no listener hears it;
        // only "a>b" is recorded.
        registry.update(new DataItem(DataKey.STRING_ADID, "c", 1, "test", false));
        assertEquals(1, heard.size());
        assertEquals("a>b", heard.get(0));
    }

    @Test
    public void incrementsFromTwoThreadsAreAllCounted() throws Exception {
        DataRegistry registry = newRegistry();
        Runnable count = () -> {
            for (int i = 0; i < 20000; i++) {
                // 20000 increments on each of two threads, run at the same time.
                registry.increment(DataKey.LONG_EVENT_ORDER_NO);
            }
        };
        Thread other = new Thread(count);
        other.start();
        count.run();
        other.join();
        // Two times 20000 gives 40000, starting from the default 0; any increment lost to a race
        // would leave the count lower.
        assertEquals(40000L, registry.getLongOr(DataKey.LONG_EVENT_ORDER_NO, 0));
    }

    @Test
    public void aPersistentUpdateMadeDuringASaveIsSavedByTheNextCollect() {
        SharedPrefsStorage prefs = new SharedPrefsStorage(RuntimeEnvironment.getApplication());
        // A one-element array lets the anonymous Storage reach the registry before it has been
        // assigned.
        DataRegistry[] registry = new DataRegistry[1];
        registry[0] = new DataRegistry(new Storage() {
            @Override
            public void putString(String key, String value) {
                prefs.putString(key, value);
                // another component's update lands while the save is under way
                registry[0].update(new DataItem(DataKey.INT_BATT_L, 42, 5, "test", true));
            }

            @Override
            public String getString(String key) {
                return prefs.getString(key);
            }

            @Override
            public void clear() {
                prefs.clear();
            }
        }, new LogDelegate());
        registry[0].update(new DataItem(DataKey.BOOLEAN_IS_PUSH_ENABLE, true, 5, "test", true));
        // This save writes the push flag and triggers the update for INT_BATT_L from inside the
        // save.
        registry[0].collect();
        // The second collect must still see the update made during the first save, and write it.
        registry[0].collect();
        // A fresh registry on the same preferences reads back 42.
        assertEquals(42, newRegistry().getInt(DataKey.INT_BATT_L, -1));
    }
}
