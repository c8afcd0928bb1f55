// Stand-in for the tracker SDK's own server (config and diagnostics) and for the log service its producer
// sends to. Listens on loopback; point the SDK at it with -Dcom.cy.track.info.net.api.baseUrl=<getBaseUrl()>.
//   POST /v1/sdk/config  {"app_id"}: checks the x-app-id/x-timestamp/x-signature headers
//        (x-signature = md5(app id + app token + timestamp)) and answers the envelope
//        {"code":0,"message":"ok","data":{endpoint, region, access_key_id, access_key_secret, security_token,
//        sls_project, sls_store}}: the endpoint is this server, the credentials are issued once per app id.
//   POST /v1/sdk/log     {"device_info":"<json>","device_logs":["<json>",...]}: keeps each diagnostics log.
//   POST /projects/{project}/logstores/{store}: a packet of producer logs, checked against the issued
//        credentials (Authorization "LOG <keyId>:<base64 HMAC-SHA1(secret, body)>", x-acs-security-token).
// Everything received is kept for a run or a test to read.
package standins.tracker;

import fi.iki.elonen.NanoHTTPD;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;
import java.util.function.Predicate;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class TrackerServer extends NanoHTTPD {
    public static final String PROJECT = "tracker";
    public static final String LOGSTORE = "events";

    private final List<JSONObject> configRequests = new ArrayList<>();
    private final List<JSONObject> deviceLogs = new ArrayList<>();
    private final List<JSONObject> logs = new ArrayList<>();
    /** Issued credentials by access key id: {app id, secret, security token}. */
    private final Map<String, String[]> credentials = new HashMap<>();
    private final Map<String, String> keyIdByApp = new HashMap<>();
    private volatile CountDownLatch configGate;
    private volatile Consumer<String> listener = line -> { };

    public TrackerServer() {
        super("127.0.0.1", 0);
    }

    public String getBaseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Each line tells what was received, for a run to print. */
    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    /** Config requests wait, unanswered, until releaseConfig. */
    public void holdConfig() {
        configGate = new CountDownLatch(1);
    }

    public void releaseConfig() {
        CountDownLatch gate = configGate;
        configGate = null;
        if (gate != null) gate.countDown();
    }

    /** Each config request's body with its x-* headers added. */
    public synchronized List<JSONObject> getConfigRequests() {
        return new ArrayList<>(configRequests);
    }

    /** Each diagnostics log, with the batch's device_info text under "device_info". */
    public synchronized List<JSONObject> getDeviceLogs() {
        return new ArrayList<>(deviceLogs);
    }

    /** Each producer log's contents, with "__project__", "__logstore__", "__topic__", "__source__" and "__tags__". */
    public synchronized List<JSONObject> getLogs() {
        return new ArrayList<>(logs);
    }

    public JSONObject awaitLog(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
        return await(logs, match, timeoutMs);
    }

    public JSONObject awaitDeviceLog(Predicate<JSONObject> match, long timeoutMs) throws InterruptedException {
        return await(deviceLogs, match, timeoutMs);
    }

    /** Waits in steps of 50 ms of real time; null when nothing matched in time. */
    private synchronized JSONObject await(List<JSONObject> list, Predicate<JSONObject> match, long timeoutMs)
            throws InterruptedException {
        for (long waited = 0; ; waited += 50) {
            for (JSONObject item : list) {
                if (match.test(item)) return item;
            }
            if (waited >= timeoutMs) return null;
            wait(50);
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        try {
            if (session.getMethod() != Method.POST) return status(Response.Status.METHOD_NOT_ALLOWED, "POST only");
            String body = readBody(session);
            String uri = session.getUri();
            if (uri.equals("/v1/sdk/config")) return config(session, new JSONObject(body));
            if (uri.equals("/v1/sdk/log")) return deviceLog(new JSONObject(body));
            String[] parts = uri.split("/");
            if (parts.length == 5 && parts[1].equals("projects") && parts[3].equals("logstores")) {
                return producerLogs(session, parts[2], parts[4], body);
            }
            return status(Response.Status.NOT_FOUND, "no such path: " + uri);
        } catch (Exception e) {
            return status(Response.Status.BAD_REQUEST, String.valueOf(e));
        }
    }

    private Response config(IHTTPSession session, JSONObject request) throws Exception {
        CountDownLatch gate = configGate;
        if (gate != null) gate.await();
        Map<String, String> headers = session.getHeaders();
        String appId = request.optString("app_id");
        for (String name : new String[]{"x-app-id", "x-app-token", "x-timestamp", "x-signature"}) {
            request.put(name, headers.get(name));
        }
        record(configRequests, request, "config request " + request);
        if (appId.isEmpty()) return envelope(Response.Status.BAD_REQUEST, 400, "app_id is required", null);
        String signed = md5(headers.get("x-app-id") + headers.get("x-app-token") + headers.get("x-timestamp"));
        if (!appId.equals(headers.get("x-app-id")) || !signed.equals(headers.get("x-signature"))) {
            return envelope(Response.Status.UNAUTHORIZED, 401, "bad signature", null);
        }
        String keyId;
        synchronized (this) {
            keyId = keyIdByApp.get(appId);
            if (keyId == null) {
                keyId = "key-" + UUID.randomUUID().toString().replace("-", "");
                credentials.put(keyId, new String[]{appId, UUID.randomUUID().toString(), UUID.randomUUID().toString()});
                keyIdByApp.put(appId, keyId);
            }
        }
        String[] issued = credentials.get(keyId);
        JSONObject data = new JSONObject()
                .put("endpoint", getBaseUrl())
                .put("region", "loopback")
                .put("access_key_id", keyId)
                .put("access_key_secret", issued[1])
                .put("security_token", issued[2])
                .put("sls_project", PROJECT)
                .put("sls_store", LOGSTORE);
        return envelope(Response.Status.OK, 0, "ok", data);
    }

    private Response deviceLog(JSONObject request) throws Exception {
        String deviceInfo = request.getString("device_info");
        new JSONObject(deviceInfo);
        JSONArray entries = request.getJSONArray("device_logs");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = new JSONObject(entries.getString(i)).put("device_info", deviceInfo);
            record(deviceLogs, entry, "device log " + entries.getString(i));
        }
        return envelope(Response.Status.OK, 0, "ok", new JSONObject());
    }

    private Response producerLogs(IHTTPSession session, String project, String logstore, String body) throws Exception {
        String authorization = String.valueOf(session.getHeaders().get("authorization"));
        String[] issued = null;
        String keyId = "";
        if (authorization.startsWith("LOG ") && authorization.contains(":")) {
            keyId = authorization.substring(4, authorization.lastIndexOf(':'));
            synchronized (this) {
                issued = credentials.get(keyId);
            }
        }
        // A packet passes only if all three hold: a known key id, a matching x-acs-security-token,
        // and a signature equal to a base64 HMAC-SHA1 of the request body under the issued secret.
        // The public Log Service instead signs a canonical string built from the verb,
        // Content-MD5, Content-Type, Date, the x-log/x-acs headers and the resource.
        if (issued == null || !issued[2].equals(session.getHeaders().get("x-acs-security-token"))
                || !authorization.equals("LOG " + keyId + ":" + hmacSha1(issued[1], body))) {
            return status(Response.Status.UNAUTHORIZED, "{\"errorCode\":\"Unauthorized\"}");
        }
        if (!project.equals(PROJECT) || !logstore.equals(LOGSTORE)) {
            return status(Response.Status.NOT_FOUND, "{\"errorCode\":\"LogStoreNotExist\"}");
        }
        // This stub parses the packet only as plain JSON with a "__logs__" array. The public Log
        // Service takes PutLogs bodies as protobuf log groups, which may be compressed.
        JSONObject group = new JSONObject(body);
        JSONArray entries = group.getJSONArray("__logs__");
        for (int i = 0; i < entries.length(); i++) {
            JSONObject log = entries.getJSONObject(i)
                    .put("__project__", project)
                    .put("__logstore__", logstore)
                    .put("__topic__", group.optString("__topic__"))
                    .put("__source__", group.optString("__source__"))
                    .put("__tags__", group.optJSONObject("__tags__"));
            record(logs, log, "log " + log);
        }
        Response response = status(Response.Status.OK, "{}");
        response.addHeader("x-log-requestid", UUID.randomUUID().toString());
        return response;
    }

    private void record(List<JSONObject> list, JSONObject item, String line) {
        synchronized (this) {
            list.add(item);
            notifyAll();
        }
        listener.accept("tracker server: " + line);
    }

    private static String readBody(IHTTPSession session) throws IOException {
        String length = session.getHeaders().get("content-length");
        int size = length == null ? 0 : Integer.parseInt(length);
        byte[] bytes = new byte[size];
        InputStream in = session.getInputStream();
        int read = 0;
        while (read < size) {
            int n = in.read(bytes, read, size - read);
            if (n < 0) break;
            read += n;
        }
        return new String(bytes, 0, read, StandardCharsets.UTF_8);
    }

    private static Response envelope(Response.Status status, int code, String message, JSONObject data) throws Exception {
        JSONObject body = new JSONObject().put("code", code).put("message", message);
        if (data != null) body.put("data", data);
        return newFixedLengthResponse(status, "application/json", body.toString());
    }

    private static Response status(Response.Status status, String text) {
        return newFixedLengthResponse(status, "application/json", text);
    }

    private static String md5(String text) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8))) {
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }

    private static String hmacSha1(String secret, String body) throws Exception {
        Mac mac = Mac.getInstance("HmacSHA1");
        mac.init(new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
        return Base64.getEncoder().encodeToString(mac.doFinal(body.getBytes(StandardCharsets.UTF_8)));
    }
}
