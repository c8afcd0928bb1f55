/*
 * Loads, preloads and displays a single native feed ad through the ad mediation SDK, placing it as
 * an overlay inside a host container and passing load, show, click and close events to one
 * AdListener. Both public entry points initialise the SDK once through AdManager, then either load
 * and render at once or preload and hold the ad until the next show request. The last loaded ad,
 * its overlay container, the preload flag and a click-source flag are shared instance state.
 * setParentContainer must be called before any ad is rendered. Showing, hiding and teardown all
 * act on that same current ad.
 */
package org.cocos2dx.javascript.util;

import android.app.Activity;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.blankj.utilcode.util.SizeUtils;
import com.miui.zeus.mimo.sdk.NativeAdData;
import com.miui.zeus.mimo.sdk.ad.nativead.view.DirectDownloadView;
import com.miui.zeus.mimo.sdk.ad.nativead.view.NativeAdView;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.MMAdImage;
import com.xiaomi.ad.mediation.feedad.MMAdFeed;
import com.xiaomi.ad.mediation.feedad.MMFeedAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xxmddz.mi.R;

import java.util.ArrayList;
import java.util.List;

import org.cocos2dx.javascript.AdManager;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.AdStyle;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.BtnStyle;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.ImageStyle;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.PreloadSelfRenderAdBean;
import org.cocos2dx.javascript.bean.SelfRenderAdBean.SelfRenderAdBean;

/**
 * Singleton, so every caller shares one state: a preload and a direct load overwrite the same
 * current ad and overlay.
 */
public class SelfRenderAdHelper {
    private static final String TAG = SelfRenderAdHelper.class.getSimpleName();
    /**
     * volatile so the double-checked lock in getInstance publishes a fully constructed object to
     * other threads.
     */
    private static volatile SelfRenderAdHelper instance;
    /**
     * Set only when SDK initialisation succeeds. After a failed init it stays false, so the next
     * request tries to initialise again.
     */
    private boolean hasInit = false;
    /**
     * The FrameLayout overlay created by renderAd, held until removeAdContainer detaches it from
     * parentContainer.
     */
    private ViewGroup adContainer;
    private ViewGroup parentContainer;
    /**
     * Most recently loaded ad, from either a preload or a direct load. Each successful load
     * replaces it and destroyAd clears it.
     */
    private MMFeedAd curMMFeedAd;
    private AdListener mListener;
    /**
     * True between a successful preload and the next loadAndShow or destroyAd. While it is true,
     * loadAndShow renders curMMFeedAd instead of requesting a new ad.
     */
    private boolean isFinishPreLoadAd = false;
    /**
     * Set by the image and whole-view touch listeners so that the SDK's following onAdClicked is
     * not also reported as a button click. Reset after each onAdClicked.
     */
    private boolean isImageOrHotAreaClicked = false;
    private PreloadSelfRenderAdBean mPreloadAdBean = new PreloadSelfRenderAdBean();

    private SelfRenderAdHelper() {
    }

    public static SelfRenderAdHelper getInstance() {
        if (instance == null) {
            synchronized (SelfRenderAdHelper.class) {
                if (instance == null) {
                    instance = new SelfRenderAdHelper();
                }
            }
        }
        return instance;
    }

    public void setListener(AdListener mListener) {
        this.mListener = mListener;
    }

    /**
     * On the first call the SDK is initialised asynchronously and loadAndShow runs from the
     * success callback. A failed init is only logged, so the listener hears nothing for that
     * request.
     */
    public void loadAndShowSelfRenderAd(final Activity activity, final SelfRenderAdBean bean) {
        if (!hasInit) {
            AdManager.getInstance().initMiMoNewSdk("YOUR_MIMO_APP_ID", "小米斗地主", new IMediationConfigInitListener() {
                @Override
                public void onSuccess() {
                    hasInit = true;
                    Log.d(TAG, "广告sdk初始化成功");
                    loadAndShow(activity, bean);
                }

                @Override
                public void onFailed(int code) {
                    Log.d(TAG, "广告sdk初始化失败" + code);
                }
            });
        } else {
            loadAndShow(activity, bean);
        }
    }

