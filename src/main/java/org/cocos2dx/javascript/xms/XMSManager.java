/*
 * On the first launch only, asks for the device's AB strategy, then draws a local group for the
 * "ab_xms" experiment from the default and A percentages. Only group A starts the XMS prefetch.
 * The prefetch result is read on a background thread and handled on the UI thread, where the
 * outcome is logged into ReportData. A successful result with a file descriptor is passed to
 * XMSUnpacker. The context is stored only on the first launch, and both saving the group and
 * starting the prefetch read that stored context.
 */
package org.cocos2dx.javascript.xms;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.blankj.utilcode.util.ThreadUtils;
import com.xiaomi.xms.prefetchconnect.PrefetchConnect;
import com.xiaomi.xms.prefetchconnect.PrefetchResult;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.cocos2dx.javascript.logger.Logger;
import org.cocos2dx.javascript.tasks.AbRequestTask;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 根据ab分组在首次启动时获取XMS预加载资源
 */
public class XMSManager {
    private final String TAG = "XMSManager";
    
    /**
     * Lazily created single instance; init must be called on it before the callback path runs.
     */
    private static XMSManager _instance = null;
    private Context context = null;
    private String currentUserGroup = null;
    public static XMSManager getInstance() {
        if (_instance == null) {
            _instance = new XMSManager();
        }
        return _instance;
    }

    /**
     * 初始化
     * @param context
     */
    public void init(Context context) {
        // Runs on every launch, so the event list is reset even when no prefetch follows.
        ReportData.init();
        // 查看本地记录是否是首次启动
        SharedPreferences sp = context.getSharedPreferences(
                "local_storage_shared", Context.MODE_PRIVATE);
        // The flag is written before the AB request is made, so a failed request or fetch is not
        // retried on a later launch.
        boolean isLaunched = sp.getBoolean("xms_launched", false);
        if (!isLaunched) {
            // 首次启动,记录首次启动标记
            SharedPreferences.Editor editor = sp.edit();
            editor.putBoolean("xms_launched", true);
            editor.apply();
            Logger.d(TAG, "首次启动,开始获取XMS预加载资源");
            // Stored only on this branch; on later launches context stays null.
            this.context = context;
            // 首次启动,获取XMS预加载资源
            checkDeviceAb();
        } else {
            Logger.d(TAG, "非首次启动,不获取XMS预加载资源");
        }

    }
    /** 检查设备的ab分组 */
    private void checkDeviceAb() {
        AbRequestTask.checkDeviceABGroup(new DeviceAbGroupCallback());
    }

    /** 设备ab回调 */
    private class DeviceAbGroupCallback implements AbRequestTask.ABGroupCallback {
        @Override
        public void onSuccess(
                org.json.JSONArray strategy, Object diversionJson)
                throws JSONException {
            // Returns currentUserGroup, which stays null when no "ab_xms" entry exists or its
            // groups are incomplete, so that case goes to the else branch.
            String userGroup = randomAb(strategy);
            if ("A".equals(userGroup)) {
                // The start event is recorded before startXms, so the success or failure event
                // later measures its cost from this moment.
                ReportData.AddReportData("XMS预加载", 0);
                Logger.d(TAG, "checkDeviceAb 当前分组为A组,启动XMS");
                startXms();
            } else {
                Logger.d(TAG, "checkDeviceAb 当前分组为default组,不启动XMS");
            }
        }

        @Override
        public void onFailure(String msg) {
            Logger.d(TAG, "checkDeviceAb err:" + msg);
        }
    };

