/*
 * Shows a dialog that offers three actions: spend coins on a locked action, watch a video, or
 * close. The constructor stores the coin balance, the cost and an optional UnlockParam. onCreate
 * calls init, which inflates one of two layouts depending on whether UnlockParam is present, then
 * bindViews. bindViews fills texts and icons, enables or disables the spend button by comparing
 * coins with requiredCoins, wires the three clicks to ClickListenerInterface and sizes the window.
 * setClicklistener has to be called before the user can tap, because every handler calls the
 * listener directly.
 */
package net.fenvaro.android.xmlparser;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.fenvaro.android.xmlparser.param.UnlockParam;
import net.fenvaro.promotionsdk.R;

public class RemoveAdsDialog extends Dialog{

    //layout依赖
    private ImageView closeButton;
    private ImageView removeAdsIcon;
    private ImageView watchVideoIcon;
    private TextView description1;
    private TextView description2;
    private TextView line3Text;
    private TextView removeAdsText;
    private TextView watchVideoText;
    private TextView coinsText;
    private Context context;
    private RelativeLayout removeAdsLayout;
    private RelativeLayout watchVideoLayout;

    /**
     * Balance shown in the coins label and compared with requiredCoins to decide whether the spend
     * button is enabled.
     */
    private int coins;
    private int requiredCoins;
    private ClickListenerInterface clickListener;

    /**
     * Null selects the remove-ads layout and its built-in texts; non-null selects the unlock
     * layout, and each of its fields can override a default.
     */
    private UnlockParam unlockParam;

    public RemoveAdsDialog(Context context, int coins, int requiredCoins, UnlockParam unlockParam)
    {
        super(context);
        this.context = context;
        this.coins = coins;
        this.requiredCoins = requiredCoins;
        this.unlockParam = unlockParam;
    }

    @Override
    public void cancel() {
        super.cancel();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        init();

    }

    @Override
    public void show() {
        super.show();
    }

    /**
     * The layout is inflated with a null parent and becomes the dialog's whole content; the
     * remaining setup depends on which layout was chosen here.
     */
    public void init() {
        View view = null;
        LayoutInflater inflater = LayoutInflater.from(context);
        //获取布局view
        if(unlockParam != null) {

            view = inflater.inflate(R.layout.unlock_ads, null);
        }else {
            view = inflater.inflate(R.layout.remove_ads, null);
        }
        setContentView(view);
        bindViews(view);

    }
    //布局初始化
    private void bindViews(View view) {

        removeAdsLayout = view.findViewById(R.id.rl_remove_ads);
        watchVideoLayout = view.findViewById(R.id.rl_watch_video);
        description1 = view.findViewById(R.id.tv_description_1);
        description2 = view.findViewById(R.id.tv_description_2);
        line3Text = view.findViewById(R.id.line3);
        removeAdsIcon = view.findViewById(R.id.iv_remove_ads);
        watchVideoIcon = view.findViewById(R.id.iv_watch_video);
        removeAdsText = view.findViewById(R.id.tv_remove_ads);
        watchVideoText = view.findViewById(R.id.tv_watch_video);
        if(unlockParam != null) {
            // Each text field follows the same rule: the custom text is used only when it is
            // non-null and non-empty. Otherwise a resource string is formatted with requiredCoins
            // as its argument.
            if (unlockParam.getContentLine1() != null && !unlockParam.getContentLine1().isEmpty()) {
                description1.setText(unlockParam.getContentLine1());
            } else {
                String tip2 = String.format(context.getResources().getString(R.string.unlock_tip1), requiredCoins);
                description1.setText(tip2);
            }
            if (unlockParam.getContentLine2() != null && !unlockParam.getContentLine2().isEmpty()) {
                description2.setText(unlockParam.getContentLine2());
            } else {
                String tip2 = String.format(context.getResources().getString(R.string.unlock_tip2), requiredCoins);
                description2.setText(tip2);
            }
            if(unlockParam.getContentLine3() != null && !unlockParam.getContentLine3().isEmpty() ) {
                line3Text.setText(unlockParam.getContentLine3());
                line3Text.setVisibility(View.VISIBLE);
            }else {
                line3Text.setVisibility(View.GONE);
            }
            // A resource id of 0 means no custom image was set, so a bundled drawable is used
            // instead.
            if(unlockParam.getUnlockButtonImageResources() != 0) {
                removeAdsIcon.setImageDrawable(getContext().getResources().getDrawable(unlockParam.getUnlockButtonImageResources()));
            }else {
                removeAdsIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.unlock_theme_icon01));
            }
            if(unlockParam.getWatchVideoButtonImageResources() != 0) {
                watchVideoIcon.setImageDrawable(getContext().getResources().getDrawable(unlockParam.getWatchVideoButtonImageResources()));
            }else {
                watchVideoIcon.setImageDrawable(getContext().getResources().getDrawable(R.drawable.remove_ads_icon02));
            }

