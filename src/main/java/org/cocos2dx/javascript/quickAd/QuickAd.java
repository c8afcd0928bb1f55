/*
 * Wraps one reward video ad from the QuickAds SDK behind a lazily created singleton, and reports
 * every ad event to the JavaScript side through CySdk.native2Js as a JSON payload tagged
 * "quickAd". init must run first, since it stores the activity that showing needs and starts the
 * SDK with the user id and oaid. load attaches fresh load and show callbacks and requests an ad.
 * show either plays an ad that is already loaded or calls load with isShow set, so onLoad plays
 * it. The callbacks share the loaded flag and adData with show.
 */
package org.cocos2dx.javascript.quickAd;

import android.app.Activity;
import android.util.Log;

import androidx.annotation.NonNull;

import com.cy.ads.basic.callback.AdsLoadCallback;
import com.cy.ads.basic.callback.AdsShowCallback;
import com.cy.ads.basic.callback.MediaCallback;
import com.cy.ads.basic.callback.QuickAdsSDK;
import com.cy.ads.basic.network.model.InitialParams;
import com.cy.ads.basic.result.ads.reward.RewardVideoAd;

import org.cocos2dx.javascript.CySdk;
import org.json.JSONException;
import org.json.JSONObject;

public class QuickAd {
     private String TAG = "QuickAd";
    /**
     * Created by the first getInstance call and reused afterwards.
     */
    private static QuickAd instance  = null;
  private RewardVideoAd quickRewardAd = null;

  private QuickAdData adData = null;

  /**
   * Set in onLoad and cleared by onReward, the show failure callback and destory, so show knows
   * whether to play or load first.
   */
  private boolean loaded = false;
  /**
   * Stays null until init runs; while null, neither show nor an automatic show after loading plays
   * anything.
   */
  private Activity mainAct = null;
  public static QuickAd getInstance(){
        if (instance  == null)
            instance  = new QuickAd();
        return instance;
  }

  /**
   * Destroys the ad once load has created it; the next show loads a new one.
   */
  public void destory(){
      if(quickRewardAd != null)
          quickRewardAd.destroy();
      loaded = false;
  }

  public void init(Activity act,String user_id,String oaid) {
    mainAct = act;
    Log.d(TAG, "userId:" + user_id + ",oaid:" + oaid);
    InitialParams initialParams= new InitialParams("YOUR_APP_ID", "YOUR_APP_KEY");
    initialParams.setCallback((status, msg) -> Log.d(TAG, "init/callback:" + status + ", " + msg));
    initialParams.setUserId(user_id);
    initialParams.setOaid(oaid);
    initialParams.setAllowUserPrivacy(true);
    // The SDK is started and its privacy setup run on the Application context rather than on the
    // activity.
    QuickAdsSDK.INSTANCE.init(act.getApplication(), initialParams);
    QuickAdsSDK.INSTANCE.initPrivacy(act.getApplication());
  }

  // 获取广告
  public void load(final int id,boolean isShow) {
    // The ad object is made once and reused by later loads.
    if (quickRewardAd == null) // 激励视频对象
      quickRewardAd = new RewardVideoAd();

    // Each load builds new callbacks and replaces the old ones at setCallback, so the isShow seen
    // by onLoad is the one from the latest call.
    final MediaCallback mediaCallback = new MediaCallback();
    mediaCallback.setAdsLoadCallback(new AdsLoadCallback() { // 加载回调
      @Override
      public void onLoad(@NonNull JSONObject jsonObject) {
        String ad_id = jsonObject.optString("ad_id");
        String bid_id = jsonObject.optString("bid_id");
        // optDouble gives NaN when the key is missing, which becomes the string "NaN"; a price of
        // 1.5 becomes "1.5".
        double bid_price = jsonObject.optDouble("bid_price");
        // Replaced on every successful load; the show callbacks read the latest ad from here.
        adData = new QuickAdData(ad_id,bid_id, String.valueOf(bid_price));
        Log.d(TAG, "AD_load/onLoad:" + ad_id + ", " + bid_id + ", " + bid_price);
        loaded = true;
        JSONObject obj = new JSONObject();
        try {
          obj.put("ad_id", adData.ad_id);
          obj.put("bid", adData.bid_id);
          obj.put("price", adData.bid_price);
          obj.put("object", "quickAd");
        } catch (JSONException e) {
          // JSON errors are rethrown unchecked rather than skipping the event.
          throw new RuntimeException(e);
        }
        CySdk.native2Js("onLoad",0,obj);
        // True only when the load came from show, so the ad plays as soon as it is ready.
        if(isShow){
          if (mainAct != null)
            quickRewardAd.show(mainAct);
        }
      }

      @Override
      public void onFailed(int code, @NonNull String message) {
        Log.d(TAG, "load fail:" + code + ",msg:" + message);
        // No ad fields are sent here because nothing was loaded.
        JSONObject obj = new JSONObject();
        try {
          obj.put("object", "quickAd");
          obj.put("errorMsg", message);

        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
        CySdk.native2Js("onError",0,obj);
          }
    });

    mediaCallback.setAdsShowCallback(new AdsShowCallback() {  // 展示回调
      @Override public void onShow() {
        JSONObject obj = new JSONObject();
        try {
          obj.put("ad_id", adData.ad_id);
          obj.put("bid", adData.bid_id);
          obj.put("price", adData.bid_price);
          obj.put("object", "quickAd");
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
        CySdk.native2Js("onShow",0,obj);
            }
      @Override public void onClick() {
        Log.d(TAG, "onClick:");
      }

      // A finished reward is reported to JavaScript as "onClose", with status carrying the verify
      // flag.
      @Override public void onReward(boolean isVerify) {
        Log.d(TAG, "onReward:" + isVerify);
        JSONObject obj = new JSONObject();
        try {
          obj.put("ad_id", adData.ad_id);
          obj.put("bid", adData.bid_id);
          obj.put("price", adData.bid_price);
          obj.put("object", "quickAd");
          obj.put("status", isVerify);
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
        CySdk.native2Js("onClose",0,obj);
        // Clearing the flag makes the next show load a new ad instead of replaying this one.
        loaded = false;
      }

      @Override public void onFinish() {
        Log.d(TAG, "onFinish:");
      }

      @Override public void onFailed(@NonNull String message) {
        Log.d(TAG, "show fail:msg:" + message);
        JSONObject obj = new JSONObject();
        try {
          obj.put("ad_id", adData.ad_id);
          obj.put("bid", adData.bid_id);
          obj.put("price", adData.bid_price);
          obj.put("object", "quickAd");
          obj.put("errorMsg", message);
        } catch (JSONException e) {
          throw new RuntimeException(e);
        }
        CySdk.native2Js("onError",0,obj);
        loaded = false;
      }
    });
    quickRewardAd.setCallback(mediaCallback); // 设置回调监听
    quickRewardAd.load(id, 1);
  }
  public void show(final int id){
    // Plays at once only when an ad object exists and its last load succeeded; otherwise it loads
    // and plays on arrival.
    if(quickRewardAd != null && loaded == true){
      if (mainAct != null)
        quickRewardAd.show(mainAct);
    }
    else
      load(id,true);
  }

}
