// Stand-in for Bugly Pro's configuration builder, under the obfuscated name the project imports
// (Bugly Pro is not served by a registry here): it only holds what it is given. a/b add/remove a
// monitor by name; c sets the server host.
package d.h.a.d;

import java.util.LinkedHashSet;
import java.util.Set;

public class c_2 {
    private final String appId;
    private final String appKey;
    private String serverHost;
    private final Set<String> monitors = new LinkedHashSet<>();

    public String o; // user id
    public String p; // device model
    public String l; // app version
    public String m; // build number
    public String r; // version type
    public String t; // channel
    public f s;      // log level
    public boolean u;
    public boolean v;
    public boolean w;
    public boolean q;

    public c_2(String appId, String appKey) {
        this.appId = appId;
        this.appKey = appKey;
    }

    public void c(String serverHost) {
        this.serverHost = serverHost;
    }

    public void a(String monitor) {
        monitors.add(monitor);
    }

    public void b(String monitor) {
        monitors.remove(monitor);
    }

    @Override
    public String toString() {
        return "appId=" + appId + " appKey=" + appKey + " server=" + serverHost
                + " userId=" + o + " model=" + p + " version=" + l + " build=" + m + " type=" + r
                + " channel=" + t + " logLevel=" + s + " u=" + u + " v=" + v + " w=" + w + " q=" + q
                + " monitors=" + monitors;
    }
}
