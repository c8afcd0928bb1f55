// Stand-in for the MiMo ad SDK's init callback (see mimonew.MiMoNewSdk).
package com.xiaomi.ad.mediation.internal.config;

public interface IMediationConfigInitListener {
    void onSuccess();

    void onFailed(int code);
}