            if(unlockParam.getUnlockButtonText() != null && !unlockParam.getUnlockButtonText().isEmpty()) {
                removeAdsText.setText(unlockParam.getUnlockButtonText());
            }else {
                removeAdsText.setText(getContext().getResources().getString(R.string.fenvaro_unlock_label));
            }
            if(unlockParam.getWatchVideoButtonText() != null && !unlockParam.getWatchVideoButtonText().isEmpty()) {
                watchVideoText.setText(unlockParam.getWatchVideoButtonText());
            }else {
                watchVideoText.setText(getContext().getResources().getString(R.string.get_coins));
            }
        }

        coinsText = view.findViewById(R.id.tv_coins);
        // Produces the localized label, then " : ", then the balance; a balance of 12 gives
        // "<label> : 12".
        String coinsShow = context.getResources().getString(R.string.my_coins) + " : " + coins;
        coinsText.setText(coinsShow);
        closeButton = view.findViewById(R.id.iv_close);
        // Reaching the cost is enough: coins 5 with requiredCoins 5 enables the button, while 4
        // disables it.
        if(coins >= requiredCoins) {
            if(unlockParam != null) {
                removeAdsLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.unlock_adsbutton01_selector));
                if(unlockParam.getContentLine2() != null && !unlockParam.getContentLine2().isEmpty()) {
                    description2.setText(unlockParam.getContentLine2() + " ?");
                }else {
                    description2.setText(context.getResources().getString(R.string.fenvaro_unlock_label) + " ?");
                }
            }else {

                removeAdsLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.remove_adsbutton01_selector));
                description2.setText(context.getResources().getString(R.string.remove_ads_tip2));
            }
            removeAdsLayout.setEnabled(true);
        }else {
            // In the disabled state the button text is reset, and the remove-ads layout gets its
            // own "remove all ads" label.
            if(unlockParam != null) {
                if(unlockParam.getUnlockButtonText() != null && !unlockParam.getUnlockButtonText().isEmpty()) {
                    removeAdsText.setText(unlockParam.getUnlockButtonText());
                }else {
                    removeAdsText.setText(getContext().getResources().getString(R.string.fenvaro_unlock_label));
                }
            }else {
                removeAdsText.setText(getContext().getResources().getString(R.string.fenvaro_remove_all_ads));
            }
            removeAdsLayout.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.remove_ads_button01_off));
            removeAdsLayout.setEnabled(false);
        }



        // In unlock mode, a tap first deducts the sale price from the coin count stored under
        // "ads_coins", then notifies the listener. The field coins and the label are not updated.
        removeAdsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(unlockParam != null) {
                    // If nothing is stored yet, the default coin count from UnlockParam is used.
                    // Because the default is an int, getParam returns an Integer. Example: stored
                    // 7 with a sale price of 5 leaves 2; stored 3 would give -2 and is clamped to
                    // 0.
                    int c = (int) SharePareUtils.getParam(context, "ads_coins", unlockParam==null ? 5 : unlockParam.getDefaultCoin());
                    c -= (unlockParam==null ? 5 : unlockParam.getSaleCoin());
                    c = c < 0 ? 0 : c;
                    SharePareUtils.setParam(context, "ads_coins", c);
                }
                clickListener.removeAds(RemoveAdsDialog.this);
            }
        });

        watchVideoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                clickListener.watchVideo(RemoveAdsDialog.this);
            }
        });
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.closeDialog(RemoveAdsDialog.this);

            }
        });
        // Runs after setContentView so that the window exists; it stretches the dialog to the full
        // screen width in pixels.
        Window window = getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.width = context.getResources().getDisplayMetrics().widthPixels;
        window.setAttributes(layoutParams);
    }

    //实现接口点击事件
    public interface ClickListenerInterface {
        void removeAds(Dialog dialog);
        void watchVideo(Dialog dialog);
        void closeDialog(Dialog dialog);//后退
    }

    /**
     * Both values of isExit lead to the same dismiss() call.
     */
    public void dismiss(boolean isExit) {
        if(isExit) {
            dismiss();
        }else
            dismiss();
    }
    /**
     * Must be set before the dialog is shown, since the click handlers use clickListener without
     * checking it.
     */
    public void setClicklistener(ClickListenerInterface clickListener) {
        this.clickListener = clickListener;
    }
}
