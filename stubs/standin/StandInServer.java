package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the SDK's servers, which can't be had here: a small local server on 127.0.0.1 that
 * stores what the SDK sends and answers from what it stored. Start it with
 * {@code java -cp <org.json jar> stubs/standin/StandInServer.java <port>}, or from a test with
 * {@link #start(int)}. Routes under /_admin are for the host and the tests; the SDK never calls
 * them: PUT /_admin/apps/{appkey} gives an app's config, in-app campaigns and minutes_to_expiry,
 * POST /_admin/clicks a deferred link for a device, POST /_admin/histories an action history, and
 * GET /_admin/requests, /_admin/events and /_admin/udp list what was received.
 */
public class StandInServer {
    public final HttpServer http;
    /** Every request received, in order: method, path and decoded body. */
    public final JSONArray requests = new JSONArray();
    /** The config kept for each app key. */
    public final Map<String, JSONObject> configs = new HashMap<>();
    /** The in-app campaigns kept for each app key, and how many minutes the SDK may keep them. */
    public final Map<String, JSONArray> campaigns = new HashMap<>();
    public final Map<String, Integer> minutesToExpiry = new HashMap<>();
    /** Every event received, once per log id, in arrival order, each with its "appkey". */
    public final JSONArray events = new JSONArray();
    public final Map<String, JSONObject> commons = new HashMap<>();
    /** A deeplink waiting for a device's first open, by "appkey/device id". */
    public final Map<String, String> clicks = new HashMap<>();
    /** Action histories given as input, by "appkey/device|user/owner id". */
    public final Map<String, JSONArray> histories = new HashMap<>();
    /** Devices whose data the app asked to forget or delete, by "appkey/adid": "forgotten" or "deleted". */
    public final Map<String, String> refused = new HashMap<>();

    /** A small solid-colour PNG that stands in for every campaign image. */
    static final byte[] PLACEHOLDER_PNG = placeholderPng();

    private static byte[] placeholderPng() {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 64; x++) {
            for (int y = 0; y < 64; y++) {
                image.setRGB(x, y, 0x3366CC);
            }
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        try {
            ImageIO.write(image, "png", png);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return png.toByteArray();
    }

    /** Keep-alive datagrams, on the UDP port of the same number as the HTTP one. */
    public final DatagramSocket udp;
    public final List<String> datagrams = Collections.synchronizedList(new ArrayList<>());

    public StandInServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        udp = new DatagramSocket(new InetSocketAddress("127.0.0.1", http.getAddress().getPort()));
        Thread listener = new Thread(this::receive, "stand-in udp");
        listener.setDaemon(true);
        listener.start();
    }

    private void receive() {
        byte[] buffer = new byte[2048];
        while (!udp.isClosed()) {
            try {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                udp.receive(packet);
                datagrams.add(new String(packet.getData(), 0, packet.getLength(), StandardCharsets.UTF_8));
            } catch (IOException closed) {
                return;
            }
        }
    }

    public static StandInServer start(int port) throws IOException {
        StandInServer server = new StandInServer(port);
        server.http.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        StandInServer server = start(Integer.parseInt(args[0]));
        System.out.println("stand-in listening on http and udp 127.0.0.1:" + server.http.getAddress().getPort());
    }

    /** The base URL the host points the SDK's endpoints at. */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        udp.close();
    }

    private void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestURI().getPath().startsWith("/img/")) {
            // every campaign image is the same plain placeholder
            exchange.getResponseHeaders().set("Content-Type", "image/png");
            exchange.sendResponseHeaders(200, PLACEHOLDER_PNG.length);
            exchange.getResponseBody().write(PLACEHOLDER_PNG);
            exchange.close();
            return;
        }
        String[] answer;
        try {
            synchronized (this) {
                answer = answer(exchange.getRequestMethod(), exchange.getRequestURI().getPath(), readBody(exchange),
                        exchange.getRequestHeaders().getFirst("Authorization"));
            }
        } catch (Exception e) {
            answer = new String[] {"500", "{\"error\":" + JSONObject.quote(String.valueOf(e)) + "}"};
        }
        // The SDK reads an error body too, so every answer has one.
        byte[] bytes = answer[1].getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(Integer.parseInt(answer[0]), bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    /** Returns the status code and the body to answer with. */
    private String[] answer(String method, String path, String body, String authorization) throws Exception {
        String[] parts = path.split("/");
        if (path.startsWith("/_admin/")) {
            if (method.equals("GET") && path.equals("/_admin/requests")) {
                return ok(requests.toString(2));
            }
            if (method.equals("GET") && path.equals("/_admin/events")) {
                return ok(events.toString(2));
            }
            if (method.equals("GET") && path.equals("/_admin/udp")) {
                return ok(new JSONArray(datagrams).toString(2));
            }
            if (method.equals("POST") && path.equals("/_admin/clicks")) {
                JSONObject click = new JSONObject(body);
                clicks.put(click.getString("appkey") + "/" + click.getString("device_id"), click.getString("deeplink"));
                return ok("{\"result\":\"ok\"}");
            }
            if (method.equals("POST") && path.equals("/_admin/histories")) {
                JSONObject given = new JSONObject(body);
                owned(given.getString("appkey") + "/" + given.getString("owner_kind") + "/" + given.getString("owner_id"))
                        .put(given.getJSONObject("history"));
                return ok("{\"result\":\"ok\"}");
            }
            if (method.equals("PUT") && parts.length == 4 && parts[2].equals("apps")) {
                JSONObject app = new JSONObject(body);
                configs.put(parts[3], app.optJSONObject("config") == null ? new JSONObject() : app.getJSONObject("config"));
                campaigns.put(parts[3], app.optJSONArray("campaigns") == null ? new JSONArray() : app.getJSONArray("campaigns"));
                minutesToExpiry.put(parts[3], app.optInt("minutes_to_expiry"));
                return ok("{\"result\":\"ok\"}");
            }
        } else {
            requests.put(new JSONObject().put("method", method).put("path", path)
                    .put("body", body.isEmpty() ? JSONObject.NULL : body)
                    .put("authorization", authorization == null ? JSONObject.NULL : authorization));
            if (method.equals("GET") && path.matches("/prod/sdk\\.config/[^/]+/config\\.json")) {
                // An app key seen for the first time gets an empty config: nothing set.
                if (!configs.containsKey(parts[3])) {
                    configs.put(parts[3], new JSONObject());
                }
                return ok(configs.get(parts[3]).toString());
            }
            if (method.equals("POST") && path.matches("/api/v6/event/bulk/[^/]+")) {
                return bulkEvents(parts[5], new JSONObject(body));
            }
            if (method.equals("POST") && path.equals("/api/opengdpr_requests")) {
                return forget(new JSONObject(body));
            }
            if (method.equals("POST") && path.matches("/api/v6/drworks/[^/]+")) {
                JSONObject request = new JSONObject(body);
                String device = parts[4] + "/" + request.getJSONObject("identity").getString("adid");
                // a delete refuses the device's events until it restarts
                if (request.getString("type").equals("delete")) {
                    refused.put(device, "deleted");
                } else if ("deleted".equals(refused.get(device))) {
                    refused.remove(device);
                }
                return ok(new JSONObject().put("result", "ok").put("type", request.getString("type")).toString());
            }
            if (method.equals("POST") && path.equals("/api/v6/inappmessage/campaigns/get")) {
                return inAppCampaigns(new JSONObject(body));
            }
            if (method.equals("POST") && path.equals("/api/v6/ActionHistory/List")) {
                return listHistories(new JSONObject(body));
            }
            if (method.equals("DELETE") && path.startsWith("/api/v6/actionhistory/") && parts.length >= 7) {
                // .../{appkey}/{device|user}/{id}[/{historyId}/{timestamp}]
                JSONArray owned = owned(parts[4] + "/" + parts[5] + "/" + parts[6]);
                int deleted = 0;
                for (int i = owned.length() - 1; i >= 0; i--) {
                    JSONObject history = owned.getJSONObject(i);
                    if (parts.length == 7 || (history.getString("id").equals(parts[7])
                            && history.getLong("timestamp") == Long.parseLong(parts[8]))) {
                        owned.remove(i);
                        deleted++;
                    }
                }
                return ok(new JSONObject().put("deleted", deleted).toString());
            }
            if (method.equals("POST") && path.matches("/api/v6/deferred-deeplink/[^/]+")) {
                // A stored link goes to its device once; without one the answer is a null link.
                String link = clicks.remove(parts[4] + "/" + new JSONObject(body).getString("device_id"));
                return ok(link == null ? "{\"deeplink\":null}" : new JSONObject().put("deeplink", link).toString());
            }
        }
        return new String[] {"404", "{\"error\":\"no route\"}"};
    }

    /**
     * Stores each event not seen before and the device block that came with it. An event is known
     * by its log id, and the pages of one paged event by their page number.
     */
    private String[] bulkEvents(String appKey, JSONObject batch) throws Exception {
        JSONObject common = batch.getJSONObject("common");
        if (!appKey.equals(common.optString("appkey"))) {
            return new String[] {"403", "{\"error\":\"app key does not match\"}"};
        }
        String refusal = refused.get(appKey + "/" + common.getJSONObject("identity").getString("adid"));
        if (refusal != null) {
            return new String[] {"403", new JSONObject().put("error", "device " + refusal).toString()};
        }
        commons.put(appKey, common);
        JSONArray evts = batch.getJSONArray("evts");
        int accepted = 0;
        for (int i = 0; i < evts.length(); i++) {
            JSONObject evt = evts.getJSONObject(i);
            if (!loggedIds().contains(key(evt))) {
                events.put(evt.put("appkey", appKey));
                accepted++;
            }
        }
        return ok(new JSONObject().put("result", "ok").put("accepted", accepted)
                .put("duplicates", evts.length() - accepted).toString());
    }

    private Set<String> loggedIds() throws Exception {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < events.length(); i++) {
            ids.add(key(events.getJSONObject(i)));
        }
        return ids;
    }

    /**
     * The app's campaigns with their checksum; when the SDK already holds that checksum, only the
     * checksum and expiry, marked unchanged.
     */
    private String[] inAppCampaigns(JSONObject request) throws Exception {
        String appKey = request.getJSONObject("common").getString("appkey");
        JSONArray kept = campaigns.containsKey(appKey) ? campaigns.get(appKey) : new JSONArray();
        JSONObject data = new JSONObject().put("minutes_to_expiry",
                minutesToExpiry.containsKey(appKey) ? minutesToExpiry.get(appKey) : 0);
        if (kept.length() == 0) {
            data.put("status", "changed").put("checksum", "__no_active_campaign__");
        } else {
            StringBuilder checksum = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(kept.toString().getBytes(StandardCharsets.UTF_8))) {
                checksum.append(String.format("%02x", b));
            }
            data.put("checksum", checksum.toString());
            if (checksum.toString().equals(request.getJSONObject("in_app_message").optString("checksum"))) {
                data.put("status", "unchanged");
            } else {
                data.put("status", "changed").put("in_app_messages", kept);
            }
        }
        return ok(new JSONObject().put("data", data).toString());
    }

    private JSONArray owned(String owner) {
        if (!histories.containsKey(owner)) {
            histories.put(owner, new JSONArray());
        }
        return histories.get(owner);
    }

    /**
     * The histories of the user named in the condition, else of the device, of the asked types,
     * newest first unless ascending, with skip and limit applied when above 0.
     */
    private String[] listHistories(JSONObject request) throws Exception {
        JSONObject condition = request.getJSONObject("condition");
        JSONObject common = request.getJSONObject("common");
        String owner = condition.has("user_id") ? "user/" + condition.getString("user_id")
                : "device/" + common.getJSONObject("identity").getString("adid");
        JSONArray owned = owned(common.getString("appkey") + "/" + owner);
        JSONArray types = condition.optJSONArray("action_type");
        List<JSONObject> found = new ArrayList<>();
        for (int i = 0; i < owned.length(); i++) {
            JSONObject history = owned.getJSONObject(i);
            if (types == null || types.length() == 0 || types.toString().contains("\"" + history.getString("type") + "\"")) {
                found.add(history);
            }
        }
        found.sort((a, b) -> Long.compare(a.optLong("timestamp"), b.optLong("timestamp")));
        if (!condition.optBoolean("ascending")) {
            Collections.reverse(found);
        }
        int skip = Math.max(condition.optInt("skip"), 0);
        int limit = condition.optInt("limit") > 0 ? condition.optInt("limit") : found.size();
        JSONArray page = new JSONArray();
        for (int i = skip; i < found.size() && i < skip + limit; i++) {
            page.put(found.get(i));
        }
        return ok(new JSONObject().put("histories", page).toString());
    }

    /** Forgets each advertising id named in an erasure request for its app key. */
    private String[] forget(JSONObject request) throws Exception {
        String appKey = request.getJSONObject("extensions").getJSONObject("gdpr.selvedex.io").getString("appkey");
        JSONArray identities = request.getJSONArray("subject_identities");
        for (int i = 0; i < identities.length(); i++) {
            refused.put(appKey + "/" + identities.getJSONObject(i).getString("identity_value"), "forgotten");
        }
        return ok(new JSONObject().put("subject_request_id", request.getString("subject_request_id"))
                .put("status", "received").toString());
    }

    private static String key(JSONObject evt) throws Exception {
        JSONObject param = evt.optJSONObject("param");
        return evt.getString("log_id") + "#" + (param == null ? "" : param.optString("abx:page"));
    }

    private static String[] ok(String body) {
        return new String[] {"200", body};
    }

    /** Octet-stream bodies come Base64-encoded; JSON bodies come as they are. */
    private static String readBody(HttpExchange exchange) throws IOException {
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        if (type != null && type.startsWith("application/octet-stream")) {
            body = new String(Base64.getDecoder().decode(body), StandardCharsets.UTF_8);
        }
        return body;
    }
}
