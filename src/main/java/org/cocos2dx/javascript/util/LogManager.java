/*
 * Collects the JavaScript-side engine log from logcat and hands it back to the game, optionally
 * uploading it first. getAndUploadCocosLogs queues a task on a single background thread that reads
 * the request JSON, calls getCocosLogsContent to gather the newest matching lines within a byte
 * budget, passes them to OSSManager when isOSS is true, and then sends the same content to
 * JavaScript through CySdk.native2Js. The byte cap lives in a shared field that each collection
 * call overwrites before use.
 */
package org.cocos2dx.javascript.util;

import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.CySdk;
import org.json.JSONException;
import org.json.JSONObject;

public class LogManager {
    private static final String TAG = "LogManager";
    private static LogManager sInstance;
    private static final String COCOS_LOG_TAG = "jswrapper";


    /**
     * Default cap of 256 KiB, measured in bytes. Only a positive setMaxLogSize value replaces it,
     * and that value stays in effect for later calls.
     */
    private int mMaxLogSize = 256 * 1024;

    // 创建单例线程池，避免阻塞主线程
    private final ExecutorService mSingleThreadExecutor = Executors.newSingleThreadExecutor();

    public static LogManager getInstance() {
        if (sInstance == null) {
            synchronized (LogManager.class) {
                if (sInstance == null) {
                    sInstance = new LogManager();
                }
            }
        }
        return sInstance;
    }

    /**
     * 获取Cocos引擎日志并上传OSS,在子线程中执行
     * 
     * @param uploadParams 上传参数，包含fileName、filePath、isOSS和maxSize
     */
    public void getAndUploadCocosLogs(JSONObject uploadParams) {
        // Tasks run one at a time in submission order, so the caller returns at once and
        // overlapping requests never interleave.
        mSingleThreadExecutor.execute(() -> {
            String fileName;
            String filePath;
            boolean isOSS;
            int maxSize;

            // 使用try-catch捕获可能的解析异常
            try {
                // If any of the four keys is missing or has the wrong type, the task ends with
                // only a log entry and JavaScript gets no callback.
                maxSize = uploadParams.getInt("maxSize");
                fileName = uploadParams.getString("fileName");
                filePath = uploadParams.getString("filePath");
                isOSS = uploadParams.getBoolean("isOSS");
            } catch (JSONException e) {
                Log.e(TAG, "Error parsing JSON: " + e.getMessage(), e);
                return;
            }

            // 获取日志内容
            String logsContent = getCocosLogsContent(maxSize);

            // An empty result means no line matched, or the newest line alone exceeds the cap. In
            // that case both the upload and the callback are skipped.
            if (logsContent != null && !logsContent.isEmpty()) {
                if (isOSS) {
                    // 上传到阿里云OSS
                    OSSManager.getInstance().uploadContent(logsContent, fileName, filePath);
                } else {
                    Log.d(TAG,"非阿里云配置，不处理阿里云日志上传逻辑！");
                }
                JSONObject params = new JSONObject();
                try {
                    params.put("fileName",fileName);
                    params.put("filePath",filePath);
                    params.put("isOss",isOSS);
                    params.put("fileContent",logsContent);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
                // This runs after uploadContent returns, whether the upload succeeded or failed or
                // was skipped. The full log text goes to JavaScript either way.
                CySdk.native2Js("generateLogFinish",0,params);
            } else {
                Log.e(TAG, "Failed to get logs");
            }
        });
    }

    /**
     * 获取Cocos引擎日志内容，直接在当前线程执行
     * 
     * @param maxSize 日志最大长度（字节）
     * @return 日志内容，如果获取失败则返回null
     */
    public String getCocosLogsContent(int maxSize) {
        // 先设置最大日志长度
        setMaxLogSize(maxSize);
        
        // 收集匹配的日志行
        List<String> matchedLines = new ArrayList<>();

        // 直接执行logcat命令
        Process process = null;
        
        try {
            // The -d flag dumps the current buffer and exits, so the read loop ends. The filter
            // silences every tag except jswrapper, which is the same tag as COCOS_LOG_TAG.
            process = Runtime.getRuntime().exec("logcat -d -v time  *:S jswrapper:V");
            BufferedReader reader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            // 逐行处理日志
            while ((line = reader.readLine()) != null) {
                try {
                    // 查找包含JS的日志行
                    if (line.contains("JS")) {
                        // The case-sensitive "JS" substring test narrows the jswrapper output
                        // further.
                        matchedLines.add(line);
                    }
                } catch (Exception e) {
                    Log.e(TAG, "Failed to parse log line: " + line, e);
                }
            }
            reader.close();
            process.destroy();
        } catch (IOException e) {
            Log.e(TAG, "Failed to get logs", e);
            // Null is returned only when the command or the read fails. When nothing matches, the
            // result is an empty string.
            return null;
        }
        // 构建最终的日志字符串
        StringBuilder finalLogBuilder = new StringBuilder();
        // 从最新的日志开始处理，优先保留最新的日志
        Collections.reverse(matchedLines);
        for (String matchedLine : matchedLines) {
            String lineWithNewline = matchedLine + "\n";
            // 检查是否超过最大长度
            if (finalLogBuilder.toString().getBytes().length + matchedLine.getBytes().length + 1 > mMaxLogSize) {
                // 达到最大长度，停止添加
                break;
            }
            // 插入到最前面，保持原有的时间顺序
            finalLogBuilder.insert(0, lineWithNewline);
        }

        String result = finalLogBuilder.toString();
        // The length is logged in characters while the cap is in bytes, so the two can differ for
        // non-ASCII text.
        Log.i(TAG, "Logs collected, length: " + result.length() + " characters, max size: " + mMaxLogSize + " bytes");
        return result;
    }

    /**
     * 设置最大日志长度
     * 
     * @param maxSize 最大日志长度（字节）
     */
    public void setMaxLogSize(int maxSize) {
        // Zero or negative values keep the previous cap.
        if (maxSize > 0) {
            mMaxLogSize = maxSize;
        }
    }
}
