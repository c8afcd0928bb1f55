/*
 * Singleton bridge between the game's JS layer and the mediation ad SDK, covering reward video,
 * banner and native template ads. Each format runs init, load, show and destroy. initMiMoNewSdk
 * starts the SDK once, and the load methods keep the first returned ad in rewardVideoAd, mBannerAd
 * or templateAd. The show listeners turn each SDK callback into a JSON payload passed to
 * CySdk.native2Js with an event name and a status, and the destroy methods release the ad. Banner
 * and template calls need initBannerAdView and initTemplateAdViewOrignal first, since those store
 * the root layouts the later calls search. Template placement goes from a JS style through
 * getLayoutParams, which maps design units to pixels and records them in the show* fields, to
 * applyLayoutAfterShow, which reads those fields after the ad renders to re-anchor, re-clip and
 * scale it.
 */
package org.cocos2dx.javascript;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import androidx.lifecycle.MutableLiveData;

import com.xiaomi.ad.common.util.MLog;
import com.xiaomi.ad.mediation.MMAdConfig;
import com.xiaomi.ad.mediation.MMAdError;
import com.xiaomi.ad.mediation.bannermimo.MMAdBanner;
import com.xiaomi.ad.mediation.bannermimo.MMBannerAd;
import com.xiaomi.ad.mediation.internal.config.IMediationConfigInitListener;
import com.xiaomi.ad.mediation.mimonew.MIMOAdSdkConfig;
import com.xiaomi.ad.mediation.mimonew.MiMoNewSdk;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdReward;
import com.xiaomi.ad.mediation.rewardvideoad.MMAdRewardVideo;
import com.xiaomi.ad.mediation.rewardvideoad.MMRewardVideoAd;
import com.xiaomi.ad.mediation.template.MMAdTemplate;
import com.xiaomi.ad.mediation.template.MMTemplateAd;
import com.xiaomi.gamecenter.sdk.MiCommplatform;
import com.xxmddz.mi.R;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Optional;

import org.cocos2dx.javascript.struct.TemplateAdContainer;
import org.cocos2dx.javascript.util.ConstDefines;
import org.json.JSONException;
import org.json.JSONObject;

public class AdManager {
    // native 内容缩放时距容器边缘保留的像素
    private static final float NATIVE_FIT_EDGE_PADDING_PX = 28.0F;
    // native 内容最多占容器的比例
    private static final float NATIVE_FIT_MAX_FILL = 0.95F;
    /**
     * Unit id from the last loadVideoAd call. Every video payload echoes it as adUnitId, including
     * the load and show callbacks, so a second load before a show changes the id those callbacks
     * report.
     */
    private String rewardVideoAdUnitId = "";
    private String rewardVideoAdId = "";
    /**
     * Reward video ad stored by the load callback when it is non-null. showVideoAd and
     * destroyVideoAd dereference it, so a successful load must come first. destroyVideoAd sets it
     * back to null after sending onDestroy.
     */
    private MMRewardVideoAd rewardVideoAd = null;
    private static final String TAG = "JS";
    /**
     * Set to true only inside the SDK init success callback. While it is true, initMiMoNewSdk
     * skips the SDK and reports success at once. A failed init leaves it false, so a later call
     * starts a new init.
     */
    private boolean hasInit = false;
    /**
     * Created eagerly during class initialization. That also evaluates the base template size
     * fields below, so the application context from MiCommplatform must already be available when
     * the class is first touched.
     */
    private static final AdManager instance = new AdManager();
    /**
     * Banner kept from the last successful load, as the first ad of the returned list.
     * loadBannerAd calls destroyBanner before every request, which destroys and nulls this field,
     * so at most one banner is held here at a time.
     */
    private MMBannerAd mBannerAd;
    /**
     * Activity passed to CommonUtils.scaleCocos2Native for unit conversion and to every
     * TemplateAdContainer mask call. It is set by initTemplateAdViewOrignal, and showTemplateAd
     * sets it only while it is still null.
     */
    private AppActivity appMainActivity = null;
    private AppActivity appActivity = null;
    private Context mContext = null;
    /**
     * Root given to initBannerAdView. loadBannerAd, showBannerAd, updateBannerAdBG and
     * destroyBanner look up view_ad_container inside it without a null check, so initBannerAdView
     * must run before any of them.
     */
    private FrameLayout adFrameLayout;
    /**
     * Root given to initTemplateAdViewOrignal. loadTemplateAd finds the template container inside
     * it. Its laid-out size is the reference area for template placement, and the device size is
     * used in its place while that size is still 0.
     */
    private FrameLayout adFrameLayoutOrignal;

    /**
     * Template container resolved by loadTemplateAd. The SDK renders the ad as its first child,
     * and the layout code moves, resizes and clips this view. Most template methods return early
     * when it is null, but destroyTemplateAd and the onChangeVisible payload read its tag
     * directly.
     */
    public ViewGroup templateContainer;
    /**
     * Backdrop drawn behind the banner. updateBannerAdBG copies the banner container's measured
     * size and screen position onto it, and the banner listener then sets its visibility from the
     * dspName in the JS style.
     */
    public FrameLayout imageBannerBg;

    /**
     * Backdrop drawn behind the template ad, found in the inflated template layout. Its visibility
     * follows the ad's DSP name on show. Dismissal, hiding and destroy set it to GONE.
     */
    public FrameLayout imageBg;

    private ArrayList<FrameLayout> adTemplateFrameLayoutArray = new ArrayList<>();
    private ArrayList<ViewGroup> templateContainerArray = new ArrayList<>();
    /**
     * Unit id from the last loadBannerAd call. It is set before the request starts, so the load,
     * click, show and dismiss payloads echo it as adUnitId.
     */
    private String bannerAdUnit = "";
    // 初始化广告后是否展示模板广告
    private boolean isShowAfterInitAd = true;
    
    /**
     * Unit id from the last loadTemplateAd call. It is sent as adUnitId in the template load,
     * show, click, close, destroy and visibility payloads.
     */
    public String adUnitId = "";
    
