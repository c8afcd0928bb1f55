// Stand-in for Alibaba Cloud public DNS (HTTPDNS) SDK (served only from Aliyun's own repository):
// a small working replacement that resolves through the system resolver, keeps the IPv4 answers
// per host until the cache is cleared, and rewrites a URL's host to the address.
package com.alibaba.pdns;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

public class DNSResolver {
    private static final String TAG = "DNSResolver";
    private static final String QTYPE_IPV4 = "1";

    private static DNSResolver sInstance;
    private static volatile boolean sEnableLogger = false;
    private static final Set<String> sKeepAliveDomains = ConcurrentHashMap.newKeySet();

    private final Map<String, String> ipv4Cache = new ConcurrentHashMap<>();
    private final ExecutorService preloader = Executors.newSingleThreadExecutor(r -> {
        Thread thread = new Thread(r, "pdns-preload");
        thread.setDaemon(true);
        return thread;
    });

    public static void Init(Context context, String accountId, String accessKeyId, String accessKeySecret) {
        getInstance();
        log("Init account " + accountId);
    }

    public static synchronized DNSResolver getInstance() {
        if (sInstance == null) {
            sInstance = new DNSResolver();
        }
        return sInstance;
    }

    public static void setKeepAliveDomains(String[] domains) {
        sKeepAliveDomains.clear();
        for (String domain : domains) {
            sKeepAliveDomains.add(domain);
        }
    }

    public static void setEnableLogger(boolean enable) {
        sEnableLogger = enable;
    }

    /** Every answer here already comes from the system (local) resolver. */
    public static void setEnableLocalDns(boolean enable) {
        log("local DNS " + enable);
    }

    /** Drops the cached answers of the given hosts; null drops all. */
    public void clearHostCache(String[] hosts) {
        if (hosts == null) {
            ipv4Cache.clear();
            return;
        }
        for (String host : hosts) {
            ipv4Cache.remove(host);
        }
    }

    /** Resolves the domains in the background so later lookups answer from the cache. */
    public void preLoadDomains(String qType, String[] domains) {
        if (!QTYPE_IPV4.equals(qType)) {
            return;
        }
        for (final String domain : domains) {
            preloader.execute(() -> resolveIpv4(domain));
        }
    }

    /** The URL with its host replaced by the host's IPv4 address, or null when it can't be resolved. */
    public DomainInfo getIPV4DInfoByUrl(String url) {
        String host = Uri.parse(url).getHost();
        if (host == null || host.isEmpty()) {
            return null;
        }
        String ip = ipv4Cache.get(host);
        if (ip == null) {
            ip = resolveIpv4(host);
        }
        if (ip == null) {
            return null;
        }
        return new DomainInfo(url.replaceFirst("(?<=//)" + Pattern.quote(host), ip));
    }

    private String resolveIpv4(String host) {
        try {
            for (InetAddress address : InetAddress.getAllByName(host)) {
                if (address instanceof Inet4Address) {
                    String ip = address.getHostAddress();
                    ipv4Cache.put(host, ip);
                    log(host + " -> " + ip + (sKeepAliveDomains.contains(host) ? " (keep-alive)" : ""));
                    return ip;
                }
            }
        } catch (UnknownHostException e) {
            log(host + " unresolved: " + e.getMessage());
        }
        return null;
    }

    private static void log(String msg) {
        if (sEnableLogger) {
            Log.d(TAG, msg);
        }
    }
}
