// Stand-in for the Aliyun SLS Android producer's Log (not served): one log, a map of string keys to string values.
package com.aliyun.sls.android.producer;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import org.json.JSONObject;

public class Log {
    private final Map<String, String> content = new LinkedHashMap<>();
    private final long logTime = System.currentTimeMillis() / 1000;

    /** Each top-level value is kept as text: nested objects and arrays as their JSON, numbers as digits. */
    public void putContent(JSONObject object) {
        if (object == null) return;
        Iterator<String> keys = object.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            content.put(key, String.valueOf(object.opt(key)));
        }
    }

    public Map<String, String> getContent() {
        return content;
    }

    public long getLogTime() {
        return logTime;
    }
}
