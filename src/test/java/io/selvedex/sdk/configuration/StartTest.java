package io.selvedex.sdk.configuration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;

import api.Endpoints;

import app.sdk.session.DisabledSelvedexSdk;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import session.SelvedexSdkApiImpl;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
    /**
     * Both keys are 22 characters, the length initialize accepts.
     */
    static final String APP_KEY = "startappkey0123456789a";
    static final String SECRET_KEY = "startsecret0123456789a";

    StandInServer server;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start(0);
        Endpoints.sdkConfigUrl = server.url() + "/prod/sdk.config/%s/config.json";
    }

    @After
    public void stopServer() {
        // The controller stops first, so no SDK work is left running against a stopped server.
        CoreWrapper.stopController();
        server.stop();
    }

    @Test
    public void validKeysReachTheLiveContextAndABadKeyDisablesTheSdk() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

        CoreWrapper.startController(app);
        // submitted before initialize: held, then run after it and after the resume
        CountDownLatch held = contextSeenBy(CoreWrapper::runInBackGroundInOrder);
        CoreWrapper.initialize(app, APP_KEY, SECRET_KEY);
        CoreWrapper.onResume(activity);
        assertTrue(held.await(20, TimeUnit.SECONDS));
        assertEquals(SelvedexSdkApiImpl.class, seen.get(0));
        JSONObject first = server.requests.getJSONObject(0);
        assertEquals("GET", first.getString("method"));
        // The config is fetched with a GET whose path embeds the app key.
        assertEquals("/prod/sdk.config/" + APP_KEY + "/config.json", first.getString("path"));

        // a key that is not 22 characters is refused and the SDK is disabled
        CoreWrapper.startController(app);
        CoreWrapper.initialize(app, "short", SECRET_KEY);
        assertTrue(contextSeenBy(CoreWrapper::runInBackGroundInOrder).await(20, TimeUnit.SECONDS));
        assertEquals(DisabledSelvedexSdk.class, seen.get(1));
        // The request count stays at one, so the rejected key caused no config fetch.
        assertEquals(1, server.requests.length());
    }

    /**
     * Filled on the SDK's thread and read only after the latch is awaited, which makes the writes
     * visible here.
     */
    final List<Class<?>> seen = new ArrayList<>();

    /** Hands the runner a task that records the context it runs under. */
    CountDownLatch contextSeenBy(java.util.function.Consumer<Runnable> runner) {
        CountDownLatch done = new CountDownLatch(1);
        runner.accept(() -> {
            seen.add(SdkController.Holder.INSTANCE.abxContext.getClass());
            done.countDown();
        });
        return done;
    }
}
