/*
 * Covers the deeplink helpers. It checks which SDK parameters extractDeeplinkParams pulls out,
 * that stripAbxParams removes them from any position in the query, when DeeplinkDeduplicator
 * rejects an ad key, and that formatCurrentDate uses the JVM's default time zone.
 */
package app.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;

import app.selvedex.repository.DataRegistry;
import app.tracking.DeeplinkDeduplicator;
import app.tracking.LogDelegate;

import data.DataItem;
import data.DataKey;

import java.util.Map;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkUtilsTest {

    @Test
    public void theSdkParametersAreExtractedAndStrippedWhereverTheyStand() {
        // abx_tid becomes abx:deeplink_adkey and abx_tracker_id becomes abx:abx_tracker_id. The
        // whole link is kept unchanged as abx:deeplink_payload. A link without abx_tid gives no
        // adkey entry.
        Map<String, Object> params = DeeplinkUtils.extractDeeplinkParams("myapp://a?abx_tid=1:k&abx_tracker_id=t9&x=1");
        assertEquals("1:k", params.get("abx:deeplink_adkey"));
        assertEquals("t9", params.get("abx:abx_tracker_id"));
        assertEquals("myapp://a?abx_tid=1:k&abx_tracker_id=t9&x=1", params.get("abx:deeplink_payload"));
        assertFalse(DeeplinkUtils.extractDeeplinkParams("myapp://a?x=1").containsKey("abx:deeplink_adkey"));

        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        // The stored app key key0 is what makes the last link below count as one of the SDK's own
        // links.
        registry.update(new DataItem(DataKey.STRING_APPKEY, "key0", 5, "test", false));
        // Whether the parameter stands first or last, and whether both stand together in either
        // order, the other parameters keep their places, and the ? goes away once nothing is left.
        assertEquals("myapp://a", strip("myapp://a?abx_tid=1:k", registry));
        assertEquals("myapp://a?x=1", strip("myapp://a?x=1&abx_tid=1:k", registry));
        assertEquals("myapp://a?x=1&y=2", strip("myapp://a?abx_tracker_id=t&x=1&y=2", registry));
        assertEquals("myapp://a", strip("myapp://a?abx_tid=1:k&abx_tracker_id=t", registry));
        assertEquals("myapp://a", strip("myapp://a?abx_tracker_id=t&abx_tid=1:k", registry));
        // the SDK's own app links are marked as used
        assertEquals("https://key0.adtouch.selvedex.io/p?x=1&is_used_abx_applink=true",
                strip("https://key0.adtouch.selvedex.io/p?x=1", registry));
    }

    @Test
    public void anAdKeyWithAnUnreadableTimeIsRejected() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        DeeplinkDeduplicator deduplicator = new DeeplinkDeduplicator(registry);
        // In both keys the part before the colon is not a readable time, and both are rejected
        // whether or not anything follows the colon.
        assertTrue(deduplicator.isRejectedDeeplink(Map.of("abx:deeplink_adkey", "soon:c1")));
        assertTrue(deduplicator.isRejectedDeeplink(Map.of("abx:deeplink_adkey", "ncpi:")));
    }

    @Test
    public void todayIsTakenInTheDevicesZone() {
        // The default zone is JVM-wide state, so it is restored in finally for the tests that run
        // later.
        TimeZone saved = TimeZone.getDefault();
        try {
            // its short name, KST, is no zone id
            TimeZone.setDefault(TimeZone.getTimeZone("Asia/Seoul"));
            // The Z pattern letter prints the zone's offset from UTC, which here is +0900.
            assertEquals("+0900", DeeplinkUtils.formatCurrentDate("Z"));
        } finally {
            TimeZone.setDefault(saved);
        }
    }

    /**
     * Parses the link, strips it and turns it back into text, so the results compare as plain
     * strings.
     */
    static String strip(String link, DataRegistry registry) {
        return DeeplinkUtils.stripAbxParams(Uri.parse(link), registry).toString();
    }
}