    /**
     * A pending preload is used here without a new request. The flag is cleared whether or not the
     * ad was rendered, so a preloaded ad goes through this path at most once. The preloaded branch
     * sends no onAdLoaded callback, unlike the fresh-load branch.
     */
    private void loadAndShow(final Activity activity, final SelfRenderAdBean bean) {
        Log.d("JS", "广告预加载结果：" + isFinishPreLoadAd);
        if (isFinishPreLoadAd) {
            updateContent(curMMFeedAd);

            // The flag is set only right after curMMFeedAd is assigned, and destroyAd clears both
            // together. Only a DSP name equal to "mimo" is rendered; any other source is logged
            // and the ad stays in curMMFeedAd.
            if (curMMFeedAd.getDspName().equals("mimo")) {
                renderAd(activity, curMMFeedAd, bean);
            } else {
                Log.w(TAG, "onFeedAdLoaded ad.getDspName() is not mimo");
            }

            isFinishPreLoadAd = false;
        } else {
            // Any overlay from an earlier ad is detached before the new request, so two containers
            // are not stacked in parentContainer.
            removeAdContainer();

            // Requests exactly one ad with a 240 by 240 image size hint. The same config is built
            // in preloadSingleAd.
            MMAdConfig adConfig = new MMAdConfig();
            adConfig.imageWidth = 240;
            adConfig.imageHeight = 240;
            adConfig.adCount = 1;
            adConfig.setFeedActivity(activity);

            MMAdFeed mFeedAd = new MMAdFeed(activity, bean.getAdUnitId());
            mFeedAd.onCreate();
            // Callbacks arrive asynchronously. activity and bean are captured so rendering uses
            // this request's own style settings.
            mFeedAd.load(adConfig, new MMAdFeed.FeedAdListener() {
                @Override
                public void onFeedAdLoadError(MMAdError error) {
                    Log.i(TAG, "onFeedAdLoadError " + error);
                    if (mListener != null) {
                        mListener.onAdLoadError(error);
                    }
                }

                @Override
                public void onFeedAdLoaded(List<MMFeedAd> list) {
                    if (list != null && !list.isEmpty()) {
                        // Only the first element of the list is kept.
                        curMMFeedAd = list.get(0);

                        updateContent(curMMFeedAd);

                        if (curMMFeedAd.getDspName().equals("mimo")) {
                            renderAd(activity, curMMFeedAd, bean);
                        } else {
                            Log.w(TAG, "onFeedAdLoaded ad.getDspName() is not mimo");
                        }

                        // onAdLoaded reports type 0 after rendering is attempted, even when a
                        // non-mimo ad was not rendered.
                        if (mListener != null) {
                            mListener.onAdLoaded(0, bean.getAdUnitId());
                        }
                    } else {
                        Log.i(TAG, "onFeedAdLoaded list is null or empty");
                        if (mListener != null) {
                            // A null or empty list becomes a synthetic MMAdError with code -1, so
                            // listeners see the same error path as a real load failure.
                            mListener.onAdLoadError(new MMAdError(-1, "onFeedAdLoaded list is null or empty", "onFeedAdLoaded list is null or empty"));
                        }
                    }
                }
            });
        }
    }

