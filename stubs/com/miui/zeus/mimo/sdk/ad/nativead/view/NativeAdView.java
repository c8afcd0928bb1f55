// Stand-in for the MiMo SDK's native ad root view (MiMo SDK, not on any registry): a plain
// FrameLayout a layout can use as its root.
package com.miui.zeus.mimo.sdk.ad.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NativeAdView extends FrameLayout {
    public NativeAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
