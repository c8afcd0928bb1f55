package org.cocos2dx.javascript;

import android.content.Intent;

import org.cocos2dx.javascript.push.XmPush;
import org.cocos2dx.javascript.service.SDKClass;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the game activity and the SDK plug-ins (AiPhoto and the XmPush singleton), and forwards
 * the activity's results, new intents and permission answers to each of them.
 */
public class SDKWrapper {
    private static final SDKWrapper mInstance = new SDKWrapper();
    private AppActivity mActivity = null;
    private final List<SDKClass> sdkClasses = new ArrayList<>();

    public static SDKWrapper getInstance() {
        return mInstance;
    }

    public AppActivity getActivity() {
        return mActivity;
    }

    /** The activity is stored before the plug-ins start: XmPush.init reads its launch intent. */
    public void init(AppActivity activity) {
        this.mActivity = activity;
        sdkClasses.clear();
        sdkClasses.add(new AiPhoto());
        sdkClasses.add(XmPush.getInstance());
        for (SDKClass sdk : sdkClasses) {
            sdk.init(activity);
        }
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (SDKClass sdk : sdkClasses) {
            sdk.onActivityResult(requestCode, resultCode, data);
        }
    }

    public void onNewIntent(Intent intent) {
        for (SDKClass sdk : sdkClasses) {
            sdk.onNewIntent(intent);
        }
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        for (SDKClass sdk : sdkClasses) {
            sdk.onRequestPermissionResult(requestCode, permissions, grantResults);
        }
    }
}
