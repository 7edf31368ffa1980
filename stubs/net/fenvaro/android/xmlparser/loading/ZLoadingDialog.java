/*
 * Stand-in for the ZLoadingDialog library (not served by any registry here): a plain Dialog with
 * a spinner and a hint text, configured by the members the project calls.
 */
package net.fenvaro.android.xmlparser.loading;

import android.app.Dialog;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

public class ZLoadingDialog {
    private final Context context;
    private Z_TYPE type = Z_TYPE.CIRCLE;
    private int loadingColor = Color.BLACK;
    private String hintText = "";
    private float hintTextSize = 14;
    private int hintTextColor = Color.GRAY;

    public ZLoadingDialog(Context context) {
        this.context = context;
    }

    public ZLoadingDialog setLoadingBuilder(Z_TYPE type) {
        this.type = type;
        return this;
    }

    public ZLoadingDialog setLoadingColor(int color) {
        this.loadingColor = color;
        return this;
    }

    public ZLoadingDialog setHintText(String text) {
        this.hintText = text;
        return this;
    }

    public ZLoadingDialog setHintTextSize(float sp) {
        this.hintTextSize = sp;
        return this;
    }

    public ZLoadingDialog setHintTextColor(int color) {
        this.hintTextColor = color;
        return this;
    }

    public Dialog create() {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER);
        int pad = (int) (24 * context.getResources().getDisplayMetrics().density);
        root.setPadding(pad, pad, pad, pad);
        root.setBackgroundColor(Color.WHITE);
        // The chosen type is never read, so every style is a plain ProgressBar here, while the
        // library draws the animation named by the type.
        ProgressBar bar = new ProgressBar(context);
        bar.setIndeterminateTintList(ColorStateList.valueOf(loadingColor));
        root.addView(bar);
        TextView hint = new TextView(context);
        hint.setText(hintText);
        hint.setTextColor(hintTextColor);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, hintTextSize);
        hint.setGravity(Gravity.CENTER);
        root.addView(hint);
        dialog.setContentView(root);
        return dialog;
    }
}
