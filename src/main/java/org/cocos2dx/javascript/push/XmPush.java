/*
 * Bridges the JS game layer to the push SDK through one lazily created instance. JS requests
 * arrive in fromJs as JSON with message "XmPush" and an event name. Each event calls a wrapper
 * around MiPushClient, and query events answer through toJs with the same event name and status 0.
 * initPush must run before any wrapper, because every wrapper passes the context it stores to the
 * SDK. Notification content reaches pushContent from the launch or new intent and from the
 * receiver's click callback, and stays there until JS reads it with getPushContent.
 */
package org.cocos2dx.javascript.push;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.NonNull;

import com.xiaomi.channel.commonutils.logger.LoggerInterface;
import com.xiaomi.mipush.sdk.Logger;
import com.xiaomi.mipush.sdk.MiPushClient;
import com.xiaomi.mipush.sdk.MiPushMessage;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Arrays;
import java.util.List;

import org.cocos2dx.javascript.CySdk;
import org.cocos2dx.javascript.SDKWrapper;
import org.cocos2dx.javascript.service.SDKClass;
import org.json.JSONException;
import org.json.JSONObject;

public class XmPush extends SDKClass {

    @SuppressLint("StaticFieldLeak")
    private Context appActivity = null;
    private static XmPush _instance;
    private static final String TAG = "XmPush";
    private static final String APP_ID = "YOUR_MIPUSH_APP_ID";
    private static final String APP_KEY = "YOUR_MIPUSH_APP_KEY";
    /**
     * Links the request made in getPermission to its answer in onRequestPermissionResult; both
     * must use the same number.
     */
    private static final int PushPermissionCode = 3003;
    /**
     * Starts empty, so getPushContent before any notification answers with an empty string.
     */
    private String pushContent = "";
    /**
     * Creates the instance on first call without synchronization; the receiver and the activity
     * callbacks share it.
     */
    public static XmPush getInstance() {
        if(_instance == null) {
            _instance = new XmPush();
        }

        return _instance;
    }
    private void clearAllNotification(){
        MiPushClient.clearNotification(this.appActivity);
    }
    private void enablePush(boolean enable){
        if(enable){
            MiPushClient.enablePush(this.appActivity);
        }else {
            MiPushClient.disablePush(this.appActivity);
        }
    }
    private List<String> getAllAlias(){
        return MiPushClient.getAllAlias(this.appActivity);
    }
    private List<String> getAllTopic(){
        return MiPushClient.getAllTopic(this.appActivity);
    }
    private List<String> getAllUserAccount(){
        return MiPushClient.getAllUserAccount(this.appActivity);
    }

    private String getRegId() {
       return MiPushClient.getRegId(this.appActivity);
    }

    /**
     * Hours and minutes come straight from the JS keys sh, sm, eh and em with no range check here.
     */
    private void setAcceptTime(int startHour,int startMin,int endHour,int endMin){
        MiPushClient.setAcceptTime(this.appActivity,startHour,startMin,endHour,endMin,null);
    }

    private void setAlias(String alias,boolean isSetAlias){
        if(isSetAlias) {
            MiPushClient.setAlias(this.appActivity,alias,null);
        }else {
            MiPushClient.unsetAlias(this.appActivity,alias,null);
        }
    }

    private void setUserAccount(String account,boolean isSet) {
        if (isSet) {
            MiPushClient.setUserAccount(this.appActivity,account,null);
        } else {
            MiPushClient.unsetUserAccount(this.appActivity,account,null);
        }
    }

    /**
     * Returns true only when the current pid appears in the running process list under the
     * application's main process name. This limits registration to the main process. An empty list
     * gives false.
     */
    private boolean shouldInit(){
        ActivityManager am = ((ActivityManager)this.appActivity.getSystemService(Context.ACTIVITY_SERVICE));
        List<ActivityManager.RunningAppProcessInfo> processInfos = am.getRunningAppProcesses();
        String mainProcessName = this.appActivity.getApplicationInfo().processName;
        int myPid = android.os.Process.myPid();
        for (ActivityManager.RunningAppProcessInfo info : processInfos) {
            if(info.pid == myPid && mainProcessName.equals(info.processName)) {
                return true;
            }
        }
        return false;
    }

    private void subscribeTopic(String topic,boolean isSubscribe){
        if(isSubscribe) {
            MiPushClient.subscribe(this.appActivity,topic,null);
        } else {
            MiPushClient.unsubscribe(this.appActivity,topic,null);
        }
    }

    public void fromJs(JSONObject message) throws JSONException {
        // Messages for other modules are ignored. getString throws JSONException when "message" or
        // "event" is missing, and the exception propagates to the caller.
        if(!TextUtils.equals(message.getString("message"),"XmPush")){
            return;
        }
        String event = message.getString("event");
        JSONObject resultData = new JSONObject();

        // The setters send no reply. Only getRegId, getPushContent and the three getAll events
        // answer here, and requestPushPermission answers inside getPermission. An unknown event
        // does nothing.
        switch (event) {
            case "getRegId":
                // Reads the id cached by the SDK on demand, whereas the receiver pushes it once
                // when registration succeeds.
                resultData.put("regId",getRegId());
                toJs(event,0,resultData);
                break;
            case "setAlias":
                setAlias(message.getString("alias"),message.getBoolean("flag"));
                break;
            case "enablePush":
                enablePush(message.getBoolean("flag"));
                break;
            case "subscribeTopic":
                subscribeTopic(message.getString("topic"),message.getBoolean("flag"));
                break;
            case "setAcceptTime":
               setAcceptTime(message.getInt("sh"),message.getInt("sm"),message.getInt("eh"),message.getInt("em"));
                break;
            case "setUserAccount":
                setUserAccount(message.getString("userAccount"),message.getBoolean("flag"));
                break;
            case "getPushContent":
                resultData.put("pushContent",this.pushContent);
                toJs(event,0,resultData);
                break;
            case "clearAllNotification":
                clearAllNotification();
                break;
            case "getAllAlias":
                List<String> allAlies = getAllAlias();
                // Lists are flattened with commas: aliases [a, b] become "a,b", and an empty list
                // gives "".
                resultData.put("allAlias",String.join(",",allAlies));
                toJs(event,0,resultData);
                break;
            case "getAllTopic":
                List<String> allTopic = getAllTopic();
                resultData.put("allTopic",String.join(",",allTopic));
                toJs(event,0,resultData);
                break;
            case "getAllUserAccount":
                List<String> allUserAccount = getAllUserAccount();
                resultData.put("allUserAccount",String.join(",",allUserAccount));
                toJs(event,0,resultData);
                break;
            case "requestPushPermission":
                // Answers twice: at once from getPermission, and later through
                // onRequestPermissionResult if a request was made.
                getPermission();
        }
    }

