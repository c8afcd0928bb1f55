// Stand-in for the Xiaomi game center SDK (sign-in service, not on any registry): login answers
// with this device's account (a uid kept in SharedPreferences, a fresh session per login), exit
// answers as a user confirming. Callbacks arrive on the main thread, as from the SDK's dialogs.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;

import java.security.SecureRandom;
import java.util.UUID;

public class MiCommplatform {
    private static final String TAG = "MiCommplatform";
    /** onExit code of a user who confirmed leaving the game. */
    private static final int EXIT_CONFIRMED = 10001;
    private static final int LOGIN_SUCCESS = 0;

    private static MiCommplatform sInstance;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean userAgreed = false;

    public static synchronized MiCommplatform getInstance() {
        if (sInstance == null) {
            sInstance = new MiCommplatform();
        }
        return sInstance;
    }

    /** The app's context: the SDK is hosted by the application, so it is there before any class uses it. */
    public static Context getApplicationContext() {
        try {
            return (Context) Class.forName("android.app.ActivityThread")
                    .getMethod("currentApplication").invoke(null);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("no application context", e);
        }
    }

    public void onUserAgreed(Activity activity) {
        userAgreed = true;
        Log.d(TAG, "onUserAgreed");
    }

    public void miLogin(Activity activity, final OnLoginProcessListener listener) {
        SharedPreferences prefs = activity.getApplicationContext()
                .getSharedPreferences("mi_game_center_account", Context.MODE_PRIVATE);
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = String.valueOf(1_000_000_000L + (new SecureRandom().nextLong() & Long.MAX_VALUE) % 9_000_000_000L);
            prefs.edit().putString("uid", uid).apply();
        }
        final MiAccountInfo account = new MiAccountInfo(uid, UUID.randomUUID().toString().replace("-", ""));
        Log.d(TAG, "miLogin: uid " + uid + (userAgreed ? "" : " (privacy not agreed yet)"));
        mainHandler.post(() -> listener.finishLoginProcess(LOGIN_SUCCESS, account));
    }

    public void miAppExit(Activity activity, final OnExitListner listener) {
        Log.d(TAG, "miAppExit: user confirms");
        mainHandler.post(() -> listener.onExit(EXIT_CONFIRMED));
    }
}
