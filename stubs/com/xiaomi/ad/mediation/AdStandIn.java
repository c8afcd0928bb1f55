// Part of the MiMo ad SDK stand-in (MiMo mediation SDK, not on any registry), shared by its ad
// kinds: callbacks on the main thread, ad ids made from the unit id, the error for an empty unit
// id, and the plain placeholder an ad shows (a solid colour, a word on its button, a close control).
package com.xiaomi.ad.mediation;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;

import java.util.concurrent.atomic.AtomicInteger;

public final class AdStandIn {
    public static final int ERROR_EMPTY_UNIT_ID = -100;
    public static final int ERROR_NOT_SHOWABLE = -200;

    private static final Handler MAIN = new Handler(Looper.getMainLooper());
    private static final AtomicInteger SEQUENCE = new AtomicInteger();

    private AdStandIn() {
    }

    public static void post(Runnable callback) {
        MAIN.post(callback);
    }

    /** Null when the unit id can be loaded, else the error a load answers with. */
    public static MMAdError checkUnitId(String adUnitId) {
        return TextUtils.isEmpty(adUnitId)
                ? new MMAdError(ERROR_EMPTY_UNIT_ID, "empty ad unit id", String.valueOf(ERROR_EMPTY_UNIT_ID))
                : null;
    }

    public static MMAdError notShowable(String why) {
        return new MMAdError(ERROR_NOT_SHOWABLE, why, String.valueOf(ERROR_NOT_SHOWABLE));
    }

    /** "<unit id>-<n>", n counting the ads made in this process. */
    public static String newAdId(String adUnitId) {
        return adUnitId + "-" + SEQUENCE.incrementAndGet();
    }

    public static ViewGroup templateContainer(MMAdConfig config) {
        return config.templateContainer;
    }

    public static ViewGroup bannerContainer(MMAdConfig config) {
        return config.bannerContainer;
    }

    /**
     * A solid-coloured box: child 0 is the button carrying the word (click), child 1 the close
     * control (close).
     */
    public static FrameLayout placeholder(Context context, String word,
                                          View.OnClickListener onClick, View.OnClickListener onClose) {
        FrameLayout box = new FrameLayout(context);
        box.setBackgroundColor(Color.rgb(0x3A, 0x7B, 0xD5));
        Button button = new Button(context);
        button.setText(word);
        button.setOnClickListener(onClick);
        box.addView(button, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        box.addView(closeControl(context, onClose));
        return box;
    }

    /** A small "×" button for the top-right corner of a FrameLayout. */
    public static Button closeControl(Context context, View.OnClickListener onClose) {
        Button close = new Button(context);
        close.setText("×");
        close.setOnClickListener(onClose);
        close.setLayoutParams(new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        return close;
    }

    public static void removeFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }
}