    /**
     * 根据占比随机分组
     * 在策略中查找ab_xms实验，读取default组和A组的占比后随机分组，并保存分组结果
     * @param strategy 分组详情，包含各个分组组名及对应占比
     * @return 分组
     */
    private String randomAb(org.json.JSONArray strategy) throws JSONException {
        // Each strategy entry must have a "key" string, otherwise getString throws and the
        // exception leaves onSuccess.
        for (int i = 0; i < strategy.length(); i++) {
            JSONObject abJson = strategy.getJSONObject(i);
            // 当前ab测试的标记
            String ab_key = "ab_xms";
            if (abJson.getString("key").equals(ab_key)) {
                // 获取到当前ab测试abTest
                JSONObject abTest =
                        parseAbTestContent(
                                ab_key,
                                abJson.getString("content"));
                
                // 获取default组的占比和其他分组的占比
                JSONObject defaultGroup = getGroupWithName(abTest, "default");
                JSONObject groupA = getGroupWithName(abTest, "A");
                
                // Both groups are required to draw a group; with only one present the percentages
                // are just logged and no group is assigned.
                if (defaultGroup != null && groupA != null) {
                    int defaultPercentage = defaultGroup.getInt("percentage");
                    int groupAPercentage = groupA.getInt("percentage");
                    
                    Logger.d(TAG, "default组占比: " + defaultPercentage + "%");
                    Logger.d(TAG, "A组占比: " + groupAPercentage + "%");
                    
                    // 按照占比进行随机分组
                    String assignedGroup = performRandomGrouping(defaultPercentage, groupAPercentage);
                    currentUserGroup = assignedGroup;
                    
                    Logger.i(TAG, "用户被分配到: " + assignedGroup + "组");
                    
                    // 将分组结果保存到缓存中
                    saveUserGroupToPreferences(assignedGroup);
                    
                } else {
                    Logger.w(TAG, "未找到default组或A组配置");
                    // 如果分组信息不全，打印已找到的分组占比
                    if (defaultGroup != null) {
                        Logger.d(TAG, "default组占比: " + defaultGroup.getInt("percentage") + "%");
                    }
                    if (groupA != null) {
                        Logger.d(TAG, "A组占比: " + groupA.getInt("percentage") + "%");
                    }
                }
                // Only the first "ab_xms" entry is used; any later duplicates are ignored.
                break;
            }
        }
        return currentUserGroup;
    }
    
    /**
     * 执行随机分组逻辑
     * @param defaultPercentage default组占比
     * @param groupAPercentage A组占比
     * @return 分组结果：default或A
     */
    private String performRandomGrouping(int defaultPercentage, int groupAPercentage) {
        // 计算总占比
        int totalPercentage = defaultPercentage + groupAPercentage;
        
        // 防止出现负数或0的情况
        if (totalPercentage <= 0) {
            Logger.w(TAG, "总占比为0或负数，默认分配到default组");
            return "default";
        }
        

        // 生成0-99的随机数
        Double randomNumber = java.lang.Math.floor(java.lang.Math.random() * 100);
        Logger.d(TAG, "随机值: " + randomNumber + ", 总占比: " + totalPercentage + "%");
        
        // 检查随机数是否超出总占比范围
        if (randomNumber >= totalPercentage) {
            Logger.d(TAG, "随机值超出总占比范围，分配到default组");
            return "default";
        }
        
        // 根据随机数和占比进行分组
        if (randomNumber < defaultPercentage) {
            // 随机值小于default占比，分配到default组
            Logger.d(TAG, "随机值 " + randomNumber + " < default占比 " + defaultPercentage + "，分配到default组");
            return "default";
        } else {
            // 随机值大于等于default占比，分配到A组
            Logger.d(TAG, "随机值 " + randomNumber + " >= default占比 " + defaultPercentage + "，分配到A组");
            return "A";
        }
    }
    
