/*
 * Measures reachability by running the system ping command on a new background thread. The output
 * is parsed into a PingStats, and loss, tts and host are sent to CySdk.native2Js as pingResult.
 * ping returns at once, while readPing blocks until the command ends and can be called directly.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class PingUtils {

    /**
     * Fields whose pattern is absent keep their defaults of 0, so output without a summary counts
     * as reachable. From rtt min/avg/max/mdev = 10.1/12.3/15.0/1.2 ms, the second group gives
     * avgRtt 12.3.
     */
    private static void parse(String result, PingStats stats) {
        Log.d("PingUtils", "parse: " + result);

        // A fractional loss such as "33.3333% packet loss" counts its whole percent, 33.
        Pattern lossPattern = Pattern.compile("(\\d+)(?:\\.\\d+)?% packet loss");
        Matcher lossMatcher = lossPattern.matcher(result);
        if (lossMatcher.find()) {
            stats.packetLoss = Integer.parseInt(lossMatcher.group(1));
        }

        Pattern rttPattern = Pattern.compile("rtt .* = ([\\d.]+)/([\\d.]+)/([\\d.]+)/([\\d.]+)");
        Matcher rttMatcher = rttPattern.matcher(result);
        if (rttMatcher.find()) {
            stats.avgRtt = Float.parseFloat(rttMatcher.group(2));
        }
    }

    public static void ping(String ip, int count) {
        Thread pingThread = new Thread(() -> readPing(ip, count));
        pingThread.start();
    }

    public static void readPing(String ip, int count) {
        // Only the empty string is replaced (by the setting org.cocos2dx.javascript.pingHost, else
        // 223.5.5.5), and a null ip is passed on unchanged.
        if (Objects.equals(ip, "")) ip = System.getProperty("org.cocos2dx.javascript.pingHost", "223.5.5.5");
        PingStats stats = new PingStats();
        BufferedReader reader = null;
        Process process = null;
        try {
            // 添加超时控制参数，避免一直阻塞
            String[] cmd = {"ping", "-c", String.valueOf(count), "-i", "0.2", "-w", String.valueOf(count), ip};
            // -c sends count packets 0.2 s apart, and -w ends the run after count seconds, so
            // count 5 waits at most about 5 s.
            process = Runtime.getRuntime().exec(cmd);
            reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            StringBuilder builder = new StringBuilder();

            String line;
            while ((line = reader.readLine()) != null) {
                builder.append(line);
                builder.append("\n");
            }
            // All output is read before waitFor, so the child cannot stall on a full output pipe.
            process.waitFor();
            parse(builder.toString(), stats);
        } catch (Exception ignored) {
            // Any failure, such as exec throwing or a malformed number, reports loss 100 and tts
            // -1.
            stats.packetLoss = 100;
            stats.avgRtt = -1;
        } finally {
            if (reader != null) {
                try {
                    reader.close();
                } catch (Exception ignored) {
                }
            }
            if (process != null) {
                process.destroy();
            }
        }
        try {
            JSONObject pingResult = new JSONObject();
            pingResult.put("loss", stats.packetLoss);
            pingResult.put("tts", stats.avgRtt);
            pingResult.put("host", ip);
            CySdk.native2Js("pingResult", 0, pingResult);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
