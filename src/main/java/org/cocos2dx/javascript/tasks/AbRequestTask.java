/*
 * Fetches the experiment strategy with one asynchronous GET and passes the parsed result, or a
 * failure message, to the caller's callback. The URL comes from the system property when it is
 * set, and AB_URL otherwise.
 */
package org.cocos2dx.javascript.tasks;

import org.cocos2dx.javascript.logger.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Asks the AB server which experiment strategy applies to this device. The server answers
 * {"strategy":[{"key":..,"content":"[{groupName,percentage}..]"}..],"diversion":{..}}; the callback
 * is called on OkHttp's worker thread.
 */
public class AbRequestTask {
    private static final String TAG = "AbRequestTask";
    /** The AB server; the system property org.cocos2dx.javascript.tasks.abUrl points it elsewhere. */
    private static final String AB_URL = "https://ab.example/v1/ab/strategy";

    public interface ABGroupCallback {
        /**
         * May throw JSONException; onResponse catches it and then calls onFailure, so a callback
         * can see both methods.
         */
        void onSuccess(JSONArray strategy, Object diversion) throws JSONException;

        void onFailure(String msg);
    }

    public static void checkDeviceABGroup(final ABGroupCallback callback) {
        // A new OkHttpClient is built for every call.
        Request request = new Request.Builder().url(System.getProperty("org.cocos2dx.javascript.tasks.abUrl", AB_URL)).build();
        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                callback.onFailure(e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // try-with-resources closes the response on every path, including the early
                // return.
                try (Response answer = response) {
                    if (!answer.isSuccessful()) {
                        // A non-2xx status such as 404 is reported as "http 404".
                        callback.onFailure("http " + answer.code());
                        return;
                    }
                    // A body without a "strategy" array throws JSONException, while opt lets
                    // "diversion" be absent and passes null.
                    JSONObject body = new JSONObject(answer.body().string());
                    callback.onSuccess(body.getJSONArray("strategy"), body.opt("diversion"));
                } catch (JSONException e) {
                    Logger.w(TAG, "checkDeviceABGroup: " + e);
                    callback.onFailure(e.toString());
                }
            }
        });
    }
}
