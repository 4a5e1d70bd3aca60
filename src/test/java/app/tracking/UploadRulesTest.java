/*
 * Checks the rules that decide when ordinary events are uploaded: the package count, the
 * per-package count interval and the timer. Ten taps stay local under the defaults. With a count
 * interval of ten, one full package goes and the eleventh tap waits for the timer. The timer also
 * has to keep ticking when an observer joins during a notification.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class UploadRulesTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void countAndTimeIntervalsDecideWhenOrdinaryEventsGo() throws Exception {
        host = new HostRun().start(new JSONObject());
        for (int i = 0; i < 10; i++) {
            // Ten ordinary events, none of them a name that forces an upload.
            CoreWrapper.event("tap");
        }
        host.awaitIdle();
        // ten events make one package, and by default three packages are needed
        assertEquals(1, host.server.events.length());

        CoreWrapper.setCountInterval(10);
        // Ten taps were pending and this makes eleven; one package of ten goes, so the server
        // holds 1 + 10 = 11.
        CoreWrapper.event("tap");
        host.awaitIdle();
        assertEquals(11, host.server.events.length());

        // the eleventh waits for the timer, which now ticks every half second
        CoreWrapper.setTimeInterval(500);
        // Waits up to about five seconds for the leftover tap.
        for (int i = 0; i < 50 && host.server.events.length() < 12; i++) {
            Thread.sleep(100);
        }
        assertEquals(12, host.server.events.length());

        // an observer that joins while the timer notifies does not stop the timer
        UploadScheduler scheduler = UploadScheduler.getInstance();
        AtomicInteger ticks = new AtomicInteger();
        scheduler.addObserver(data -> {
            // Only on the first tick does this add a second observer, in the middle of a
            // notification.
            if (ticks.getAndIncrement() == 0) {
                scheduler.addObserver(later -> { });
            }
        });
        // At 500 ms a tick, three ticks take about 1.5 seconds; the loop waits up to about five.
        for (int i = 0; i < 50 && ticks.get() < 3; i++) {
            Thread.sleep(100);
        }
        assertTrue(ticks.get() >= 3);
    }
}
