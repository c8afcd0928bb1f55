/*
 * Collects stage events in a static list and sends them to the JS side as JSON. init creates the
 * list and must run before AddReportData or getStageTime. A status 0 event marks a stage start.
 * Any later event for that stage gets its cost from the first start event found. event2Js
 * serialises the whole list and passes it to CySdk.native2Js under the "xmsEvent" name.
 */
package org.cocos2dx.javascript.xms;

import java.util.ArrayList;

import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.javascript.logger.Logger;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportData {

    private static final String TAG = "ReportData";

    public String stage;
    public int status; // 0 开始 1 成功 2 预加载失败且返回码为0或1，其他值为预加载返回的状态码
    public long eventTime;
    public int cost;   // 结束减开始的耗时 单位 毫秒

    /**
     * Shared by every static method; stays null until init runs, and each init call replaces it
     * with an empty list.
     */
    private static ArrayList<ReportData> eventList;

    static void AddReportData(String stage, int status){
        ReportData info = new ReportData();
        info.stage = stage;
        info.status = status;
        info.eventTime = System.currentTimeMillis();
        // Start events keep cost 0; for any other status, a stage with no recorded start gives
        // begin 0, so cost is measured from the epoch.
        if(status != 0){
            long begin = getStageTime(stage);
            info.cost = (int) (info.eventTime - begin);
        }
        eventList.add(info);
    }

    /** 将事件列表转换为 JSON 字符串并发送给 JS */
    public static void event2Js() {

        try {
            String jsonString = getEventListAsJson();

            JSONObject json = new JSONObject();
            // The list goes in as an already serialised string, so JS receives a string under
            // "list" rather than a nested array.
            json.put("list", jsonString);
            CySdk.native2Js("xmsEvent", 0, json);
        } catch (JSONException e) {
            Logger.w(TAG, e.toString());
        }
    }

    /**
     * 获取事件列表的 JSON 字符串
     * @return 事件列表的 JSON 字符串
     */
    public static String getEventListAsJson() {
        try {
            // Returning "[]" here lets this run safely before init or when nothing was recorded.
            if (eventList == null || eventList.isEmpty()) {
                return "[]";
            }

            JSONArray jsonArray = new JSONArray();
            for (ReportData event : eventList) {
                jsonArray.put(event.toJson());
            }
            return jsonArray.toString();
        } catch (JSONException e) {
            Logger.w(TAG, "转换JSON失败: " + e.toString());
            return "[]";
        }
    }

    /**
     * Scans from the oldest event, so repeated starts for one stage always match the first one;
     * returns 0 when there is no start.
     */
    static long getStageTime(String stage){
        if(!eventList.isEmpty()){
            for (int i = 0; i < eventList.size(); i++){
                ReportData info = eventList.get(i);
                if(info.stage.equals(stage) && info.status == 0){
                    return info.eventTime;
                }
            }
        }

        return 0;
    }

    public static void init(){
        eventList = new ArrayList<>();
    }


    /** 将 ReportData 对象转换为 JSON 格式 */
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("eventTime", this.eventTime);
        obj.put("stage", this.stage);
        obj.put("status", this.status);
        obj.put("cost", this.cost);
        return obj;
    }
}
