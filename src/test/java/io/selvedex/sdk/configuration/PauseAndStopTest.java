package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import app.sdk.session.DisabledSelvedexSdk;

import data.DataItem;
import data.DataKey;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class PauseAndStopTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aStoredPauseOrAllStopDisablesTheSdk() throws Exception {
        host = new HostRun().start(new JSONObject());
        SdkController controller = SdkController.Holder.INSTANCE;
        // what the config handler stores for an all-stop answer
        controller.configStore.update(new DataItem(DataKey.LONG_S3_CONFIG_SELVEDEX_ALL_STOP, 1L, 5, "test", true));
        // The store update alone switches the context; no restart is needed.
        assertTrue(controller.abxContext instanceof DisabledSelvedexSdk);

        // The controller is started and initialized again, and then the pause key alone disables
        // it.
        CoreWrapper.startController(host.app);
        CoreWrapper.initialize(host.app, HostRun.APP_KEY, HostRun.SECRET_KEY);
        host.awaitIdle();
        controller.configStore.update(new DataItem(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L, 5, "test", true));
        assertTrue(controller.abxContext instanceof DisabledSelvedexSdk);
        assertTrue(CoreWrapper.isSelvedexDisabled());
        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        // The one stored event is the one sent during the first start; the purchase is not sent.
        assertEquals(1, host.server.events.length());
    }
}
