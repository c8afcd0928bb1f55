// Stand-in for Aliyun OSS (not reachable here): a small working replacement on loopback that
// stores each object the real OSS SDK PUTs, under its request path, and answers with the object's
// ETag (its MD5) and a request id, as OSS does.
package standins.oss;

import fi.iki.elonen.NanoHTTPD;

import java.io.DataInputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

public class OssServer extends NanoHTTPD {
    private final Map<String, byte[]> objects = new ConcurrentHashMap<>();
    private volatile Consumer<String> listener = key -> { };

    public OssServer() throws IOException {
        super("127.0.0.1", 0);
        start(SOCKET_READ_TIMEOUT, true);
    }

    /** The endpoint to give the OSS client. */
    public String endpoint() {
        return "http://127.0.0.1:" + getListeningPort();
    }

    /** Every stored object by its path (without the leading slash). */
    public Map<String, byte[]> objects() {
        return objects;
    }

    /** Each stored object's path, as it is stored, for a run to print. */
    public void setListener(Consumer<String> listener) {
        this.listener = listener;
    }

    @Override
    public Response serve(IHTTPSession session) {
        if (session.getMethod() != Method.PUT) {
            return newFixedLengthResponse(Response.Status.METHOD_NOT_ALLOWED, MIME_PLAINTEXT, "only PUT is served");
        }
        try {
            byte[] body = new byte[Integer.parseInt(session.getHeaders().getOrDefault("content-length", "0"))];
            new DataInputStream(session.getInputStream()).readFully(body);
            objects.put(session.getUri().substring(1), body);
            listener.accept(session.getUri().substring(1));
            String md5 = String.format("%032X", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            Response response = newFixedLengthResponse(Response.Status.OK, MIME_PLAINTEXT, "");
            response.addHeader("ETag", "\"" + md5 + "\"");
            response.addHeader("x-oss-request-id", UUID.randomUUID().toString());
            return response;
        } catch (IOException | NumberFormatException | NoSuchAlgorithmException e) {
            return newFixedLengthResponse(Response.Status.BAD_REQUEST, MIME_PLAINTEXT, e.toString());
        }
    }
}