    /**
     * The four show* fields hold the last template placement in pixels, top-left origin, inside
     * the reference area. getLayoutParams writes them when asked to record. applyLayoutAfterShow
     * overwrites them with its final clamped values, and the 50 ms relock and the mask overlays
     * read them.
     */
    private int showXLocation = 0;
    private int showYLocation = 0;
    private int showAdWidth = 0;
    private int showAdHeight = 0;
    private int showOffsetX = 0;  // X轴偏移量（向右）
    private int showOffsetY = 0;  // Y轴偏移量（向上，Cocos2d坐标系）
    private int mRefWidth = 0;     // 参考区宽（调用 getLayoutParams 时记录）
    private int mRefHeight = 0;    // 参考区高（调用 getLayoutParams 时记录）
    // native 内容缩放后补做重排的次数，最多一次
    private int mNativeFitRelayoutPass = 0;
    private int defaultTemplateWidth = 382;
    private int defaultTemplateHeight = 287;
    /** 382dp / 287dp 换算成像素的基准宽高 */
    private int baseTemplateWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 382.0F,
            MiCommplatform.getApplicationContext().getResources().getDisplayMetrics());
    /**
     * Both base sizes are converted from dp with the application display metrics when the
     * singleton is built. getLayoutParams uses them as the default width and height when the style
     * gives no usable w or h. loadTemplateAd rewrites the width with the same conversion.
     */
    private int baseTemplateHeigth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 287.0F,
            MiCommplatform.getApplicationContext().getResources().getDisplayMetrics());
    /**
     * Current template ad, written with setValue by the load callback and cleared by
     * destroyTemplateAd. MutableLiveData.setValue throws when called off the main thread, so both
     * of those writers must run on it. Show, change and destroy read the ad's details from here.
     */
    private final MutableLiveData<MMTemplateAd> templateAd = new MutableLiveData<>();

    private AdManager() {}

    public static AdManager getInstance(){
        return instance;
    }

    /**
     * Inflates the template layout and adds it over adLayout so that it fills the layout. It then
     * stores adLayout, the activity and the context. loadTemplateAd later finds ad_image_orignal
     * through adFrameLayoutOrignal, so this must run first. The container's tag is what payloads
     * report as containerTag.
     */
    public void initTemplateAdViewOrignal(AppActivity mainActivity, FrameLayout adLayout, Context context) {
        Log.d(TAG,"原生模板广告容器初始化");
        // The layout is inflated without a root, so its own root layout attributes are dropped and
        // the params built below decide its size inside adLayout.
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_template_ad, null);
        ViewGroup container = view.findViewById(R.id.ad_image_orignal);
        imageBg = view.findViewById(R.id.template_ad_bg);
        container.setTag("container_tag_100");
        // Z 101 places this layer above siblings with a lower Z, such as the banner layer that
        // initBannerAdView raises to 100, when both share a parent.
        view.setZ(101);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT,
                FrameLayout.LayoutParams.MATCH_PARENT
        );
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        adLayout.addView(view, lp);
        adFrameLayoutOrignal = adLayout;
        appMainActivity = mainActivity;
        mContext = context;
    }

    /**
     * Copies the banner container's measured size and on-screen position onto imageBannerBg and
     * makes it visible. Screen coordinates are set directly as X and Y, so the backdrop lines up
     * with the container when the backdrop's parent sits at the screen's top-left corner.
     */
    private void updateBannerAdBG() {
        if (imageBannerBg == null){
            Log.d(TAG, "imageBannerBg is null!");
            return;
        }
        ViewGroup bannerContainer = adFrameLayout.findViewById(R.id.view_ad_container);

        // Measured sizes are 0 before the container's first measure pass, which gives a 0 by 0
        // backdrop when this runs too early.
        int bgHeight = bannerContainer.getMeasuredHeight() + 0;
        int bgWidth = bannerContainer.getMeasuredWidth() +0;

        ViewGroup.LayoutParams imgLayoutParams = imageBannerBg.getLayoutParams();
        // The params object is edited in place without setLayoutParams, so the new size takes
        // effect on the next layout pass rather than at once.
        imgLayoutParams.width = bgWidth;
        imgLayoutParams.height = bgHeight;

        int offset[] = new int[2];
        bannerContainer.getLocationOnScreen(offset);
        imageBannerBg.setX(offset[0]-0);
        imageBannerBg.setY(offset[1]-0);
        imageBannerBg.setVisibility(View.VISIBLE);

        Log.d(TAG,"Banner广告宽高:" + imgLayoutParams.width + ", " + imgLayoutParams.height + ", 坐标：" + imageBannerBg.getX() + ", " + imageBannerBg.getY());

    }

    /**
     * Template counterpart of updateBannerAdBG. It sizes and places imageBg over
     * templateContainer's measured bounds but leaves visibility alone, because onAdShow sets it
     * from the DSP name just before this runs. templateContainer must be non-null here.
     */
    private void updateTemplateAdBG() {
        if (imageBg == null) return;

        // Measured size is used rather than layout size, so the backdrop follows the last measure
        // pass even when the container has not been laid out yet.
        int bgHeight = templateContainer.getMeasuredHeight() + 0;
        int bgWidth = templateContainer.getMeasuredWidth() +0;

        ViewGroup.LayoutParams imgLayoutParams = imageBg.getLayoutParams();
        imgLayoutParams.width = bgWidth;
        imgLayoutParams.height = bgHeight;

        int offset[] = new int[2];
        templateContainer.getLocationOnScreen(offset);
        imageBg.setX(offset[0]-0);
        imageBg.setY(offset[1]-0);

        Log.d(TAG,"原生广告宽高:" + imgLayoutParams.width + ", " + imgLayoutParams.height + ", 坐标：" + imageBg.getX() + ", " + imageBg.getY());

    }

    /**
     * Recursively pushes extent[0] and extent[1] out to the furthest right and bottom edge of view
     * and its descendants, in the coordinates of the parent the walk started from. GONE views,
     * depth over 16 and an extent array shorter than two are skipped.
     */
    private void accumulateViewExtent(View view, float offsetX, float offsetY, float[] extent, int depth) {
        if (view == null || view.getVisibility() == View.GONE || depth > 16 || extent == null || extent.length < 2) return;
        // Positions come from getLeft and getTop, which are layout positions, so translation and
        // scale do not affect the extent. A child at left 10 and width 300 inside a group at left
        // 20 reaches a right edge of 330.
        float left = offsetX + view.getLeft();
        float top = offsetY + view.getTop();
        // Layout size is preferred, and measured size is used when layout size is 0, so views
        // measured but not laid out still count.
        float width = view.getWidth() > 0 ? view.getWidth() : Math.max(view.getMeasuredWidth(), 0);
        float height = view.getHeight() > 0 ? view.getHeight() : Math.max(view.getMeasuredHeight(), 0);
        // An edge only moves when the size is positive, so 0-sized views never shrink or move the
        // extent.
        if (width > 0) extent[0] = Math.max(extent[0], left + width);
        if (height > 0) extent[1] = Math.max(extent[1], top + height);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                accumulateViewExtent(group.getChildAt(i), left, top, extent, depth + 1);
            }
        }
    }

    /**
     * Returns the furthest right and bottom edge of view's children relative to view itself,
     * because the children start at offset 0 and view's own position is never added. A view that
     * is not a ViewGroup, or one whose children give nothing, takes view's own size instead.
     */
    private float[] measureContentExtent(View view) {
        float[] extent = new float[]{0, 0};
        if (view == null) return extent;
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                accumulateViewExtent(group.getChildAt(i), 0, 0, extent, 0);
            }
        }
        // Each axis falls back on its own, so the width can come from the children while the
        // height comes from the view's own size.
        if (extent[0] <= 0) {
            extent[0] = view.getWidth() > 0 ? view.getWidth() : Math.max(view.getMeasuredWidth(), 0);
        }
        if (extent[1] <= 0) {
            extent[1] = view.getHeight() > 0 ? view.getHeight() : Math.max(view.getMeasuredHeight(), 0);
        }
        return extent;
    }

    /**
     * 收集可见子 view 及其相对根 view 的矩形区域（最多 6 层）。
     */
    private void collectAdViewCandidates(View view, Rect parentRect, LinkedHashMap<View, Rect> candidates, int depth) {
        // Rectangles nest by adding each child's getX and getY to its parent's rectangle. Those
        // values include translation, unlike accumulateViewExtent. The LinkedHashMap keeps visit
        // order, with each parent before its children, and invisible or GONE children are skipped
        // along with their subtrees.
        if (!(view instanceof ViewGroup) || depth > 6) return;
        ViewGroup group = (ViewGroup) view;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            View child = group.getChildAt(i);
            if (child == null || child.getVisibility() != View.VISIBLE) continue;
            int left = parentRect.left + (int) child.getX();
            int top = parentRect.top + (int) child.getY();
            // Measured size is preferred here, which is the opposite order from
            // accumulateViewExtent and expandOverflowHitBoxes, where layout size is preferred.
            int width = child.getMeasuredWidth() > 0 ? child.getMeasuredWidth() : child.getWidth();
            int height = child.getMeasuredHeight() > 0 ? child.getMeasuredHeight() : child.getHeight();
            Rect rect = new Rect(left, top, left + width, top + height);
            candidates.put(child, rect);
            if (child instanceof ViewGroup) {
                collectAdViewCandidates(child, rect, candidates, depth + 1);
            }
        }
    }

    /**
     * 关闭 View 树上的 clipToOutline / clipChildren / clipToPadding，
     * 让超出父容器的子 view 也能完整绘制。
     */
    private void disableClipRecursively(View view, int depth) {
        if (view == null || depth > 16) return;
        // Any Throwable from setClipToOutline is swallowed, so the group flags and the recursion
        // into children still run. The walk stops below depth 16.
        try {
            view.setClipToOutline(false);
        } catch (Throwable ignore) {
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            // Both flags are cleared on every group visited, not only on the root, because a
            // single clipping ancestor would still cut off overflowing content.
            group.setClipChildren(false);
            group.setClipToPadding(false);
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                disableClipRecursively(group.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * 自底向上扩展 ViewGroup 的尺寸，使其覆盖所有可见子 view 的外包矩形，
     * 超出原边界的子 view 也能接收点击。扩展后尺寸不小于原尺寸。
     */
    private void expandOverflowHitBoxes(View view, int depth) {
        if (!(view instanceof ViewGroup) || depth > 16) return;
        ViewGroup group = (ViewGroup) view;

        // Children are handled first, bottom-up, so that sizes they grow to feed into this group's
        // bounds computed below.
        int childCount = group.getChildCount();
        for (int i = 0; i < childCount; i++) {
            expandOverflowHitBoxes(group.getChildAt(i), depth + 1);
        }

        // maxRight starts from the larger of layout and measured width, while curW below prefers
        // layout width. A group measured wider than it was laid out is therefore also grown to its
        // measured width.
        int maxRight = Math.max(group.getWidth(), group.getMeasuredWidth());
        int maxBottom = Math.max(group.getHeight(), group.getMeasuredHeight());
        int childCountNow = group.getChildCount();
        for (int i = 0; i < childCountNow; i++) {
            android.view.View child = group.getChildAt(i);
            if (child == null) continue;
            // GONE children take no space and are ignored. INVISIBLE ones still count toward the
            // bounds.
            if (child.getVisibility() == View.GONE) continue;
            int childW = child.getWidth() > 0 ? child.getWidth() : child.getMeasuredWidth();
            int childH = child.getHeight() > 0 ? child.getHeight() : child.getMeasuredHeight();
            // Negative sizes are treated as 0, so such a child contributes only its left or top
            // position.
            if (childW < 0) childW = 0;
            if (childH < 0) childH = 0;
            int cRight = child.getLeft() + childW;
            int cBottom = child.getTop() + childH;
            if (cRight > maxRight) maxRight = cRight;
            if (cBottom > maxBottom) maxBottom = cBottom;
        }

        int curW = group.getWidth() > 0 ? group.getWidth() : group.getMeasuredWidth();
        int curH = group.getHeight() > 0 ? group.getHeight() : group.getMeasuredHeight();
        // Nothing changes when every child already fits. For example, a 400 by 200 group whose
        // child sits at left 300 with width 200 gives maxRight 500, so the group becomes 500 by
        // 200.
        if (maxRight <= curW && maxBottom <= curH) return;

        int targetW = Math.max(curW, maxRight);
        int targetH = Math.max(curH, maxBottom);

        // New sizes are written into the existing params so the next layout pass keeps them.
        // Without params, only the immediate layout call below resizes the group, and a later pass
        // can recompute it.
        ViewGroup.LayoutParams lp = group.getLayoutParams();
        if (lp != null) {
            if (targetW > curW) lp.width = targetW;
            if (targetH > curH) lp.height = targetH;
            group.setLayoutParams(lp);
        }
        int left = group.getLeft();
        int top = group.getTop();
        // layout applies the new bounds at once, so hit testing sees the larger box before any
        // layout pass runs.
        group.layout(left, top, left + targetW, top + targetH);

        Log.d(TAG, "[expandOverflowHitBoxes] " + group.getClass().getSimpleName()
                + " " + curW + "x" + curH + " -> " + targetW + "x" + targetH);
    }

    /**
     * 判断子树中是否包含 GDT 广告标记（tag 或类名）。
     */
    private boolean dumpContainsGdtTag(View view) {
        if (view == null) return false;
        Object tag = view.getTag();
        if (tag != null) {
            // The tag is matched through its String.valueOf text, so any tag object whose text
            // holds the marker counts. The search returns at the first match and has no depth
            // limit, unlike the other tree walks here.
            String tagText = String.valueOf(tag);
            if (tagText.contains("GDT") || tagText.contains("gdt")) return true;
        }
        String cls = view.getClass().getName();
        // The full class name is checked, package included, so a marker in the package path also
        // matches.
        if (cls.contains("gdt") || cls.contains("GDT") || cls.contains("tencent.ads")) {
            return true;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                if (dumpContainsGdtTag(group.getChildAt(i))) return true;
            }
        }
        return false;
    }

    /**
     * 确保 View 的尺寸不小于给定宽高。
     */
    private void ensureViewCoversSize(android.view.View view, int width, int height) {
        if (view == null || width <= 0 || height <= 0) return;
        // Current size is the larger of layout and measured size. If both requested values already
        // fit inside it, the view is left untouched.
        int curW = Math.max(view.getWidth(), view.getMeasuredWidth());
        int curH = Math.max(view.getHeight(), view.getMeasuredHeight());
        int targetW = Math.max(curW, width);
        int targetH = Math.max(curH, height);
        if (targetW <= curW && targetH <= curH) return;

        // Params are widened only along an axis that grows, and layout then applies both target
        // sizes at once from the view's current left and top.
        android.view.ViewGroup.LayoutParams lp = view.getLayoutParams();
        if (lp != null) {
            if (targetW > curW) lp.width = targetW;
            if (targetH > curH) lp.height = targetH;
            view.setLayoutParams(lp);
        }
        int left = view.getLeft();
        int top = view.getTop();
        view.layout(left, top, left + targetW, top + targetH);
        Log.d(TAG, "[ensureViewCoversSize] " + view.getClass().getSimpleName()
                + " " + curW + "x" + curH + " -> " + targetW + "x" + targetH);
    }

    /**
     * 递归把子 view 的 margin/gravity 复位到左上角，并清除缩放与平移。
     */
    private void forceTopLeftAnchorRecursive(android.view.View view) {
        // Only descendants of the given view are reset. The view passed in keeps its own params,
        // pivot, scale and translation.
        if (view == null) return;
        if (!(view instanceof android.view.ViewGroup)) return;
        android.view.ViewGroup group = (android.view.ViewGroup) view;
        int count = group.getChildCount();
        for (int i = 0; i < count; i++) {
            android.view.View child = group.getChildAt(i);
            if (child == null) continue;
            android.view.ViewGroup.LayoutParams lp = child.getLayoutParams();
            // Each known params type is reset in its own way. RelativeLayout params have no
            // gravity, so they get ALIGN_PARENT_LEFT and ALIGN_PARENT_TOP rules instead.
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
                flp.gravity = Gravity.TOP | Gravity.LEFT;
                flp.leftMargin = 0;
                flp.topMargin = 0;
                flp.rightMargin = 0;
                flp.bottomMargin = 0;
                child.setLayoutParams(flp);
            } else if (lp instanceof android.widget.LinearLayout.LayoutParams) {
                android.widget.LinearLayout.LayoutParams llp = (android.widget.LinearLayout.LayoutParams) lp;
                llp.gravity = Gravity.TOP | Gravity.LEFT;
                llp.leftMargin = 0;
                llp.topMargin = 0;
                llp.rightMargin = 0;
                llp.bottomMargin = 0;
                child.setLayoutParams(llp);
            } else if (lp instanceof android.widget.RelativeLayout.LayoutParams) {
                android.widget.RelativeLayout.LayoutParams rlp = (android.widget.RelativeLayout.LayoutParams) lp;
                rlp.leftMargin = 0;
                rlp.topMargin = 0;
                rlp.rightMargin = 0;
                rlp.bottomMargin = 0;
                rlp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
                rlp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
                child.setLayoutParams(rlp);
            } else if (lp != null) {
                // Any other params type is tried through reflection on public int margin fields.
                // getField throws when a field is missing, and the empty catch then leaves those
                // params as they were.
                try {
                    java.lang.reflect.Field fieldLeftMargin = lp.getClass().getField("leftMargin");
                    java.lang.reflect.Field fieldTopMargin = lp.getClass().getField("topMargin");
                    java.lang.reflect.Field fieldRightMargin = lp.getClass().getField("rightMargin");
                    java.lang.reflect.Field fieldBottomMargin = lp.getClass().getField("bottomMargin");
                    fieldLeftMargin.setInt(lp, 0);
                    fieldTopMargin.setInt(lp, 0);
                    fieldRightMargin.setInt(lp, 0);
                    fieldBottomMargin.setInt(lp, 0);
                    child.setLayoutParams(lp);
                } catch (Exception ignored) {
                }
            }
            // The pivot is moved to 0 before scale is reset to 1, and translation is cleared, so
            // each child draws at its laid-out position at natural size.
            child.setPivotX(0);
            child.setPivotY(0);
            child.setScaleX(1f);
            child.setScaleY(1f);
            child.setTranslationX(0);
            child.setTranslationY(0);
            if (child instanceof android.view.ViewGroup) {
                forceTopLeftAnchorRecursive(child);
            }
        }
    }

    private void dumpViewTree(String prefix, android.view.View view, int depth) {
        if (view == null || depth > 8) return;
        StringBuilder indent = new StringBuilder();
        for (int i = 0; i < depth; i++) indent.append("  ");
        int width = view.getWidth();
        int height = view.getHeight();
        int measuredWidth = view.getMeasuredWidth();
        int measuredHeight = view.getMeasuredHeight();
        int x = (int) view.getX();
        int y = (int) view.getY();
        int translationX = (int) view.getTranslationX();
        int translationY = (int) view.getTranslationY();
        float scaleX = view.getScaleX();
        float scaleY = view.getScaleY();
        String vis = view.getVisibility() == android.view.View.VISIBLE ? "V"
                : (view.getVisibility() == android.view.View.INVISIBLE ? "I" : "G");
        Object tag = view.getTag();
        Log.d(TAG, prefix + indent
                + view.getClass().getSimpleName()
                + " vis=" + vis
                + " frame=(" + width + "," + height + ")"
                + " measured=(" + measuredWidth + "," + measuredHeight + ")"
                + " x/y=(" + x + "," + y + ")"
                + " trans=(" + translationX + "," + translationY + ")"
                + " scale=(" + scaleX + "," + scaleY + ")"
                + (tag != null ? " tag=" + tag : "")
                + (view instanceof android.view.ViewGroup ? " children=" + ((android.view.ViewGroup) view).getChildCount() : ""));
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            int count = group.getChildCount();
            for (int i = 0; i < count; i++) {
                dumpViewTree(prefix, group.getChildAt(i), depth + 1);
            }
        }
    }

    /**
     * 广告展示后重新校准模板容器的位置和尺寸：
     *   - native：放开裁剪、扩展点击区域，并把内容等比缩小到容器内居中；
     *   - web：按对齐方式设置 pivot 后按 jsScale 缩放。
     */
    private void applyLayoutAfterShow(boolean isAutoAdapter, boolean isCenterX,
                                      boolean isCenterY, boolean isBottom, boolean isTop,
                                      float jsScale) {
        // finalScale starts as the JS scale. The native branch may replace it with fitScale times
        // jsScale capped at 1, and it then drives both the content scaling and the pivot scaling
        // below.
        float finalScale = jsScale;
        if (templateContainer == null) {
            Log.e(TAG, "[applyLayoutAfterShow] templateContainer 为空，跳过对齐");
            return;
        }

        Log.d(TAG, "[applyLayoutAfterShow] ==== view tree dump ====");
        // The whole root tree is dumped when it is known, otherwise only the container's subtree.
        if (adFrameLayoutOrignal != null) {
            dumpViewTree("[root] ", adFrameLayoutOrignal, 0);
        } else {
            dumpViewTree("[container] ", templateContainer, 0);
        }

        // 1. 参考区取外层容器实际尺寸；为 0 时回退到 mRefWidth/mRefHeight，再回退到设备尺寸。
        int parentWidth = adFrameLayoutOrignal != null ? adFrameLayoutOrignal.getWidth() : 0;
        int parentHeight = adFrameLayoutOrignal != null ? adFrameLayoutOrignal.getHeight() : 0;
        // If the root has not been laid out yet, the size recorded by getLayoutParams is used, for
        // example 1080 by 2340. If that is also 0, the device size is used.
        if (parentWidth <= 0) parentWidth = mRefWidth > 0 ? mRefWidth : ConstDefines.deviceRealWidth;
        if (parentHeight <= 0) parentHeight = mRefHeight > 0 ? mRefHeight : ConstDefines.deviceRealHeight;

        // 2. 目标尺寸：JS 指定时直接使用；非自适配时缺省 700x300；自适配且未指定时为 0。
        int adW = showAdWidth;
        int adH = showAdHeight;
        // showAdWidth and showAdHeight are the values recorded by getLayoutParams or by an earlier
        // run of this method, so the 200 ms rerun starts from the clamped size this run stores.
        if (adW > 0 && adH > 0) {
            Log.d(TAG, "[applyLayoutAfterShow] JS 指定了尺寸: " + adW + "x" + adH
                    + "（isAutoAdapter=" + isAutoAdapter + "）");
        } else if (!isAutoAdapter) {
            // At least one of the two is not positive in this branch, and each non-positive one
            // takes its default. For example, a recorded 640 by 0 becomes 640 by 300.
            adW = showAdWidth > 0 ? showAdWidth : 700;
            adH = showAdHeight > 0 ? showAdHeight : 300;
            Log.d(TAG, "[applyLayoutAfterShow] isAutoAdapter=false，采用 JS 传入尺寸: " + adW + "x" + adH);
        } else {
            // Auto-adapt with no size gives 0 by 0, so the container params below are 0 pixels on
            // each axis and positioning treats the ad as having no size.
            adW = 0;
            adH = 0;
        }

        // Only the container's first child is treated as the ad view. Any later children are
        // neither measured nor moved.
        View adView = templateContainer.getChildCount() > 0 ? templateContainer.getChildAt(0) : null;

        // 3. 计算 left/top
        int left = isCenterX ? (int) ((parentWidth - adW) / 2.0f) : showXLocation;
        int top;
        // The order is centre Y, then bottom, then top, then the recorded top. For example,
        // parentHeight 2340, adH 300 and isBottom give top 2040.
        if (isCenterY) {
            top = (int) ((parentHeight - adH) / 2.0f);
        } else if (isBottom) {
            top = parentHeight - adH;
        } else if (isTop) {
            top = 0;
        } else {
            // 自定义位置：showYLocation 已在 getLayoutParams 中转换为 Android 顶部坐标
            top = showYLocation;
        }

        // 应用偏移量（offsetX 向右，offsetY 向上）；自定义位置已在 getLayoutParams 中带上偏移
        if (showOffsetX != 0 && isCenterX) {
            left += showOffsetX;
            Log.d(TAG, "[applyLayoutAfterShow] 应用 offsetX=" + showOffsetX + ", left=" + left);
        }
        // For example, bottom alignment with top 2040 and showOffsetY 60 gives top 1980.
        if (showOffsetY != 0 && (isCenterY || isBottom || isTop)) {
            // offsetY 是 Cocos2d 坐标系（向上为正），向上偏移 = top 减小
            top -= showOffsetY;
            Log.d(TAG, "[applyLayoutAfterShow] 应用 offsetY=" + showOffsetY + "（向上），top=" + top);
        }

        // 把 left/top 限制在参考区内
        if (left < 0) left = 0;
        if (top < 0) top = 0;
        if (left + adW > parentWidth) left = Math.max(0, parentWidth - adW);
        if (top + adH > parentHeight) top = Math.max(0, parentHeight - adH);

        if (adView != null) {
            // 清除广告 View 及其第一个子 view 上残留的平移/缩放
            adView.setTranslationX(0);
            adView.setTranslationY(0);
            adView.setScaleX(1f);
            adView.setScaleY(1f);
            adView.setPivotX(0f);
            adView.setPivotY(0f);
            if (adView instanceof android.view.ViewGroup) {
                android.view.ViewGroup group = (android.view.ViewGroup) adView;
                if (group.getChildCount() > 0) {
                    View nativeAllContainerReset = group.getChildAt(0);
                    nativeAllContainerReset.setTranslationX(0);
                    nativeAllContainerReset.setTranslationY(0);
                    nativeAllContainerReset.setScaleX(1f);
                    nativeAllContainerReset.setScaleY(1f);
                    nativeAllContainerReset.setPivotX(0f);
                    nativeAllContainerReset.setPivotY(0f);
                }
            }
        }

        // renderType stays web unless the native branch runs. It later chooses the clipping mode
        // and which view is scaled.
        String renderType = "web";
        float fitScale = 1f;
        float contentWidth = 0f;
        float contentHeight = 0f;
        boolean isGdtNative = false;

        if (adView != null) {
            String className = adView.getClass().getSimpleName();
            // Class names are matched by substring. A name containing WebView counts as web, and
            // every other class is native. A name holding both MimoTemplateView and WebView is
            // also treated as native.
            boolean isWeb = className.contains("TemplateAdWebView") || className.contains("WebView");
            boolean isNative = className.contains("MimoTemplateView") || !isWeb;
            float contentExtentWidth = 0f;
            float contentExtentHeight = 0f;

            if (isNative) {
                // 内容容器：adView 的第一个子 view（没有则为 adView 本身）
                View contentTarget = adView;
                if (adView instanceof android.view.ViewGroup
                        && ((android.view.ViewGroup) adView).getChildCount() > 0) {
                    contentTarget = ((android.view.ViewGroup) adView).getChildAt(0);
                }

                // Clipping is turned off and hit boxes are grown before measuring, so the extent
                // below sees the grown sizes. Only adView's children are grown, not adView itself.
                disableClipRecursively(adView, 0);
                if (adView instanceof android.view.ViewGroup) {
                    android.view.ViewGroup group = (android.view.ViewGroup) adView;
                    int count = group.getChildCount();
                    for (int i = 0; i < count; i++) {
                        expandOverflowHitBoxes(group.getChildAt(i), 0);
                    }
                }

                // 内容尺寸取自身尺寸与子 view 外包范围的较大者
                float[] extent = measureContentExtent(contentTarget);
                contentExtentWidth = extent[0];
                contentExtentHeight = extent[1];
                // For example, a 600 by 300 content view whose child reaches right 640 and bottom
                // 320 gives content 640 by 320, and ensureViewCoversSize then lays the view out at
                // that size.
                contentWidth = Math.max(contentTarget.getWidth(), contentTarget.getMeasuredWidth());
                contentHeight = Math.max(contentTarget.getHeight(), contentTarget.getMeasuredHeight());
                if (contentExtentWidth > contentWidth) contentWidth = contentExtentWidth;
                if (contentExtentHeight > contentHeight) contentHeight = contentExtentHeight;
                if (contentWidth > 0f && contentHeight > 0f) {
                    ensureViewCoversSize(contentTarget, (int) Math.ceil(contentWidth), (int) Math.ceil(contentHeight));
                }

                isGdtNative = dumpContainsGdtTag(adView);
                // 等比缩放，使内容放进容器（留边距，最多占 NATIVE_FIT_MAX_FILL），不放大
                if (contentWidth > 0f && contentHeight > 0f && adW > 0 && adH > 0) {
                    // For example, adW 700, adH 300 and content 800 by 400 give a width limit of
                    // min(672, 665) / 800, about 0.83, and a height limit of min(272, 285) / 400,
                    // which is 0.68. fitScale is 0.68, and with jsScale 1 finalScale is also 0.68.
                    float maxW = Math.max(adW - NATIVE_FIT_EDGE_PADDING_PX, 1.0f);
                    float maxH = Math.max(adH - NATIVE_FIT_EDGE_PADDING_PX, 1.0f);
                    fitScale = Math.min(Math.min(maxW, adW * NATIVE_FIT_MAX_FILL) / contentWidth,
                            Math.min(maxH, adH * NATIVE_FIT_MAX_FILL) / contentHeight);
                    // Both caps stop the native fit from scaling up. A jsScale above 1 can only
                    // offset part of the fit: fitScale 0.68 with jsScale 1.2 gives 0.816.
                    if (fitScale > 1f) fitScale = 1f;
                    finalScale = fitScale * jsScale;
                    if (finalScale > 1f) finalScale = 1f;
                } else {
                    // Without a positive content size and target size, finalScale keeps jsScale
                    // uncapped, so a native ad can still be enlarged through the pivot scaling
                    // below.
                    fitScale = 1f;
                }
                Log.d(TAG, "[applyLayoutAfterShow] native: disableClip + expand + ensureCover before fit");
                renderType = "native";
            }

            Log.d(TAG, "[applyLayoutAfterShow] renderType=" + renderType
                    + ", contentSize=" + (int) contentWidth + "x" + (int) contentHeight
                    + ", extentSize=" + (int) contentExtentWidth + "x" + (int) contentExtentHeight
                    + ", containerSize=" + adW + "x" + adH
                    + ", fitScale=" + fitScale
                    + ", jsScale=" + jsScale
                    + ", finalScale=" + finalScale
                    + ", isGdt=" + isGdtNative
                    + ", adViewClass=" + className);
        }

        // 4. 定位外层 templateContainer
        showAdWidth = adW;
        showAdHeight = adH;
        showXLocation = left;
        showYLocation = top;

        // The container params are replaced with new ones, so anything else the old params held is
        // dropped. The container's position comes from the top-left gravity and margins.
        android.widget.FrameLayout.LayoutParams newLp = new android.widget.FrameLayout.LayoutParams(adW, adH);
        newLp.gravity = Gravity.TOP | Gravity.LEFT;
        newLp.leftMargin = left;
        newLp.topMargin = top;
        newLp.rightMargin = 0;
        newLp.bottomMargin = 0;
        templateContainer.setLayoutParams(newLp);
        // 同步 View 的 X/Y，清除残留的平移和缩放
        templateContainer.setX(left);
        templateContainer.setY(top);
        templateContainer.setTranslationX(0);
        templateContainer.setTranslationY(0);
        templateContainer.setPivotX(0);
        templateContainer.setPivotY(0);
        templateContainer.setScaleX(1f);
        templateContainer.setScaleY(1f);
        // The container clips its children, so native content drawn past adW by adH is cut off at
        // the container edge even though clipping is off inside the ad view.
        templateContainer.setClipChildren(true);
        templateContainer.setClipToPadding(true);

        // 5. 广告 View 贴到容器左上角，再按类型缩放
        if (adView != null) {
            // Only FrameLayout params get the target size. Other params types only have their
            // margins cleared, so the view keeps its existing size.
            ViewGroup.LayoutParams lp = adView.getLayoutParams();
            if (lp instanceof android.widget.FrameLayout.LayoutParams) {
                android.widget.FrameLayout.LayoutParams flp = (android.widget.FrameLayout.LayoutParams) lp;
                // A target of 0 keeps the existing width or height, so auto-adapt with no size
                // leaves the ad view as the SDK sized it.
                flp.width = adW > 0 ? adW : flp.width;
                flp.height = adH > 0 ? adH : flp.height;
                flp.gravity = Gravity.TOP | Gravity.LEFT;
                flp.leftMargin = 0;
                flp.topMargin = 0;
                flp.rightMargin = 0;
                flp.bottomMargin = 0;
                adView.setLayoutParams(flp);
            }  else if (lp != null) {
                try {
                    // 其他类型的 LayoutParams 通过反射清除 margin
                    java.lang.reflect.Field fieldLeftMargin = lp.getClass().getField("leftMargin");
                    java.lang.reflect.Field fieldTopMargin = lp.getClass().getField("topMargin");
                    java.lang.reflect.Field fieldRightMargin = lp.getClass().getField("rightMargin");
                    java.lang.reflect.Field fieldBottomMargin = lp.getClass().getField("bottomMargin");
                    fieldLeftMargin.setInt(lp, 0);
                    fieldTopMargin.setInt(lp, 0);
                    fieldRightMargin.setInt(lp, 0);
                    fieldBottomMargin.setInt(lp, 0);
                    adView.setLayoutParams(lp);
                } catch (Exception ignored) {
                }
            }
            adView.setPadding(0, 0, 0, 0);
            adView.setTranslationX(0);
            adView.setTranslationY(0);
            adView.setPivotX(0f);
            adView.setPivotY(0f);
            adView.setScaleX(1f);
            adView.setScaleY(1f);
            // Native views keep clipping off so overflowing or scaled children still draw. Web
            // views clip to their own bounds.
            if ("native".equals(renderType)) {
                disableClipRecursively(adView, 0);
                if (adView instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) adView).setClipChildren(false);
                    ((android.view.ViewGroup) adView).setClipToPadding(false);
                }
            } else {
                if (adView instanceof android.view.ViewGroup) {
                    ((android.view.ViewGroup) adView).setClipChildren(true);
                    ((android.view.ViewGroup) adView).setClipToPadding(true);
                }
            }
            // native 只缩放内容容器（adView 的第一个子 view）
            android.view.View contentTarget = adView;
            if ("native".equals(renderType) && adView instanceof android.view.ViewGroup) {
                android.view.ViewGroup asGroup = (android.view.ViewGroup) adView;
                if (asGroup.getChildCount() > 0) {
                    contentTarget = asGroup.getChildAt(0);
                }
            }
            // Translation, scale and pivot are cleared on the chosen target before the scale is
            // applied, so repeated runs do not stack transforms.
            contentTarget.setTranslationX(0);
            contentTarget.setTranslationY(0);
            contentTarget.setScaleX(1f);
            contentTarget.setScaleY(1f);
            contentTarget.setPivotX(0f);
            contentTarget.setPivotY(0f);

            // The fit branch runs only for native content with a real shrink below 0.999 and a
            // known content size. Every other case, including native content at scale 1 or above,
            // uses the pivot scaling on adView below.
            if ("native".equals(renderType) && finalScale > 0f && finalScale < 0.999f
                    && contentWidth > 0f && contentHeight > 0f) {
                // 等比缩小后在容器内居中；靠顶且几乎未缩小时贴顶
                contentTarget.setPivotX(0f);
                contentTarget.setPivotY(0f);
                contentTarget.setScaleX(finalScale);
                contentTarget.setScaleY(finalScale);
                float scaledW = contentWidth * finalScale;
                float scaledH = contentHeight * finalScale;
                // Worked example: adW 700, adH 300, content 800x400 at finalScale 0.68 gives a
                // visual size of 544x272. That makes translateX = (700 - 544) / 2 = 78 and
                // translateY = (300 - 272) / 2 = 14.
                float translateX = (adW - scaledW) / 2f;
                float translateY = (adH - scaledH) / 2f;
                // The snap to the top applies only for finalScale from 0.98 up to 0.999. A smaller
                // scale keeps the centred offset even when isTop is set.
                if (isTop && finalScale >= 0.98f) {
                    translateY = 0f;
                }
                contentTarget.setTranslationX(translateX);
                contentTarget.setTranslationY(translateY);
                Log.d(TAG, "[applyLayoutAfterShow] native content fit: target=" + contentTarget.getClass().getSimpleName()
                        + ", finalScale=" + finalScale
                        + ", visual=" + (int) scaledW + "x" + (int) scaledH
                        + ", translation=(" + translateX + "," + translateY + ")"
                        + ", isGdt=" + isGdtNative);
            } else {
                // 按对齐方式选择 pivot 后缩放；靠底时按缩放后的高度重新贴底
                float adViewWidth = adView.getMeasuredWidth() > 0 ? adView.getMeasuredWidth() : adView.getWidth();
                float adViewHeight = adView.getMeasuredHeight() > 0 ? adView.getMeasuredHeight() : adView.getHeight();
                // The pivot order here differs from the top calculation, which checks centre Y
                // first. Here isTop wins over every other flag. For example, a 700 by 300 view
                // centred on both axes pivots at (350, 150), so scale 0.8 trims 70 px from each
                // side and 30 px from top and bottom.
                if (isTop) {
                    adView.setPivotX(0); adView.setPivotY(0);
                } else if (isBottom) {
                    // Bottom alignment pivots at the top-left corner too: the relocation below
                    // moves the container so that the scaled view ends at the bottom edge.
                    adView.setPivotX(0); adView.setPivotY(0);
                } else if (isCenterX && isCenterY) {
                    adView.setPivotX(adViewWidth / 2f); adView.setPivotY(adViewHeight / 2f);
                } else if (isCenterX) {
                    adView.setPivotX(adViewWidth / 2f); adView.setPivotY(0);
                } else {
                    adView.setPivotX(0); adView.setPivotY(0);
                }
                adView.setScaleX(finalScale);
                adView.setScaleY(finalScale);

                // Only bottom-aligned views are repositioned after scaling, and this also runs for
                // scales above 1. Worked example: parentHeight 2340, adViewHeight 300 and
                // finalScale 0.8 give top = 2340 - 240 = 2100; the container keeps its adW x adH
                // size.
                if (isBottom && finalScale != 1f) {
                    top = (int) (parentHeight - adViewHeight * finalScale);
                    // With isCenterX, left is recentred from the scaled width. For example,
                    // parentWidth 1080, adViewWidth 700 and scale 0.8 give (1080 - 560) / 2 = 260.
                    if (isCenterX) {
                        left = (int) ((parentWidth - adViewWidth * finalScale) / 2f);
                    }
                    // Only the top is floored at 0 here, and the new position is written back to
                    // the show* fields for the relock.
                    if (top < 0) top = 0;
                    android.widget.FrameLayout.LayoutParams relocate =
                            new android.widget.FrameLayout.LayoutParams(adW, adH);
                    relocate.gravity = Gravity.TOP | Gravity.LEFT;
                    relocate.leftMargin = left;
                    relocate.topMargin = top;
                    templateContainer.setLayoutParams(relocate);
                    templateContainer.setX(left);
                    templateContainer.setY(top);
                    showXLocation = left;
                    showYLocation = top;
                }
            }
        }

        // requestLayout makes the new params take effect, and postInvalidate queues a redraw for
        // the transform changes.
        templateContainer.requestLayout();
        templateContainer.postInvalidate();

        // 自适配时 50ms 后再锁定一次位置
        if (isAutoAdapter) {
            // The lambda reads the show* fields when it runs, not now. A getLayoutParams or
            // applyLayoutAfterShow call within those 50 ms changes what gets locked.
            templateContainer.postDelayed(() -> {
                try {
                    templateContainer.setX(showXLocation);
                    templateContainer.setY(showYLocation);
                    android.widget.FrameLayout.LayoutParams relock = new android.widget.FrameLayout.LayoutParams(
                            showAdWidth, showAdHeight);
                    relock.gravity = Gravity.TOP | Gravity.LEFT;
                    relock.leftMargin = showXLocation;
                    relock.topMargin = showYLocation;
                    templateContainer.setLayoutParams(relock);
                    Log.d(TAG, "[applyLayoutAfterShow] 二次锁定位置(自适配): left=" + showXLocation + ", top=" + showYLocation);
                } catch (Exception ex) {
                    Log.w(TAG, "[applyLayoutAfterShow] 二次锁定异常: " + ex.getMessage());
                }
            }, 50);
        }

        // native 内容被缩小时，200ms 后再完整计算一次，最多一次
        if ("native".equals(renderType) && finalScale < 0.999f && mNativeFitRelayoutPass < 1 && templateContainer != null) {
            // The counter is raised before posting, so the rerun sees 1 and posts nothing further.
            // showTemplateAd and changeTemplateAdStatus reset it to 0 for each show. The rerun
            // measures again after the first pass's resizes have been laid out.
            mNativeFitRelayoutPass++;
            templateContainer.postDelayed(() -> {
                try {
                    Log.d(TAG, "[applyLayoutAfterShow] native fit 二次补齐 pass=" + mNativeFitRelayoutPass);
                    applyLayoutAfterShow(isAutoAdapter, isCenterX, isCenterY, isBottom, isTop, jsScale);
                } catch (Exception ex) {
                    Log.w(TAG, "[applyLayoutAfterShow] native fit 二次补齐异常: " + ex.getMessage());
                }
            }, 200);
        }

        Log.d(TAG, "模板广告 applyLayoutAfterShow 完成: parent=(" + parentWidth + "," + parentHeight
                + "), deviceReal=(" + ConstDefines.deviceRealWidth + "," + ConstDefines.deviceRealHeight + ")"
                + ", adSize=(" + adW + "," + adH + ")"
                + ", left=" + left + ", top=" + top
                + ", isCenterX=" + isCenterX + ", isCenterY=" + isCenterY
                + ", isBottom=" + isBottom + ", isTop=" + isTop
                + ", renderType=" + renderType
                + ", fitScale=" + fitScale
                + ", finalScale=" + finalScale
                + ", jsScale=" + jsScale);
    }

    /**
     * Inflates the banner layout and adds it to adLayout with no params, which gives it
     * FrameLayout's defaults that match the parent. It sits at Z 100 and the root is stored for
     * the other banner calls. The backdrop view is taken from the inflated layout.
     */
    public void initBannerAdView(FrameLayout adLayout, Context context) {
        View view = LayoutInflater.from(context).inflate(R.layout.fragment_banner_ad, null);
        view.setZ(100);
        adLayout.addView(view);
        imageBannerBg = view.findViewById(R.id.banner_ad_bg);
        adFrameLayout = adLayout;
    }

    /**
     * Each factory returns a new JSONObject whose object key names the ad format. Callers add
     * their fields to it, so no two payloads share an object.
     */
    private static JSONObject getVideoAdResData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "videoAd");
        return data;
    }

    private static JSONObject getBannerAdResData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "bannerAd");
        return data;
    }

    private static JSONObject getTemplateAdResData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "templateAd");
        return data;
    }

    private static JSONObject getHapAdResData() throws JSONException {
        JSONObject data = new JSONObject();
        data.put("object", "hapAd");
        return data;
    }

    /**
     * Starts the SDK at most once per success. The listener gets onSuccess at once when hasInit is
     * true; otherwise the SDK result is forwarded. Debug mode is on when ConstDefines.isRelease is
     * false. Calls made before the first init succeeds each start another init, since hasInit is
     * set only in the success callback.
     */
    public void initMiMoNewSdk(String appId,String appkey, IMediationConfigInitListener initListener) {
        MLog.d(TAG,"广告sdk初始化开始");
        if (hasInit) {
            if (initListener != null) {
                initListener.onSuccess();
            }
            return;
        } else {
            MiMoNewSdk.init(MiCommplatform.getApplicationContext(), appId, appkey,
                    new MIMOAdSdkConfig.Builder()
                            .setDebug(!ConstDefines.isRelease)
                            .build(), new IMediationConfigInitListener() {
                        @Override
                        public void onFailed(int code) {
                            if (initListener != null) {
                                initListener.onFailed(code);
                            }
                        }

                        @Override
                        public void onSuccess() {
                            hasInit = true;
                            if (initListener != null) {
                                initListener.onSuccess();
                            }
                        }
                    });
        }
    }

    // 原生模板广告
    public void loadTemplateAd(String adUnitId, JSONObject style) {
        // Loads one template ad into the container found through adFrameLayoutOrignal, so
        // initTemplateAdViewOrignal must have run. On a result, the first ad goes into templateAd
        // and onLoad with status 0 carries its details. No fill or a load error sends onLoad with
        // status 1 and errorMsg. A JSON error from getLayoutParams is only logged and stops the
        // load.
        try {
            templateContainer = adFrameLayoutOrignal.findViewById(R.id.ad_image_orignal);

            if (templateContainer == null){
                Log.w(TAG, "adContainer is null!");
                return;
            }

            this.adUnitId = adUnitId;

            // 按 style 设置容器初始位置（不记录展示参数）
            ViewGroup.LayoutParams lp = getLayoutParams(style, false, false);
            templateContainer.setLayoutParams(lp);
            // Old ad views are removed before the request, so a previous template ad leaves the
            // container even if this load fails or finds no fill.
            templateContainer.removeAllViews();

            MMAdConfig adConfig = new MMAdConfig();

            // 广告宽度：382dp 换算成像素
            int imageWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 382.0F, MiCommplatform.getApplicationContext().getResources().getDisplayMetrics());
            // Keeping baseTemplateWidth equal to the requested ad width means getLayoutParams
            // defaults to the same width the SDK renders at.
            baseTemplateWidth = imageWidth;
            adConfig.imageWidth = imageWidth;

            // Only the width is fixed; image height and view height are passed as 0.
            adConfig.imageHeight = 0;

            adConfig.viewWidth = imageWidth;
            adConfig.viewHeight = 0;

            adConfig.setTemplateContainer(templateContainer);

            // A new MMAdTemplate is made for each load and not kept in a field. Only the ad it
            // returns is stored.
            MMAdTemplate adTemplate = new MMAdTemplate(MiCommplatform.getApplicationContext(), adUnitId);
            adTemplate.onCreate();

            adTemplate.load(adConfig, new MMAdTemplate.TemplateAdListener() {
                @Override
                public void onTemplateAdLoaded(List<MMTemplateAd> ads) {
                    // A null or empty list reports failure but leaves templateAd holding whatever
                    // ad it held before.
                    if (ads == null || ads.isEmpty()) {
                        Log.d(TAG,"请求原生广告失败，无广告填充");
                        try {
                            JSONObject data = getTemplateAdResData();
                            data.put("errorMsg", "无广告填充");
                            data.put("adUnitId", AdManager.this.adUnitId);
                            CySdk.native2Js("onLoad", 1, data);

                        } catch (JSONException e) {
                            // A JSONException is rethrown unchecked, so it leaves the SDK callback
                            // as a RuntimeException.
                            throw new RuntimeException(e);
                        }
                        return;
                    } else {
                        Log.d(TAG,"请求原生广告成功");
                        try {
                            // Only the first ad is used, and any others in the list are dropped.
                            templateAd.setValue(ads.get(0));
                            String adId = "";
                            String adType = "";
                            String adMediaExtraInfo = "";
                            long expireTime = 0;
                            String placeMentId = "";
                            String weight = "";
                            String dspWeightList = "";
                            String adDspName = "";
                            JSONObject adTrackAd = null;
                            String adPrice = "";
                            if (templateAd.getValue() != null) {
                                if (templateAd.getValue().getAdId() == null){
                                    // A missing ad id is replaced by the current time in
                                    // milliseconds, so the payload always carries an id.
                                    adId = String.valueOf(System.currentTimeMillis());
                                }else {
                                    adId = templateAd.getValue().getAdId();
                                }
                                if (templateAd.getValue().generateTrackAd() != null){
                                    adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                                }
                                if (templateAd.getValue().getAdType() != null){
                                    adType = templateAd.getValue().getAdType();
                                }
                                if (templateAd.getValue().getMediaExtraInfo() != null){
                                    adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                                }
                                expireTime = templateAd.getValue().getExpireTime();
                                if (templateAd.getValue().getPlaceMentId() != null){
                                    placeMentId = templateAd.getValue().getPlaceMentId();
                                }
                                if (templateAd.getValue().getWeight() != null){
                                    weight = templateAd.getValue().getWeight();
                                }
                                if (templateAd.getValue().getDspWeightList() != null){
                                    dspWeightList = templateAd.getValue().getDspWeightList().toString();
                                }
                                // Price is the price entry of the media extra map, 0 when the key
                                // is absent and "0" when the map is null. Either way it is sent as
                                // a string.
                                adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : templateAd.getValue().getMediaExtraInfo().getOrDefault("price",0).toString();
                                if (templateAd.getValue().getDspName() != null){
                                    adDspName = templateAd.getValue().getDspName();
                                }
                            }
                            JSONObject data = getTemplateAdResData();
                            data.put("adId",adId);
                            data.put("adUnitId", AdManager.this.adUnitId);
                            // The tag is the one set in initTemplateAdViewOrignal, so JS can match
                            // the payload to the container.
                            data.put("containerTag", templateContainer.getTag());
                            data.put("adDspName",adDspName);
                            data.put("adTrackAd",adTrackAd);
                            data.put("interactionType",adType);
                            data.put("adMediaExtraInfo",adMediaExtraInfo);
                            data.put("adExpireTime",expireTime);
                            data.put("adPlaceMentId",placeMentId);
                            data.put("adWeight",weight);
                            data.put("adWeightList",dspWeightList);
                            data.put("adPrice",adPrice);
                            CySdk.native2Js("onLoad", 0, data);

                        } catch (JSONException e) {
                            throw new RuntimeException(e);
                        }
                    }
                }

                @Override
                public void onTemplateAdLoadError(MMAdError error) {
                    Log.d(TAG,"请求原生广告失败" + error.toString());
                    try {
                        JSONObject data = getTemplateAdResData();
                        data.put("errorMsg", error.toString());
                        data.put("adUnitId", AdManager.this.adUnitId);
                        CySdk.native2Js("onLoad", 1, data);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            });
        } catch (JSONException e) {
            // Only JSON errors thrown before the request is made reach this catch. The callbacks
            // run later and rethrow their own errors.
            Log.d(TAG,"请求原生广告失败" + "/JSONException" + e);
        }
    }

    // Banner
    public void loadBannerAd(Activity activity, String adUnitId) {
        // Loads one banner into view_ad_container. Any held banner is destroyed first and the
        // container is cleared, then a request bound to the activity is made. On success the first
        // ad goes into mBannerAd and onLoad with status 0 carries its details. No fill or an error
        // sends onLoad with status 1 and only errorMsg, without adUnitId.
        MLog.d(TAG,"Banner广告开始请求");
        ViewGroup bannerContainer = adFrameLayout.findViewById(R.id.view_ad_container);
        if (bannerContainer == null){
            MLog.e(TAG,"广告容器未找到1");
            return;
        }
        // destroyBanner also hides the container; showBannerAd makes it visible again.
        destroyBanner();
        bannerContainer.removeAllViews();

        MMAdConfig adConfig = new MMAdConfig();
        adConfig.supportDeeplink=true;
        // The SDK gets 360 by 54 as plain numbers, while showBannerAd sizes the container at 360dp
        // by 54dp converted to pixels.
        adConfig.viewWidth = 360;
        adConfig.viewHeight = 54;
        adConfig.setBannerContainer(bannerContainer);
        adConfig.setBannerActivity(activity);
        bannerAdUnit = adUnitId;
        MMAdBanner bannerAd = new MMAdBanner(activity.getApplicationContext(), adUnitId);
        bannerAd.onCreate();
        bannerAd.load(adConfig, new MMAdBanner.BannerAdListener() {


            @Override
            public void onBannerAdLoaded(List<MMBannerAd> ads) {
                if (ads==null||ads.isEmpty()){
                    MLog.d(TAG,"请求Banner广告失败，无广告填充");
                    try {
                        JSONObject data = getBannerAdResData();
                        data.put("errorMsg", "无广告填充");
                        CySdk.native2Js("onLoad", 1, data);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }else{
                    // Only the first banner is kept. A later load replaces it through
                    // destroyBanner.
                    mBannerAd = ads.get(0);
                    MLog.d(TAG,"请求Banner广告（缓存）成功");

                    try {
                        String adId = "";
                        String adType = "";
                        String adMediaExtraInfo = "";
                        long expireTime = 0;
                        String placeMentId = "";
                        String weight = "";
                        String dspWeightList = "";
                        String adDspName = "";
                        JSONObject adTrackAd = null;
                        String adPrice = "";
                        if (mBannerAd != null) {
                            if (mBannerAd.getAdId() == null){
                                adId = String.valueOf(System.currentTimeMillis());
                            }else{
                                adId = mBannerAd.getAdId();
                            }
                            if (mBannerAd.generateTrackAd() != null){
                                adTrackAd = mBannerAd.generateTrackAd().getJsonObject();
                            }
                            if (mBannerAd.getAdType() != null){
                                adType = mBannerAd.getAdType();
                            }
                            if (mBannerAd.getMediaExtraInfo() != null){
                                adMediaExtraInfo = mBannerAd.getMediaExtraInfo().toString();
                            }
                            expireTime = mBannerAd.getExpireTime();
                            if (mBannerAd.getPlaceMentId() != null){
                                placeMentId = mBannerAd.getPlaceMentId();
                            }
                            if (mBannerAd.getWeight() != null){
                                weight = mBannerAd.getWeight();
                            }
                            if (mBannerAd.getDspWeightList() != null){
                                dspWeightList = mBannerAd.getDspWeightList().toString();
                            }
                            // Same price rule as for template ads: the value of the price key or
                            // 0, and "0" when the map is null, sent as a string.
                            adPrice = mBannerAd.getMediaExtraInfo() == null ? "0" : mBannerAd.getMediaExtraInfo().getOrDefault("price",0).toString();
                            if (mBannerAd.getDspName() != null){
                                adDspName = mBannerAd.getDspName();
                            }
                        }
                        JSONObject data = getBannerAdResData();
                        data.put("adId", adId);
                        data.put("adUnitId", bannerAdUnit);
                        data.put("adDspName",adDspName);
                        data.put("adTrackAd",adTrackAd);
                        data.put("interactionType",adType);
                        data.put("adMediaExtraInfo",adMediaExtraInfo);
                        data.put("adExpireTime",expireTime);
                        data.put("adPlaceMentId",placeMentId);
                        data.put("adWeight",weight);
                        data.put("adWeightList",dspWeightList);
                        data.put("adPrice",adPrice);
                        CySdk.native2Js("onLoad",0, data);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }
            }
            @Override
            public void onBannerAdLoadError(MMAdError error) {
                MLog.e(TAG,"Banner广告请求失败: "+error.toString());
                try {
                    JSONObject data = getBannerAdResData();
                    data.put("errorMsg", error.toString());
                    CySdk.native2Js("onLoad", 1, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }

            }
        });
    }

    // Video
    public void loadVideoAd(Activity activity,String rewardVideoAdUnitId) {
        // Requests a reward video for the activity. A non-null ad is stored and onLoad with status
        // 0 carries its details. A null ad only logs, so JS receives no onLoad in that case.
        // Errors send onLoad with status 2, code, message and external code.
        this.rewardVideoAdUnitId = rewardVideoAdUnitId;
        MMAdConfig mmAdConfig = new MMAdConfig();
        mmAdConfig.supportDeeplink=true;
        mmAdConfig.setRewardVideoActivity(activity);
        MMAdRewardVideo mmAdRewardVideo = new MMAdRewardVideo(activity, rewardVideoAdUnitId);
        mmAdRewardVideo.onCreate();
        mmAdRewardVideo.load(mmAdConfig, new MMAdRewardVideo.RewardVideoAdListener() {
            // 加载成功
            @Override
            public void onRewardVideoAdLoaded(MMRewardVideoAd rewardVideoAd) {
                if (rewardVideoAd != null) {
                    // 保存到成员变量，供展示时使用
                    AdManager.this.rewardVideoAd = rewardVideoAd;

                    try {
                        JSONObject data = getVideoAdResData();
                        data.put("adUnitId",AdManager.this.rewardVideoAdUnitId);
                        data.put("adId",AdManager.this.rewardVideoAd.getAdId());
                        data.put("adType",AdManager.this.rewardVideoAd.getAdType());
                        data.put("adInteractionType",AdManager.this.rewardVideoAd.getInteractionType());
                        data.put("adDspName",AdManager.this.rewardVideoAd.getDspName());
                        data.put("adExpireTime",AdManager.this.rewardVideoAd.getExpireTime());
                        data.put("adPlaceMentId",AdManager.this.rewardVideoAd.getPlaceMentId());
                        data.put("adWeight",AdManager.this.rewardVideoAd.getWeight());
                        data.put("adTrackAd",AdManager.this.rewardVideoAd.generateTrackAd().getJsonObject());
                        data.put("adMediaExtraInfo",AdManager.this.rewardVideoAd.getMediaExtraInfo() == null ? "" : AdManager.this.rewardVideoAd.getMediaExtraInfo().toString());
                        // Here adPrice is the raw map value or the number 0, not a string as in
                        // the banner and template payloads.
                        data.put("adPrice",AdManager.this.rewardVideoAd.getMediaExtraInfo() == null ? 0 : AdManager.this.rewardVideoAd.getMediaExtraInfo().getOrDefault("price",0));
                        CySdk.native2Js("onLoad",0, data);
                    } catch (Exception e) {
                        // Any exception while building the payload is rethrown unchecked from the
                        // SDK callback.
                        throw new RuntimeException(e);
                    }
                } else {
                    Log.e(TAG,"广告请求成功，但无填充");
                }
            }


            // 加载失败
            @Override
            public void onRewardVideoAdLoadError(final MMAdError error) {
                Log.e(TAG,"广告加载失败" + error.toString());
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", AdManager.this.rewardVideoAdUnitId);
                    // adId is an empty string on failure, so JS can still read the key.
                    data.put("adId", "");
                    data.put("errorCode", error.errorCode);
                    data.put("errorMsg", error.errorMessage);
                    data.put("externalErrorCode", error.externalErrorCode);
                    CySdk.native2Js("onLoad", 2, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });

    }

    // 展示Banner
    public void showBannerAd(Activity activity, JSONObject style) {
        // Sizes view_ad_container to 360dp by 54dp, narrowed to the device width if needed, places
        // it centred at the bottom of the device area, and repeats that placement 100 ms later. It
        // then shows mBannerAd, so a successful loadBannerAd must come first. The JS style is read
        // only in onAdShow, for dspName.
        try {
            FrameLayout container = adFrameLayout.findViewById(R.id.view_ad_container);
            int bannerWidth = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 360, MiCommplatform.getApplicationContext().getResources().getDisplayMetrics());
            int bannerHeight = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 54, MiCommplatform.getApplicationContext().getResources().getDisplayMetrics());
            // For example, at density 3 the banner is 1080 by 162 px. On a 1080 by 2340 device
            // that gives left 0 and top 2340 - 162 = 2178.
            int visibleWidth = (bannerWidth > ConstDefines.deviceRealWidth) ? ConstDefines.deviceRealWidth : bannerWidth;
            ViewGroup.LayoutParams containerLp = container.getLayoutParams();
            containerLp.width = visibleWidth;
            containerLp.height = bannerHeight;
            container.setVisibility(View.VISIBLE);
            // The params are cast to FrameLayout params and edited. A failure anywhere in this
            // block only prints a stack trace, and the banner is still shown below.
            android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) container.getLayoutParams();
            lp.gravity = Gravity.TOP | Gravity.LEFT;
            lp.leftMargin = (ConstDefines.deviceRealWidth - visibleWidth) / 2;
            lp.topMargin = ConstDefines.deviceRealHeight - bannerHeight;
            lp.rightMargin = 0;
            lp.bottomMargin = 0;
            container.setLayoutParams(lp);
            // The repeat re-reads the params 100 ms later. It keeps their width and height when
            // positive, otherwise uses the computed sizes, and sets the same bottom-centred
            // margins again.
            container.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        android.widget.FrameLayout.LayoutParams lp = (android.widget.FrameLayout.LayoutParams) container.getLayoutParams();
                        if (lp != null) {
                            int width = lp.width > 0 ? lp.width : visibleWidth;
                            int height = lp.height > 0 ? lp.height : bannerHeight;
                            lp.gravity = Gravity.TOP | Gravity.LEFT;
                            lp.leftMargin = (ConstDefines.deviceRealWidth - width) / 2;
                            lp.topMargin = ConstDefines.deviceRealHeight - height;
                            lp.rightMargin = 0;
                            lp.bottomMargin = 0;
                            container.setLayoutParams(lp);
                            Log.d(TAG, "Banner广告显示位置刷新: w=" + width + ", h=" + height + ", left=" + lp.leftMargin + ", top=" + lp.topMargin);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, 100);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // show runs whether or not the placement block above succeeded.
        AdManager.this.mBannerAd.show(new MMBannerAd.AdBannerActionListener() {
            @Override
            public void onAdClicked() {
                MLog.d(TAG,"Banner广告被点击");
                try {
                    String adId = "";
                    String adType = "";
                    String adMediaExtraInfo = "";
                    long expireTime = 0;
                    String placeMentId = "";
                    String weight = "";
                    String dspWeightList = "";
                    JSONObject adTrackAd = null;
                    String adPrice = "";
                    if (mBannerAd != null) {
                        if (mBannerAd.getAdId() == null){
                            adId = String.valueOf(System.currentTimeMillis());
                        }else {
                            adId = mBannerAd.getAdId();
                        }
                        if (mBannerAd.generateTrackAd() != null){
                            adTrackAd = mBannerAd.generateTrackAd().getJsonObject();
                        }
                        if (mBannerAd.getAdType() != null){
                            adType = mBannerAd.getAdType();
                        }
                        if (mBannerAd.getMediaExtraInfo() != null){
                            adMediaExtraInfo = mBannerAd.getMediaExtraInfo().toString();
                        }
                        expireTime = mBannerAd.getExpireTime();
                        if (mBannerAd.getPlaceMentId() != null){
                            placeMentId = mBannerAd.getPlaceMentId();
                        }
                        if (mBannerAd.getWeight() != null){
                            weight = mBannerAd.getWeight();
                        }
                        if (mBannerAd.getDspWeightList() != null){
                            dspWeightList = mBannerAd.getDspWeightList().toString();
                        }
                        // The click handler reads the price with Optional instead of getOrDefault,
                        // so a price key mapped to null gives "0".
                        adPrice = mBannerAd.getMediaExtraInfo() == null ? "0" : Optional.ofNullable(mBannerAd.getMediaExtraInfo().get("price")).orElse(0).toString();
                    }

                    JSONObject data = getBannerAdResData();
                    data.put("adId", adId);
                    data.put("adUnitId", bannerAdUnit);
                    // The DSP name is put without a null check. JSONObject.put with a null value
                    // removes the key, so a null name leaves adDspName out of the payload.
                    data.put("adDspName",mBannerAd.getDspName());
                    data.put("adTrackAd",adTrackAd);
                    data.put("interactionType",adType);
                    data.put("adMediaExtraInfo",adMediaExtraInfo);
                    data.put("adExpireTime",expireTime);
                    data.put("adPlaceMentId",placeMentId);
                    data.put("adWeight",weight);
                    data.put("adWeightList",dspWeightList);
                    data.put("adPrice",adPrice);
                    CySdk.native2Js("onClick", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdShow() {
                MLog.d(TAG,"Banner广告被曝光");
                try {
                    FrameLayout adLayout = adFrameLayout.findViewById(R.id.view_ad_container);
                    // The JS dspName only decides the backdrop: "mimo" or an absent key hides it,
                    // and any other value shows it. The payload DSP name is then replaced by the
                    // ad's own value, or an empty string.
                    String adDspName = "mimo";
                    if (style.has("dspName")){
                        adDspName = style.getString("dspName");
                    }
                    Log.d(TAG, "banner dsp : "+adDspName);
                    // updateBannerAdBG makes the backdrop visible, so the visibility set right
                    // after it decides the final state.
                    updateBannerAdBG();
                    imageBannerBg.setVisibility(adDspName.equals("mimo") ? View.GONE : View.VISIBLE);
                    String adId = "";
                    String adType = "";
                    String adMediaExtraInfo = "";
                    long expireTime = 0;
                    String placeMentId = "";
                    String weight = "";
                    String dspWeightList = "";
                    JSONObject adTrackAd = null;
                    String adPrice = "";
                    if (mBannerAd != null) {
                        if (mBannerAd.getAdId() == null){
                            adId = String.valueOf(System.currentTimeMillis());
                        }else {
                            adId = mBannerAd.getAdId();
                        }
                        if (mBannerAd.generateTrackAd() != null){
                            adTrackAd = mBannerAd.generateTrackAd().getJsonObject();
                        }
                        if (mBannerAd.getAdType() != null){
                            adType = mBannerAd.getAdType();
                        }
                        if (mBannerAd.getMediaExtraInfo() != null){
                            adMediaExtraInfo = mBannerAd.getMediaExtraInfo().toString();
                        }
                        expireTime = mBannerAd.getExpireTime();
                        if (mBannerAd.getPlaceMentId() != null){
                            placeMentId = mBannerAd.getPlaceMentId();
                        }
                        if (mBannerAd.getWeight() != null){
                            weight = mBannerAd.getWeight();
                        }
                        if (mBannerAd.getDspWeightList() != null){
                            dspWeightList = mBannerAd.getDspWeightList().toString();
                        }
                        adPrice = mBannerAd.getMediaExtraInfo() == null ? "0" : mBannerAd.getMediaExtraInfo().getOrDefault("price",0).toString();
                        if (mBannerAd.getDspName() != null){
                            adDspName = mBannerAd.getDspName();
                        } else {
                            adDspName = "";
                        }
                    }
                    JSONObject data = getBannerAdResData();
                    data.put("adId", adId);
                    data.put("adUnitId", bannerAdUnit);
                    data.put("adDspName",adDspName);
                    data.put("adTrackAd",adTrackAd);
                    data.put("interactionType",adType);
                    data.put("adMediaExtraInfo",adMediaExtraInfo);
                    data.put("adExpireTime",expireTime);
                    data.put("adPlaceMentId",placeMentId);
                    data.put("adWeight",weight);
                    data.put("adWeightList",dspWeightList);
                    data.put("adPrice",adPrice);
                    CySdk.native2Js("onShow", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdRenderFail(int code, String message) {
                MLog.d(TAG,"Banner广告渲染失败:" + message);
                try {
                    JSONObject data = getBannerAdResData();
                    data.put("errorMsg", message);
                    // A render failure is reported as onError with status 0 and only errorMsg.
                    CySdk.native2Js("onError", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdDismissed() {
                MLog.d(TAG,"Banner广告消失");
                try {
                    String adId = "";
                    String adType = "";
                    String adMediaExtraInfo = "";
                    long expireTime = 0;
                    String placeMentId = "";
                    String weight = "";
                    String dspWeightList = "";
                    String adDspName = "";
                    JSONObject adTrackAd = null;
                    String adPrice = "";
                    if (mBannerAd != null) {
                        if (mBannerAd.getAdId() == null){
                            adId = String.valueOf(System.currentTimeMillis());
                        }else {
                            adId = mBannerAd.getAdId();
                        }
                        if (mBannerAd.generateTrackAd() != null){
                            adTrackAd = mBannerAd.generateTrackAd().getJsonObject();
                        }
                        if (mBannerAd.getAdType() != null){
                            adType = mBannerAd.getAdType();
                        }
                        if (mBannerAd.getMediaExtraInfo() != null){
                            adMediaExtraInfo = mBannerAd.getMediaExtraInfo().toString();
                        }
                        expireTime = mBannerAd.getExpireTime();
                        if (mBannerAd.getPlaceMentId() != null){
                            placeMentId = mBannerAd.getPlaceMentId();
                        }
                        if (mBannerAd.getWeight() != null){
                            weight = mBannerAd.getWeight();
                        }
                        if (mBannerAd.getDspWeightList() != null){
                            dspWeightList = mBannerAd.getDspWeightList().toString();
                        }
                        adPrice = mBannerAd.getMediaExtraInfo() == null ? "0" : mBannerAd.getMediaExtraInfo().getOrDefault("price",0).toString();
                        if (mBannerAd.getDspName() != null){
                            adDspName = mBannerAd.getDspName();
                        }
                    }
                    JSONObject data = getBannerAdResData();
                    data.put("adId", adId);
                    data.put("adUnitId", bannerAdUnit);
                    data.put("adDspName",adDspName);
                    data.put("adTrackAd",adTrackAd);
                    data.put("interactionType",adType);
                    data.put("adMediaExtraInfo",adMediaExtraInfo);
                    data.put("adExpireTime",expireTime);
                    data.put("adPlaceMentId",placeMentId);
                    data.put("adWeight",weight);
                    data.put("adWeightList",dspWeightList);
                    data.put("adPrice",adPrice);
                    CySdk.native2Js("onClose", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
                // After onClose is sent the banner is destroyed and its container hidden, so
                // showing again needs a new load.
                AdManager.this.destroyBanner();
            }
        });
    }

    // 展示视频
    public void showVideoAd(Activity activity) {
        // Attaches a listener to the loaded rewardVideoAd and shows it on the activity, so
        // loadVideoAd must have succeeded first. The callbacks send onShow, onClick, onComplete,
        // onSkip, onClose or onReward with status 0, and onAdError sends onShow with status 1. The
        // listener reads the field rewardVideoAd rather than the callback argument, so it reports
        // whichever ad the field holds when the callback fires.
        rewardVideoAd.setInteractionListener(new MMRewardVideoAd.RewardVideoAdInteractionListener() {
            @Override
            public void onAdShown(MMRewardVideoAd mmRewardVideoAd) {
                // 广告素材展示回调
                MLog.d(TAG,"广告被曝光");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onShow", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdClicked(MMRewardVideoAd mmRewardVideoAd) {
                // 广告素材被点击回调
                MLog.d(TAG,"广告被点击");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onClick", 0, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdVideoComplete(MMRewardVideoAd mmRewardVideoAd) {
                // 视频播完回调
                MLog.d(TAG,"视频播放完成");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    // onComplete also repeats the ad type under a second key, AdType.
                    data.put("AdType", rewardVideoAd.getAdType());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onComplete", 0, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdVideoSkipped(MMRewardVideoAd mmRewardVideoAd) {
                // 视频播放中被跳过时回调
                MLog.d(TAG,"跳过视频播放");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onSkip", 0, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }

            }

            @Override
            public void onAdClosed(MMRewardVideoAd mmRewardVideoAd) {
                // 广告关闭回调
                MLog.d(TAG,"广告消失");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onClose", 0, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdReward(MMRewardVideoAd mmRewardVideoAd, MMAdReward mmAdReward) {
                // 激励触发回调
                MLog.d(TAG,"激励回调");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", rewardVideoAd.getAdId());
                    data.put("adType", rewardVideoAd.getAdType());
                    data.put("adInteractionType", rewardVideoAd.getInteractionType());
                    data.put("adDspName", rewardVideoAd.getDspName());
                    data.put("adExpireTime", rewardVideoAd.getExpireTime());
                    data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
                    data.put("adWeight", rewardVideoAd.getWeight());
                    data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
                    data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
                    data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
                    CySdk.native2Js("onReward", 0, data);
                } catch (Exception e) {
                    throw new RuntimeException(e);
                }
            }

            @Override
            public void onAdError(MMRewardVideoAd mmRewardVideoAd, MMAdError mmAdError) {
                MLog.d(TAG,"渲染失败");
                try {
                    JSONObject data = getVideoAdResData();
                    data.put("errorMsg", mmAdError.errorMessage);
                    data.put("errorCode", mmAdError.errorCode);
                    data.put("externalErrorCode", mmAdError.externalErrorCode);
                    data.put("adUnitId", rewardVideoAdUnitId);
                    data.put("adId", "");
                    // A show failure goes out as onShow with status 1, with error fields and an
                    // empty adId.
                    CySdk.native2Js("onShow", 1, data);
                } catch (JSONException e) {
                    throw new RuntimeException(e);
                }
            }
        });
        rewardVideoAd.showAd(activity);
    }


    // 展示原生模板广告
    public void showTemplateAd(AppActivity activity, JSONObject style) {
        // Shows the loaded template ad. It reads alignment and scale, records placement through
        // getLayoutParams, hides the container, sends onCreated, covers the slot with a mask and
        // calls showAd. When the SDK reports the ad shown, it updates the mask, sends onShow, sets
        // the backdrop and, 100 ms later, runs applyLayoutAfterShow and makes the container
        // visible. A missing container or ad sends onShow with status 1 and isPoolShow false.
        Log.d(TAG, "===== [showTemplateAd] v2026-08-11-ylh-bigger 进入 =====");
        // 每次展示都重置 native 补齐次数
        mNativeFitRelayoutPass = 0;
        try {
            Log.d(TAG, "===== 传入 JSON: " + (style == null ? "null" : style.toString()));
        } catch (Exception ignore) {
        }
        Log.d(TAG, "[showTemplateAd] 原生模板调用展示");
        try {
            // 保存 Activity 引用
            if (appMainActivity == null) {
                // An activity passed here is stored only when none was stored yet; an existing one
                // is kept.
                appMainActivity = activity;
            }

            // 检查容器
            if (templateContainer == null) {
                Log.w(TAG, "templateContainer is null!");
                JSONObject data = getTemplateAdResData();
                data.put("errorMsg", "广告容器为空");
                data.put("isPoolShow", false);
                data.put("adUnitId", adUnitId);
                CySdk.native2Js("onShow", 1, data);
                return;
            }

            // 获取 isAutoAdapter 参数
            boolean isAutoAdapter = style.has("isAutoAdapter") && style.getBoolean("isAutoAdapter");

            // 获取展示参数
            isShowAfterInitAd = style.has("isShow") && style.getBoolean("isShow");
            Log.d(TAG,"设置是否初始化后展示:" +isShowAfterInitAd);

            // 坐标参数可能包在嵌套的 "style" 子对象里
            JSONObject coordStyle = style;
            // Any nested object is used here, even one without alignment keys. getLayoutParams is
            // stricter and uses a nested object only when it holds a coordinate or alignment key.
            if (style.has("style") && !style.isNull("style")) {
                try {
                    JSONObject nested = style.getJSONObject("style");
                    if (nested != null) {
                        coordStyle = nested;
                        Log.d(TAG, "[showTemplateAd] 从嵌套 style.style 读取坐标参数");
                    }
                } catch (JSONException ignored) {
                    // 嵌套不是 JSON 对象，沿用原 style
                }
            }

            boolean isCenterX = coordStyle.has("isCenterX") && coordStyle.getBoolean("isCenterX");
            boolean isCenterY = coordStyle.has("isCenterY") && coordStyle.getBoolean("isCenterY");
            boolean isBottom = coordStyle.has("isBottom") && coordStyle.getBoolean("isBottom");
            boolean isTop = coordStyle.has("isTop") && coordStyle.getBoolean("isTop");
            float jsScale = coordStyle.has("scale") ? (float) coordStyle.getDouble("scale") : 1.0f;

            // 计算并记录展示位置
            FrameLayout.LayoutParams initLp = getLayoutParams(style, true, isAutoAdapter);
            templateContainer.setLayoutParams(initLp);
            Log.d(TAG, "[showTemplateAd] 初始 LayoutParams 设置完成: w=" + initLp.width
                    + ", h=" + initLp.height
                    + ", leftMargin=" + initLp.leftMargin
                    + ", topMargin=" + initLp.topMargin);

            // 获取模板广告对象
            MMTemplateAd ad = templateAd.getValue();
            if (ad == null) {
                Log.w(TAG, "模板广告为空，无法渲染");
                JSONObject data = getTemplateAdResData();
                data.put("errorMsg", "模板广告为空，无法渲染");
                data.put("isPoolShow", false);
                data.put("adUnitId", adUnitId);
                CySdk.native2Js("onShow", 1, data);
                return;
            }

            // 1. 先隐藏容器（避免旧内容残影）
            setTemplateContianerVis(View.INVISIBLE);

            // 2. 触发 onCreated 回调
            CySdk.native2Js("onCreated", 0, getTemplateAdResData());
            int gapTime = 0;
            // gapTime defaults to 0 and is passed to both the initial mask and the delayed mask
            // removal.
            if (style.has("gapTime")) {
                gapTime = style.getInt("gapTime");
            }
            final int finalGapTime = gapTime;

            // 展示前按广告位尺寸添加遮罩
            Log.d(TAG, "广告展示开始 : " + ad.getAdId());
            // The mask uses the size and position just recorded by getLayoutParams.
            FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(showAdWidth, showAdHeight);
            overlayLp.setMargins(showXLocation, showYLocation, 0, 0);
            TemplateAdContainer.addMaskOverlay(appMainActivity, overlayLp, finalGapTime);

            // 3. 展示广告
            ad.showAd(new MMTemplateAd.TemplateAdInteractionListener() {
                @Override
                public void onAdShow() {
                    Log.d(TAG, "原生广告已展示");
                    // 遮罩跟随当前容器尺寸，并在 gapTime 后移除
                    int liveWidth = templateContainer.getWidth()  > 0 ? templateContainer.getWidth()  : showAdWidth;
                    int liveHeight = templateContainer.getHeight() > 0 ? templateContainer.getHeight() : showAdHeight;
                    FrameLayout.LayoutParams overLp = new FrameLayout.LayoutParams(liveWidth, liveHeight);
                    overLp.setMargins(showXLocation, showYLocation, 0, 0);
                    TemplateAdContainer.changeAdMaskStatus(appMainActivity, overLp);
                    TemplateAdContainer.delayRemoveMask(appMainActivity, finalGapTime);

                    // 4. 通知 JS 并更新背景
                    try {
                        String adId = "";
                        String adType = "";
                        String adMediaExtraInfo = "";
                        long expireTime = 0;
                        String placeMentId = "";
                        String weight = "";
                        String dspWeightList = "";
                        String adDspName = "";
                        JSONObject adTrackAd = null;
                        String adPrice = "";

                        if (templateAd.getValue() != null) {
                            if (templateAd.getValue().getAdId() == null){
                                adId = String.valueOf(System.currentTimeMillis());
                            }else {
                                adId = templateAd.getValue().getAdId();
                            }
                            if (templateAd.getValue().generateTrackAd() != null){
                                adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                            }

                            if (templateAd.getValue().getAdType() != null){
                                adType = templateAd.getValue().getAdType();
                            }

                            if (templateAd.getValue().getMediaExtraInfo() != null){
                                adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                            }

                            expireTime = templateAd.getValue().getExpireTime();
                            if (templateAd.getValue().getPlaceMentId() != null){
                                placeMentId = templateAd.getValue().getPlaceMentId();
                            }

                            if (templateAd.getValue().getWeight() != null){
                                weight = templateAd.getValue().getWeight();
                            }

                            if (templateAd.getValue().getDspWeightList() != null) {
                                dspWeightList = templateAd.getValue().getDspWeightList().toString();
                            }

                            // Price uses Optional like the banner click handler, so a key mapped
                            // to null gives "0".
                            adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : Optional.ofNullable(templateAd.getValue().getMediaExtraInfo().get("price")).orElse(0).toString();
                            if (templateAd.getValue().getDspName() != null) {
                                adDspName = templateAd.getValue().getDspName();
                            }
                        }
                        JSONObject showData = getTemplateAdResData();
                        showData.put("adId", adId);
                        showData.put("adUnitId", adUnitId);
                        showData.put("containerTag", templateContainer != null ? templateContainer.getTag() : "");
                        showData.put("adDspName",adDspName);
                        showData.put("adTrackAd",adTrackAd);
                        showData.put("interactionType",adType);
                        showData.put("adMediaExtraInfo",adMediaExtraInfo);
                        showData.put("adExpireTime",expireTime);
                        showData.put("adPlaceMentId",placeMentId);
                        showData.put("adWeight",weight);
                        showData.put("adWeightList",dspWeightList);
                        showData.put("adPrice",adPrice);
                        CySdk.native2Js("onShow", 0, showData);

                        if (imageBg != null) {
                            // The match is case-insensitive here, unlike the banner check. The DSP
                            // name is never null at this point because it starts empty and is only
                            // replaced by non-null values.
                            imageBg.setVisibility(adDspName.equalsIgnoreCase("mimo") ? View.GONE : View.VISIBLE);
                        }
                        updateTemplateAdBG();

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                    // 5. 渲染完成后重新校准位置，再显示容器
                    templateContainer.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // The layout step reads the ad view's laid-out size, which stays 0
                                // until a layout pass has run. If it throws, the error is logged
                                // and the container stays hidden.
                                applyLayoutAfterShow(isAutoAdapter, isCenterX, isCenterY, isBottom, isTop, jsScale);
                                // 重新显示容器
                                setTemplateContianerVis(View.VISIBLE);
                                
                                Log.d(TAG, "[showTemplateAd] onAdShow 对齐完成: w=" + showAdWidth
                                        + ", h=" + showAdHeight
                                        + ", left=" + showXLocation
                                        + ", top=" + showYLocation
                                        + ", isCenterX=" + isCenterX
                                        + ", isCenterY=" + isCenterY
                                        + ", isBottom=" + isBottom
                                        + ", isTop=" + isTop
                                        + ", scale=" + jsScale);
                            } catch (Exception e) {
                                Log.w(TAG, "onAdShow postDelayed 对齐异常: " + e.getMessage());
                            }
                        }
                    }, 100);
                }

                @Override
                public void onAdClicked() {
                    Log.d(TAG, "原生广告被点击");
                    // The mask is cleared on click, dismissal and error, so it never outlasts user
                    // interaction.
                    TemplateAdContainer.clearMask(appMainActivity);
                    try {
                        String adId = "";
                        String adType = "";
                        String adMediaExtraInfo = "";
                        long expireTime = 0;
                        String placeMentId = "";
                        String weight = "";
                        String dspWeightList = "";
                        String adDspName = "";
                        JSONObject adTrackAd = null;

                        String adPrice = "";
                        if (templateAd.getValue() != null) {
                            if (templateAd.getValue().getAdId() == null){
                                adId = String.valueOf(System.currentTimeMillis());
                            }else{
                                adId = templateAd.getValue().getAdId();
                            }

                            if (templateAd.getValue().generateTrackAd() != null){
                                adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                            }

                            if (templateAd.getValue().getAdType() != null){
                                adType = templateAd.getValue().getAdType();
                            }
                            if (templateAd.getValue().getMediaExtraInfo() != null){
                                adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                            }

                            expireTime = templateAd.getValue().getExpireTime();
                            if (templateAd.getValue().getPlaceMentId() != null){
                                placeMentId = templateAd.getValue().getPlaceMentId();
                            }

                            if (templateAd.getValue().getWeight() != null){
                                weight = templateAd.getValue().getWeight();
                            }

                            if (templateAd.getValue().getDspWeightList() != null){
                                dspWeightList = templateAd.getValue().getDspWeightList().toString();
                            }

                            // Unlike onAdShow, the name is taken without a null check, and a null
                            // removes adDspName from the payload.
                            adDspName = templateAd.getValue().getDspName();
                            adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : Optional.ofNullable(templateAd.getValue().getMediaExtraInfo().get("price")).orElse(0).toString();
                        }
                        JSONObject data = getTemplateAdResData();
                        data.put("adId",adId);
                        data.put("adUnitId", adUnitId);
                        data.put("containerTag", templateContainer != null ? templateContainer.getTag() : "");
                        data.put("adDspName",adDspName);
                        data.put("adTrackAd",adTrackAd);
                        data.put("interactionType",adType);
                        data.put("adMediaExtraInfo",adMediaExtraInfo);
                        data.put("adExpireTime",expireTime);
                        data.put("adPlaceMentId",placeMentId);
                        data.put("adWeight",weight);
                        data.put("adWeightList",dspWeightList);
                        data.put("adPrice",adPrice);
                        CySdk.native2Js("onClick", 0, data);

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                }

                @Override
                public void onAdDismissed() {
                    Log.d(TAG, "原生广告关闭");
                    TemplateAdContainer.clearMask(appMainActivity);
                    try {
                        String adId = "";
                        String adType = "";
                        String adMediaExtraInfo = "";
                        long expireTime = 0;
                        String placeMentId = "";
                        String weight = "";
                        String dspWeightList = "";
                        String adDspName = "";
                        JSONObject adTrackAd = null;
                        String adPrice = "";
                        if (templateAd.getValue() != null) {
                            if (templateAd.getValue().getAdId() == null){
                                adId = String.valueOf(System.currentTimeMillis());
                            }else {
                                adId = templateAd.getValue().getAdId();
                            }
                            if (templateAd.getValue().generateTrackAd() != null){
                                adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                            }
                            if (templateAd.getValue().getAdType() != null){
                                adType = templateAd.getValue().getAdType();
                            }
                            if (templateAd.getValue().getMediaExtraInfo() != null){
                                adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                            }
                            expireTime = templateAd.getValue().getExpireTime();
                            if (templateAd.getValue().getPlaceMentId() != null){
                                placeMentId = templateAd.getValue().getPlaceMentId();
                            }
                            if (templateAd.getValue().getWeight() != null){
                                weight = templateAd.getValue().getWeight();
                            }
                            if (templateAd.getValue().getDspWeightList() != null){
                                dspWeightList = templateAd.getValue().getDspWeightList().toString();
                            }
                            adDspName = templateAd.getValue().getDspName();
                            adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : templateAd.getValue().getMediaExtraInfo().getOrDefault("price",0).toString();
                        }
                        JSONObject data = getTemplateAdResData();
                        data.put("adId", adId);
                        data.put("adUnitId", adUnitId);
                        data.put("containerTag", templateContainer != null ? templateContainer.getTag() : "");
                        data.put("adDspName",adDspName);
                        data.put("adTrackAd",adTrackAd);
                        data.put("interactionType",adType);
                        data.put("adMediaExtraInfo",adMediaExtraInfo);
                        data.put("adExpireTime",expireTime);
                        data.put("adPlaceMentId",placeMentId);
                        data.put("adWeight",weight);
                        data.put("adWeightList",dspWeightList);
                        data.put("adPrice",adPrice);
                        CySdk.native2Js("onClose", 0, data);
                        // 隐藏背景
                        if (imageBg != null) {
                            // Dismissal hides only the backdrop. The ad object and the container
                            // stay until destroyTemplateAd or changeTemplateAdStatus hides them.
                            imageBg.setVisibility(View.GONE);
                        }

                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }

                @Override
                public void onError(MMAdError error) {
                    Log.d(TAG, "原生广告展示出现异常");
                    TemplateAdContainer.clearMask(appMainActivity);
                    try {
                        JSONObject data = getTemplateAdResData();
                        data.put("errorMsg", error.toString());
                        // onError carries status 1 and errorMsg, without adUnitId or containerTag.
                        CySdk.native2Js("onError", 1, data);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }

                }
            });
            Log.d(TAG, "[showTemplateAd] 广告展示调用完成 : " + ad.getAdId());

        } catch (JSONException e) {
            // JSON errors anywhere in the synchronous setup are rethrown unchecked.
            throw new RuntimeException(e);
        }
    }

    // 关闭原生模板广告
    public void destroyTemplateAd() {
        // Sends onDestroy with the current ad's details, then destroys the ad, clears templateAd,
        // hides the container and backdrop, and resets isShowAfterInitAd. The payload is built
        // before the ad is destroyed so it can still read the ad's fields. With no ad it goes out
        // with empty fields, and templateContainer must be set because its tag is read.
        try {
            String adId = "";
            String adType = "";
            String adMediaExtraInfo = "";
            long expireTime = 0;
            String placeMentId = "";
            String weight = "";
            String dspWeightList = "";
            String adDspName = "";
            JSONObject adTrackAd = null;

            String adPrice = "";
            if (templateAd.getValue() != null) {
                if (templateAd.getValue().getAdId() == null){
                    adId = String.valueOf(System.currentTimeMillis());
                }else {
                    adId = templateAd.getValue().getAdId();
                }
                if (templateAd.getValue().generateTrackAd() != null){
                    adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                }

                if (templateAd.getValue().getAdType() != null){
                    adType = templateAd.getValue().getAdType();
                }

                if (templateAd.getValue().getMediaExtraInfo() != null){
                    adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                }

                expireTime = templateAd.getValue().getExpireTime();
                if (templateAd.getValue().getPlaceMentId() != null){
                    placeMentId = templateAd.getValue().getPlaceMentId();
                }

                if (templateAd.getValue().getWeight() != null){
                    weight = templateAd.getValue().getWeight();
                }

                if (templateAd.getValue().getDspWeightList() != null){
                    dspWeightList = templateAd.getValue().getDspWeightList().toString();

                }

                adDspName = templateAd.getValue().getDspName();
                adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : templateAd.getValue().getMediaExtraInfo().getOrDefault("price",0).toString();
            }

            JSONObject data = getTemplateAdResData();
            data.put("adId",adId);
            data.put("adUnitId", adUnitId);
            data.put("containerTag", templateContainer.getTag());
            data.put("adDspName",adDspName);
            data.put("adTrackAd",adTrackAd);
            data.put("interactionType",adType);
            data.put("adMediaExtraInfo",adMediaExtraInfo);
            data.put("adExpireTime",expireTime);
            data.put("adPlaceMentId",placeMentId);
            data.put("adWeight",weight);
            data.put("adWeightList",dspWeightList);
            data.put("adPrice",adPrice);
            CySdk.native2Js("onDestroy", 0, data);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        
        // 销毁广告对象
        MMTemplateAd ad = templateAd.getValue();
        if (ad != null) {
            ad.destroy();
            // Clearing the LiveData means a later showTemplateAd reports that the ad is missing
            // until a new load succeeds.
            templateAd.setValue(null);
        }
        
        // 隐藏容器
        setTemplateContianerVis(View.INVISIBLE);
        
        // 隐藏背景
        if (imageBg != null) {
            imageBg.setVisibility(View.GONE);
        }
        
        // 重置展示标记，为下次展示做准备
        isShowAfterInitAd = true;
        Log.d(TAG, "模板广告销毁");
    }

    /**
     * Null-safe visibility setter used for every container hide and show step, so callers need not
     * check templateContainer.
     */
    private void setTemplateContianerVis(int vis) {
        if(templateContainer==null){
            return;
        }
        templateContainer.setVisibility(vis);
    }

    // 更新模板广告显示状态
    public void changeTemplateAdStatus(String isShow, JSONObject style, boolean isAutoAdapter) {
        // Shows the slot only when isShow is exactly the string "true"; any other value, including
        // null, hides it. Showing records placement from style, hides the container, moves the
        // mask, refreshes the backdrop and, 80 ms later, runs applyLayoutAfterShow and shows the
        // container again. Either way it sends onChangeVisible with the ad's details and
        // isVisible.
        Log.d(TAG, "===== [changeTemplateAdStatus] v2026-08-11-ylh-bigger 进入 =====");
        // 展示时重置 native 补齐次数
        if ("true".equals(isShow)) {
            mNativeFitRelayoutPass = 0;
        }
        try {
            Log.d(TAG, "===== 传入 JSON: " + (style == null ? "null" : style.toString()));
        } catch (Exception ignore) {
        }

        if (templateContainer == null) {
            Log.e(TAG, "[changeTemplateAdStatus] 容器为空!");
            return;
        }

        Log.d(TAG, "[changeTemplateAdStatus] 进入: isShow=" + isShow + ", isAutoAdapter=" + isAutoAdapter + ", isShowAfterInitAd=" + isShowAfterInitAd);

        if ("true".equals(isShow)) {
            try {
                // 坐标参数可能包在嵌套的 "style" 子对象里
                JSONObject coordStyle = style;
                // As in showTemplateAd, a nested object is used whenever it is a JSON object, and
                // a non-object value keeps the outer style.
                if (style.has("style") && style.isNull("style") == false) {
                    try {
                        coordStyle = style.getJSONObject("style");
                        Log.d(TAG, "[changeTemplateAdStatus] 从嵌套 style.style 读取坐标参数");
                    } catch (JSONException ignored) {
                    }
                }

                boolean isCenterX = coordStyle.has("isCenterX") && coordStyle.getBoolean("isCenterX");
                boolean isCenterY = coordStyle.has("isCenterY") && coordStyle.getBoolean("isCenterY");
                boolean isBottom  = coordStyle.has("isBottom")  && coordStyle.getBoolean("isBottom");
                boolean isTop     = coordStyle.has("isTop")     && coordStyle.getBoolean("isTop");
                float jsScale     = coordStyle.has("scale") ? (float) coordStyle.getDouble("scale") : 1f;

                // 按 JS 传入参数记录 showXLocation/showYLocation/showAdWidth/showAdHeight
                getLayoutParams(style, true, isAutoAdapter);
                Log.d(TAG, "[changeTemplateAdStatus] isAutoAdapter : " + isAutoAdapter
                        + ", 设计坐标 showX=" + showXLocation
                        + ", showY=" + showYLocation
                        + ", showW=" + showAdWidth
                        + ", showH=" + showAdHeight);

                // 1. 隐藏容器（避免残影）
                setTemplateContianerVis(View.INVISIBLE);

                // 更新遮罩尺寸
                FrameLayout.LayoutParams overlayLp = new FrameLayout.LayoutParams(showAdWidth, showAdHeight);
                overlayLp.setMargins(showXLocation, showYLocation, 0, 0);
                TemplateAdContainer.changeAdMaskStatus(appMainActivity, overlayLp);

                // 2. 更新背景层
                updateTemplateAdBG();

                // 3. 指定了 isCustomWidth，或未指定任何对齐方式时，不走自适配
                boolean isCustomWidth = coordStyle.has("isCustomWidth") && coordStyle.optBoolean("isCustomWidth", false);
                if (!isCustomWidth) {
                    // optBoolean gives false for a value that cannot be read as a boolean, where
                    // the getBoolean calls above would have thrown.
                    boolean fallbackCenterX = coordStyle.has("isCenterX") && coordStyle.optBoolean("isCenterX", false);
                    boolean fallbackCenterY = coordStyle.has("isCenterY") && coordStyle.optBoolean("isCenterY", false);
                    boolean fallbackBottom = coordStyle.has("isBottom") && coordStyle.optBoolean("isBottom", false);
                    boolean fallbackTop = coordStyle.has("isTop") && coordStyle.optBoolean("isTop", false);
                    if (!fallbackCenterX && !fallbackCenterY && !fallbackBottom && !fallbackTop) {
                        isCustomWidth = true;
                    }
                }
                // getLayoutParams above received the raw isAutoAdapter. Only applyLayoutAfterShow
                // gets this combined value.
                final boolean autoAdapter = !isCustomWidth && isAutoAdapter;
                Log.d(TAG, "[changeTemplateAdStatus] auto 最终值=" + autoAdapter
                        + "（外层 isAutoAdapter=" + isAutoAdapter + ", 内层 isCustomWidth=" + isCustomWidth + "）");

                // 4. 延迟 80ms 校准位置后显示容器
                templateContainer.postDelayed(() -> {
                    try {
                        applyLayoutAfterShow(autoAdapter, isCenterX, isCenterY, isBottom, isTop, jsScale);
                        setTemplateContianerVis(View.VISIBLE);
                        Log.d(TAG, "[changeTemplateAdStatus] 对齐完成: w=" + showAdWidth
                                + ", h=" + showAdHeight
                                + ", left=" + showXLocation
                                + ", top=" + showYLocation
                                + ", isCenterX=" + isCenterX
                                + ", isCenterY=" + isCenterY
                                + ", isBottom=" + isBottom
                                + ", isTop=" + isTop
                                + ", scale=" + jsScale);
                    } catch (Exception ex) {
                        // On failure the container is still made visible, unlike the delayed step
                        // in showTemplateAd, which leaves it hidden.
                        Log.w(TAG, "[changeTemplateAdStatus] postDelayed 对齐异常: " + ex.getMessage());
                        try {
                            setTemplateContianerVis(View.VISIBLE);
                        } catch (Exception ignore) {
                        }
                    }
                }, 80);

            } catch (Exception e) {
                // A synchronous failure is printed, and the container is made visible so it is not
                // left hidden.
                e.printStackTrace();
                try {
                    setTemplateContianerVis(View.VISIBLE);
                } catch (Exception ignore) {
                }
            }
        } else {
            // 隐藏容器和背景
            setTemplateContianerVis(View.INVISIBLE);
            if (imageBg != null) {
                imageBg.setVisibility(View.GONE);
            }
        }

        // onChangeVisible is sent right away, before the 80 ms layout step has run.
        try {
            JSONObject data = getTemplateAdResData();
            String adId = "";
            String adType = "";
            String adMediaExtraInfo = "";
            long expireTime = 0;
            String placeMentId = "";
            String weight = "";
            String dspWeightList = "";
            String adDspName = "";
            JSONObject adTrackAd = null;
            String adPrice = "";
            if (templateAd.getValue() != null) {
                if (templateAd.getValue().getAdId() == null){
                    adId = String.valueOf(System.currentTimeMillis());
                }else {
                    adId = templateAd.getValue().getAdId();
                }
                if (templateAd.getValue().generateTrackAd() != null){
                    adTrackAd = templateAd.getValue().generateTrackAd().getJsonObject();
                }

                if (templateAd.getValue().getAdType() != null){
                    adType = templateAd.getValue().getAdType();
                }

                if (templateAd.getValue().getMediaExtraInfo() != null){
                    adMediaExtraInfo = templateAd.getValue().getMediaExtraInfo().toString();
                }

                expireTime = templateAd.getValue().getExpireTime();
                if (templateAd.getValue().getPlaceMentId() != null){
                    placeMentId = templateAd.getValue().getPlaceMentId();
                }

                if (templateAd.getValue().getWeight() != null){
                    weight = templateAd.getValue().getWeight();
                }

                if (templateAd.getValue().getDspWeightList() != null){
                    dspWeightList = templateAd.getValue().getDspWeightList().toString();
                }

                // A null DSP name removes adDspName from this payload, as in the click and close
                // payloads.
                adDspName = templateAd.getValue().getDspName();
                adPrice = templateAd.getValue().getMediaExtraInfo() == null ? "0" : templateAd.getValue().getMediaExtraInfo().getOrDefault("price",0).toString();
            }
            data.put("adId",adId);
            data.put("adUnitId", adUnitId);
            data.put("containerTag", templateContainer.getTag());
            data.put("adDspName",adDspName);
            data.put("adTrackAd",adTrackAd);
            data.put("interactionType",adType);
            data.put("adMediaExtraInfo",adMediaExtraInfo);
            data.put("adExpireTime",expireTime);
            data.put("adPlaceMentId",placeMentId);
            data.put("adWeight",weight);
            data.put("adWeightList",dspWeightList);
            // isVisible reflects the request, true only for the string "true", not the container's
            // actual visibility at this moment.
            data.put("isVisible","true".equals(isShow));
            data.put("adPrice",adPrice);
            CySdk.native2Js("onChangeVisible", 0, data);

        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Destroys and drops any held banner, then hides its backdrop and container. With no banner
     * only the views are hidden. initBannerAdView must have run, because adFrameLayout is read
     * without a check.
     */
    public void destroyBanner(){
        if (mBannerAd != null) {
            mBannerAd.destroy();
            mBannerAd = null;
        }
        if (imageBannerBg != null) {
            imageBannerBg.setVisibility(View.GONE);
        }
        ViewGroup bannerContainer = adFrameLayout.findViewById(R.id.view_ad_container);
        if (bannerContainer != null) {
            bannerContainer.setVisibility(View.GONE);
        }
    }

    public void destroyVideoAd(){
        // Does nothing without a loaded ad. Otherwise it sends onDestroy with the ad's details,
        // then destroys the ad and clears the field. Both steps sit after the send, so a JSON
        // error leaves the ad in place.
        if (rewardVideoAd == null) return;
        try {
            JSONObject data = getVideoAdResData();
            data.put("adId", rewardVideoAd.getAdId());
            data.put("adUnitId", rewardVideoAdUnitId);
            data.put("adType", rewardVideoAd.getAdType());
            data.put("adInteractionType", rewardVideoAd.getInteractionType());
            data.put("adDspName", rewardVideoAd.getDspName());
            data.put("adExpireTime", rewardVideoAd.getExpireTime());
            data.put("adPlaceMentId", rewardVideoAd.getPlaceMentId());
            data.put("adWeight", rewardVideoAd.getWeight());
            data.put("adTrackAd", rewardVideoAd.generateTrackAd().getJsonObject());
            data.put("adMediaExtraInfo", rewardVideoAd.getMediaExtraInfo() == null ? "" : rewardVideoAd.getMediaExtraInfo().toString());
            data.put("adPrice", rewardVideoAd.getMediaExtraInfo() == null ? 0 : rewardVideoAd.getMediaExtraInfo().getOrDefault("price", 0));
            CySdk.native2Js("onDestroy", 0, data);
            rewardVideoAd.destroy();
            rewardVideoAd = null;
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
    }

    // 根据style返回对应对象
    public FrameLayout.LayoutParams getLayoutParams(JSONObject style, boolean isRecordValue, boolean isAutoAdapter) throws JSONException {
        // Turns a JS style into FrameLayout params in pixels with a top-left origin, relative to
        // the reference area. It picks the coordinate object, converts w, h, x, y and offsets from
        // design units through CommonUtils.scaleCocos2Native, applies scale, resolves alignment,
        // flips the Cocos2d y and adds offsets. With isRecordValue the results also go into the
        // show* fields; the reference size is recorded either way.
        if (style == null) {
            // A null style acts as an empty one. That selects custom mode with the base size,
            // scale 1 and x and y of 0, which after the y flip places the slot at the bottom-left.
            style = new JSONObject();
        }

        // 设备实际宽高
        int realWidth = ConstDefines.deviceRealWidth;
        int realHeight = ConstDefines.deviceRealHeight;

        // 参考区取 adFrameLayoutOrignal 的实际宽高，未布局时回退到设备尺寸
        int refWidth;
        int refHeight;
        if (adFrameLayoutOrignal != null) {
            refWidth = adFrameLayoutOrignal.getWidth();
            refHeight = adFrameLayoutOrignal.getHeight();
            // Each axis falls back to the device size on its own while the root reports 0.
            if (refWidth <= 0) refWidth = realWidth;
            if (refHeight <= 0) refHeight = realHeight;
        } else {
            refWidth = realWidth;
            refHeight = realHeight;
        }

        Log.d(TAG, "isAutoAdapter : " + isAutoAdapter);
        Log.d(TAG, "getLayoutParams isRecord : " + isRecordValue + ", style : " + style.toString());
        Log.d(TAG, "设备实际宽高 : " + ConstDefines.deviceRealWidth + ", " + ConstDefines.deviceRealHeight);
        Log.d(TAG, "实际参考区宽高 : " + refWidth + ", " + refHeight + " (来自 adFrameLayoutOrignal)");
        Log.d(TAG, "设计宽高 : " + ConstDefines.gameDesignWidth + ", " + ConstDefines.gameDesignHeight);

        // 记录参考区尺寸，供 applyLayoutAfterShow 在容器尺寸为 0 时使用
        mRefWidth = refWidth;
        mRefHeight = refHeight;

        // 坐标参数优先取嵌套的 style，其次取顶层；都没有时以顶层兜底
        JSONObject coordStyle = null;
        try {
            if (style.has("style") && !style.isNull("style")) {
                JSONObject nested = style.getJSONObject("style");
                if (nested != null && nested.length() > 0) {
                    // A nested object is chosen only if it has one of these ten keys. offsetX or
                    // offsetY alone do not select it, so in that case offsets are read from the
                    // outer style.
                    if (nested.has("x") || nested.has("y") || nested.has("w") || nested.has("h")
                            || nested.has("isCenterX") || nested.has("isCenterY")
                            || nested.has("isBottom") || nested.has("isTop")
                            || nested.has("isCustomWidth") || nested.has("scale")) {
                        coordStyle = nested;
                    }
                }
            }
            if (coordStyle == null
                    && (style.has("x") || style.has("y") || style.has("w") || style.has("h")
                    || style.has("isCenterX") || style.has("isCenterY")
                    || style.has("isBottom") || style.has("isTop")
                    || style.has("isCustomWidth") || style.has("scale"))) {
                coordStyle = style;
            }
            if (coordStyle != null) {
                Log.d(TAG, "getLayoutParams: 已解析出坐标层，keys=" + getJsonKeys(coordStyle));
            } else {
                Log.w(TAG, "getLayoutParams: 在 style/style.style 中均未找到 x/y/w/h/scale/isCenterX/isCenterY/isBottom/isTop，使用顶层 style 作为兜底");
                coordStyle = style;
            }
        } catch (JSONException e) {
            Log.w(TAG, "getLayoutParams: 解析嵌套 style.style 异常，回退到顶层 style: " + e.getMessage());
            coordStyle = style;
        }

        // scale multiplies both size and position below, so it shrinks the slot toward the design
        // origin rather than around its centre.
        float scale = coordStyle.has("scale") ? (float) coordStyle.getDouble("scale") : 1.0f;
        boolean isCenterX = coordStyle.has("isCenterX") && coordStyle.getBoolean("isCenterX");
        boolean isCenterY = coordStyle.has("isCenterY") && coordStyle.getBoolean("isCenterY");
        boolean isBottom = coordStyle.has("isBottom") && coordStyle.getBoolean("isBottom");
        boolean isTop = coordStyle.has("isTop") && coordStyle.getBoolean("isTop");
        int offsetX = coordStyle.has("offsetX") ? (int) coordStyle.getDouble("offsetX") : 0;
        int offsetY = coordStyle.has("offsetY") ? (int) coordStyle.getDouble("offsetY") : 0;
        
        // 将偏移量从Cocos2d坐标系转换到Android坐标系
        int androidOffsetX = 0;
        int androidOffsetY = 0;
        // Offsets are converted only when non-zero, so the defaults skip the conversion call.
        if (offsetX != 0) {
            androidOffsetX = CommonUtils.scaleCocos2Native(appMainActivity, offsetX, "HORIZONTAL");
        }
        if (offsetY != 0) {
            androidOffsetY = CommonUtils.scaleCocos2Native(appMainActivity, offsetY, "VERTICAL");
        }
        
        boolean isCustomWidth = coordStyle.has("isCustomWidth") && coordStyle.getBoolean("isCustomWidth");
        // With no alignment flag the style is a custom position, which also makes useJsSize true
        // below.
        if (!isCustomWidth && !isCenterX && !isCenterY && !isBottom && !isTop) {
            Log.d(TAG, "getLayoutParams: isCenterX/isCenterY/isTop/isBottom 全为 false，默认 isCustomWidth=true");
            isCustomWidth = true;
        }

        Log.d(TAG, "getLayoutParams: isCenterX=" + isCenterX + ", isCenterY=" + isCenterY + ", isBottom=" + isBottom + ", isTop=" + isTop + ", scale=" + scale + ", isCustomWidth=" + isCustomWidth + ", offsetX=" + androidOffsetX + ", offsetY=" + androidOffsetY);

        // 默认尺寸为像素基准宽高
        int finalW = baseTemplateWidth;
        int finalH = baseTemplateHeigth;

        // 同时给出 w 和 h 视为显式尺寸
        boolean hasExplicitSize = coordStyle.has("w") && coordStyle.has("h");

        // 仅在自适配、非 isCustomWidth 且无显式尺寸时忽略 JS 的 w/h
        boolean useJsSize = !(isAutoAdapter && !isCustomWidth && !hasExplicitSize);
        Log.d(TAG, "getLayoutParams[diag] coordStyle keys=" + getJsonKeys(coordStyle));
        Log.d(TAG, "getLayoutParams[diag] useJsSize=" + useJsSize + ", isAutoAdapter=" + isAutoAdapter + ", isCustomWidth=" + isCustomWidth);
        Log.d(TAG, "getLayoutParams[diag] baseTemplateWidth=" + baseTemplateWidth + ", baseTemplateHeight=" + baseTemplateHeigth);
        Log.d(TAG, "getLayoutParams[diag] ConstDefines.deviceReal=" + ConstDefines.deviceRealWidth + "x" + ConstDefines.deviceRealHeight
                + " / gameDesign=" + ConstDefines.gameDesignWidth + "x" + ConstDefines.gameDesignHeight
                + " / ref=" + refWidth + "x" + refHeight);

        // 映射到像素后的 x/y（y 仍为 Cocos2d 向上坐标）
        int mappedX = 0;
        int mappedY = 0;

        // x and y are converted in either mode. Only w and h depend on useJsSize.
        if (isCustomWidth) {
            // 自定义宽度模式：w/h/x/y 按水平/垂直比例换算成像素
            if (coordStyle.has("w") && useJsSize) {
                // The cast truncates the design value before conversion, so a w of 120.7 is
                // converted as 120.
                int rawW = (int) coordStyle.getDouble("w");
                finalW = CommonUtils.scaleCocos2Native(appMainActivity, rawW, "HORIZONTAL");
                defaultTemplateWidth = finalW;
                Log.d(TAG, "getLayoutParams[diag] isCustomWidth=true: w " + rawW + " -> " + finalW + "（水平 scale，保持与原图一致的 615）");
            }
            if (coordStyle.has("h") && useJsSize) {
                int rawH = (int) coordStyle.getDouble("h");
                finalH = CommonUtils.scaleCocos2Native(appMainActivity, rawH, "VERTICAL");
                defaultTemplateHeight = finalH;
                Log.d(TAG, "getLayoutParams[diag] isCustomWidth=true: h " + rawH + " -> " + finalH + "（垂直 scale，保持与原图一致的 345）");
            }
            if (coordStyle.has("x")) {
                int rawX = (int) coordStyle.getDouble("x");
                mappedX = CommonUtils.scaleCocos2Native(appMainActivity, rawX, "HORIZONTAL");
                Log.d(TAG, "getLayoutParams[diag] isCustomWidth=true: x " + rawX + " -> " + mappedX + "（水平 scale，保持与原图一致的 651）");
            }
            if (coordStyle.has("y")) {
                int rawY = (int) coordStyle.getDouble("y");
                mappedY = CommonUtils.scaleCocos2Native(appMainActivity, rawY, "VERTICAL");
                Log.d(TAG, "getLayoutParams[diag] isCustomWidth=true: y " + rawY + " -> " + mappedY + "（垂直 scale）");
            }
        } else {
            // 标准模式：w/h/x/y 同样按水平/垂直比例换算成像素
            if (coordStyle.has("w") && useJsSize) {
                int rawW = (int) coordStyle.getDouble("w");
                finalW = CommonUtils.scaleCocos2Native(appMainActivity, rawW, "HORIZONTAL");
                defaultTemplateWidth = finalW;
                Log.d(TAG, "getLayoutParams[diag] w: rawW=" + rawW + " -> mappedW=" + finalW + " (pixel)");
            }
            if (coordStyle.has("h") && useJsSize) {
                int rawH = (int) coordStyle.getDouble("h");
                finalH = CommonUtils.scaleCocos2Native(appMainActivity, rawH, "VERTICAL");
                defaultTemplateHeight = finalH;
                Log.d(TAG, "getLayoutParams[diag] h: rawH=" + rawH + " -> mappedH=" + finalH + " (pixel)");
            }
            if (coordStyle.has("x")) {
                int rawX = (int) coordStyle.getDouble("x");
                mappedX = CommonUtils.scaleCocos2Native(appMainActivity, rawX, "HORIZONTAL");
                Log.d(TAG, "getLayoutParams[diag] x: rawX=" + rawX + " -> mappedX=" + mappedX + " (pixel)");
            }
            if (coordStyle.has("y")) {
                int rawY = (int) coordStyle.getDouble("y");
                mappedY = CommonUtils.scaleCocos2Native(appMainActivity, rawY, "VERTICAL");
                Log.d(TAG, "getLayoutParams[diag] y: rawY=" + rawY + " -> mappedY=" + mappedY + " (pixel)");
            }
        }

        // 应用 scale：自定义宽度模式仅在 scale != 1 时缩放
        if (isCustomWidth) {
            if (scale != 1.0f) {
                // For example, w 840, h 300, x 100 and y 200 at scale 0.5 give a 420 by 150 slot
                // at 50 and 100. Math.max keeps each size at least 1 px.
                finalW = Math.max((int) (finalW * scale), 1);
                finalH = Math.max((int) (finalH * scale), 1);
                mappedX = (int) (mappedX * scale);
                mappedY = (int) (mappedY * scale);
            }
            Log.d(TAG, "getLayoutParams[diag] isCustomWidth=true: 映射后坐标/尺寸 x=" + mappedX + ", y=" + mappedY
                    + ", w=" + finalW + ", h=" + finalH + ", scale=" + scale);
        } else {
            // Standard mode always applies the scale, and with scale 1 the sizes come out
            // unchanged apart from the floor of 1 px.
            finalW = Math.max((int) (finalW * scale), 1);
            finalH = Math.max((int) (finalH * scale), 1);
            mappedX = (int) (mappedX * scale);
            mappedY = (int) (mappedY * scale);
        }

        // 居中/靠底/靠顶覆盖映射坐标
        if (isCenterX) {
            // Example: refWidth 1080 and finalW 840 give mappedX 120. Any JS x is overridden.
            mappedX = (int) ((refWidth - finalW) / 2.0f);
        }
        int finalY;
        // The centre, bottom and top results are not clamped here, so a finalH larger than
        // refHeight gives a negative top. The priority matches applyLayoutAfterShow: centre,
        // bottom, top, then the flipped y.
        if (isCenterY) {
            finalY = (int) ((refHeight - finalH) / 2.0f);
        } else if (isBottom) {
            finalY = refHeight - finalH;
        } else if (isTop) {
            finalY = 0;
        } else {
            // Cocos2d 原点在左下角，翻转成 Android 顶部坐标并限制在参考区内
            finalY = refHeight - (mappedY + finalH);
            // Example: refHeight 2340, mappedY 200 and finalH 300 give finalY = 2340 - 500 = 1840.
            // A y that would put the top above the area is clamped to 0.
            if (finalY < 0) finalY = 0;
            // The bottom clamp keeps the slot inside the area, for example refHeight 2340 and
            // finalH 300 cap the top at 2040.
            if (finalY + finalH > refHeight) {
                finalY = Math.max(0, refHeight - finalH);
            }
            Log.d(TAG, "getLayoutParams[diag] y轴翻转 afterY=" + finalY
                    + "（scaledY=" + mappedY + ", finalH=" + finalH + ", refHeight=" + refHeight + ", isCustomWidth=" + isCustomWidth + "）");
        }

        // 应用偏移量（offsetX 向右，offsetY 向上）
        if (androidOffsetX != 0) {
            // The offset is added after centring, so a centred slot moves by it: mappedX 120 plus
            // 30 gives 150.
            mappedX += androidOffsetX;
            Log.d(TAG, "getLayoutParams[diag] 应用 offsetX=" + androidOffsetX + ", afterX=" + mappedX);
        }
        // The y clamp above ran before this offset, and applyLayoutAfterShow clamps the final top
        // again against the reference area.
        if (androidOffsetY != 0) {
            // offsetY 是 Cocos2d 坐标系（向上为正），向上偏移 = top 减小
            finalY -= androidOffsetY;
            Log.d(TAG, "getLayoutParams[diag] 应用 offsetY=" + androidOffsetY + "（向上），afterY=" + finalY);
        }
        // 右边界不超出参考区
        if (mappedX + finalW > refWidth) mappedX = Math.max(0, refWidth - finalW);
        
        Log.d(TAG, "转换后Android层坐标: x : " + mappedX + ", y : " + finalY + ", w : " + finalW + ", height : " + finalH + ", scale : " + scale + ", isCenterX=" + isCenterX + ", isCenterY=" + isCenterY + ", isBottom=" + isBottom + ", isTop=" + isTop + ", useJsSize=" + useJsSize + ", isCustomWidth=" + isCustomWidth + ", refW=" + refWidth + ", refH=" + refHeight);

        // 保存当前显示位置和尺寸
        if (isRecordValue) {
            // Offsets are stored in converted pixels so applyLayoutAfterShow can add them again
            // after it recomputes a centred or aligned position.
            showAdWidth = finalW;
            showAdHeight = finalH;
            showXLocation = mappedX;
            showYLocation = finalY;
            showOffsetX = androidOffsetX;
            showOffsetY = androidOffsetY;
        }

        // The position lives in margins with top-left gravity, so these params only place the view
        // correctly inside a FrameLayout parent.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(finalW, finalH);
        lp.gravity = Gravity.TOP | Gravity.LEFT;
        lp.leftMargin = mappedX;
        lp.topMargin = finalY;
        lp.rightMargin = 0;
        lp.bottomMargin = 0;
        return lp;
    }

    /**
     * Formats keys and values as [k=v, ...] for logs, in the JSONObject's key order. Values longer
     * than 50 characters are cut to 47 plus three dots, so each shown value is at most 50
     * characters. Any exception returns an error marker instead of throwing.
     */
    private String getJsonKeys(JSONObject obj) {
        if (obj == null) return "<null>";
        try {
            java.util.Iterator<String> it = obj.keys();
            StringBuilder sb = new StringBuilder("[");
            boolean first = true;
            while (it.hasNext()) {
                String key = it.next();
                Object val = obj.opt(key);
                String valStr = val == null ? "null" : val.toString();
                if (valStr.length() > 50) {
                    valStr = valStr.substring(0, 47) + "...";
                }
                if (!first) sb.append(", ");
                sb.append(key).append("=").append(valStr);
                first = false;
            }
            sb.append("]");
            return sb.toString();
        } catch (Exception e) {
            return "<error: " + e.getMessage() + ">";
        }
    }

}
