/*
 * Sets the controller's state by hand to check which callback delete and restart call in each
 * case. A running SDK restarts with one "restart" request, and a synced one restarts with none. A
 * call made while a delete is marked running gets no callback. A stored pause or a synced
 * forget-me makes the call fail without a request.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;

import data.DataItem;
import data.DataKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class DeleteRestartRulesTest {
    HostRun host;
    final List<String> calls = new ArrayList<>();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void runningPausedForgottenAndSyncedStatesDecideTheCallbacks() throws Exception {
        host = new HostRun().start(new JSONObject());
        SdkController controller = SdkController.Holder.INSTANCE;

        // a running SDK restarts with a "restart" request
        restart();
        // The first restart of a running SDK succeeds and sends the only drworks request of the
        // test.
        assertEquals(List.of("restarted"), calls);
        // once synced, a restart succeeds without a request
        restart();
        assertEquals(List.of("restarted", "restarted"), calls);

        // while one runs, another call gets neither callback
        controller.deleting = true;
        // With deleting set by hand, the call returns without invoking either callback, so the
        // list keeps two entries.
        delete();
        controller.deleting = false;
        assertEquals(2, calls.size());

        // paused, or forgotten: failure, and no request
        store(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 1L);
        // A stored pause makes delete call its failure callback.
        delete();
        store(DataKey.LONG_S3_CONFIG_SELVEDEX_PAUSE, 0L);
        store(DataKey.LONG_GDPR_FORGETME, 1L);
        store(DataKey.LONG_GDPR_FORGETME_SERVER_SYNC, 1L);
        // The pause is cleared first, so the forget-me with its sync flag is what makes this
        // restart fail.
        restart();
        assertEquals(List.of("restarted", "restarted", "delete failed", "restart failed"), calls);
        List<JSONObject> drworks = host.bodiesTo("/api/v6/drworks/");
        assertEquals(1, drworks.size());
        assertEquals("restart", drworks.get(0).getString("type"));
    }

    void restart() throws Exception {
        CoreWrapper.restartSDK("u1", () -> calls.add("restarted"), () -> calls.add("restart failed"));
        host.awaitIdle();
    }

    void delete() throws Exception {
        CoreWrapper.deleteUserDataAndStopSDK("u1", () -> calls.add("deleted"), () -> calls.add("delete failed"));
        host.awaitIdle();
    }

    void store(DataKey key, Object value) {
        // Writes straight into the controller's config store, the way HostRun stores items before
        // initialize.
        SdkController.Holder.INSTANCE.configStore.update(new DataItem(key, value, 5, "test", true));
    }
}
