// Stand-in for the quick-app engine on the device: the app that opens an ad's quick-app link (the
// ACTION_VIEW the QuickAds reward activity starts) and, while the quick app runs, calls the SDK's
// local message server back on the port the link carries.
package standins.quickapp;

import android.content.Intent;
import android.net.Uri;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;

public final class QuickAppEngine {
    /** The engine's package and version as installed on the device. */
    public static final String PACKAGE = "com.example.quickengine";
    public static final int VERSION_CODE = 1070;
    public static final String SCHEME = "hap";

    public final Uri link;
    private final int port;
    private String lastBody = "";

    private QuickAppEngine(Uri link, int port) {
        this.link = link;
        this.port = port;
    }

    /** Opens the quick app a VIEW intent points at. */
    public static QuickAppEngine open(Intent intent) {
        Uri link = intent.getData();
        if (!Intent.ACTION_VIEW.equals(intent.getAction()) || link == null || !SCHEME.equals(link.getScheme())) {
            throw new IllegalArgumentException("Not a quick-app link: " + intent);
        }
        return new QuickAppEngine(link, Integer.parseInt(link.getQueryParameter("port")));
    }

    /** The SDK version the link announces. */
    public String sdkVersion() {
        return link.getQueryParameter("version");
    }

    public int pageHap() throws IOException {
        return get("/pageInfo?event_type=pageHap");
    }

    public int pageShow() throws IOException {
        return get("/pageInfo?event_type=pageShow");
    }

    public int click() throws IOException {
        return get("/pageInfo?event_type=click");
    }

    public int reward() throws IOException {
        return get("/rewardInfo?event_type=reward");
    }

    public int rewardClose() throws IOException {
        return get("/rewardInfo?event_type=reward_close");
    }

    /** Asks the SDK to watch for the install of the app package the quick app promotes. */
    public int queryApp(String app, String pkg, String tid) throws IOException {
        return get("/queryApp?app=" + Uri.encode(app) + "&pkg=" + Uri.encode(pkg) + "&tid=" + Uri.encode(tid));
    }

    /** GETs a path on the SDK's local server and returns the HTTP status; the body is kept for lastBody(). */
    public int get(String pathAndQuery) throws IOException {
        String host = InetAddress.getLoopbackAddress().getHostAddress();
        if (host.contains(":")) host = "[" + host + "]";
        HttpURLConnection c = (HttpURLConnection) new URL("http://" + host + ":" + port + pathAndQuery).openConnection(Proxy.NO_PROXY);
        try {
            int status = c.getResponseCode();
            InputStream in = status < 400 ? c.getInputStream() : c.getErrorStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            if (in != null) {
                byte[] buf = new byte[4096];
                for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
                in.close();
            }
            lastBody = out.toString("UTF-8");
            return status;
        } finally {
            c.disconnect();
        }
    }

    public String lastBody() {
        return lastBody;
    }
}
