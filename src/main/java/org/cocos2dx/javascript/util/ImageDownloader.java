/*
 * Fetches an image URL with OkHttp on a new thread, writes the response bytes into a new
 * MediaStore image entry, and reports the outcome to JS through CySdk.native2Js. Download, insert
 * and write run in order inside one try block, so the first failure skips the remaining steps and
 * turns the report into result 1 with errorMsg.
 */
package org.cocos2dx.javascript.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import org.cocos2dx.javascript.CySdk;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads an image on a worker thread and saves it, bytes unchanged, to the gallery (Pictures).
 * JS gets saveImg {url, uri} with result 0, or {url, errorMsg} with result 1.
 */
public class ImageDownloader {
    private static final String TAG = "ImageDownloader";

    public static void saveImageFromUrl(final String url, final Context context) {
        // Android does not allow network I/O on the main thread, so the whole job runs here, and
        // the JS report is also sent from this thread.
        new Thread(() -> {
            JSONObject data = new JSONObject();
            int result = 0;
            try {
                data.put("url", url);
                byte[] bytes;
                String mimeType;
                try (Response response = new OkHttpClient().newCall(new Request.Builder().url(url).build()).execute()) {
                    // A non-2xx status is thrown as an IOException such as "http 404", so it
                    // reaches the shared catch and becomes errorMsg.
                    if (!response.isSuccessful()) {
                        throw new IOException("http " + response.code());
                    }
                    bytes = response.body().bytes();
                    mimeType = response.header("Content-Type");
                }
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, "img_" + System.currentTimeMillis());
                // Only a Content-Type starting with image/ is kept as given, e.g. "image/png". A
                // missing header or "text/html" falls back to image/jpeg.
                values.put(MediaStore.Images.Media.MIME_TYPE, mimeType != null && mimeType.startsWith("image/") ? mimeType : "image/jpeg");
                // The RELATIVE_PATH column exists from Android 10 (API 29) on, so older devices do
                // not get it.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    values.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
                }
                ContentResolver resolver = context.getContentResolver();
                Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                try (OutputStream out = resolver.openOutputStream(uri)) {
                    out.write(bytes);
                }
                data.put("uri", uri.toString());
            } catch (Exception e) {
                Log.w(TAG, "saveImageFromUrl: " + url, e);
                result = 1;
                try {
                    data.put("errorMsg", e.toString());
                } catch (Exception ignored) {
                }
            }
            CySdk.native2Js("saveImg", result, data);
        }).start();
    }
}
