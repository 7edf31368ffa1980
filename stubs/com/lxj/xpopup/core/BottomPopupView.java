// Stand-in for XPopup's BottomPopupView (com.lxj.xpopup), which is not served here: a popup whose
// layout sits at the bottom of the screen. Written from the app's callers.
package com.lxj.xpopup.core;

import android.content.Context;
import android.view.Gravity;
import android.view.View;

public abstract class BottomPopupView extends BasePopupView {

    public BottomPopupView(Context context) {
        super(context);
    }

    @Override
    protected void onCreate() {
        super.onCreate();
        // Only gravity is set here, while the library also lets the user drag down to close.
        if (getChildCount() > 0) {
            View child = getChildAt(0);
            LayoutParams lp = (LayoutParams) child.getLayoutParams();
            lp.gravity = Gravity.BOTTOM;
            child.setLayoutParams(lp);
        }
    }
}
