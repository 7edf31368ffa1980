// Stand-in for XPopup (com.lxj.xpopup), which is not served here: only the builder calls the app
// makes, written from those callers. It is not the library's code.
package com.lxj.xpopup;

import android.content.Context;

import com.lxj.xpopup.core.BasePopupView;

public class XPopup {

    public static class Builder {
        private final Context context;
        private boolean destroyOnDismiss = false;

        public Builder(Context context) {
            this.context = context;
        }

        /**
         * This and enableDrag ignore their argument, unlike the library, which applies them to the
         * popup.
         */
        public Builder moveUpToKeyboard(boolean moveUp) {
            return this;
        }

        public Builder enableDrag(boolean enable) {
            return this;
        }

        public Builder isDestroyOnDismiss(boolean destroy) {
            destroyOnDismiss = destroy;
            return this;
        }

        public BasePopupView asCustom(BasePopupView popupView) {
            popupView.setDestroyOnDismiss(destroyOnDismiss);
            return popupView;
        }
    }
}
