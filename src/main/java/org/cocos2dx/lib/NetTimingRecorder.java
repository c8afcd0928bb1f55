/*
 * Records network timing marks in one JSON object. The "start" tag stores the absolute time in
 * milliseconds, and every other tag stores the milliseconds elapsed since that start. markTime
 * returns the recorder, so calls can be chained. toJsonString serialises all marks.
 */
package org.cocos2dx.lib;

import android.text.TextUtils;
import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

class NetTimingRecorder {
    public static final String[] tagNames = {
        "start",
        "connect",
        "response",
        "getContent",
        "end",

        // 自定义
        "connectStart",
        "responseStart",
        "getContentStart"
    };

    public JSONObject timings = new JSONObject();

    public NetTimingRecorder markTime(String tag){
        try {
            if(TextUtils.equals(tag, tagNames[0])){
                timings.put(tag, System.currentTimeMillis());
            }else{
                // 其他标签记录相对于start的耗时
                long startTime = timings.getLong(tagNames[0]);
                timings.put(tag, System.currentTimeMillis() - startTime);
            }
        } catch (JSONException e) {
            // 处理异常
            Log.e("NetTiming", "Failed to set time for tag: " + tag, e);
        }

        return this;
    }

    public String toJsonString(){
        return timings.toString();
    }
}
