package events;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.net.Uri;

import app.selvedex.repository.DataRegistry;
import app.tracking.DeeplinkDeduplicator;
import app.tracking.LogDelegate;

import data.DataItem;
import data.DataKey;

import event.EventRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class DeeplinkHandlerTest {

    @Test
    public void sdkParametersAreStrippedAndTheOthersKept() {
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
        registry.update(new DataItem(DataKey.STRING_APPKEY, "appkey0123456789abcdef", 5, "test", true));
        DeeplinkHandler handler = new DeeplinkHandler(registry, new DeeplinkDeduplicator(registry));
        List<EventRecord> events = new ArrayList<>();
        handler.observers.add(events::add);

        // an ad key carries its issue time, and one older than a week is rejected
        String adKey = System.currentTimeMillis() + ":c1";
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop?item=7&abx_tid=" + adKey + "&abx_tracker_id=tr9&color=red"));
        handler.handleIntent(intent);

        assertEquals("myapp://shop?item=7&color=red", intent.getDataString());
        assertEquals(1, events.size());
        assertEquals("deeplink_open", events.get(0).eventType);

        // the same ad key again is a replay and gives no second event
        handler.handleIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("myapp://shop?abx_tid=" + adKey)));
        assertEquals(1, events.size());
    }
}
