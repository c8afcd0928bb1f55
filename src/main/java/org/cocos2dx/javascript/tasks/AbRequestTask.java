package org.cocos2dx.javascript.tasks;

import org.cocos2dx.javascript.logger.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks the AB server which experiment strategy applies to this device. The server answers
 * {"strategy":[{"key":..,"content":"[{groupName,percentage}..]"}..],"diversion":{..}}; the request
 * runs on a worker thread and the callback is called there.
 */
public class AbRequestTask {
    private static final String TAG = "AbRequestTask";
    /** The AB server; the system property org.cocos2dx.javascript.tasks.abUrl points it elsewhere. */
    private static final String AB_URL = "https://ab.example/v1/ab/strategy";

    public interface ABGroupCallback {
        void onSuccess(JSONArray strategy, Object diversion) throws JSONException;

        void onFailure(String msg);
    }

    public static void checkDeviceABGroup(final ABGroupCallback callback) {
        new Thread(() -> {
            JSONObject body;
            try {
                HttpURLConnection connection = (HttpURLConnection) new URL(System.getProperty("org.cocos2dx.javascript.tasks.abUrl", AB_URL)).openConnection();
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                try {
                    int code = connection.getResponseCode();
                    if (code != HttpURLConnection.HTTP_OK) {
                        callback.onFailure("http " + code);
                        return;
                    }
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    try (InputStream in = connection.getInputStream()) {
                        byte[] buffer = new byte[4096];
                        for (int n; (n = in.read(buffer)) > 0; ) {
                            out.write(buffer, 0, n);
                        }
                    }
                    body = new JSONObject(out.toString("UTF-8"));
                } finally {
                    connection.disconnect();
                }
            } catch (Exception e) {
                callback.onFailure(e.toString());
                return;
            }
            try {
                callback.onSuccess(body.getJSONArray("strategy"), body.opt("diversion"));
            } catch (JSONException e) {
                Logger.w(TAG, "checkDeviceABGroup: " + e);
                callback.onFailure(e.toString());
            }
        }, TAG).start();
    }
}
