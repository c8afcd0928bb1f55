package org.cocos2dx.javascript;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Arrays;
import java.util.List;

import okhttp3.Dns;

/**
 * OkHttp DNS for the tracker: hosts registered with HttpDns resolve through it, any other host
 * (or a failed HTTPDNS answer) through the system resolver.
 */
public class OkHttpDns implements Dns {
    private static final OkHttpDns instance = new OkHttpDns();

    public static OkHttpDns getInstance() {
        return instance;
    }

    @Override
    public List<InetAddress> lookup(String hostname) throws UnknownHostException {
        String url = "http://" + hostname;
        String resolved = HttpDns.replaceHostWithId(url);
        if (!resolved.equals(url)) {
            String ip = android.net.Uri.parse(resolved).getHost();
            if (ip != null && !ip.isEmpty()) {
                return Arrays.asList(InetAddress.getAllByName(ip));
            }
        }
        return Dns.SYSTEM.lookup(hostname);
    }
}
