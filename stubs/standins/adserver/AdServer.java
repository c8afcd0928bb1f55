// Stand-in for the QuickAds ad server (com.cy.ads.basic's ADX API): an ad service on loopback that
// answers the SDK's init, bid, reward-status, install-tracking, log and tracker calls from what it
// is asked and from the settings below, and keeps every request it received.
package standins.adserver;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import fi.iki.elonen.NanoHTTPD;

public class AdServer extends NanoHTTPD {

    /** One request as received. */
    public static final class Received {
        public final String method, path, query, body;
        public final Map<String, String> headers;

        Received(String method, String path, String query, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.query = query == null ? "" : query;
            this.body = body;
            this.headers = headers;
        }

        public JsonObject json() {
            return JsonParser.parseString(body).getAsJsonObject();
        }

        @Override
        public String toString() {
            return method + " " + path + (query.isEmpty() ? "" : "?" + query) + (body.isEmpty() ? "" : " " + body);
        }
    }

    public interface Listener {
        void onReceived(Received request);
    }

    private final List<Received> received = new CopyOnWriteArrayList<>();
    private final Set<String> rewarded = ConcurrentHashMap.newKeySet();
    private volatile Listener listener;
    private int bidSeq;

    // What the server answers with; the start or a test sets these.
    /** The app token the server accepts; "" accepts any token with a valid sign. */
    public volatile String appToken = "";
    public final List<String> blackPackages = new CopyOnWriteArrayList<>();
    public volatile long apkScanTimeout = 600, invokeTimeout = 5, invokeRetryCount = 0, invokeRetryInterval = 3000;
    public volatile String hapLink;
    /** One bid per price, in this order; none gives an empty list. */
    public volatile double[] bidPrices = {1.2};
    public volatile String adStyle = "QAPP";
    public volatile String linkUrl = "hap://app/com.example.quickgame/reward";
    public volatile int rewardCheckTime = 30;
    /** A non-zero code makes every bid request fail with it. */
    public volatile int bidErrorCode;
    public volatile String bidErrorMsg = "";

