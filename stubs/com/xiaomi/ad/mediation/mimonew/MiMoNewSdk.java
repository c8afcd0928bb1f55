// Stand-in for the MiMo ad mediation SDK (an ad service, not on any registry): init answers
// success on the main thread. Loads don't depend on it, as with the SDK's own cache.
package com.xiaomi.ad.mediation.mimonew;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;

public class MiMoNewSdk {
    public static void init(Context context, String appId, String appKey, MIMOAdSdkConfig config,
                            final IMediationConfigInitListener listener) {
        Log.d("MiMoNewSdk", "init appId " + appId + " debug " + config.debug);
        new Handler(Looper.getMainLooper()).post(listener::onSuccess);
    }
}
