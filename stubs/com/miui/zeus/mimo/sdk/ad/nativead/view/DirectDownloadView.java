// Stand-in for the MiMo SDK's download button view (MiMo SDK, not on any registry): a plain
// TextView a layout can hold, with its background settable by resource id.
package com.miui.zeus.mimo.sdk.ad.nativead.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.TextView;

public class DirectDownloadView extends TextView {
    public DirectDownloadView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setBackgroundRes(int resId) {
        setBackgroundResource(resId);
    }
}
