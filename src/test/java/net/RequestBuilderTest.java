/*
 * Posts an EventBatchRequest through RequestBuilder to a local JDK HttpServer. It checks that the
 * app id fills the URL's %s, and that the body is Base64 text that decodes to exactly the model's
 * JSON. A second case checks that a 500 reply with no body is reported as a server error.
 */
package net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import api.Endpoints;

import app.selvedex.repository.DataRegistry;
import app.tracking.LogDelegate;

import com.sun.net.httpserver.HttpServer;

import data.DataItem;
import data.DataKey;

import io.selvedex.sdk.domain.model.EventBatchRequest;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import storage.SharedPrefsStorage;

@RunWith(RobolectricTestRunner.class)
public class RequestBuilderTest {

    @Test
    public void postedBodyDecodesBackToTheModelsJson() throws Exception {
        List<String> received = new ArrayList<>();
        // Port 0 takes a free port. The handler appends the path and then the body, so index 0
        // holds the path and index 1 the body.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            received.add(exchange.getRequestURI().getPath());
            received.add(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
            // A length of -1 sends a reply with no body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        // The static bulk URL is saved here and restored in finally, even if an assertion fails.
        String saved = Endpoints.bulkEventUrl;
        try {
            Endpoints.bulkEventUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/api/v6/event/bulk/%s";
            DataRegistry settings = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
            settings.update(new DataItem(DataKey.STRING_SECRETKEY, "0123456789abcdefghijkl", 5, "test", true));
            // The name holds a space, a plus and a slash, so an exact match after decoding shows
            // that no URL or form escaping touched the JSON.
            JSONObject common = new JSONObject().put("appkey", "key").put("name", "a b+c/d");
            EventBatchRequest model = new EventBatchRequest(common, new JSONArray().put(new JSONObject().put("evt", "custom:buy")), "app1");

            RequestBuilder builder = new RequestBuilder(settings, RuntimeEnvironment.getApplication()).withBody(model);
            builder.execute();

            assertEquals(200, builder.responseCode);
            assertEquals("/api/v6/event/bulk/app1", received.get(0));
            String decoded = new String(Base64.getDecoder().decode(received.get(1)), StandardCharsets.UTF_8);
            // The decoded text equals getJson().toString() exactly, character for character.
            assertEquals(model.getJson().toString(), decoded);
        } finally {
            Endpoints.bulkEventUrl = saved;
            server.stop(0);
        }
    }

    @Test
    public void serverErrorWithoutBodyIsReportedAsServerError() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        server.start();
        try {
            DataRegistry settings = new DataRegistry(new SharedPrefsStorage(RuntimeEnvironment.getApplication()), new LogDelegate());
            RequestBuilder builder = new RequestBuilder(settings, RuntimeEnvironment.getApplication());
            // The URL and method are set directly, without withBody, so the request has no model.
            builder.urlString = "http://127.0.0.1:" + server.getAddress().getPort() + "/config";
            builder.requestMethod = RequestBuilder.HttpMethod.GET;
            builder.execute();

            assertEquals(500, builder.responseCode);
            // A 500 reply with no body still counts as a server error.
            assertTrue(builder.isNotFoundOrServerError());
        } finally {
            server.stop(0);
        }
    }
}
