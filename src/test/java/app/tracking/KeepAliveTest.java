/*
 * Checks the UDP keep-alive ping. The SDK starts with a target address in its config and with the
 * ping version and a one-second period preset. The test fires the registered network callbacks to
 * say a network is available, then expects repeated datagrams carrying the igaw id. After
 * gdprForgetMe() the count must stop growing.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class KeepAliveTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void onWifiThePingGoesEveryPeriodToTheConfiguredAddressUntilTheSdkStops() throws Exception {
        host = new HostRun();
        // A fixed twelve-digit prefix followed by the server's UDP port padded to five digits;
        // port 4242, for example, gives the prefix then "04242".
        String address = "127000000001" + String.format("%05d", host.server.udp.getLocalPort());
        // the ping version and period are coded config values: stored here as the handler stores them
        host.start(new JSONObject().put("beige", address),
                new DataItem(DataKey.INT_S3_CONFIG_SK_PING_VERSION, 0, 5, "test", true),
                new DataItem(DataKey.INT_S3_CONFIG_SK_PING_PERIOD_SECOND, 1, 5, "test", true));
        assertEquals(address, SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_S3_CONFIG_SK_IP_PORT, null));

        ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // These are the callbacks the SDK registered; calling onAvailable on each tells it a
        // network has come up.
        for (ConnectivityManager.NetworkCallback callback : shadowOf(connectivity).getNetworkCallbacks()) {
            callback.onAvailable(connectivity.getActiveNetwork());
        }
        // Waits up to about five seconds for three datagrams, which at a one-second period needs
        // about three ticks.
        for (int i = 0; i < 50 && host.server.datagrams.size() < 3; i++) {
            Thread.sleep(100);
        }
        String igawId = SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_IGAW_ID, null);
        assertTrue(host.server.datagrams.size() >= 3);
        // The first ping's payload is exactly the stored igaw id.
        assertEquals(igawId, host.server.datagrams.get(0));

        // Forgetting the user stops the SDK, and with it the pings.
        CoreWrapper.gdprForgetMe();
        host.awaitIdle();
        // a ping already under way may still land
        Thread.sleep(300);
        int sent = host.server.datagrams.size();
        // 2.5 seconds covers more than two one-second periods, so a ping still running would add
        // datagrams.
        Thread.sleep(2500);
        assertEquals(sent, host.server.datagrams.size());
    }
}
