/*
 * Checks that a location set through CoreWrapper travels with a later event. Location listening is
 * turned on, a position is set, and a purchase is sent. The test then reads the event's location
 * object.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import io.selvedex.sdk.configuration.CoreWrapper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class LocationTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aLocationSetGoesWithLaterEvents() throws Exception {
        host = new HostRun().start(new JSONObject());
        CoreWrapper.setEnableLocationListening(true);
        CoreWrapper.setLocation(37.5, 127.25);
        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        // Index 0 is start_session, so index 1 is the purchase.
        JSONObject location = host.event(1).getJSONObject("location");
        // The delta is 0, so the coordinates must come back exactly as set.
        assertEquals(37.5, location.getDouble("lat"), 0);
        assertEquals(127.25, location.getDouble("lng"), 0);
        // Only the length is checked: 36 characters, the length of a UUID's text form.
        assertEquals(36, location.getString("lwid").length());
    }
}
