package org.cocos2dx.javascript.service;

import android.content.Context;
import android.content.Intent;

/**
 * Base of the SDK plug-ins that SDKWrapper registers: it keeps the context given to init and
 * receives the activity callbacks that SDKWrapper forwards.
 */
public class SDKClass {
    private Context mainActive = null;

    public Context getContext() {
        return mainActive;
    }

    public void init(Context context) {
        this.mainActive = context;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onNewIntent(Intent intent) {
    }

    public void onRequestPermissionResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