    public AdServer() {
        super("127.0.0.1", 0);
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /** Records that the user earned the reward behind this reward-check id (the advertiser's confirmation). */
    public void grantReward(String rewardCheckId) {
        rewarded.add(rewardCheckId);
    }

    public List<Received> received() {
        return new ArrayList<>(received);
    }

    /** Waits up to timeoutMs for a request to path whose text contains part ("" for any); null if none came. */
    public Received await(String path, String part, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        synchronized (received) {
            while (true) {
                for (Received r : received) {
                    if (r.path.equals(path) && r.toString().contains(part)) return r;
                }
                long left = end - System.currentTimeMillis();
                if (left <= 0) return null;
                received.wait(left);
            }
        }
    }

    @Override
    public Response serve(IHTTPSession session) {
        String body = "";
        try {
            if (session.getMethod() == Method.POST) {
                Map<String, String> files = new HashMap<>();
                session.parseBody(files);
                body = files.containsKey("postData") ? files.get("postData") : "";
            }
        } catch (Exception e) {
            return reply(Response.Status.BAD_REQUEST, error(400, "Bad body: " + e.getMessage()));
        }
        // NanoHTTPD keeps the previous query string on a kept-alive connection when a request has none.
        String query = session.getMethod() == Method.GET && !session.getParameters().isEmpty() ? session.getQueryParameterString() : "";
        Received request = new Received(session.getMethod().name(), session.getUri(), query, body, new HashMap<>(session.getHeaders()));
        synchronized (received) {
            received.add(request);
            received.notifyAll();
        }
        Listener l = listener;
        if (l != null) l.onReceived(request);
        try {
            return reply(Response.Status.OK, answer(request));
        } catch (Exception e) {
            return reply(Response.Status.BAD_REQUEST, error(400, "Bad request: " + e));
        }
    }

    private JsonObject answer(Received r) throws Exception {
        switch (r.path) {
            case "/v1/adx/sdk/init":
            case "/v1/adx/bid":
            case "/v1/adx/bid/reward/status":
            case "/v1/adx/sdk/log":
                String refused = checkSign(r.headers);
                if (refused != null) return error(401, refused);
                break;
            case "/v1/adx/track/optimize":
            case "/track":
                return ok(null);
            default:
                return error(404, "Unknown path " + r.path);
        }
        JsonObject in = r.json();
        switch (r.path) {
            case "/v1/adx/sdk/init": {
                if (in.get("app_id").getAsInt() <= 0) return error(1001, "Unknown app_id");
                JsonObject data = new JsonObject();
                JsonArray black = new JsonArray();
                for (String p : blackPackages) black.add(p);
                data.add("black_packages", black);
                JsonObject option = new JsonObject();
                option.addProperty("apk_scan_timeout", apkScanTimeout);
                data.add("optimize_option", option);
                data.addProperty("invoke_timeout", invokeTimeout);
                data.addProperty("invoke_retry_count", invokeRetryCount);
                data.addProperty("invoke_retry_interval", invokeRetryInterval);
                data.addProperty("hap_link", hapLink);
                return ok(data);
            }
            case "/v1/adx/bid": {
                if (bidErrorCode != 0) return error(bidErrorCode, bidErrorMsg);
                int impId = in.get("imp_id").getAsInt();
                JsonArray list = new JsonArray();
                for (double price : bidPrices) list.add(bid(impId, price));
                JsonObject data = new JsonObject();
                data.add("list", list);
                return ok(data);
            }
            case "/v1/adx/bid/reward/status": {
                JsonObject data = new JsonObject();
                String id = in.get("reward_check_uniq").getAsString();
                data.addProperty("reward_check_status", rewarded.contains(id) ? "1" : "0");
                return ok(data);
            }
            default: // /v1/adx/sdk/log
                if (in.getAsJsonArray("device_logs").size() == 0) return error(400, "No logs");
                return ok(null);
        }
    }

    private synchronized JsonObject bid(int impId, double price) {
        String bidId = "bid-" + impId + "-" + (++bidSeq);
        JsonObject bid = new JsonObject();
        bid.addProperty("bid_id", bidId);
        bid.addProperty("bid_price", price);
        bid.addProperty("ad_id", "ad-" + impId + "-" + bidSeq);
        bid.addProperty("ad_style", adStyle);
        bid.addProperty("slot_id", String.valueOf(impId));
        bid.addProperty("reward_check_uniq", "rc-" + bidId);
        bid.addProperty("reward_check_time", rewardCheckTime);
        JsonObject link = new JsonObject();
        link.addProperty("url", linkUrl + (linkUrl.contains("?") ? "&" : "?") + "bid=" + bidId);
        link.addProperty("fallback_typ", "H5");
        link.addProperty("fallback_url", baseUrl() + "/h5?bid=" + bidId);
        bid.add("link", link);
        JsonObject trackers = new JsonObject();
        for (String event : new String[]{"sdk_show", "sdk_background", "qapp_ready", "qapp_page_show"}) {
            JsonArray urls = new JsonArray();
            urls.add(baseUrl() + "/track?e=" + event + "&bid=" + bidId);
            trackers.add(event, urls);
        }
        bid.add("trackers", trackers);
        return bid;
    }

    /** Null when x-req-sign is md5(x-req-id + x-req-token) and the token is accepted, else why not. */
    private String checkSign(Map<String, String> headers) throws Exception {
        String id = headers.get("x-req-id"), token = headers.get("x-req-token"), sign = headers.get("x-req-sign");
        if (id == null || token == null || sign == null) return "Missing x-req headers";
        if (!appToken.isEmpty() && !appToken.equals(token)) return "Unknown token";
        byte[] digest = MessageDigest.getInstance("MD5").digest((id + token).getBytes(StandardCharsets.UTF_8));
        String expected = String.format("%032x", new BigInteger(1, digest));
        return expected.equals(sign) ? null : "Bad sign";
    }

    private static JsonObject ok(JsonElement data) {
        JsonObject o = new JsonObject();
        o.addProperty("code", 0);
        o.addProperty("msg", "ok");
        o.add("data", data);
        return o;
    }

    private static JsonObject error(int code, String msg) {
        JsonObject o = new JsonObject();
        o.addProperty("code", code);
        o.addProperty("msg", msg);
        return o;
    }

    private static Response reply(Response.Status status, JsonObject json) {
        return newFixedLengthResponse(status, "application/json; charset=utf-8", json.toString());
    }
}
