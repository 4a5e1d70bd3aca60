/*
 * Calls buildUserProperties directly, without a server, to check the cap and the value prefixes.
 * With the shared maximum at 2, three properties yield only two SET actions, each value
 * type-prefixed.
 */
package app.tracking;

import static org.junit.Assert.assertEquals;

import app.config.S3ConfigHandler;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.ActionQueueBuilder;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UserPropertyCapTest {

    @Test
    public void propertiesBeyondTheConfigMaximumAreDroppedAndValuesAreTypePrefixed() throws Exception {
        S3ConfigHandler.Holder.INSTANCE.propertyMaxSize = 2;
        ActionQueueBuilder builder = CoreWrapper.buildUserProperties(
                new JSONObject().put("a", 1).put("b", "x").put("c", true));
        // The test does not fix which two keys survive. The expected value is looked up by each
        // action's own key, so any pair passes.
        assertEquals(2, builder.queue.size());
        for (ActionQueueBuilder.QueuedAction action : builder.queue) {
            assertEquals(ActionQueueBuilder.ActionType.SET, action.type);
            assertEquals(new JSONObject().put("a", "long:1").put("b", "string:x").put("c", "boolean:true")
                    .getString(action.key), action.value);
        }
    }
}
