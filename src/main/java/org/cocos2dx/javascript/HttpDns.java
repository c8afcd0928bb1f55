/*
 * Rewrites URLs for registered hosts to the IPv4 address that DNSResolver resolves, keeping all
 * state in static fields. addHost calls init first, which configures the resolver once per
 * process. It then records the host and re-sends the whole host list for keep-alive and
 * preloading. replaceHostWithId leaves a URL unchanged unless it contains a registered host and
 * the resolver returns a DomainInfo.
 */
package org.cocos2dx.javascript;

import android.content.Context;
import android.util.Log;

import com.alibaba.pdns.DNSResolver;
import com.alibaba.pdns.DomainInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public class HttpDns {
    private static final String TAG = "HttpDns";
    private static String AccessKey_Secret = "YOUR_ACCESS_KEY_SECRET";
    private static String Account_ID = "YOUR_ACCOUNT_ID";
    private static String AccessKey_ID = "YOUR_ACCESS_KEY_ID";
    private static List<String> AvailableHost = new ArrayList<>(); // 配置开启全域Httpdns的域名
    private static boolean hasInit = false;

    // 添加需通过Httpdns解析的域名并预加载
    public static void addHost(String host, Context context) {
        init(context);
        // Duplicates are skipped, but keep-alive and preloading are re-sent with the full list on
        // every call.
        if (!AvailableHost.contains(host)) AvailableHost.add(host);
        DNSResolver.setKeepAliveDomains(AvailableHost.toArray(new String[0]));
        DNSResolver.getInstance().preLoadDomains(("1"), AvailableHost.toArray(new String[0]));

    }

    public static void   init(Context context) {
        // Later calls return at once, so the credentials and resolver settings apply only on the
        // first call.
        if (hasInit) return;
        DNSResolver.Init(context, Account_ID, AccessKey_ID, AccessKey_Secret);
        DNSResolver.getInstance().clearHostCache(null);
        // init后,在设定之前需清空缓存。否则，可能会继续使用非HTTPDNS的ip。
        // 参数为null时则清空所有域名缓存。
        // 获取ip之前，一定要setKeepAliveDomains
        // 否则，HttpDNS将不建立HTTP连接池，可能会影响请求性能。

        DNSResolver.setKeepAliveDomains(AvailableHost.toArray(new String[0]));

        // 提前预加载域名的解析。
        DNSResolver.getInstance().preLoadDomains(("1"), AvailableHost.toArray(new String[0]));

        // 指定日志输出
        DNSResolver.setEnableLogger(false);

        //默认为true，设置为false后，不使用本地DNS或者运营商DNS。
        DNSResolver.setEnableLocalDns(true);
        Log.d(TAG, "init: ");
        hasInit = true;
    }

    // 替换url的域名部分为ip
    public static String replaceHostWithId(String url) {
        AtomicBoolean shouldProxy = new AtomicBoolean(false);
        AvailableHost.forEach((String host) -> {
            if (url.contains(host)) {
                shouldProxy.set(true);
            }
        });
        if (!shouldProxy.get()) {
            return url;
        }
        DomainInfo domainInfo = DNSResolver.getInstance().getIPV4DInfoByUrl(url);
        if (domainInfo != null) {
            Log.d(TAG, url + " replaceHostWithId: " + domainInfo.url);
            return domainInfo.url;
        }
        return url;
    }
}
