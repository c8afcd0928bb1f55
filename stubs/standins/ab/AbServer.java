// Stand-in for the AB experiment server that AbRequestTask asks (not reachable here): a small
// working replacement on loopback that serves the strategy it is given, as
// {"strategy":[{"key":..,"content":".."}..],"diversion":{"requests":n}}, and counts its requests.
package standins.ab;

import fi.iki.elonen.NanoHTTPD;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicInteger;

public class AbServer extends NanoHTTPD {
    public static final String PATH = "/v1/ab/strategy";

    private volatile String strategyJson = "[]";
    private final AtomicInteger requests = new AtomicInteger();

    public AbServer() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The URL AbRequestTask should ask (its setting org.cocos2dx.javascript.tasks.abUrl). */
    public String url() {
        return "http://127.0.0.1:" + getListeningPort() + PATH;
    }

    /** The strategy array to serve, as JSON text. */
    public void setStrategy(String strategyJson) {
        this.strategyJson = strategyJson;
    }

    public int requestCount() {
        return requests.get();
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (!PATH.equals(session.getUri())) {
            return newFixedLengthResponse(Response.Status.NOT_FOUND, MIME_PLAINTEXT, "not found");
        }
        int n = requests.incrementAndGet();
        return newFixedLengthResponse(Response.Status.OK, "application/json",
                "{\"strategy\":" + strategyJson + ",\"diversion\":{\"requests\":" + n + "}}");
    }
}
