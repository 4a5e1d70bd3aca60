/*
 * Sends a GDPR forget-me while the request cannot reach the server, and checks that the SDK is
 * disabled at once. It then checks that the forget-me is sent again once the URL works, and that
 * no later events are sent.
 */
package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.Endpoints;

import app.sdk.session.DisabledSelvedexSdk;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class GdprTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void forgetMeIsResentUntilTheServerHasItAndStopsTheSdk() throws Exception {
        host = new HostRun().start(new JSONObject());
        assertFalse(CoreWrapper.isSelvedexDisabled());
        String gdpr = Endpoints.gdprRequestUrl;
        // Port 1 on loopback refuses the connection, so the forget-me is stored but not marked as
        // synced.
        Endpoints.gdprRequestUrl = "http://127.0.0.1:1/api/opengdpr_requests";
        CoreWrapper.gdprForgetMe();
        host.awaitIdle();
        // The context switches to the disabled SDK even though the request failed.
        assertTrue(SdkController.Holder.INSTANCE.abxContext instanceof DisabledSelvedexSdk);

        // the forget-me is stored but not synced, so the check sends it again
        Endpoints.gdprRequestUrl = gdpr;
        assertTrue(CoreWrapper.isSelvedexDisabled());
        host.awaitIdle();
        String adid = host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity").getString("adid");
        assertEquals("forgotten", host.server.refused.get(HostRun.APP_KEY + "/" + adid));

        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        // Only the event sent during start is stored; the purchase after the forget-me is dropped.
        assertEquals(1, host.server.events.length());
    }
}
