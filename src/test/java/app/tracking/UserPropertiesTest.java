package app.tracking;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.config.S3ConfigHandler;

import io.selvedex.sdk.configuration.CoreWrapper;

import java.util.Collections;
import java.util.Map;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class UserPropertiesTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void propertiesAreStoredTypedSentAndKeptAcrossARestart() throws Exception {
        host = new HostRun().start(new JSONObject());
        CoreWrapper.saveUserProperty(new JSONObject().put("user_id", "u1").put("age", 30).put("nick", "k"));
        CoreWrapper.saveUserPropertyWithoutEvent(new JSONObject().put("level", 2));
        CoreWrapper.saveCi(new JSONObject().put("kakao_id", "kk").put("grade", "gold"));
        host.awaitIdle();

        // Stored values carry their type as a prefix, and integers come back as "long:". CI keys
        // share this map under the "abxwalterci_" prefix.
        Map<String, Object> stored = CoreWrapper.getCurrentUserPropertyModel().properties;
        assertEquals("string:u1", stored.get("user_id"));
        assertEquals("long:30", stored.get("age"));
        assertEquals("long:2", stored.get("level"));
        assertEquals("string:gold", stored.get("abxwalterci_grade"));
        assertTrue(CoreWrapper.isLoginIdExist("u1"));
        assertFalse(CoreWrapper.isLoginIdExist("u2"));
        // The wrapper reports the maximum kept in the shared config holder, so changing that field
        // changes the answer.
        assertEquals(S3ConfigHandler.Holder.INSTANCE.propertyMaxSize, CoreWrapper.getPropertyMaxSize());

        // one user_property_changed per call with an event; the ci call sends one too
        CoreWrapper.postAbxEvent("purchase");
        host.awaitIdle();
        // Events are appended in arrival order, so the last one is the purchase just posted.
        JSONObject last = host.event(host.server.events.length() - 1);
        assertEquals("purchase", last.getString("event_name"));
        // In the sent event, user_id is keyed with "abx:" and the custom nick with "c:". The ci
        // object follows the same rule.
        assertEquals("string:u1", last.getJSONObject("user_properties").getString("abx:user_id"));
        assertEquals("string:k", last.getJSONObject("user_properties").getString("c:nick"));
        assertEquals("string:kk", last.getJSONObject("ci").getString("abx:kakao_id"));
        assertEquals("string:gold", last.getJSONObject("ci").getString("c:grade"));
        // The saveUserProperty call and the saveCi call each send one change event.
        // saveUserPropertyWithoutEvent sends none.
        assertEquals(2, Collections.frequency(host.eventNames(), "abx:user_property_changed"));

        // at the maximum, stored keys still take new values
        int max = S3ConfigHandler.Holder.INSTANCE.propertyMaxSize;
        // With the maximum equal to the current count, no new key fits, but both calls below only
        // overwrite keys that already exist.
        S3ConfigHandler.Holder.INSTANCE.propertyMaxSize = stored.size();
        CoreWrapper.saveUserProperty(new JSONObject().put("age", 31));
        CoreWrapper.saveCi(new JSONObject().put("grade", "silver"));
        host.awaitIdle();
        // The maximum is restored before the assertions, so a failed assertion cannot leave it
        // lowered.
        S3ConfigHandler.Holder.INSTANCE.propertyMaxSize = max;
        stored = CoreWrapper.getCurrentUserPropertyModel().properties;
        assertEquals("long:31", stored.get("age"));
        assertEquals("string:silver", stored.get("abxwalterci_grade"));

        // a new start reads them back from storage
        CoreWrapper.startController(host.app);
        CoreWrapper.initialize(host.app, HostRun.APP_KEY, HostRun.SECRET_KEY);
        // The model read straight after initialize holds the value loaded back from storage.
        assertEquals("string:u1", CoreWrapper.getCurrentUserPropertyModel().properties.get("user_id"));

        CoreWrapper.clearUserProperties();
        host.awaitIdle();
        assertTrue(CoreWrapper.getCurrentUserPropertyModel().properties.isEmpty());
    }
}
