package events;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class DeferredDeeplinkTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void theFirstOpenAsksForTheDevicesLinkAndRetriesANullAnswer() throws Exception {
        List<String> links = new ArrayList<>();
        // Registered before start so the answer to the first open cannot arrive before the
        // observer exists.
        CoreWrapper.addObserverToDeferredDeeplinkPostingObservable(links::add);
        host = new HostRun().start(new JSONObject());

        // without Play services the ADID falls back to the SDK's own uuid
        JSONObject identity = host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity");
        String adid = identity.getString("adid");
        assertEquals("uuid:" + identity.getString("uuid"), adid);
        assertEquals("", identity.getString("gaid"));

        // the first answer was a null link; the click arrives before the retry ten seconds later
        synchronized (host.server) {
            // Written under the server's monitor, so the write is visible to the thread that
            // serves the retry.
            host.server.clicks.put(HostRun.APP_KEY + "/" + adid, "myapp://promo?id=5");
        }
        // At most 300 polls of 100 ms, about 30 s. Idling the main looper runs observer callbacks
        // posted to the main thread.
        for (int i = 0; i < 300 && links.isEmpty(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals("myapp://promo?id=5", links.get(0));
        List<JSONObject> asked = host.bodiesTo("/api/v6/deferred-deeplink/");
        // Exactly two requests, the null answer and the retry, and the retry names the device by
        // the ADID.
        assertEquals(2, asked.size());
        assertEquals(adid, asked.get(1).getString("device_id"));
    }
}
