/*
 * Runs a delete and then a restart through the drworks endpoint. A delete sends a "delete" request
 * with the user id, disables the SDK and clears the stored uuid but keeps the app key. A second
 * delete succeeds without a request. A restart sends "initialize", brings back the live context
 * and lets events flow again.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import data.DataKey;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import session.SelvedexSdkApiImpl;
import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class DeleteAndRestartTest {
    HostRun host;
    /**
     * Callbacks append here in the order they fire, so one list compares both count and order.
     */
    final List<String> calls = new ArrayList<>();

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void deleteStopsTheSdkAndRestartBringsItBack() throws Exception {
        host = new HostRun().start(new JSONObject());
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("user_id", "u1"));
        CoreWrapper.deleteUserDataAndStopSDK("u1", () -> calls.add("deleted"), () -> calls.add("delete failed"));
        host.awaitIdle();
        assertEquals("delete", host.bodiesTo("/api/v6/drworks/").get(0).getString("type"));
        assertEquals("u1", host.bodiesTo("/api/v6/drworks/").get(0).getString("user_id"));
        assertTrue(CoreWrapper.isSelvedexDisabled());
        // The app key stays stored, which lets the restart initialize again without being given
        // it.
        assertNull(SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_UUID, null));
        assertEquals(HostRun.APP_KEY, SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_APPKEY, null));

        // already deleted: success again, with no request
        CoreWrapper.deleteUserDataAndStopSDK("u1", () -> calls.add("deleted"), () -> calls.add("delete failed"));
        host.awaitIdle();
        assertEquals(1, host.bodiesTo("/api/v6/drworks/").size());

        CoreWrapper.restartSDK("u1", () -> calls.add("restarted"), () -> calls.add("restart failed"));
        host.awaitIdle();
        // awaitIdle covers only commands queued so far, so a second wait lets commands the restart
        // queues while running also finish.
        host.awaitIdle();
        assertEquals("initialize", host.bodiesTo("/api/v6/drworks/").get(1).getString("type"));
        assertEquals(List.of("deleted", "deleted", "restarted"), calls);
        assertFalse(CoreWrapper.isSelvedexDisabled());
        // The controller's context is the live implementation again, not the disabled one.
        assertTrue(SdkController.Holder.INSTANCE.abxContext instanceof SelvedexSdkApiImpl);

        // the restarted SDK sends again
        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        assertEquals("abx:purchase", host.eventNames().get(host.eventNames().size() - 1));
    }
}
