/*
 * Streams a zip from a file descriptor into the app's game cache on a background thread, then
 * rewrites the cache index so each extracted file is listed. unpackWithFileDescriptorAsync records
 * status 0 at once; when the worker ends it records 1 for success or 2 for an I/O or JSON failure
 * on the UI thread, then calls event2Js. unpack merges new entries into any existing
 * cacheList.json, so files from earlier packages stay listed.
 */
package org.cocos2dx.javascript.xms;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.blankj.utilcode.util.ThreadUtils;

import org.cocos2dx.javascript.logger.Logger;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Unpacks a prefetched XMS package (a zip of "bundle/path" entries) into the engine's game cache,
 * files/gamecaches, and records each file in its cacheList.json as a PreloadItem keyed by the
 * entry's path. The stage is reported to JS through ReportData when it ends.
 */
public class XMSUnpacker {
    private static final String TAG = "XMSUnpacker";
    private static final String STAGE = "XMS解压";
    private final Context context;

    public XMSUnpacker(Context context) {
        this.context = context;
    }

    public void unpackWithFileDescriptorAsync(final ParcelFileDescriptor pfd) {
        // Status 0 is recorded on the calling thread before the worker starts.
        ReportData.AddReportData(STAGE, 0);
        new Thread(() -> {
            int status = 1;
            try {
                unpack(pfd);
            } catch (IOException | JSONException e) {
                Logger.e(TAG, "unpack failed", e);
                status = 2;
            }
            final int result = status;
            // The final status and event2Js are posted together to the UI thread, so the status is
            // recorded before JS is told.
            ThreadUtils.runOnUiThread(() -> {
                ReportData.AddReportData(STAGE, result);
                ReportData.event2Js();
            });
        }, TAG).start();
    }

    private void unpack(ParcelFileDescriptor pfd) throws IOException, JSONException {
        File cacheDir = new File(context.getFilesDir(), "gamecaches");
        cacheDir.mkdirs();
        File listFile = new File(cacheDir, "cacheList.json");
        // An existing index is parsed and extended. A first run starts a new index holding only
        // version 1.0.
        JSONObject cacheList = listFile.exists()
                ? new JSONObject(new String(Files.readAllBytes(listFile.toPath()), StandardCharsets.UTF_8))
                : new JSONObject().put("version", "1.0");
        JSONObject files = cacheList.optJSONObject("files");
        if (files == null) {
            files = new JSONObject();
        }
        int count = 0;
        try (ZipInputStream zip = new ZipInputStream(new ParcelFileDescriptor.AutoCloseInputStream(pfd))) {
            // Entries are read in zip order, and count numbers each extracted file from 0. It
            // feeds PreloadItem and the final log line.
            for (ZipEntry entry; (entry = zip.getNextEntry()) != null; ) {
                String name = entry.getName();
                int slash = name.indexOf('/');
                // entries outside a bundle folder, or climbing out of the cache, are skipped
                if (entry.isDirectory() || slash <= 0 || name.contains("..")) {
                    continue;
                }
                int dot = name.lastIndexOf('.');
                // The extension is the text after the last dot, but only when that dot lies past
                // the first slash. For example, "res/a.png" gives bundle "res" and extension
                // "png", while "a.b/c" gives "".
                PreloadItem item = new PreloadItem(name.substring(0, slash), count++, dot > slash ? name.substring(dot + 1) : "");
                File target = new File(cacheDir, item.url);
                // Intermediate folders inside the bundle are created before the file is opened.
                target.getParentFile().mkdirs();
                try (OutputStream out = new FileOutputStream(target)) {
                    copy(zip, out);
                }
                // Records are keyed by the full entry name, so a repeated entry replaces the
                // earlier record.
                files.put(name, new JSONObject().put("bundle", item.bundle).put("url", item.url).put("lastTime", item.lastTime));
            }
        }
        cacheList.put("files", files);
        // The index is written only after the whole zip has been read. If a failure happens
        // mid-way, the old index is kept, while files already extracted stay on disk.
        Files.write(listFile.toPath(), cacheList.toString().getBytes(StandardCharsets.UTF_8));
        Logger.d(TAG, "unpacked " + count + " files into " + cacheDir);
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
    }
}
