/*
 * Feeds deeplinks to the SDK through an activity and through bare intents. It checks that each ad
 * key (abx_tid) opens once, that observers get the full link, and that abx_tid and abx_tracker_id
 * are removed from the link the app sees. The first-open flag is also followed through controller
 * start and full start.
 */
package events;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void aDeeplinkOpensOnceReachesItsObserversAndLosesTheSdkParameters() throws Exception {
        host = new HostRun();
        // The flag is false before the controller exists, true once it is started, and false again
        // after start has sent the first open.
        assertFalse(CoreWrapper.isFirstOpenTriggered());
        CoreWrapper.startController(host.app);
        assertTrue(CoreWrapper.isFirstOpenTriggered());
        host.start(new JSONObject());
        assertFalse(CoreWrapper.isFirstOpenTriggered());
        List<String> links = new ArrayList<>();
        CoreWrapper.addObserverToDeeplinkPostingObservable(links::add);

        // Each abx_tid value pairs the current time with its own suffix (c1 to c4), so only the
        // intent sent again right after this repeats a key.
        String link = "myapp://shop?item=7&abx_tid=" + System.currentTimeMillis() + ":c1";
        Activity opened = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        CoreWrapper.deeplink(opened);
        host.awaitIdle();
        // The deeplink open is the second stored event; the first came from start.
        assertEquals("abx:deeplink_open", host.eventNames().get(1));
        // Observers receive the link as it arrived, with the SDK parameters, while the activity's
        // intent data is rewritten without them.
        assertEquals(link, links.get(0));
        assertEquals("myapp://shop?item=7", opened.getIntent().getDataString());

        // the same ad key again, through an intent, is not opened twice
        CoreWrapper.deeplinkWithIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        // Here abx_tid comes first in the query, so removal is checked in a different position
        // while item=8 is kept.
        String other = "myapp://shop?abx_tid=" + System.currentTimeMillis() + ":c2&item=8";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(other));
        CoreWrapper.deeplinkWithIntent(intent);
        host.awaitIdle();
        // Three events in all and two observed links: the repeated c1 key produced neither an
        // event nor an observer call.
        assertEquals(3, host.server.events.length());
        // The payload holds the raw link, SDK parameters included, with a "string:" prefix.
        assertEquals("string:" + other, host.event(2).getJSONObject("param").getString("abx:deeplink_payload"));
        assertEquals("myapp://shop?item=8", intent.getDataString());
        assertEquals(2, links.size());

        // The helper drops both SDK keys wherever they sit and keeps the others in order.
        assertEquals("myapp://shop?item=9", CoreWrapper.getDeeplinkUriExceptSelvedexParameter(
                Uri.parse("myapp://shop?abx_tid=1:x&item=9&abx_tracker_id=t")).toString());

        // a link that holds only the two SDK parameters loses both
        Activity onlyOurs = Robolectric.buildActivity(Activity.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse("myapp://shop?abx_tid=" + System.currentTimeMillis() + ":c3&abx_tracker_id=t"))).setup().get();
        CoreWrapper.deeplink(onlyOurs);
        host.awaitIdle();
        // Removing every parameter leaves no query at all, not a trailing "?".
        assertEquals("myapp://shop", onlyOurs.getIntent().getDataString());
        Intent both = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop?abx_tracker_id=t&abx_tid=" + System.currentTimeMillis() + ":c4"));
        CoreWrapper.deeplinkWithIntent(both);
        host.awaitIdle();
        assertEquals("myapp://shop", both.getDataString());
    }
}
