/*
 * Builds dialogs in one of two modes chosen by the builder. In the first, the fragment owns a
 * Dialog whose content is a layout inflated in onCreateView and handed to the binder in
 * onViewCreated. In the second, the callback makes the whole Dialog and no layout is inflated.
 * Every lifecycle method reads the one Builder the fragment holds, and create() hands over that
 * very Builder, so setters called on it afterwards change the shown dialog's settings. Window
 * placement, size and dimming are applied each time the fragment starts, and the cancel callback
 * fires only on cancellation.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.StyleRes;
import androidx.fragment.app.DialogFragment;

/**
 * A DialogFragment configured by its Builder: either a layout bound by a DialogViewBinder, or a
 * whole Dialog made by a CreateDialogCallback. The settings live in the fragment, so they are lost
 * if the system recreates it; the SDK's dialogs are short-lived.
 */
public class CommonDialog extends DialogFragment {

    public interface DialogViewBinder {
        void bindView(@NonNull CommonDialog dialog, @NonNull View view);
    }

    public interface DialogCancelCallback {
        void onCancel();
    }

    public interface CreateDialogCallback {
        Dialog onCreateDialog(Context context);
    }

    /**
     * A default Builder, so a fragment made without create() still gets centred, wrap-content,
     * cancelable behaviour.
     */
    private Builder mBuilder = new Builder();

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A dialog made by the callback already has its content, so no window feature may be
        // requested on it any more.
        setStyle(mBuilder.createDialogCallback != null ? STYLE_NORMAL : STYLE_NO_TITLE, mBuilder.style);
        setCancelable(mBuilder.cancelable);
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        Dialog dialog;
        if (mBuilder.createDialogCallback != null) {
            // requireContext throws if the fragment is not attached. The callback's dialog
            // replaces the default one completely.
            dialog = mBuilder.createDialogCallback.onCreateDialog(requireContext());
        } else {
            dialog = super.onCreateDialog(savedInstanceState);
        }
        // Applied to either dialog, so the builder's outside-touch setting also governs a dialog
        // the callback made.
        dialog.setCanceledOnTouchOutside(mBuilder.canceledOnTouchOutside);
        return dialog;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // With a callback dialog, or with no layout id (0 by default), the inherited view is used.
        // Fragment calls onViewCreated only when this returns a view, which decides whether the
        // binder runs.
        if (mBuilder.createDialogCallback != null || mBuilder.layoutResId == 0) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }
        return inflater.inflate(mBuilder.layoutResId, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        if (mBuilder.dialogViewBinder != null) {
            mBuilder.dialogViewBinder.bindView(this, view);
        }
    }

    @Override
    public void onStart() {
        // super.onStart shows the dialog, so the attributes below are set on a window that already
        // has its content and theme values, and they override them.
        super.onStart();
        Dialog dialog = getDialog();
        if (dialog == null) {
            return;
        }
        Window window = dialog.getWindow();
        if (window != null) {
            WindowManager.LayoutParams lp = window.getAttributes();
            lp.gravity = mBuilder.gravity;
            lp.dimAmount = mBuilder.dimAmount;
            lp.width = mBuilder.width;
            lp.height = mBuilder.height;
            window.setAttributes(lp);
            // The flag is added every time, so dimAmount always takes effect; a dimAmount of 0
            // gives no visible dimming.
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        // This runs for back presses and outside touches, not for dismiss() calls, so the callback
        // never hears about a close made in code.
        super.onCancel(dialog);
        if (mBuilder.dialogCancelCallback != null) {
            mBuilder.dialogCancelCallback.onCancel();
        }
    }

    public static class Builder {
        /**
         * 0 by default, which lets DialogFragment pick its own theme.
         */
        private int style;
        private boolean canceledOnTouchOutside = true;
        private boolean cancelable = true;
        private int gravity = Gravity.CENTER;
        private float dimAmount = 0.5f;
        private int width = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int height = ViewGroup.LayoutParams.WRAP_CONTENT;
        private int layoutResId;
        private DialogViewBinder dialogViewBinder;
        private DialogCancelCallback dialogCancelCallback;
        private CreateDialogCallback createDialogCallback;

        public Builder() {
        }

        public Builder(@StyleRes int style) {
            this.style = style;
        }

        public Builder setCanceledOnTouchOutside(boolean b) { canceledOnTouchOutside = b; return this; }
        public Builder setCancelable(boolean b) { cancelable = b; return this; }
        public Builder setGravity(int g) { gravity = g; return this; }
        public Builder setDimAmount(float d) { dimAmount = d; return this; }
        public Builder setWidth(int w) { width = w; return this; }
        public Builder setHeight(int h) { height = h; return this; }
        public Builder setLayoutResId(@LayoutRes int id) { layoutResId = id; return this; }
        public Builder setDialogViewBinder(DialogViewBinder b) { dialogViewBinder = b; return this; }
        public Builder setDialogCancelCallback(DialogCancelCallback c) { dialogCancelCallback = c; return this; }
        public Builder setCreateDialogCallback(CreateDialogCallback c) { createDialogCallback = c; return this; }

        public CommonDialog create() {
            CommonDialog dialog = new CommonDialog();
            dialog.mBuilder = this;
            return dialog;
        }
    }
}
