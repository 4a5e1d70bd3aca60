/*
 * Builds a modal text message straight from a campaigns JSON, without starting the SDK, and checks
 * what it puts on screen. ViewFactoryProvider picks a factory for the parsed message, and the
 * factory creates the dialog on a real Activity and hands it to a callback. Idling the main looper
 * lets that creation finish; the test then checks the title, body and both button labels.
 */
package app.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.widget.TextView;

import app.selvedex.repository.DataRegistry;
import app.tracking.LogDelegate;

import io.selvedex.sdk.R;
import io.selvedex.sdk.domain.model.DfnInAppMessage;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class ModalInAppMessageTest {

    /**
     * Holds only text and buttons, with no image, colours or schedule, so this layout must render
     * with those fields left out.
     */
    private static final String CAMPAIGNS = "{\"data\":{\"in_app_messages\":[{"
            + "\"campaign_id\":\"c1\",\"type\":\"modal\",\"layout\":\"text\","
            + "\"contents\":{\"text\":{\"title\":\"Spring sale\",\"body\":\"Everything half price\"},"
            + "\"buttons\":["
            + "{\"text\":\"Shop now\",\"click_action\":{\"action_id\":\"b1\",\"action_type\":\"close\",\"action_arg\":\"\"}},"
            + "{\"text\":\"Later\",\"click_action\":{\"action_id\":\"b2\",\"action_type\":\"close\",\"action_arg\":\"\"}}]}}]}}";

    @Test
    public void modalTextMessageShowsItsTextAndBothButtons() {
        // A fully set-up Activity, so the dialog has a window to attach to.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The DAO needs a registry, and this one is backed by the activity's shared preferences.
        DataRegistry registry = new DataRegistry(new SharedPrefsStorage(activity), new LogDelegate());
        DfnInAppMessage message = DfnInAppMessage.fromJSON(CAMPAIGNS).get(0);

        // The provider chooses the factory from the message; here type "modal" with layout "text".
        MessageViewFactory factory = new ViewFactoryProvider(new InAppMessageDao(activity, registry)).getFactory(message);
        // A lambda can't assign a local variable, so the dialog is passed out through this
        // reference.
        AtomicReference<ActivityDialog> shown = new AtomicReference<>();
        factory.createInAppMessage(activity, message, shown::set);
        // Creation finishes in work posted to the main looper, so the reference stays empty until
        // this idle.
        shadowOf(Looper.getMainLooper()).idle();

        ActivityDialog dialog = shown.get();
        assertTrue(dialog.isShowing());
        assertOnScreen(dialog.findViewById(R.id.com_selvedex_inappmessage_modal_header_text), "Spring sale");
        assertOnScreen(dialog.findViewById(R.id.com_selvedex_inappmessage_modal_message_text), "Everything half price");
        assertOnScreen(dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_first), "Shop now");
        assertOnScreen(dialog.findViewById(R.id.com_selvedex_inappmessage_modal_button_dual_second), "Later");
    }

    /**
     * Checks the text and that the view is actually visible on screen.
     */
    private static void assertOnScreen(TextView view, String text) {
        assertEquals(text, view.getText().toString());
        assertTrue(view.isShown());
    }
}
