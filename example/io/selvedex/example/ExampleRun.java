/*
 * Drives ExampleActivity through create, start, resume and pause under Robolectric, pointed at the
 * server URL in the standin.url system property. It then waits for the SDK's queued background
 * work to finish before stopping the controller.
 */
package io.selvedex.example;

import android.content.Intent;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the example host app under Robolectric against the stand-in at -Dstandin.url (see
 * example/run): create, resume and pause, then waits until the SDK has handled it all.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {
    @Test
    public void run() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ExampleActivity.class)
                .putExtra(ExampleActivity.EXTRA_SERVER, System.getProperty("standin.url"));
        Robolectric.buildActivity(ExampleActivity.class, intent).create().start().resume().pause();
        CountDownLatch done = new CountDownLatch(1);
        // Queues a task that only counts the latch down. The wait below relies on this queue
        // running tasks in order, after the work that the lifecycle calls queued.
        CoreWrapper.runInBackGroundInOrder(done::countDown);
        // The wait gives up after 60 seconds, and stopController runs either way.
        done.await(60, TimeUnit.SECONDS);
        CoreWrapper.stopController();
    }
}
