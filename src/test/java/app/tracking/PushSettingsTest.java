/*
 * Checks that push and notification settings set through CoreWrapper can be read back, and that
 * push state changes are logged. Three state changes each produce an abx:set_push event. The last
 * common data carries the push token and push-enabled flag, and an observer hears the OS push
 * state. The test also covers a tapped push while a session is live, duplicate notification ids,
 * and notifications turned off for the app.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class PushSettingsTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void pushSettingsAreKeptAndPushStateChangesAreLogged() throws Exception {
        host = new HostRun().start(new JSONObject());
        List<Boolean> osPush = new ArrayList<>();
        // Each OS push state the SDK reports is added here; the last entry is checked at the end.
        CoreWrapper.addObserverToOsPushEnableObservable(osPush::add);

        // The colour is one packed ARGB int.
        CoreWrapper.setPushIconStyle("small", "large", 0xFF00FF00);
        CoreWrapper.setNotificationOption(1, -1);
        // The vibrate flag false is read back as the number 0.
        CoreWrapper.setNotificationChannel("news", "daily news", 3, false);
        CoreWrapper.setStackingNotificationOption(true, false, "title", "text", "big title", "summary");
        CoreWrapper.setStopPopUpFlag(true);
        // This call, setRegistrationID and updateOsPushEnable each change push state, giving the
        // three set_push events checked below.
        CoreWrapper.updatePushEnable(true);
        CoreWrapper.setRegistrationID("token-1");
        CoreWrapper.updateOsPushEnable(false);
        host.awaitIdle();

        assertEquals("small", CoreWrapper.getSmallIconName());
        assertEquals("large", CoreWrapper.getLargeiconName());
        assertEquals(0xFF00FF00, CoreWrapper.getARGB());
        assertEquals(1, CoreWrapper.getPriority());
        assertEquals(-1, CoreWrapper.getVisibility());
        assertEquals("news", CoreWrapper.getNotificationChannelName());
        assertEquals("daily news", CoreWrapper.getNotificationChannelDescription());
        assertEquals(3, CoreWrapper.getImportance());
        assertEquals(0, CoreWrapper.getNotificationChannelVibrate());
        assertTrue(CoreWrapper.getUseStacking());
        assertFalse(CoreWrapper.getUseTitleforStacking());
        assertEquals(Arrays.asList("title", "text", "big title", "summary"), Arrays.asList(CoreWrapper.getStackingContentTitle(),
                CoreWrapper.getStackingContentText(), CoreWrapper.getStackingBigContentTitle(), CoreWrapper.getStackingBigContentSummaryText()));
        assertTrue(CoreWrapper.getStopPopUpFlag());
        assertTrue(CoreWrapper.getPushEnable());
        assertFalse(CoreWrapper.getOsPushEnable());
        assertEquals("token-1", CoreWrapper.getRegistrationID());

        // each push state change logs set_push; sending one tells the OS-push observers
        assertEquals(Arrays.asList("abx:start_session", "abx:set_push", "abx:set_push", "abx:set_push"), host.eventNames());
        JSONObject identity = host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity");
        // The push token set above is sent in the identity of the common data.
        assertEquals("token-1", identity.getString("registration_id"));
        assertTrue(identity.getBoolean("is_push_enable"));
        assertFalse(osPush.isEmpty());

        // with a session live, a tapped push is logged at once
        CoreWrapper.pushEventTracking(new JSONObject().put("campaign", "c1"));
        host.awaitIdle();
        assertEquals("string:c1", host.event(4).getJSONObject("param").getString("campaign"));
        // Its "campaign" key is sent as a typed parameter, "string:c1".
        assertEquals("open_push", host.event(4).getString("event_name"));

        // a notification id is a duplicate only once it was seen
        assertFalse(CoreWrapper.checkDuplicatedNotification(7));
        // Waits until the id has been recorded before the next check relies on it.
        host.awaitIdle();
        assertFalse(CoreWrapper.checkDuplicatedNotification(9));
        host.awaitIdle();
        // Both ids were recorded on their first check, so both now count as duplicates.
        assertTrue(CoreWrapper.checkDuplicatedNotification(7));
        assertTrue(CoreWrapper.checkDuplicatedNotification(9));

        // the app's notifications turned off, with no push channel made: requests say so
        shadowOf(host.app.getSystemService(NotificationManager.class)).setNotificationsEnabled(false);
        // The login sends a request, and that request reports the OS push state again.
        CoreWrapper.postAbxEvent("login");
        host.awaitIdle();
        // The observer's latest value shows OS push as off.
        assertFalse(osPush.get(osPush.size() - 1));
        assertFalse(host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity").getBoolean("is_push_enable_os"));
    }
}
