/*
 * Starts the SDK against the test server and checks the common block the server received. That
 * block should hold device facts taken from Build, the platform and orientation, the package name,
 * the SDK version, the app key, and an id that begins with iga:. The test also checks that a
 * keep-alive address of the wrong length is not stored. Last, it checks that collecting device
 * info again, with no advertising id present, notifies no observer of a change.
 */
package app.event;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import data.DataKey;

import event.EventRecord;

import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class DeviceInfoTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void requestsCarryTheDeviceAndAppFactsTheCollectorsGathered() throws Exception {
        // a keep-alive address that is not 17 characters is not stored
        host = new HostRun().start(new JSONObject().put("beige", "1270000000014200"));
        // configStore returns the null default, which shows that nothing was written under the
        // key.
        assertNull(SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null));

        // commons is keyed by app key and holds the common block the server received from the SDK.
        JSONObject common = host.server.commons.get(HostRun.APP_KEY);
        JSONObject device = common.getJSONObject("device_info");
        assertEquals(Build.VERSION.RELEASE, device.getString("os"));
        assertEquals(Build.MODEL, device.getString("model"));
        assertEquals("and", device.getString("platform"));
        assertTrue(device.getBoolean("is_portrait"));
        assertFalse(device.getString("language").isEmpty());
        assertEquals(host.app.getPackageName(), common.getString("package_name"));
        assertEquals(CoreWrapper.getSDKVersion(), common.getString("sdk_version"));
        assertEquals(HostRun.APP_KEY, common.getString("appkey"));
        assertTrue(common.getJSONObject("identity").getString("igaw_id").startsWith("iga:"));

        // no advertising id here: collecting again does not report it as changed
        DeviceInfoCollector collector = ((ServiceLocator) SdkController.Holder.INSTANCE.component).getDeviceInfoCollector();
        List<EventRecord> changes = new ArrayList<>();
        // Every change the collector reports is appended to this list, so an empty list means
        // nothing counted as changed.
        collector.observers.add(changes::add);
        collector.collectDeviceInfo();
        assertTrue(changes.isEmpty());
    }
}
