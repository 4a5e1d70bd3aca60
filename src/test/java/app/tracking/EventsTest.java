/*
 * Checks that events logged through CoreWrapper reach the server in order, with their parameters.
 * The SDK starts with an empty config and its start_session event takes index 0; then plain,
 * parameterized, batched and reserved events are logged. "purchase" pushes everything pending, so
 * one awaitIdle is enough before the order and parameters are checked.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class EventsTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void eventsReachTheServerInOrderWithTheirParameters() throws Exception {
        host = new HostRun().start(new JSONObject());
        // The first event has no parameters; the second is the only one carrying sku.
        CoreWrapper.event("view_item");
        CoreWrapper.event("view_item", new JSONObject().put("sku", "A1"));
        CoreWrapper.postAbxEvent("level_up");
        // One name with two parameter objects becomes two separate "abx:checkout" events.
        CoreWrapper.postSameAbxEvent("checkout", Arrays.asList(new JSONObject().put("n", 1), new JSONObject().put("n", 2)));
        // a reserved name sends everything pending at once
        CoreWrapper.postAbxEvent("purchase", new JSONObject().put("price", 9.5));
        host.awaitIdle();

        assertEquals(Arrays.asList("abx:start_session", "custom:view_item", "custom:view_item", "abx:level_up",
                "abx:checkout", "abx:checkout", "abx:purchase"), host.eventNames());
        // Index 2 is the second view_item, the one given sku A1.
        assertEquals("A1", param(2).getString("sku"));
        // The first checkout is index 4; it was given a page number, sent with a "long:" type
        // prefix.
        assertEquals("long:1", param(4).getString("abx:page"));
        // The second checkout keeps its own n value.
        assertEquals(2, param(5).getInt("n"));
        assertEquals(9.5, param(6).getDouble("price"), 0);
        // The common data the server received for the app key carries that same app key.
        assertEquals(HostRun.APP_KEY, host.server.commons.get(HostRun.APP_KEY).getString("appkey"));
    }

    JSONObject param(int index) throws Exception {
        return host.server.events.getJSONObject(index).getJSONObject("param");
    }
}
