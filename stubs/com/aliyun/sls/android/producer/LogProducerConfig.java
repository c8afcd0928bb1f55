// Stand-in for the Aliyun SLS Android producer's LogProducerConfig (not served): where a LogProducerClient sends,
// with which credentials, and how it packs logs. Credentials may be swapped while the client runs.
package com.aliyun.sls.android.producer;

import android.content.Context;
import java.util.LinkedHashMap;
import java.util.Map;

public class LogProducerConfig {
    final String endpoint;
    final String project;
    final String logstore;
    private String accessKeyId;
    private String accessKeySecret;
    private String securityToken;

    String topic = "";
    String source = "";
    final Map<String, String> tags = new LinkedHashMap<>();
    int packetLogCount = 1024;
    int packetLogBytes = 1024 * 1024;
    int packetTimeoutMs = 3000;
    int maxBufferLimit = 64 * 1024 * 1024;
    int connectTimeoutSec = 10;
    int sendTimeoutSec = 15;
    int dropUnauthorizedLog;
    // Kept as given; this stand-in has no disk persistence, no delay dropping and one send thread.
    int persistent;
    String persistentFilePath = "";
    int persistentMaxFileCount;
    int persistentMaxFileSize;
    int persistentMaxLogCount;
    int dropDelayLog;
    int sendThreadCount = 1;

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret) throws LogProducerException {
        this(context, endpoint, project, logstore, accessKeyId, accessKeySecret, "");
    }

    public LogProducerConfig(Context context, String endpoint, String project, String logstore,
                             String accessKeyId, String accessKeySecret, String securityToken) throws LogProducerException {
        if (isEmpty(endpoint) || isEmpty(project) || isEmpty(logstore)) {
            throw new LogProducerException("endpoint, project and logstore are required");
        }
        this.endpoint = endpoint.contains("://") ? endpoint : "https://" + endpoint;
        this.project = project;
        this.logstore = logstore;
        resetSecurityToken(accessKeyId, accessKeySecret, securityToken);
    }

    public synchronized void setAccessKeyId(String accessKeyId) {
        this.accessKeyId = accessKeyId;
    }

    public synchronized void setAccessKeySecret(String accessKeySecret) {
        this.accessKeySecret = accessKeySecret;
    }

    public synchronized void resetSecurityToken(String accessKeyId, String accessKeySecret, String securityToken) {
        this.accessKeyId = accessKeyId;
        this.accessKeySecret = accessKeySecret;
        this.securityToken = securityToken == null ? "" : securityToken;
    }

    /** The current credentials: access key id, secret and security token. */
    synchronized String[] credentials() {
        return new String[]{accessKeyId, accessKeySecret, securityToken};
    }

    public void setTopic(String topic) { this.topic = topic; }

    public void setSource(String source) { this.source = source; }

    public void addTag(String key, String value) { tags.put(key, value); }

    public void setPacketLogCount(int count) { this.packetLogCount = count; }

    public void setPacketLogBytes(int bytes) { this.packetLogBytes = bytes; }

    public void setPacketTimeout(int timeoutMs) { this.packetTimeoutMs = timeoutMs; }

    public void setMaxBufferLimit(int bytes) { this.maxBufferLimit = bytes; }

    public void setConnectTimeoutSec(int seconds) { this.connectTimeoutSec = seconds; }

    public void setSendTimeoutSec(int seconds) { this.sendTimeoutSec = seconds; }

    public void setDropUnauthorizedLog(int drop) { this.dropUnauthorizedLog = drop; }

    public void setDropDelayLog(int drop) { this.dropDelayLog = drop; }

    public void setPersistent(int persistent) { this.persistent = persistent; }

    public void setPersistentFilePath(String path) { this.persistentFilePath = path; }

    public void setPersistentMaxFileCount(int count) { this.persistentMaxFileCount = count; }

    public void setPersistentMaxFileSize(int bytes) { this.persistentMaxFileSize = bytes; }

    public void setPersistentMaxLogCount(int count) { this.persistentMaxLogCount = count; }

    public void setSendThreadCount(int count) { this.sendThreadCount = count; }

    private static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
