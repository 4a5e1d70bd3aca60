/*
 * Runs the action-history flow end to end against the server that HostRun starts. It seeds three
 * items on the server under this device's adid, fetches them with a type filter, adds one local
 * push row, reads all rows and then one page, deletes one row and then all rows, and clears local
 * rows. Later steps inspect the body a list fetch is built with, and check how a null array and a
 * reply with no list are handled. Each assertion depends on the state the earlier steps left, so
 * the order of steps matters.
 */
package actionhistory;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import api.Endpoints;

import com.sun.net.httpserver.HttpServer;

import io.selvedex.sdk.component.ServiceLocator;
import io.selvedex.sdk.configuration.CoreWrapper;
import io.selvedex.sdk.configuration.SdkController;
import io.selvedex.sdk.domain.model.ActionHistory;
import io.selvedex.sdk.domain.model.ActionHistoryIdType;
import io.selvedex.sdk.domain.model.Empty;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import payload.UserListProvider;

import standin.HostRun;

@RunWith(RobolectricTestRunner.class)
public class ActionHistoryTest {
    HostRun host;

    @After
    public void stop() {
        host.stop();
    }

    @Test
    public void historiesAreFetchedStoredReadPagedAndDeleted() throws Exception {
        host = new HostRun().start(new JSONObject());
        // The adid comes from the common block the server recorded. The seeded items therefore sit
        // under the same device key the SDK queries.
        String adid = host.server.commons.get(HostRun.APP_KEY).getJSONObject("identity").getString("adid");
        JSONArray onServer = new JSONArray()
                .put(history("h1", "PUSH", 100)).put(history("h2", "INAPP", 200)).put(history("h3", "PUSH", 300));
        // The seed is written into the server's shared map while holding the server object's
        // monitor.
        synchronized (host.server) {
            host.server.histories.put(HostRun.APP_KEY + "/device/" + adid, onServer);
        }

        // Only PUSH is asked for, so h2 (INAPP) is left out. The two that remain come back as h3
        // then h1, the reverse of the seeded order, with the higher timestamp (300) first.
        List<ActionHistory> fetched = HostRun.<List<ActionHistory>>await(c ->
                CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, List.of("PUSH"), c)).getOrNull();
        assertEquals(List.of("h3", "h1"), ids(fetched));
        // Rows fetched from the server are marked synced, and their contents were parsed from the
        // seeded title t-h3.
        assertTrue(fetched.get(0).isServerSynced);
        assertEquals("t-h3", fetched.get(0).contents.title);

        // A raw push payload is stored locally as a row that is not synced. Its id joins
        // PUSH_ANDROID and the notification_id 42.
        CoreWrapper.insertPushData("{\"notification_id\":42,\"custom_alert\":{},\"alert\":{\"title\":\"Hi\",\"body\":\"there\"}}");
        // Both type names are needed to list the PUSH rows from the server and the local
        // PUSH_ANDROID row together.
        List<String> types = List.of("PUSH", "PUSH_ANDROID");
        assertEquals(List.of("h3", "h1", "PUSH_ANDROID::42"), ids(HostRun.<List<ActionHistory>>await(c -> CoreWrapper.getAllActionHistory(types, c)).getOrNull()));
        // With both numbers set to 1, the call returns only the second of the three rows, h1.
        assertEquals(List.of("h1"), ids(HostRun.<List<ActionHistory>>await(c -> CoreWrapper.getActionHistory(1, 1, types, c)).getOrNull()));

        // Deleting h1 removes it both from the server's seeded array and locally, so the server's
        // 3 entries become 2.
        assertTrue(HostRun.<Empty>await(c -> CoreWrapper.deleteActionHistory(null, "h1", 100, c)).isSucceeded());
        assertEquals(2, onServer.length());
        assertEquals(List.of("h3", "PUSH_ANDROID::42"), ids(HostRun.<List<ActionHistory>>await(c -> CoreWrapper.getAllActionHistory(types, c)).getOrNull()));

        // only synced rows go; the pushed one was never synced
        assertTrue(HostRun.<Empty>await(CoreWrapper::clearSyncedActionHistoryInLocalDB).isSucceeded());
        assertEquals(List.of("PUSH_ANDROID::42"), ids(HostRun.<List<ActionHistory>>await(c -> CoreWrapper.getAllActionHistory(types, c)).getOrNull()));

        // Deleting everything for the adid empties the server array. The local rows are then
        // cleared in a separate call, leaving none.
        assertTrue(HostRun.<Empty>await(c -> CoreWrapper.deleteAllActionHistory("hash", ActionHistoryIdType.ADID, c)).isSucceeded());
        assertEquals(0, onServer.length());
        CoreWrapper.clearAllActionHistoryInLocalDB();
        assertTrue(HostRun.<List<ActionHistory>>await(c -> CoreWrapper.getAllActionHistory(types, c)).getOrNull().isEmpty());

        // no user id linked: one error, and no request
        assertFalse(HostRun.<Empty>await(c -> CoreWrapper.deleteAllActionHistory(null, ActionHistoryIdType.USER_ID, c)).isSucceeded());
        // Only the two earlier deletes are counted under this path, so the refused call sent no
        // request.
        assertEquals(2, host.bodiesTo("/api/v6/actionhistory/").size());

        // a fetch request keeps the page it is built with
        ServiceLocator services = (ServiceLocator) SdkController.Holder.INSTANCE.component;
        JSONObject condition = new UserListProvider(services.getDataRegistry(), host.app, services.getDeviceInfoCollector(), services,
                ActionHistoryIdType.ADID, List.of("PUSH"), 20, 40, 1234L).build().getJson().getJSONObject("condition");
        // The three numbers passed to the provider come back, in order, as limit, skip and
        // from_timestamp.
        assertEquals(20, condition.getInt("limit"));
        assertEquals(40, condition.getInt("skip"));
        assertEquals(1234L, condition.getLong("from_timestamp"));

        // no array to store is an error, and an answer without one an empty list
        assertFalse(new ActionHistoryStore(host.app, null).insertActionHistories(null).isSucceeded());

        // A throwaway server on a port the OS picks (port 0) answers "{}" on every path, a reply
        // that holds no list.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] body = "{}".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // Endpoints holds static URLs that every test shares, so the original is saved and
        // restored in finally even if the assertion fails.
        String saved = Endpoints.actionHistoryListUrl;
        try {
            Endpoints.actionHistoryListUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v6/ActionHistory/List";
            assertTrue(HostRun.<List<ActionHistory>>await(c ->
                    CoreWrapper.fetchActionHistoryFromServer(null, ActionHistoryIdType.ADID, List.of("PUSH"), c)).getOrNull().isEmpty());
        } finally {
            Endpoints.actionHistoryListUrl = saved;
            // stop(0) closes the server at once, without waiting for open exchanges.
            server.stop(0);
        }
    }

    /**
     * Builds an item in the shape fromJSONObject reads. contents holds the title t-<id>, so a
     * parsed item can also be checked through its contents.
     */
    static JSONObject history(String id, String type, long timestamp) throws Exception {
        return new JSONObject().put("id", id).put("type", type).put("timestamp", timestamp)
                .put("contents", new JSONObject().put("title", "t-" + id)).put("is_read", false);
    }

    /**
     * Reduces rows to their ids, so a whole list, order included, can be compared in one
     * assertion.
     */
    static List<String> ids(List<ActionHistory> histories) {
        List<String> ids = new ArrayList<>();
        for (ActionHistory history : histories) {
            ids.add(history.id);
        }
        return ids;
    }
}
