// Stand-in for Bugly Pro's OkHttp network-quality hook, under the obfuscated name the project
// uses: it keeps every client handed to it for a run or a test to read.
package d.h.a.e;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.OkHttpClient;

public class c_2 {
    private static final List<OkHttpClient> sClients = new CopyOnWriteArrayList<>();

    public static void a(OkHttpClient client) {
        sClients.add(client);
    }

    public static List<OkHttpClient> getClients() {
        return sClients;
    }
}
