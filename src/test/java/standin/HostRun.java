package standin;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import data.DataItem;

import io.selvedex.example.ExampleActivity;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.function.Completion;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * A host app's run for the tests: the stand-in, the SDK's URLs pointed at it, and the SDK started,
 * initialized and resumed as an app does it.
 */
public class HostRun {
    /**
     * Both keys are 22 characters, the length initialize accepts.
     */
    public static final String APP_KEY = "testAppKey000000000001";
    public static final String SECRET_KEY = "testSecretKey000000001";

    public final StandInServer server;
    public final Application app = RuntimeEnvironment.getApplication();
    /**
     * One set-up activity per run, passed to onResume by start.
     */
    public final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    public HostRun() throws Exception {
        server = StandInServer.start(0);
        ExampleActivity.pointEndpointsAt(server.url());
    }

    /**
     * Starts the SDK with the config kept for the app key, and waits for its first open. The items
     * are stored in the SDK's registry before it initializes, as the config handler stores them.
     */
    public HostRun start(JSONObject config, DataItem... stored) throws Exception {
        // The config is put first, so the fetch made during start gets it.
        server.configs.put(APP_KEY, config);
        CoreWrapper.startController(app);
        for (DataItem item : stored) {
            // Items go in after startController, so the registry exists, and before initialize, so
            // initialize reads them.
            SdkController.Holder.INSTANCE.configStore.update(item);
        }
        CoreWrapper.initialize(app, APP_KEY, SECRET_KEY);
        CoreWrapper.onResume(activity);
        // start returns only after every command start queued has run, such as sending the first
        // open.
        awaitIdle();
        return this;
    }

    /** Waits until the SDK's thread has run every command submitted so far. */
    public void awaitIdle() throws Exception {
        CountDownLatch done = new CountDownLatch(1);
        // The queue runs commands in order, so the latch opens only after everything submitted
        // earlier has run. A 30 s timeout fails the assertion.
        CoreWrapper.runInBackGroundInOrder(done::countDown);
        assertTrue(done.await(30, TimeUnit.SECONDS));
    }

    /** The one result a call hands its completion; a second one fails the test. */
    public static <T> Result<T> await(Consumer<Completion<Result<T>>> call) throws Exception {
        LinkedBlockingQueue<Result<T>> results = new LinkedBlockingQueue<>();
        call.accept(results::add);
        Result<T> result = results.poll(30, TimeUnit.SECONDS);
        // A further result within 300 ms fails the test. If none came within 30 s, null is
        // returned.
        assertNull(results.poll(300, TimeUnit.MILLISECONDS));
        return result;
    }

    /** "group:event_name" of every event the stand-in stored, in order. */
    public List<String> eventNames() throws Exception {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < server.events.length(); i++) {
            JSONObject evt = server.events.getJSONObject(i);
            names.add(evt.getString("group") + ":" + evt.getString("event_name"));
        }
        return names;
    }

    /** Waits until the stand-in has stored an event of that "group:event_name". */
    public void awaitEvent(String name, int seconds) throws Exception {
        // Polls every 100 ms, seconds × 10 times; 5 seconds gives up to 50 polls.
        for (int i = 0; i < seconds * 10 && !eventNames().contains(name); i++) {
            Thread.sleep(100);
        }
        // The message lists the stored names, so a failure shows what did arrive.
        assertTrue(name + " in " + eventNames(), eventNames().contains(name));
    }

    /** The bodies of the requests whose path starts with the prefix, in order (null for none). */
    public List<JSONObject> bodiesTo(String pathPrefix) throws Exception {
        List<JSONObject> bodies = new ArrayList<>();
        for (int i = 0; i < server.requests.length(); i++) {
            JSONObject request = server.requests.getJSONObject(i);
            if (request.getString("path").startsWith(pathPrefix)) {
                // A request without a body adds a null entry, so positions still follow request
                // order.
                bodies.add(request.isNull("body") ? null : new JSONObject(request.getString("body")));
            }
        }
        return bodies;
    }

    public JSONObject event(int index) throws Exception {
        return server.events.getJSONObject(index);
    }

    public void stop() {
        CoreWrapper.stopController();
        server.stop();
    }
}
