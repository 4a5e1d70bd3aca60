/*
 * Tests EventSamplingFilter.isBlocked against sampling data stored in a registry. filter() stores
 * a fixed ADID and a rule set of the given type, so the device's bucket is the same on every run.
 * The checks cover probability 0, probability 100, a name with no rule, an exempt name and a rule
 * type other than ADID.
 */
package app.tracking;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.selvedex.repository.DataRegistry;

import data.DataItem;
import data.DataKey;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class EventSamplingFilterTest {

    /**
     * Builds a registry on the application's preferences, then stores the ADID and the sampling
     * JSON at priority 5.
     */
    static EventSamplingFilter filter(int type) {
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        // A fixed ADID means a fixed bucket.
        registry.update(new DataItem(DataKey.STRING_ADID, "uuid:device-1", 5, "test", true));
        registry.update(new DataItem(DataKey.STRING_S3_CONFIG_EVENT_SAMPLING_DATA, "{\"type\":" + type + ",\"eventProbabilities\":"
                + "{\"custom:none\":0,\"custom:all\":100,\"abx:login\":0}}", 5, "test", true));
        return new EventSamplingFilter(registry);
    }

    @Test
    public void anAdidBucketAtOrAboveTheProbabilityIsDropped() {
        EventSamplingFilter byAdid = filter(0);
        // every bucket (0..99) is at or above 0, and none reaches 100
        assertTrue(byAdid.isBlocked("custom:none"));
        // Probability 100 is above every bucket, so this event is never dropped.
        assertFalse(byAdid.isBlocked("custom:all"));
        // A name with no probability is not sampled.
        assertFalse(byAdid.isBlocked("custom:unlisted"));
        // exempt names always pass
        assertFalse(byAdid.isBlocked("abx:login"));
        // only ADID-typed rules sample
        assertFalse(filter(1).isBlocked("custom:none"));
    }
}
