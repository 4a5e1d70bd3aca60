/*
 * Seeds five campaigns that each fail or pass one show rule, then fires events and checks which
 * dialog appears. The rules are a per-session cap of 1, an end time already past, an
 * available-time window of zero length set twelve hours from now, no limits at all, and an all-day
 * window in a zone west of UTC. Events that must not show anything are fired first, so the next
 * dialog seen can only be the expected one.
 */
package app.inappmessage;

import static app.inappmessage.InAppShowTest.campaign;
import static app.inappmessage.InAppShowTest.show;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.R;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Calendar;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class InAppRulesTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void onlyAMatchingTriggerInItsWindowAndUnderItsCapShows() throws Exception {
        host = new HostRun();
        Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        // Minutes since midnight UTC, moved 720 ahead and wrapped at 1440. At 09:30 UTC that is
        // (570 + 720) % 1440 = 1290, which is 21:30, as far from now as a day allows.
        int farFromNow = (utc.get(Calendar.HOUR_OF_DAY) * 60 + utc.get(Calendar.MINUTE) + 720) % 1440;
        // All seven days are listed, so only the minutes decide whether the window is open.
        JSONArray everyDay = new JSONArray("[\"Mon\",\"Tue\",\"Wed\",\"Thur\",\"Fri\",\"Sat\",\"Sun\"]");
        // The west campaign's offset is the current UTC hour plus one, negated. At 09:30 UTC the
        // offset is -10, so local time is 23:30 on the day before, and the window from 0 to 1439
        // covers that whole day.
        host.server.campaigns.put(HostRun.APP_KEY, new JSONArray()
                .put(campaign(host, "capped", "modal", "text").put("frequency_cap", new JSONObject().put("per_session", 1).put("per_user", 0)))
                .put(campaign(host, "ended", "modal", "text").put("end_datetime", "2020-01-01T00:00:00"))
                .put(campaign(host, "off_hours", "modal", "text").put("available_time", new JSONArray().put(new JSONObject()
                        .put("days", everyDay)
                        .put("start_min", farFromNow).put("end_min", farFromNow))))
                .put(campaign(host, "open", "modal", "text"))
                // an offset far enough west that its local day is still yesterday, open all day
                .put(campaign(host, "west", "modal", "text").put("timezone_offset", -(utc.get(Calendar.HOUR_OF_DAY) + 1))
                        .put("available_time", new JSONArray().put(new JSONObject().put("days", everyDay).put("start_min", 0).put("end_min", 1439)))));
        // In-app messages are switched on through the config item passed at start.
        host.start(new JSONObject(), new DataItem(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));

        // none of these shows anything, so the next dialog is the one that matches
        CoreWrapper.event("ended");
        CoreWrapper.event("off_hours");
        // Posting capped this way shows nothing, so its cap of 1 is still unused when
        // show("capped") runs below.
        CoreWrapper.postAbxEvent("capped");
        assertTitle("capped", show("capped"));
        // A second capped event in the same session is over the per-session cap of 1. Nothing
        // shows, so the next dialog is the one for open.
        CoreWrapper.event("capped");
        assertTitle("open", show("open"));
        assertTitle("west", show("west"));
    }

    /**
     * Checks the header text, then dismisses the dialog and drains the main looper so the
     * dismissal is handled before the next step.
     */
    static void assertTitle(String campaignId, Dialog dialog) {
        assertEquals("Title " + campaignId,
                ((TextView) dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        dialog.dismiss();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
