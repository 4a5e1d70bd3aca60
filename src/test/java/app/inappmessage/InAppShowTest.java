/*
 * Checks that every in-app message type and layout appears on its trigger, and that a button tap
 * is reported. One campaign is built per type/layout pair with campaign() and registered on the
 * host's server before the SDK starts with in-app messages switched on. For each pair, show() logs
 * that campaign's trigger event and awaitDialog() polls the main looper until a new dialog is
 * showing. The modal text message then gets a button tap, which must reach the click observers and
 * the server as an event. Last, a campaign is opened by its id with no event.
 */
package app.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.R;
import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class InAppShowTest {
    HostRun host;

    /**
     * Runs after the test, so the host started inside the test is stopped even when an assertion
     * fails.
     */
    @After
    public void stop() {
        host.stop();
    }

    /** A campaign of that type and layout, shown on the custom event of the same name as its id. */
    static JSONObject campaign(HostRun host, String id, String type, String layout) throws Exception {
        // Points at the host's own server, so the image request is answered locally; the same URL
        // serves both orientations.
        String image = host.server.url() + "/img/" + id + ".png";
        // The trigger is "custom:" plus the id, so CoreWrapper.event(id) shows it; for id
        // "modal_text" the title is "Title modal_text" and the trigger is "custom:modal_text".
        // Both orientations are listed, and both buttons carry close actions, with ids a1 and a2.
        return new JSONObject("{\"campaign_id\":\"" + id + "\",\"type\":\"" + type + "\",\"layout\":\"" + layout + "\","
                + "\"page_orientation\":[\"portrait\",\"landscape\"],\"timezone_offset\":0,\"timezone_type\":\"Global\","
                + "\"start_datetime\":\"2024-01-01T00:00:00\",\"end_datetime\":\"2099-12-31T23:59:59\","
                + "\"last_updated_datetime\":\"2024-01-01T00:00:00.0000000Z\",\"contents\":{"
                + "\"bg_style\":{\"bg_color\":\"#FFFFFF\",\"overlay_color\":\"#80000000\"},"
                + "\"text\":{\"title\":\"Title " + id + "\",\"title_color\":\"#000000\",\"body\":\"Body\",\"body_color\":\"#000000\",\"align\":\"center\"},"
                + "\"buttons\":[{\"button_id\":\"b1\",\"text\":\"Shop\",\"text_color\":\"#000000\",\"bg_color\":\"#FFFFFF\",\"border_color\":\"#000000\","
                + "\"click_action\":{\"action_id\":\"a1\",\"action_type\":\"close\",\"action_arg\":\"\"}},"
                + "{\"button_id\":\"b2\",\"text\":\"Later\",\"text_color\":\"#000000\",\"bg_color\":\"#FFFFFF\",\"border_color\":\"#000000\","
                + "\"click_action\":{\"action_id\":\"a2\",\"action_type\":\"close\",\"action_arg\":\"\"}}],"
                + "\"default_close_button\":{\"color\":\"#000000\",\"bg_color\":\"#FFFFFF\"},"
                + "\"sticky_banner_option\":{\"align\":\"top\",\"click_action\":{\"action_id\":\"s1\",\"action_type\":\"close\",\"action_arg\":\"\"}},"
                + "\"scrollable_image_option\":{\"align\":\"top\"},"
                + "\"image\":{\"url\":{\"portrait\":\"" + image + "\",\"landscape\":\"" + image + "\"}}},"
                + "\"frequency_cap\":{\"per_session\":0,\"per_user\":0},"
                + "\"triggers\":[{\"evt\":\"custom:" + id + "\",\"type\":\"inappevent\",\"priority\":1}],\"available_time\":[]}");
    }

    @Test
    public void everyTypeAndLayoutShowsOnItsTriggerAndAButtonClickIsReported() throws Exception {
        // Created before the campaigns are built, because campaign() needs the server's URL.
        host = new HostRun();
        // type, layout, and a view only that layout has
        Object[][] kinds = {{"modal", "text", R.id.com_selvedex_inappmessage_modal_header_text},
                {"modal", "image", R.id.com_selvedex_inappmessage_modal_imageview},
                {"modal", "image_and_text", R.id.com_adbirx_inappmessage_modal_text_and_button_layout},
                {"full_screen", "image", R.id.com_selvedex_inappmessage_fullscreen_imageview},
                {"full_screen", "scrollable_image", R.id.com_selvedex_inappmessage_fullscreen_scrollable_image_scrollview},
                {"full_screen", "image_and_text", R.id.com_selvedex_inappmessage_title},
                {"sticky_banner", "image_and_text", R.id.com_selvedex_inappmessage_slideup_textview}};
        JSONArray campaigns = new JSONArray();
        for (Object[] kind : kinds) {
            // The id joins type and layout, for example "full_screen_scrollable_image", and that
            // id is also the trigger event's name.
            campaigns.put(campaign(host, kind[0] + "_" + kind[1], (String) kind[0], (String) kind[1]));
        }
        // Stored under the host's app key before start, so the campaigns are in place when the SDK
        // starts.
        host.server.campaigns.put(HostRun.APP_KEY, campaigns);
        List<HashMap<String, Object>> clicks = new ArrayList<>();
        // Each click payload arrives as a map; the checks below read its "actionId" and "isClosed"
        // entries.
        CoreWrapper.addObserverToInAppMessageClickPostingObservable(clicks::add);
        // The item switches in-app messages on at priority 5 and is marked persistent.
        host.start(new JSONObject(), new DataItem(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));

        for (Object[] kind : kinds) {
            Dialog dialog = show(kind[0] + "_" + kind[1]);
            // isShown is true only when the view and all its ancestors are visible, so a view that
            // is inflated but hidden fails here.
            assertTrue(kind[0] + "_" + kind[1], dialog.findViewById((Integer) kind[2]).isShown());
            dialog.dismiss();
            // Lets the dismissal run before the next show(); otherwise this dialog could still be
            // showing when the next wait starts.
            shadowOf(Looper.getMainLooper()).idle();
        }

        // a button tap: the action reaches the click observers, is logged, and the message goes
        Dialog modal = show("modal_text");
        assertEquals("Title modal_text", ((TextView) modal.findViewById(R.id.com_selvedex_inappmessage_modal_header_text)).getText().toString());
        // The first dual button is b1, whose close action has id a1.
        modal.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first).performClick();
        // Runs the work the click handler posted to the main thread, including the dismissal.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(false, modal.isShowing());
        assertEquals("a1", clicks.get(0).get("actionId"));
        assertEquals(true, clicks.get(0).get("isClosed"));
        // The click is logged as an event and uploaded in the background, so the test waits before
        // reading the server's last event.
        host.awaitIdle();
        JSONObject click = host.event(host.server.events.length() - 1);
        assertEquals("in_app_message_action", click.getString("event_name"));
        // Parameter values are sent with a type prefix, here "string:".
        assertEquals("string:click", click.getJSONObject("param").getString("abx:gf:event_type"));

        // opened by id, with no event
        List<Boolean> opened = new ArrayList<>();
        CoreWrapper.openInAppMessage("full_screen_image", result -> opened.add(result.isSucceeded()));
        // null accepts any showing dialog; the modal was closed above, so only the newly opened
        // message can pass.
        assertNotNull(awaitDialog(null));
        // Exactly one callback, and it reports success.
        assertEquals(List.of(true), opened);
    }

    /** Logs the campaign's trigger event and waits for its dialog. */
    static Dialog show(String event) throws Exception {
        // Remembered so that a dialog that was already there is not taken for the new one.
        Dialog before = ShadowDialog.getLatestDialog();
        CoreWrapper.event(event);
        return awaitDialog(before);
    }

    /** Waits for a dialog other than the one given to show. */
    static Dialog awaitDialog(Dialog before) throws Exception {
        // Polls at most 100 times, 100 ms apart, so it gives up after about ten seconds.
        for (int i = 0; i < 100; i++) {
            Thread.sleep(100);
            // Dialogs are shown through work posted to the main looper, which only runs when the
            // test idles it.
            shadowOf(Looper.getMainLooper()).idle();
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != before && latest.isShowing()) {
                return latest;
            }
        }
        throw new AssertionError("no dialog");
    }
}
