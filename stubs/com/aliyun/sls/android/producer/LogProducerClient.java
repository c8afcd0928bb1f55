// Stand-in for the Aliyun SLS Android producer's LogProducerClient (not served). addLog queues a log; a sender
// thread packs queued logs (up to the config's packet count or bytes, waiting at most its packet timeout for
// more) and POSTs each packet as JSON to {endpoint}/projects/{project}/logstores/{logstore}, signed with the
// access key: header "Authorization: LOG <keyId>:<base64 HMAC-SHA1(secret, body)>", plus
// "x-acs-security-token" when there is one. The callback hears every send's outcome. A packet that failed
// is sent again after a second, with the credentials current then, unless it can never succeed
// (invalid parameters, or unauthorized while the config drops unauthorized logs).
package com.aliyun.sls.android.producer;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogProducerClient {
    private static final long RETRY_DELAY_MS = 1000;

    private final LogProducerConfig config;
    private final LogProducerCallback callback;
    private final LinkedBlockingQueue<String> queue = new LinkedBlockingQueue<>();
    private final AtomicLong bufferedBytes = new AtomicLong();
    private final Thread sender;
    private volatile boolean destroyed;

    public LogProducerClient(LogProducerConfig config, LogProducerCallback callback) throws LogProducerException {
        if (config == null) {
            throw new LogProducerException("config is null");
        }
        this.config = config;
        this.callback = callback;
        sender = new Thread(this::sendLoop, "sls-producer-sender");
        sender.setDaemon(true);
        sender.start();
    }

    public LogProducerResult addLog(Log log) {
        if (destroyed) {
            return LogProducerResult.LOG_PRODUCER_INVALID;
        }
        if (log == null || log.getContent().isEmpty()) {
            return LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
        }
        JSONObject item = new JSONObject();
        try {
            item.put("__time__", String.valueOf(log.getLogTime()));
            for (Map.Entry<String, String> entry : log.getContent().entrySet()) {
                item.put(entry.getKey(), entry.getValue());
            }
        } catch (Exception e) {
            return LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
        }
        String text = item.toString();
        if (bufferedBytes.get() + text.length() > config.maxBufferLimit) {
            return LogProducerResult.LOG_PRODUCER_SEND_SERVER_ERROR;
        }
        bufferedBytes.addAndGet(text.length());
        queue.add(text);
        return LogProducerResult.LOG_PRODUCER_OK;
    }

    /** Stops the sender; logs not sent yet are dropped (this stand-in keeps nothing on disk). */
    public void destroyLogProducer() {
        destroyed = true;
        sender.interrupt();
    }

    private void sendLoop() {
        List<String> packet = new ArrayList<>();
        try {
            while (!destroyed) {
                if (packet.isEmpty()) {
                    packet.add(queue.take());
                    int bytes = packet.get(0).length();
                    while (packet.size() < config.packetLogCount && bytes < config.packetLogBytes) {
                        String next = queue.poll(config.packetTimeoutMs, TimeUnit.MILLISECONDS);
                        if (next == null) break;
                        packet.add(next);
                        bytes += next.length();
                    }
                }
                LogProducerResult result = send(packet);
                boolean drop = result == LogProducerResult.LOG_PRODUCER_OK
                        || result == LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID
                        || (result == LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED && config.dropUnauthorizedLog != 0);
                if (drop) {
                    for (String log : packet) bufferedBytes.addAndGet(-log.length());
                    packet.clear();
                } else {
                    Thread.sleep(RETRY_DELAY_MS);
                }
            }
        } catch (InterruptedException e) {
            // destroyed
        }
    }

    private LogProducerResult send(List<String> packet) {
        String reqId = "";
        String error = "";
        LogProducerResult result;
        byte[] body = new byte[0];
        HttpURLConnection connection = null;
        try {
            JSONObject group = new JSONObject();
            group.put("__topic__", config.topic);
            group.put("__source__", config.source);
            group.put("__tags__", new JSONObject(config.tags));
            JSONArray logs = new JSONArray();
            for (String log : packet) logs.put(new JSONObject(log));
            group.put("__logs__", logs);
            body = group.toString().getBytes(StandardCharsets.UTF_8);

            String[] credentials = config.credentials();
            Mac mac = Mac.getInstance("HmacSHA1");
            mac.init(new SecretKeySpec(String.valueOf(credentials[1]).getBytes(StandardCharsets.UTF_8), "HmacSHA1"));
            String signature = Base64.getEncoder().encodeToString(mac.doFinal(body));

            URL url = new URL(config.endpoint + "/projects/" + config.project + "/logstores/" + config.logstore);
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(config.connectTimeoutSec * 1000);
            connection.setReadTimeout(config.sendTimeoutSec * 1000);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/json");
            connection.setRequestProperty("Authorization", "LOG " + credentials[0] + ":" + signature);
            if (!credentials[2].isEmpty()) {
                connection.setRequestProperty("x-acs-security-token", credentials[2]);
            }
            try (OutputStream out = connection.getOutputStream()) {
                out.write(body);
            }
            int status = connection.getResponseCode();
            String requestId = connection.getHeaderField("x-log-requestid");
            reqId = requestId == null ? "" : requestId;
            InputStream answer = status < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (answer != null) {
                error = new String(answer.readAllBytes(), StandardCharsets.UTF_8);
                answer.close();
            }
            if (status / 100 == 2) {
                result = LogProducerResult.LOG_PRODUCER_OK;
                error = "";
            } else if (status == 401 || status == 403) {
                result = LogProducerResult.LOG_PRODUCER_SEND_UNAUTHORIZED;
            } else if (status == 400 || status == 404) {
                result = LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
            } else {
                result = LogProducerResult.LOG_PRODUCER_SEND_SERVER_ERROR;
            }
        } catch (IOException e) {
            result = LogProducerResult.LOG_PRODUCER_SEND_NETWORK_ERROR;
            error = String.valueOf(e.getMessage());
        } catch (Exception e) {
            result = LogProducerResult.LOG_PRODUCER_PARAMETERS_INVALID;
            error = String.valueOf(e.getMessage());
        } finally {
            if (connection != null) connection.disconnect();
        }
        if (callback != null) {
            callback.onCall(result.getCode(), reqId, error, body.length, body.length);
        }
        return result;
    }
}