    /**
     * 将用户分组结果保存到SharedPreferences
     * @param userGroup 用户分组结果
     */
    private void saveUserGroupToPreferences(String userGroup) {
        // Nothing is saved when context is null; on the first-launch path it has already been set
        // in init.
        if (context != null) {
            SharedPreferences sp = context.getSharedPreferences("local_storage_shared", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sp.edit();
            editor.putString("ab_xms", userGroup);
            editor.apply();
            Logger.d(TAG, "用户分组已保存: " + userGroup);
        }
    }
    
    /**
     * 获取指定名称的组
     * @param abTest ab测试配置
     * @param groupName 组名称
     * @return 指定组的JSON对象，未找到时返回null
     */
    public JSONObject getGroupWithName(JSONObject abTest, String groupName) throws JSONException {
        // Throws JSONException if "content" is missing, for example when parseAbTestContent could
        // not parse the text and returned an empty object.
        JSONArray contentArray = abTest.getJSONArray("content");
        for (int k = 0; k < contentArray.length(); k++) {
            JSONObject group = contentArray.getJSONObject(k);
            // The first group whose name matches is returned; each entry must have a "groupName"
            // string.
            if (group.getString("groupName").equals(groupName)) {
                return group;
            }
        }
        return null;
    }
    
    /**
     * 启动XMS预加载功能
     */
    private void startXms() {
        // 初始化预加载资源
        PrefetchConnect.init(context);
        
        // 创建后台线程
        ExecutorService executor = Executors.newSingleThreadExecutor();
        // The prefetch result is requested off the main thread; the callbacks posted from here do
        // the reporting and release on the UI thread.
        executor.execute(() -> {
            try {
                Logger.d(TAG, "getPrefetchResult start");
                Logger.d(TAG, "开始在后台线程执行getPrefetchResult");
                
                final PrefetchResult prefetchResult = PrefetchConnect.getPrefetchResult(0, 3000L);
                
                // 切换到主线程处理结果
                ThreadUtils.runOnUiThread(() -> {
                    // On success, the events are not sent to JS from this method.
                    if (prefetchResult.isSuccess()) {
                        ReportData.AddReportData("XMS预加载", 1);
                        ParcelFileDescriptor pfd = prefetchResult.getFd();
                        if (pfd != null) {
                            XMSUnpacker unpacker = new XMSUnpacker(context);
                            unpacker.unpackWithFileDescriptorAsync(pfd);
                            PrefetchConnect.release();
                        }
                    } else {
                        int status = prefetchResult.getCode();
                        // Codes 0 and 1 are recorded as 2 so they don't clash with the start (0)
                        // and success (1) statuses; other codes are recorded as they are.
                        if(status == 0 || status == 1){
                            ReportData.AddReportData("XMS预加载", 2);
                        }else{
                            ReportData.AddReportData("XMS预加载", status);
                        }

                        // On failure, the event list is sent to JS at once, including the start
                        // event recorded earlier.
                        ReportData.event2Js();
                        PrefetchConnect.release();

                        // 在主线程中记录调试日志
                        Logger.d(TAG, "getPrefetchResult 失败" + prefetchResult.getCode() + "message:" + prefetchResult.getMessage());
                    }
                });
            } catch (Exception e) {
                // 在后台线程中捕获异常，然后在主线程中处理
                Log.e(TAG, "getPrefetchResult 执行异常: " + e.getMessage(), e);
                
                // 切换到主线程处理异常
                ThreadUtils.runOnUiThread(() -> {
                    Log.e(TAG, "getPrefetchResult 在后台线程执行失败");
                });
            }
        });

        // shutdown lets the already submitted task finish and then ends the thread; it does not
        // cancel the task.
        executor.shutdown();
    }
    
    /**
     * Wraps the parsed array under "content" with the key beside it. If parsing fails, the
     * exception is printed and the object is returned with nothing put in it.
     */
    public JSONObject parseAbTestContent(String abKey, String content) {
        // 以"JS"为tag打印日志
        JSONObject jsonData = new JSONObject();
        try {
            JSONArray abTest = new JSONArray(content);
            jsonData.put("key", abKey);
            jsonData.put("content", abTest);
            Log.d("JS", "ab_key : " + abKey + ", content : " + jsonData.toString());
            return jsonData;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return jsonData;
    }
}
