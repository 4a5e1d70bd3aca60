/*
 * Follows one session from its start to its end, then into a push open. The first start_session
 * must say first_open and carry the install-referrer fields. After a pause and destroy, the
 * end_session comes later and shares the session id, with a length of at least the one-second
 * sleep. A push tapped while no session is live makes the next resume start a session with open
 * type push_open and the push's parameters.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class SessionTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void firstOpenThenEndAMinuteAfterThePauseThenPushOpen() throws Exception {
        host = new HostRun().start(new JSONObject());
        // Index 0 is the start_session logged when the SDK started.
        JSONObject firstOpen = host.event(0).getJSONObject("param");
        assertEquals("string:first_open", firstOpen.getString("abx:open_type"));
        // the install-referrer fields, with nothing from a referrer service that is not there
        assertEquals("long:0", firstOpen.getString("abx:market_install_btn_clicked"));
        assertTrue(firstOpen.has("abx:app_first_open"));

        // Makes the session at least one second long, so its reported length is 1000 ms or more.
        Thread.sleep(1000);
        CoreWrapper.onPause();
        CoreWrapper.onDestroy(host.activity);
        // end_session is sent some time after the pause, so the test waits for that event instead
        // of for idle; the 75 caps the wait.
        host.awaitEvent("abx:end_session", 75);
        JSONObject end = host.event(1);
        assertTrue(end.getLong("session_length") >= 1000);
        // The start and end events carry the same session id.
        assertEquals(host.event(0).getString("session_id"), end.getString("session_id"));

        // a push tapped while no session is live makes the next open a push_open
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "c1"));
        CoreWrapper.onResume(host.activity);
        host.awaitIdle();
        // Exactly one new start_session follows, the one made by the resume.
        assertEquals(Arrays.asList("abx:start_session", "abx:end_session", "abx:start_session"), host.eventNames());
        JSONObject pushOpen = host.event(2).getJSONObject("param");
        assertEquals("string:push_open", pushOpen.getString("abx:open_type"));
        // The pushed campaign's data travels as parameters of the new start_session.
        assertEquals("string:c1", pushOpen.getString("campaign"));
    }
}
