/*
 * Binds a small inflated layout to the gift promotion state held in PromotionSDK. Visibility and
 * the badge are recomputed only in notifyUpdate, which runs at construction and after each tap, so
 * anything else that changes the gift list must call it too. A tap first marks the gifts as
 * checked, then opens the gift screen, then refreshes.
 */
package net.fenvaro.android.xmlparser.widget.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.widget.ImageViewCompat;

import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.gift.GiftWithGameActivity;
import net.fenvaro.promotionsdk.R;

/**
 * The toolbar's gift item (a menu action view): a gift icon with a badge of the new gift apps.
 * Hidden while the gift list is empty; a tap opens the gift screen.
 */
public class GiftBadgeActionView extends FrameLayout {
    private final ImageView icon;
    private final TextView badge;

    public GiftBadgeActionView(Context context) {
        this(context, null);
    }

    public GiftBadgeActionView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // attachToRoot true makes the layout's views children of this FrameLayout, so the two
        // lookups below find them.
        LayoutInflater.from(context).inflate(R.layout.layout_gift_badge_action_view, this, true);
        icon = findViewById(R.id.iv_gift_badge_icon);
        badge = findViewById(R.id.tv_gift_badge);
        setOnClickListener(v -> {
            PromotionSDK.setCheckedGift(getContext());
            getContext().startActivity(new Intent(getContext(), GiftWithGameActivity.class));
            notifyUpdate();
        });
        notifyUpdate();
    }

    /**
     * Tints only the icon; the badge keeps its own colours.
     */
    public void setGiftColor(int color) {
        ImageViewCompat.setImageTintList(icon, ColorStateList.valueOf(color));
    }

    /** Reads the list and the new count again. */
    public void notifyUpdate() {
        setVisibility(PromotionSDK.isAdEmpty() ? View.GONE : View.VISIBLE);
        int count = PromotionSDK.getNewCount();
        // A count of 0 or less hides the badge; a count of 3, for example, shows "3".
        if (count > 0) {
            badge.setText(String.valueOf(count));
            badge.setVisibility(View.VISIBLE);
        } else {
            badge.setVisibility(View.GONE);
        }
    }
}
