// Stand-in for XPopup's BasePopupView (com.lxj.xpopup), which is not served here: members the app
// calls or overrides, written from those callers. show() puts the view over the activity's content
// and dismiss() takes it away.
package com.lxj.xpopup.core;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public abstract class BasePopupView extends FrameLayout {
    private boolean created = false;
    private boolean destroyOnDismiss = false;

    public BasePopupView(Context context) {
        super(context);
    }

    public void setDestroyOnDismiss(boolean destroy) {
        destroyOnDismiss = destroy;
    }

    protected int getImplLayoutId() {
        return 0;
    }

    protected void onCreate() {
    }

    protected void onShow() {
    }

    protected void onDismiss() {
    }

    private Activity findActivity() {
        Context c = getContext();
        while (c instanceof ContextWrapper) {
            if (c instanceof Activity) return (Activity) c;
            c = ((ContextWrapper) c).getBaseContext();
        }
        return null;
    }

    /**
     * No animation or dimmed backdrop is drawn here, while the library animates the popup and
     * shades the screen behind it.
     */
    public BasePopupView show() {
        Activity activity = findActivity();
        if (activity == null || getParent() != null) return this;
        if (!created) {
            int layoutId = getImplLayoutId();
            if (layoutId != 0) {
                LayoutInflater.from(getContext()).inflate(layoutId, this, true);
            }
            created = true;
            onCreate();
        }
        ViewGroup content = activity.findViewById(android.R.id.content);
        content.addView(this, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        onShow();
        return this;
    }

    public void dismiss() {
        if (getParent() instanceof ViewGroup) {
            ((ViewGroup) getParent()).removeView(this);
            onDismiss();
        }
        if (destroyOnDismiss) {
            removeAllViews();
            created = false;
        }
    }
}
