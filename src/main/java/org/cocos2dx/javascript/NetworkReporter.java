/*
 * Logs a network failure and forwards its type, url, reason and info as JSON under NetworkError,
 * with code 0, through CySdk.native2Js.
 */
package org.cocos2dx.javascript;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NetworkReporter {

    private static final String TAG = "NetworkReporter";

    public static void report(String netType, String url, String reason, String info) {
        Log.e(TAG, "Network Error | type=" + netType +
                ", url=" + url +
                ", reason=" + reason + ", info= " + info);
        try {
            JSONObject json = new JSONObject();
            // A null argument removes its key from the JSON rather than storing null.
            json.put("type", netType);
            json.put("url", url);
            json.put("reason", reason);
            json.put("info", info);
            CySdk.native2Js("NetworkError", 0, json);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }
}