    /**
     * Preloads an ad for a later loadAndShowSelfRenderAd call. It uses the same one-time
     * asynchronous SDK initialisation as the show path. A failed init is only logged and sends no
     * onPreAdLoaded callback.
     */
    public void preloadNativeAd(final Activity activity, final PreloadSelfRenderAdBean bean) {
        mPreloadAdBean.setAdUnitId(bean.getAdUnitId());

        Log.d("JS", "JS层请求预加载广告：" + bean.getAdUnitId());

        if (!hasInit) {
            AdManager.getInstance().initMiMoNewSdk("YOUR_MIMO_APP_ID", "小米斗地主", new IMediationConfigInitListener() {
                @Override
                public void onSuccess() {
                    hasInit = true;
                    Log.d(TAG, "广告sdk初始化成功");
                    preloadSingleAd(activity, bean);
                }

                @Override
                public void onFailed(int code) {
                    Log.d(TAG, "广告sdk初始化失败" + code);
                }
            });
        } else {
            preloadSingleAd(activity, bean);
        }
    }

    private void preloadSingleAd(final Activity activity, final PreloadSelfRenderAdBean bean) {
        // Starting a preload detaches any overlay on screen, because the new ad will replace
        // curMMFeedAd.
        removeAdContainer();

        MMAdConfig adConfig = new MMAdConfig();
        adConfig.imageWidth = 240;
        adConfig.imageHeight = 240;
        adConfig.adCount = 1;
        adConfig.setFeedActivity(activity);

        MMAdFeed mFeedAd = new MMAdFeed(activity, bean.getAdUnitId());
        mFeedAd.onCreate();
        mFeedAd.load(adConfig, new MMAdFeed.FeedAdListener() {
            @Override
            public void onFeedAdLoadError(MMAdError error) {
                // A failed preload, like an empty result, is reported through onPreAdLoaded with
                // type 1.
                Log.i(TAG, "onFeedAdLoadError " + error);
                if (mListener != null) {
                    mListener.onPreAdLoaded(1, bean.getAdUnitId());
                }
            }

            @Override
            public void onFeedAdLoaded(List<MMFeedAd> list) {
                if (list != null && !list.isEmpty()) {
                    // curMMFeedAd is replaced at once, so destroyAd, showAd and hideAd then check
                    // the new ad rather than any earlier one.
                    curMMFeedAd = list.get(0);

                    updateContent(curMMFeedAd);

                    Log.d("JS", "广告预加载成功：" + bean.getAdUnitId());

                    // The listener is told before the flag is set. A loadAndShowSelfRenderAd
                    // issued synchronously from onPreAdLoaded would still see isFinishPreLoadAd
                    // false and start a fresh load.
                    if (mListener != null) {
                        mListener.onPreAdLoaded(0, bean.getAdUnitId());
                    }
                    //加载成功，预存池标记加载成功
                    isFinishPreLoadAd = true;
                } else {
                    Log.i(TAG, "onFeedAdLoaded list is null or empty");
                    if (mListener != null) {
                        mListener.onPreAdLoaded(1, bean.getAdUnitId());
                    }
                }

            }
        });
    }

    /**
     * Needs both references; if parentContainer was never set, the overlay reference is kept.
     * Clearing adContainer makes showAd and hideAd no-ops until the next render.
     */
    private void removeAdContainer() {
        if (adContainer != null && parentContainer != null) {
            parentContainer.removeView(adContainer);
            adContainer = null;
        }
    }

    /**
     * Only the first non-null container is kept and later calls are ignored, so every ad renders
     * into the same parent for the singleton's lifetime.
     */
    public void setParentContainer(ViewGroup parentContainer) {
        if(this.parentContainer==null)
            this.parentContainer = parentContainer;
    }

