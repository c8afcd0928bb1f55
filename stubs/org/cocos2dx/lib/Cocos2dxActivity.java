// Stand-in for the Cocos Creator engine's activity (org.cocos2dx.lib, not on any registry): an
// Activity whose content view is the game's frame layout. No GL view and no native engine.
package org.cocos2dx.lib;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class Cocos2dxActivity extends Activity {
    private static Context sContext = null;

    /** The game's frame layout, set as the content view in onCreate; subclasses add their layers. */
    protected FrameLayout mFrameLayout = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sContext = this;
        mFrameLayout = new FrameLayout(this);
        mFrameLayout.setLayoutParams(new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        setContentView(mFrameLayout);
    }

    /** The running engine activity, or null before one was created. */
    public static Context getContext() {
        return sContext;
    }
}
