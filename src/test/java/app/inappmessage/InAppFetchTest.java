/*
 * Follows in-app campaigns through several fetches. The first is the SDK's automatic fetch when it
 * opens. A manual fetch then sends the token and the checksum the SDK holds. The test also
 * switches the fetch mode, deletes the store, and checks that a campaign with an unreadable start
 * time is skipped. Campaigns are seeded on the test server under the app key, and in-app messages
 * are switched on through a config item given at start. campaignIds reads the store back sorted,
 * so no check depends on storage order.
 */
package app.inappmessage;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.domain.model.DfnInAppMessage;
import io.selvedex.sdk.domain.model.DfnInAppMessageFetchMode;
import io.selvedex.sdk.domain.model.Empty;
import io.selvedex.sdk.domain.model.Result;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class InAppFetchTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    /**
     * Builds a complete modal text campaign the SDK can parse. It has a start already past and an
     * end far ahead, frequency caps of 0, no available-time rules, and one inappevent trigger on
     * the given event name.
     */
    static JSONObject campaign(String id, String trigger) throws Exception {
        return new JSONObject("{\"campaign_id\":\"" + id + "\",\"type\":\"modal\",\"layout\":\"text\","
                + "\"page_orientation\":[\"portrait\",\"landscape\"],\"timezone_offset\":0,\"timezone_type\":\"Global\","
                + "\"start_datetime\":\"2024-01-01T00:00:00\",\"end_datetime\":\"2099-12-31T23:59:59\","
                + "\"last_updated_datetime\":\"2024-01-01T00:00:00.0000000Z\","
                + "\"contents\":{\"bg_style\":{\"bg_color\":\"#FFFFFF\",\"overlay_color\":\"#80000000\"},"
                + "\"text\":{\"title\":\"Hi " + id + "\",\"title_color\":\"#000000\",\"body\":\"Body\",\"body_color\":\"#000000\",\"align\":\"center\"},"
                + "\"buttons\":[],\"default_close_button\":{\"color\":\"#000000\",\"bg_color\":\"#FFFFFF\"}},"
                + "\"frequency_cap\":{\"per_session\":0,\"per_user\":0},"
                + "\"triggers\":[{\"evt\":\"" + trigger + "\",\"type\":\"inappevent\",\"priority\":1}],\"available_time\":[]}");
    }

    @Test
    public void campaignsAreFetchedStoredKeptWhileUnchangedAndDeleted() throws Exception {
        List<Result<Empty>> autoFetched = new ArrayList<>();
        // Registered before start, so it also sees the automatic fetch that start sets off.
        CoreWrapper.addObserverToInAppMessageAutoFetchObservable(autoFetched::add);
        host = new HostRun();
        host.server.campaigns.put(HostRun.APP_KEY, new JSONArray().put(campaign("c1", "custom:a")).put(campaign("c2", "custom:b")));
        // The LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE value 1 is stored as the SDK starts.
        host.start(new JSONObject(), new DataItem(DataKey.LONG_S3_CONFIG_IN_APP_MESSAGE_ACTIVE, 1L, 5, "test", true));
        // the first open fetched on its own
        for (int i = 0; i < 100 && autoFetched.isEmpty(); i++) {
            Thread.sleep(100);
        }
        assertTrue(autoFetched.get(0).isSucceeded());
        assertEquals(List.of("c1", "c2"), campaignIds());

        CoreWrapper.setInAppMessageToken("token-9");
        assertTrue(HostRun.<Empty>await(CoreWrapper::fetchInAppMessage).isSucceeded());
        List<JSONObject> asked = host.bodiesTo("/api/v6/inappmessage/");
        // Two request bodies: the one from the automatic fetch and the one from this fetch.
        assertEquals(2, asked.size());
        // The token must reach the server as the authorization value of the most recent request.
        assertEquals("token-9", host.server.requests.getJSONObject(host.server.requests.length() - 1).getString("authorization"));
        // the checksum it held was the current one: the answer said unchanged and both are kept
        assertFalse(asked.get(1).getJSONObject("in_app_message").getString("checksum").isEmpty());
        assertEquals(List.of("c1", "c2"), campaignIds());

        // the first mode set keeps what was stored; a change of mode drops it
        CoreWrapper.setInAppMessageFetchMode(DfnInAppMessageFetchMode.ADID);
        host.awaitIdle();
        assertFalse(CoreWrapper.isInAppMessageUserFetchMode());
        assertEquals(List.of("c1", "c2"), campaignIds());
        CoreWrapper.setInAppMessageFetchMode(DfnInAppMessageFetchMode.USER_ID);
        host.awaitIdle();
        assertTrue(CoreWrapper.isInAppMessageUserFetchMode());
        assertEquals(List.of(), campaignIds());

        // Fetching in the new mode stores both campaigns again.
        assertTrue(HostRun.<Empty>await(CoreWrapper::fetchInAppMessage).isSucceeded());
        assertEquals(2, campaignIds().size());
        CoreWrapper.deleteAllInAppMessageDBContents();
        host.awaitIdle();
        assertEquals(List.of(), campaignIds());

        // a campaign whose date can't be read is skipped; the ones after it are still stored
        host.server.campaigns.put(HostRun.APP_KEY, new JSONArray()
                .put(campaign("c3", "custom:c").put("start_datetime", "soon")).put(campaign("c4", "custom:d")));
        // The fetch as a whole still succeeds even though one campaign in it was skipped.
        assertTrue(HostRun.<Empty>await(CoreWrapper::fetchInAppMessage).isSucceeded());
        assertEquals(List.of("c4"), campaignIds());
    }

    List<String> campaignIds() throws Exception {
        List<String> ids = new ArrayList<>();
        // Reads the store through the SDK's own getter, then sorts the ids in natural String
        // order.
        for (DfnInAppMessage message : HostRun.<List<DfnInAppMessage>>await(CoreWrapper::getAllInAppMessage).getOrNull()) {
            ids.add(message.getCampaignId());
        }
        ids.sort(null);
        return ids;
    }
}