    public void showAd() {
        // Visibility changes only while the current ad exists, is valid and has been rendered.
        if (curMMFeedAd != null && curMMFeedAd.isValid() && adContainer != null) {
            adContainer.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Uses GONE, so the hidden overlay takes no layout space. It has the same guards as showAd.
     */
    public void hideAd() {
        if (curMMFeedAd != null && curMMFeedAd.isValid() && adContainer != null) {
            adContainer.setVisibility(View.GONE);
        }
    }

    /**
     * With isForceClose the SDK is told the ad was closed before it is destroyed. The overlay view
     * is left attached; removeAdContainer runs on onAdClosed, onAdError or the next load or
     * preload. Clearing isFinishPreLoadAd keeps loadAndShow from using the destroyed ad.
     */
    public void destroyAd(boolean isForceClose) {
        Log.d("JS", "广告销毁！！");
        if (curMMFeedAd != null) {
            if (isForceClose) {
                curMMFeedAd.notifyAdClosed();
            }
            curMMFeedAd.destroy();
            curMMFeedAd = null;
        }
        isFinishPreLoadAd = false;
    }

    /**
     * Builds the overlay and hands its views to the SDK through registerView. A custom layout is
     * inflated only for ad style 211 or 212 with material type 1 or 2. In every other case
     * registerView receives a null ad view and an empty creative list. parentContainer must
     * already be set, because the overlay is added to it directly.
     */
    private void renderAd(final Activity activity, final MMFeedAd feedAd, SelfRenderAdBean bean) {
        // Without native data nothing is created, and adContainer keeps its previous value.
        if (feedAd.getNativeAdData() == null) {
            return;
        }

        if (feedAd.getNativeAdData() instanceof NativeAdData) {
            NativeAdView nativeAdView = null;

            //广告样式
            AdStyle adStyle = bean.getAdStyle();
            // Style sizes and positions are in dp and converted with SizeUtils.dp2px. The bean
            // must supply all three styles.
            ImageStyle imageStyle = bean.getImageStyle();
            BtnStyle btnStyle = bean.getBtnStyle();

            //最外部覆盖层
            adContainer = new FrameLayout(activity);
            // The overlay is added before its layout params are built. setLayoutParams below
            // replaces the default params from addView.
            parentContainer.addView(adContainer);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(SizeUtils.dp2px(adStyle.getW()), SizeUtils.dp2px(adStyle.getH()));
            // Non-custom ads are centred on the display and then shifted by the offset. Custom ads
            // use X and Y as absolute dp margins from the parent's top left corner.
            if (!adStyle.isCustom()) {
                DisplayMetrics dm = new DisplayMetrics();
                activity.getWindowManager().getDefaultDisplay().getRealMetrics(dm);
                int pWidth = dm.widthPixels;
                int pHeight = dm.heightPixels;
                // Centres the ad box on the full display and then adds the offset. getRealMetrics
                // includes system bar areas. For example, with a 1080-pixel-wide display, SizeUtils.dp2px(W /
                // 2f) of 300 and SizeUtils.dp2px(offsetX) of 0, the left margin is 540 - 300 = 240.
                params.leftMargin = pWidth / 2 - SizeUtils.dp2px(adStyle.getW() / 2f) + SizeUtils.dp2px(adStyle.getOffsetX());
                params.topMargin = pHeight / 2 - SizeUtils.dp2px(adStyle.getH() / 2f) + SizeUtils.dp2px(adStyle.getOffsetY());
            } else {
                params.leftMargin = SizeUtils.dp2px(adStyle.getX());
                params.topMargin = SizeUtils.dp2px(adStyle.getY());
            }

            adContainer.setLayoutParams(params);

            NativeAdData nativeAdData = (NativeAdData) feedAd.getNativeAdData();

            // clickViews stays empty and layoutParams is zero-sized; only creativeViews is filled
            // before registration.
            ArrayList<View> clickViews = new ArrayList<>();
            FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(0, 0);
            List<View> creativeViews = new ArrayList<>();

            Log.i(TAG, "nativeAdData.getAdStyle " + nativeAdData.getAdStyle());
            Log.i(TAG, "nativeAdData.getMaterialType " + nativeAdData.getMaterialType());
            if (nativeAdData.getAdStyle() == 211 || nativeAdData.getAdStyle() == 212) {
                if (nativeAdData.getMaterialType() == 1 || nativeAdData.getMaterialType() == 2) {
                    Log.i(TAG, "renderMimoAd/1");
                    nativeAdView = (NativeAdView) LayoutInflater.from(activity).inflate(R.layout.native_big_pic_ad_view, adContainer, false);
                    // Returning false lets the touch continue to the SDK's own handling. On
                    // ACTION_UP the flag marks the touch, so the resulting onAdClicked is not also
                    // reported as a button click.
                    nativeAdView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                isImageOrHotAreaClicked = true;
                                if (mListener != null) {
                                    Log.i(TAG, "onHotAreaClick");
                                    mListener.onHotAreaClick(feedAd);
                                }
                            }

                            return false;
                        }
                    });

                    //广告事件处理
                    addItemIds(creativeViews, nativeAdView);

                    //图片宽高显示
                    ImageView imageView = nativeAdView.findViewById(R.id.image_view);
                    RelativeLayout imageViewLayout = nativeAdView.findViewById(R.id.image_view_layout);
                    int width, height;
                    // Material size comes in pixels and is converted to dp so it matches the
                    // dp-based image style.
                    width = SizeUtils.px2dp(feedAd.getMaterialWidth());
                    height = SizeUtils.px2dp(feedAd.getMaterialHeight());
                    int w, h, leftMargin, topMargin;
                    w = imageStyle.getW();
                    h = imageStyle.getH();
                    leftMargin = imageStyle.getX();
                    topMargin = imageStyle.getY();
                    // Keeps the material's aspect ratio at the configured width, replacing the
                    // configured height. For example, a 360 by 202 dp material with a style width
                    // of 300 gives h = 202 * 300 / 360 = 168 after integer division. A material
                    // width that converts to 0 dp makes this throw ArithmeticException.
                    h = height * w / width;
                    width = w;

                    setViewStyle(imageViewLayout, leftMargin, topMargin, width, h);

                    // Works like the whole-view listener but reports onImageClick. It also sets
                    // the flag, so the SDK click that follows is not counted as a button click.
                    imageView.setOnTouchListener(new View.OnTouchListener() {
                        @Override
                        public boolean onTouch(View view, MotionEvent event) {
                            if (event.getAction() == MotionEvent.ACTION_UP) {
                                isImageOrHotAreaClicked = true;
                                if (mListener != null) {
                                    Log.i(TAG, "onImageClick");
                                    mListener.onImageClick(feedAd);
                                }
                            }
                            return false;
                        }
                    });

                    DirectDownloadView btnView = nativeAdView.findViewById(R.id.button);
                    // Any colour value other than exactly "yellow", including a different case,
                    // selects the blue background.
                    btnView.setBackgroundRes(btnStyle.getColor().equals("yellow") ? R.drawable.btn_bg_yellow : R.drawable.btn_bg_blue);
                    setViewStyle(btnView, btnStyle.getX(), btnStyle.getY(), btnStyle.getW(), btnStyle.getH());

                    // The image view is registered as a creative view after the five views added
                    // by addItemIds.
                    creativeViews.add(nativeAdView.findViewById(R.id.image_view));
                }
            }

