package org.cocos2dx.javascript;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.widget.FrameLayout;

import com.xiaomi.uninstallreloginsdk.UninstallReLoginManager;

import org.cocos2dx.javascript.Manager.TemplateAdManager;
import org.cocos2dx.javascript.bi.BIManager;
import org.cocos2dx.javascript.quickAd.QuickAd;
import org.cocos2dx.javascript.util.ConstDefines;
import org.cocos2dx.javascript.util.SelfRenderAdHelper;
import org.cocos2dx.javascript.xms.XMSManager;
import org.cocos2dx.lib.Cocos2dxActivity;
import org.json.JSONObject;

/**
 * The game's activity: it starts the bridge and the SDKs, lays the ad layers over the engine's
 * frame layout, and carries the game state that JS reports (over time, active exit, hap hook).
 */
public class AppActivity extends Cocos2dxActivity {
    private static final String TAG = "AppActivity";
    private static final String LOCAL_STORAGE = "local_storage_shared";

    private boolean isOverTime = false;
    private boolean isActiveExitGame = false;
    private boolean hapHookOpen = false;
    /** The multi-slot template ad pool: one container per slot laid over the frame layout. */
    private final TemplateAdManager templateAdManager = new TemplateAdManager();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        DisplayMetrics real = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getRealMetrics(real);
        ConstDefines.deviceRealWidth = real.widthPixels;
        ConstDefines.deviceRealHeight = real.heightPixels;

        CySdk.init(this);
        CySdk.getInstance().initSchemeData(getIntent());
        initLaunchRefer();
        SDKWrapper.getInstance().init(this);
        BIManager.init(getApplication());
        UninstallReLoginManager.INSTANCE.init(getApplication());
        XMSManager.getInstance().init(this);

        AdManager.getInstance().initBannerAdView(mFrameLayout, this);
        AdManager.getInstance().initTemplateAdViewOrignal(this, mFrameLayout, this);
        SelfRenderAdHelper.getInstance().setParentContainer(mFrameLayout);
    }

    /** The layer that holds the game and the ad views. */
    public FrameLayout getAppFrameLayout() {
        return mFrameLayout;
    }

    public TemplateAdManager getTemplateAdManager() {
        return templateAdManager;
    }

    /**
     * Reports who installed and who launched the app on the first launch; once the referrer is
     * handled, later launches report the stored one, blank after JS has sent clearLocalRefeer.
     */
    private void initLaunchRefer() {
        SharedPreferences settings = getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
        if ("1".equals(settings.getString("isHandledRefeer", ""))) {
            CySdk.getInstance().setLaunchRefer(settings.getString("installInfo", ""), settings.getString("launchInfo", ""),
                    "", false, settings.getString("install_package_name", ""));
            return;
        }
        String installer = null;
        try {
            installer = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                    ? getPackageManager().getInstallSourceInfo(getPackageName()).getInstallingPackageName()
                    : getPackageManager().getInstallerPackageName(getPackageName());
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "initLaunchRefer: " + e);
        }
        Uri referrer = getReferrer();
        String launchInfo = referrer == null ? "" : referrer.toString();
        installer = installer == null ? "" : installer;
        CySdk.getInstance().setLaunchRefer(installer, launchInfo, "", false, installer);
    }

    /** Wi-Fi signal level, 0 (none) to 4. */
    public int getWifiSignalStrength() {
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        return WifiManager.calculateSignalLevel(wifiManager.getConnectionInfo().getRssi(), 5);
    }

    /** Cellular signal level, 0 (none) to 4. */
    public int getCellularSignalStrength() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        SignalStrength signalStrength = telephonyManager.getSignalStrength();
        return signalStrength == null ? 0 : signalStrength.getLevel();
    }

    /**
     * Called when the user confirms leaving through the exit dialog: a leave while the game is over
     * time, not started by the game's own exit, is counted in ExitGameCount (sent to JS as
     * overTimeCount).
     */
    public void checkUserExitGame() {
        if (isOverTime && !isActiveExitGame) {
            SharedPreferences settings = getSharedPreferences(LOCAL_STORAGE, Context.MODE_PRIVATE);
            settings.edit().putInt("ExitGameCount", settings.getInt("ExitGameCount", 0) + 1).commit();
        }
    }

    public void changeIsOverTime(JSONObject json) {
        isOverTime = json.optBoolean("isOverTime");
    }

    public void changeIsAtiveExitGame(JSONObject json) {
        isActiveExitGame = json.optBoolean("isAtiveExitGame");
    }

    public void changeHapHookStatus(String status) {
        hapHookOpen = "ON".equals(status);
    }

    /**
     * Lets a tester set the launch data that decides custom ads, with the keys getLauncherData
     * answers: install_ref, launch_ref, from_launch_ref, install_package_name and closeCustomAd.
     */
    public void setCustomAdTestParams(JSONObject json) {
        CySdk.getInstance().setLaunchRefer(json.optString("install_ref"), json.optString("launch_ref"),
                json.optString("from_launch_ref"), json.optBoolean("closeCustomAd"), json.optString("install_package_name"));
    }

    /** True when the permission is granted; otherwise asks for it and answers false. */
    public boolean checkOwnPermission(String permission, int requestCode) {
        if (checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return true;
        }
        requestPermissions(new String[]{permission}, requestCode);
        return false;
    }

    /** With the hap hook on, hap links outside the white list go to JS (onHapHook) instead. */
    @Override
    public void startActivity(Intent intent, Bundle options) {
        Uri data = intent.getData();
        String link = data == null ? "" : data.toString();
        if (hapHookOpen && (link.startsWith("hap://") || link.startsWith("https://hapjs.org/"))) {
            boolean allowed = false;
            for (String white : ConstDefines.hapHookWhiteList) {
                allowed |= link.contains(white);
            }
            if (!allowed) {
                CySdk.getInstance().hapHookCallback("startActivity", link);
                return;
            }
        }
        super.startActivity(intent, options);
    }

    /** The back key opens the exit dialog while JS leaves it on (changeBackSwitch). */
    @Override
    public void onBackPressed() {
        if (CySdk.getInstance().getBackSwitch()) {
            CySdk.getInstance().onExitGame();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        CySdk.getInstance().initSchemeData(intent);
        SDKWrapper.getInstance().onNewIntent(intent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        SDKWrapper.getInstance().onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        SDKWrapper.getInstance().onRequestPermissionResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onDestroy() {
        QuickAd.getInstance().destory();
        super.onDestroy();
    }
}