    @Override
    public void init(Context appActivity) {
        super.init(appActivity);
        // Reads the intent the activity was started with, so content from a notification that
        // launched the app is captured at startup.
        Intent intent = SDKWrapper.getInstance().getActivity().getIntent();
        Log.i(TAG, "init: getIntent");
        getIntentContent(intent);
    }

    @Override
    public void onNewIntent(Intent intent){
        // Covers intents delivered while the activity is already running, such as a notification
        // tap with the app open.
        super.onNewIntent(intent);
        Log.i(TAG, "onNewIntent: getIntent");
        getIntentContent(intent);
    }

    @Override
    public void onRequestPermissionResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionResult(requestCode, permissions, grantResults);
        Log.d(TAG, "onRequestPermissionResult: "+ Arrays.toString(permissions) + "results:" + Arrays.toString(grantResults));
        // Only the request made by getPermission is handled. Before TIRAMISU no check is done and
        // the result is reported as granted.
        if (requestCode == PushPermissionCode){
            boolean result = true;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
                // An empty grantResults array, which Android delivers when the request is
                // cancelled, counts as denied.
                if (!(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)){
                    Log.d(TAG,"拒绝权限");
                    result = false;
                }
            }
            try {
                JSONObject jsonObject = new JSONObject();
                // Sent under getPermissionResult, separate from the requestPushPermission reply
                // that getPermission already sent.
                jsonObject.put("permission",3);
                jsonObject.put("result",result);
                toJs("getPermissionResult",0,jsonObject);
            }catch (Exception e){
                throw new RuntimeException(e);
            }
        }
    }

    /**
     * Takes the push message the SDK puts under key_message, decodes its content and stores it as
     * pushContent. An intent without that extra, or with a null message, leaves pushContent
     * unchanged.
     */
    public void getIntentContent(Intent intent){
        if (intent.hasExtra("key_message")) {
            MiPushMessage message = (MiPushMessage)intent.getSerializableExtra("key_message");
            if(message != null) {
                String contents = message.getContent();
                try {
                    // Content is URL-decoded as UTF-8: "a%20b+c" becomes "a b c". No content gives "".
                    contents = contents == null ? "" : URLDecoder.decode(contents, "UTF-8");
                } catch (UnsupportedEncodingException e) {
                    throw new RuntimeException(e);
                } catch (IllegalArgumentException e) {
                    // Content that is not URL-encoded, such as "100%", is kept as it came.
                }
                Log.i("XmMessageReceiver", "getIntentContent: " + contents);
                setPushContent(contents);
            }
        }else {
            Log.i("XmMessageReceiver", "initSchemeData: ");
        }
    }

    /**
     * The context is stored first because shouldInit and every later SDK call read it.
     * Registration runs only in the main process, but the logger is installed on every call. It
     * routes SDK logs to Logcat under this class's tag; the throwable in the two-argument log is
     * not printed.
     */
    public void initPush(Context appActivity) {
        this.appActivity = appActivity;
        if (shouldInit()) {
            Log.i(TAG, "init: ");
            Log.i(TAG, "initPush: name1 "+ appActivity.getPackageName() + " name2:" +  this.appActivity.getApplicationInfo().processName);
            MiPushClient.registerPush(appActivity, APP_ID, APP_KEY);
        }
        Logger.setLogger(appActivity, new LoggerInterface() {
            @Override
            public void setTag(String tag) {
                Log.i(TAG, "setTag: " + tag);
            }
            @Override
            public void log(String content) {
                Log.i(TAG, "log1: " + content);
            }
            @Override
            public void log(String content, Throwable t) {
                Log.i(TAG, "log2: " + content);
            }
        });
    }

    public void setPushContent(String content) {
            this.pushContent = content;
    }

    public void getPermission() {
        boolean result = true;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU){
            // From TIRAMISU on, the value returned for the notification permission becomes the
            // reply flag; on older versions the flag stays true.
            result =  SDKWrapper.getInstance().getActivity().checkOwnPermission("android.permission.POST_NOTIFICATIONS", PushPermissionCode);
        }
        try {
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("flag",result);
            // The reply goes out before any permission dialog is answered; the user's choice
            // arrives separately in onRequestPermissionResult.
            toJs("requestPushPermission", 0, jsonObject);
        }catch (Exception e) {
            throw new RuntimeException(e);
        }
        Log.i(TAG, "getPermission: " + result);
    };

    /**
     * Every reply from this class goes through CySdk.native2Js, so JS receives the event name,
     * status code and data together.
     */
    public void toJs(String event, int statusCode, JSONObject data) {
        CySdk.native2Js(event, statusCode, data);
    }
}