            //注册广告
            feedAd.registerView(activity, adContainer, nativeAdView, creativeViews, clickViews, layoutParams, new MMFeedAd.FeedAdInteractionListener() {
                @Override
                public void onAdClicked(MMFeedAd mmFeedAd) {
                    // A click already reported as an image or hot-area click is not reported again
                    // as a button click. The flag is cleared on every call, so the next click
                    // starts fresh.
                    if (mListener != null && !isImageOrHotAreaClicked) {
                        Log.i(TAG, "onBtnClick");
                        mListener.onBtnClick(mmFeedAd);
                    }
                    isImageOrHotAreaClicked = false;
                }

                @Override
                public void onAdShown(MMFeedAd mmFeedAd) {
                    Log.i(TAG, "onAdShown");
                    if (mListener != null) {
                        mListener.onAdShown(mmFeedAd);
                    }
                }

                @Override
                public void onAdClosed(MMFeedAd mmFeedAd) {
                    Log.i(TAG, "onAdClosed");
                    if (mListener != null) {
                        mListener.onAdClose(mmFeedAd);
                    }
                    // The overlay is detached after the listener is notified. curMMFeedAd itself
                    // is not destroyed here.
                    removeAdContainer();
                }

                @Override
                public void onAdError(MMFeedAd mmFeedAd, MMAdError mmAdError) {
                    Log.i(TAG, "onAdError " + mmAdError);
                    if (mListener != null) {
                        mListener.onAdShowError(mmFeedAd, mmAdError);
                    }
                    removeAdContainer();
                }
            }, null);
        }
    }

    /**
     * Width, height and margins are given in dp. Width and height are written into the view's
     * current params, which must be non-null. Margins and setLayoutParams apply only when those
     * params are MarginLayoutParams.
     */
    private void setViewStyle(View view, int leftMargin, int topMargin, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = SizeUtils.dp2px(width);
        params.height = SizeUtils.dp2px(height);
        if (params instanceof ViewGroup.MarginLayoutParams) {
            ((ViewGroup.MarginLayoutParams) params).setMargins(SizeUtils.dp2px(leftMargin), SizeUtils.dp2px(topMargin), 0, 0);
            view.setLayoutParams(params);
        }
    }

    /**
     * Adds the close button, logo, title, action button and six-elements view from the inflated
     * layout to the creative list. findViewById returns null for an id absent from the layout, and
     * that null would be added as is.
     */
    private void addItemIds(List<View> creativeViews, NativeAdView nativeAdView) {
        creativeViews.add(nativeAdView.findViewById(R.id.close_btn));
        creativeViews.add(nativeAdView.findViewById(R.id.ad_logo));
        creativeViews.add(nativeAdView.findViewById(R.id.native_title));
        creativeViews.add(nativeAdView.findViewById(R.id.button));
        creativeViews.add(nativeAdView.findViewById(R.id.native_six_elements));
    }

    /**
     * Only builds and logs a text description of the ad; nothing is returned or stored. Group
     * image URLs are joined with ", ", so two images give "url1, url2".
     */
    private void updateContent(MMFeedAd mFeedAd) {
        String imgUrlsStr = "";
        if (mFeedAd.getImageList() != null && mFeedAd.getImageList().size() > 0) {
            for (int i = 0; i < mFeedAd.getImageList().size(); i++) {
                if (i == 0) {
                    imgUrlsStr = mFeedAd.getImageList().get(i).getUrl();
                } else {
                    imgUrlsStr = imgUrlsStr + ", " + mFeedAd.getImageList().get(i).getUrl();
                }
            }
        }
        // getImageUrl already ends each URL with a newline, so no separator is appended after the
        // main image entry. With no images, the next label continues on the same line.
        StringBuilder sb = new StringBuilder()
                .append("广告标题:").append(mFeedAd.getTitle()).append("\n")
                .append("广告描述:").append(mFeedAd.getDescription()).append("\n")
                .append("广告主图:").append(getImageUrl(mFeedAd))
                .append("广告标识(联盟logo):").append(mFeedAd.getBrand()).append("\n")
                .append("应用包名:").append(mFeedAd.getPackageName()).append("\n")
                .append("广告样式:").append(mFeedAd.getAdStyle()).append("\n")
                .append("广告素材宽:").append(mFeedAd.getMaterialWidth()).append("\n")
                .append("广告素材高:").append(mFeedAd.getMaterialHeight()).append("\n")
                .append("广告是否有效:").append(mFeedAd.isValid()).append("\n")
                .append("应用横向(仅米盟):").append(mFeedAd.getAssetOrientation()).append("\n")
                .append("图片组图地址:").append(imgUrlsStr).append("\n")
                .append("视频地址:").append(mFeedAd.getVideoUrl()).append("\n")
                .append("视频时长:").append(mFeedAd.getVideoDuration()).append("\n")
                .append("操作按钮文案:").append(mFeedAd.getCTAText()).append("\n")
                .append("广告图标:").append(mFeedAd.getIcon() != null ? mFeedAd.getIcon().getUrl() : " ").append("\n")
                .append("广告类别:").append(mFeedAd.getPatternType() + " " + getAdStyleName(mFeedAd.getPatternType())).append("\n")
                .append("广告类型:").append(getInteractType(mFeedAd.getInteractionType())).append("\n")
                .append("应用名称:").append(TextUtils.isEmpty(mFeedAd.getAppName()) ? "" : mFeedAd.getAppName()).append("\n")
                .append("应用版本号:").append(TextUtils.isEmpty(mFeedAd.getAppVersion()) ? "" : mFeedAd.getAppVersion()).append("\n")
                .append("应用详情:").append(TextUtils.isEmpty(mFeedAd.getIntroductionUrl()) ? "" : mFeedAd.getIntroductionUrl()).append("\n")
                .append("应用开发者:").append(TextUtils.isEmpty(mFeedAd.getDeveloperName()) ? "" : mFeedAd.getDeveloperName()).append("\n")
                .append("应用权限链接:").append(TextUtils.isEmpty(mFeedAd.getPermissionUrl()) ? "" : mFeedAd.getPermissionUrl()).append("\n")
                .append("隐私政策链接:").append(TextUtils.isEmpty(mFeedAd.getPrivacyUrl()) ? "" : mFeedAd.getPrivacyUrl()).append("\n");

        String info = sb.toString();
        Log.d(TAG, info);
    }

    /**
     * Pattern type 1, 2, and 3 or 4 each map to their own label. Any other value keeps the default
     * label.
     */
    private String getAdStyleName(int patternType) {
        String str = "未知";
        if (patternType == 1) {
            str = "大图";
        } else if (patternType == 2) {
            str = "小图";
        } else if (patternType == 4 || patternType == 3) {
            str = "组图";
        }
        return str;
    }

    /**
     * Returns an empty string for a null image list; otherwise each URL followed by a newline.
     */
    private String getImageUrl(MMFeedAd mFeedAd) {
        StringBuilder sb = new StringBuilder();
        if (mFeedAd.getImageList() == null) {
            return sb.toString();
        }
        for (MMAdImage image : mFeedAd.getImageList()) {
            sb.append(image.getUrl() + "\n");
        }

        return sb.toString();
    }

    /**
     * Maps the SDK interaction type to a readable name for the log. Unlisted values give
     * "unknown".
     */
    private String getInteractType(int type) {
        String str = "unknown";
        switch (type) {
            case 2:
                str = "webpage";
                break;
            case 1:
                str = "download";
                break;
            case 4:
                str = "makecall";
                break;
            case 3:
                str = "deeplink";
                break;
            default:
                break;
        }
        return str;
    }

    public MMFeedAd getCurMMFeedAd() {
        return curMMFeedAd;
    }

    /**
     * Type 0 means success in onAdLoaded and onPreAdLoaded. onPreAdLoaded uses 1 for both a load
     * error and an empty result. The show, close, click and show-error callbacks come from the
     * interaction listener given to registerView.
     */
    public interface AdListener {
        void onAdLoadError(MMAdError error);

        void onAdLoaded(Number type, String adUnitId);

        void onPreAdLoaded(Number type, String adUnitId);

        void onAdShown(MMFeedAd mmFeedAd);

        void onAdClose(MMFeedAd mmFeedAd);

        void onBtnClick(MMFeedAd mmFeedAd);

        void onHotAreaClick(MMFeedAd mmFeedAd);

        void onImageClick(MMFeedAd mmFeedAd);

        void onAdShowError(MMFeedAd mmFeedAd, MMAdError mmAdError);
    }
}
