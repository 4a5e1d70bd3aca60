/*
 * Starts the SDK with a config that lists names under "white" and sampling rules under
 * "eventSamplings", then logs five events. Only events that pass both filters reach the server.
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
public class EventFilterTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void blockedAndSampledEventsAreDropped() throws Exception {
        // probability 0 drops an event for every ADID bucket
        host = new HostRun().start(new JSONObject(
                "{\"white\":[\"custom:hidden\",\"abx:secret\"],"
                        + "\"eventSamplings\":{\"type\":0,\"eventProbabilities\":{\"custom:sampled\":0}}}"));
        // event() adds the "custom:" prefix, so this is "custom:hidden", which is listed under
        // "white".
        CoreWrapper.event("hidden");
        // postAbxEvent adds the "abx:" prefix, giving the listed "abx:secret".
        CoreWrapper.postAbxEvent("secret");
        CoreWrapper.event("sampled");
        CoreWrapper.event("shown");
        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        // The names listed under "white" are dropped, as is the sampled event; start_session comes
        // first and the rest keep their order.
        assertEquals(Arrays.asList("abx:start_session", "custom:shown", "abx:purchase"), host.eventNames());
    }
}
