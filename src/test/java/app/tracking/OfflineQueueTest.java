/*
 * Checks that events which could not be uploaded are stored and sent later. The bulk upload URL is
 * pointed at a port with no listener, so the send forced by "purchase" fails and the package ends
 * up in the unsent store. After the URL is restored and the app resumes, the next upload carries
 * the stored events ahead of the new one.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.Endpoints;

import data.DataKey;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;

import java.util.Arrays;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class OfflineQueueTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void eventsThatCouldNotBeSentAreKeptAndGoWithTheNextUpload() throws Exception {
        host = new HostRun().start(new JSONObject());
        // Saved so the real URL can be put back after the failed upload.
        String bulk = Endpoints.bulkEventUrl;
        // nothing listens there
        Endpoints.bulkEventUrl = "http://127.0.0.1:1/api/v6/event/bulk/%s";
        CoreWrapper.event("queued_one");
        // "purchase" forces an upload, and with nothing listening it fails.
        CoreWrapper.postAbxEvent("purchase");
        CoreWrapper.onPause();
        host.awaitIdle();
        // The failed package is stored as text under STRING_UNSENT_EVENTPACKAGES, where the event
        // name can be found.
        assertTrue(SdkController.Holder.INSTANCE.configStore.getString(DataKey.STRING_UNSENT_EVENTPACKAGES, "")
                .contains("queued_one"));

        Endpoints.bulkEventUrl = bulk;
        CoreWrapper.onResume(host.activity);
        CoreWrapper.postAbxEvent("login");
        host.awaitIdle();
        // The stored events arrive before the login, in the order they were logged, and resuming
        // adds no second start_session.
        assertEquals(Arrays.asList("abx:start_session", "custom:queued_one", "abx:purchase", "abx:login"), host.eventNames());
    }
}
