/*
 * Shows a bottom-sheet style rating dialog that also promotes either a native ad or a gift app.
 * Views are built in onViewCreated, which calls setupStars for the rating row and then picks the
 * promotion branch from the ads-removed flag, the native-ads-disabled flag, whether a native ad
 * view is loaded and whether any gift app is still uninstalled. The fields set there are shared
 * with onClick, which handles star taps, the rate button, gift taps and exit. The dialog dismisses
 * itself on recreation or on an orientation change, and the exit button and back press also finish
 * the host activity.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Dialog;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.fragment.app.DialogFragment;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvaro.promotion.ads.helper.AdsHelper;
import com.fenvaro.promotion.ads.widget.view.MarqueeButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.utils.DeviceUtils;
import net.fenvaro.android.xmlparser.utils.MarketUtils;
import net.fenvaro.promotionsdk.R;

import promotion.AsyncUrlBitmapLoader;
import promotion.GiftItem;
import promotion.PromotionSdk;

public class BottomRateDialog extends DialogFragment implements View.OnClickListener {

    public static final String TAG = BottomRateDialog.class.getCanonicalName();

    /**
     * The next three fields are assigned in onViewCreated and setupStars, and onClick reads them,
     * so onClick relies on those having run first.
     */
    public Group rateGroup;
    public LottieAnimationView animationView;
    public ConstraintLayout giftLayout;
    public AppCompatTextView adTagTextView;
    /**
     * Maps each zero-based star index to its rating drawable; it is filled in setupStars.
     */
    public SparseIntArray starDrawables;
    /**
     * Holds the stars in display order, one to five; an index in this list is the rating position
     * that onClick stores on the rate button.
     */
    public List<View> starViews;
    public MarqueeButton rateButton;
    /**
     * Set in bindGiftAd to the first gift item; if it stays null, gift and install taps do
     * nothing.
     */
    public GiftItem currentGift;
    public SharedPreferences preferences;
    public ArrayList<GiftItem> giftItems;
    /**
     * Orientation captured in onViewCreated; a later configuration with a different orientation
     * dismisses the dialog.
     */
    public int initialOrientation;

    public static BottomRateDialog newInstance() {
        return new BottomRateDialog();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // With the dialog shown in portrait, a rotation to landscape differs from the stored value
        // and closes it instead of relaying it out.
        if (newConfig.orientation != initialOrientation) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bundle means the fragment is being restored, so it is closed at once and the
        // style is never applied.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
            return;
        }
        setStyle(STYLE_NORMAL, R.style.Promotion_Dialog_Bottom_Exit);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The dialog may not exist yet when the fragment is embedded rather than shown as a
        // dialog, so each access is null-checked.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            Window window = getDialog().getWindow();
            if (window != null) {
                int navigationBarColor = ContextCompat.getColor(getDialog().getContext(), R.color.promotion_exit_dialog_background_color);
                window.setNavigationBarColor(ColorUtils.setAlphaComponent(navigationBarColor, 51));
                window.setNavigationBarColor(navigationBarColor);
            }
        }
        return inflater.inflate(R.layout.layout_dialog_bottom_rate, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        initialOrientation = getResources().getConfiguration().orientation;

        FrameLayout contentLayout = view.findViewById(R.id.layout_content);
        FrameLayout adsLayout = view.findViewById(R.id.ads_content_layout);
        adTagTextView = view.findViewById(R.id.ad_tag_text_view);
        rateGroup = view.findViewById(R.id.group_rate);
        Group starGroup = view.findViewById(R.id.group_star);
        AppCompatImageView firstStar = view.findViewById(R.id.iv_1_star);
        AppCompatImageView secondStar = view.findViewById(R.id.iv_2_star);
        AppCompatImageView thirdStar = view.findViewById(R.id.iv_3_star);
        AppCompatImageView fourthStar = view.findViewById(R.id.iv_4_star);
        AppCompatImageView fifthStar = view.findViewById(R.id.iv_5_star);
        animationView = view.findViewById(R.id.animation_view);
        giftLayout = view.findViewById(R.id.layout_gift);
        AppCompatTextView giftTitleTextView = view.findViewById(R.id.tv_title);
        AppCompatTextView giftSubTitleTextView = view.findViewById(R.id.tv_description);
        AppCompatImageView giftIconImageView = view.findViewById(R.id.iv_icon);
        rateButton = view.findViewById(R.id.btn_rate);
        MarqueeButton exitButton = view.findViewById(R.id.btn_exit);
        MarqueeButton installButton = view.findViewById(R.id.btn_install);

        // Default preferences are kept so that onClick can record the "APP_RATE" flag when the
        // user rates.
        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        boolean removeAds = PromotionSdk.isAdsRemoved(requireContext());
        boolean existGiftApp = false;
        giftItems = PromotionSdk.giftItems;

        // Stars are wired before the ad branch so that the rating row works no matter which
        // promotion is shown.
        setupStars(starGroup, Arrays.asList(firstStar, secondStar, thirdStar, fourthStar, fifthStar));

        // Removed ads hide every promotion surface, including gift apps, so nothing but the rating
        // row remains.
        if (removeAds) {
            giftLayout.setVisibility(View.GONE);
            adsLayout.setVisibility(View.GONE);
            adTagTextView.setVisibility(View.GONE);
        } else if (PromotionSdk.isNativeAdsDisabled(requireContext())) {
            adsLayout.setVisibility(View.GONE);
            if (giftItems == null || giftItems.isEmpty()) {
                giftLayout.setVisibility(View.GONE);
                adTagTextView.setVisibility(View.GONE);
            } else {
                bindGiftAd(giftTitleTextView, giftSubTitleTextView, giftIconImageView, installButton);
            }
        } else {
            AdsHelper adsHelper = AdsHelper.getInstance(requireActivity().getApplication());
            FrameLayout frameLayout = adsHelper.nativeAdLayout;
            // A native ad counts as ready only if the shared ad layout exists and already has a
            // child view.
            boolean hasAds = frameLayout != null && frameLayout.getChildCount() > 0;
            if (giftItems != null && !giftItems.isEmpty()) {
                // Stops at the first gift app that is not installed yet
                for (GiftItem giftItem : giftItems) {
                    existGiftApp = MarketUtils.isAppInstalled(requireActivity(), giftItem.getPackageName());
                    if (!existGiftApp) {
                        break;
                    }
                }
                // After the loop the flag holds the installed state of the last app checked, so
                // negating it gives "some gift app is not installed". Example: installed, then not
                // installed gives false, negated to true; all installed gives true, negated to
                // false; an empty list skips this and stays false.
                existGiftApp = !existGiftApp;
            }
            if (existGiftApp && hasAds) {
                // Native ad in 7 of 10 cases, gift app otherwise
                Random random = new Random(System.currentTimeMillis());
                int index = random.nextInt(10) + 1;
                if (index > 3) {
                    attachAdView(frameLayout, adsLayout, true);
                    giftLayout.setVisibility(View.GONE);
                } else {
                    adsLayout.setVisibility(View.GONE);
                    bindGiftAd(giftTitleTextView, giftSubTitleTextView, giftIconImageView, installButton);
                }
            } else if (hasAds) {
                attachAdView(frameLayout, adsLayout, true);
                giftLayout.setVisibility(View.GONE);
            } else if (existGiftApp) {
                adsLayout.setVisibility(View.GONE);
                bindGiftAd(giftTitleTextView, giftSubTitleTextView, giftIconImageView, installButton);
            } else {
                giftLayout.setVisibility(View.GONE);
                adsLayout.setVisibility(View.GONE);
                adTagTextView.setVisibility(View.GONE);
            }
        }

        view.findViewById(R.id.layout_exit).setOnClickListener(this);
        contentLayout.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);
    }

    /**
     * Hides the gift card and ad tag if every gift app is already installed, and shows them
     * otherwise, then binds the text, icon and click listeners of the first gift item.
     */
    public final void bindGiftAd(AppCompatTextView giftTitleTextView, AppCompatTextView giftSubTitleTextView, AppCompatImageView giftIconImageView, MarqueeButton installButton) {
        if (giftItems == null || giftItems.isEmpty()) {
            return;
        }
        boolean isExistGiftApps = false;
        // Stops at the first app that is not installed, so the flag ends true only when every gift
        // app is installed.
        for (GiftItem giftItem : giftItems) {
            isExistGiftApps = MarketUtils.isAppInstalled(requireActivity(), giftItem.getPackageName());
            if (!isExistGiftApps) {
                break;
            }
        }
        if (isExistGiftApps) {
            giftLayout.setVisibility(View.GONE);
            adTagTextView.setVisibility(View.GONE);
        } else {
            giftLayout.setVisibility(View.VISIBLE);
            adTagTextView.setVisibility(View.VISIBLE);
        }
        // Index 0 is always bound, whichever app the check above found uninstalled.
        currentGift = giftItems.get(0);
        GiftConfig.setTitle(giftTitleTextView, GiftConfig.getTitleMap(requireContext()), currentGift.getTitle(), currentGift.getTitle());
        GiftConfig.setDescription(giftSubTitleTextView, GiftConfig.getDescriptionMap(requireContext()), currentGift.getDescription(), currentGift.getDefaultDescription());
        AsyncUrlBitmapLoader asyncUrlBitmapLoader = new AsyncUrlBitmapLoader();
        // The returned bitmap, if any, is set at once; the callback sets the icon later when the
        // image becomes available.
        Bitmap bitmap = asyncUrlBitmapLoader.loadBitmap(PromotionSdk.iconCachePath, currentGift, (path, bitmap1) -> setImageIfPresent(giftIconImageView, path, bitmap1));
        if (bitmap != null) {
            giftIconImageView.setImageBitmap(bitmap);
        }
        giftLayout.setOnClickListener(this);
        installButton.setOnClickListener(this);
    }

    /**
     * Moves the shared native ad view into the dialog's ad container, clearing whatever the
     * container held before.
     */
    public final void attachAdView(FrameLayout adsLayout, FrameLayout contentView, boolean needReverse) {
        // A view can have only one parent, so the ad view is first detached from its current host;
        // removeAllViews empties that whole host.
        if (adsLayout.getParent() != null) {
            ViewGroup parent = (ViewGroup) adsLayout.getParent();
            parent.removeAllViews();
        }
        contentView.removeAllViews();
        contentView.addView(adsLayout);
        // Both calls in this file pass true, so the recoloring below runs only for callers that
        // pass false, which makes the ad background transparent and applies the dialog's text
        // colors.
        if (!needReverse) {
            View adsView = adsLayout.findViewById(R.id.native_ads_layout);
            if (adsView.getParent() != null && adsView.getParent() instanceof ViewGroup) {
                ViewGroup parent = (ViewGroup) adsView.getParent();
                parent.setBackgroundColor(Color.TRANSPARENT);
            }
            TextView titleTextView = adsLayout.findViewById(R.id.ads_headline_text_view);
            TextView contentTextView = adsLayout.findViewById(R.id.ads_body_text_view);
            int titleColor = ContextCompat.getColor(requireContext(), R.color.promotion_exit_dialog_text_color_primary);
            int contentColor = ContextCompat.getColor(requireContext(), R.color.promotion_exit_dialog_text_color_secondary);
            titleTextView.setTextColor(titleColor);
            contentTextView.setTextColor(contentColor);
        }
    }

    /**
     * Shows the rating group, prepares the star lists and makes each star report taps to onClick.
     */
    public final void setupStars(Group starGroup, List<View> views) {
        rateGroup.setVisibility(View.VISIBLE);
        if (DeviceUtils.isRtl(requireContext())) {
            // Mirrors the animation horizontally for right-to-left locales so it runs across the
            // stars in reading order.
            animationView.setScaleX(-1f);
        }
        starViews = new ArrayList<>(views);
        starDrawables = new SparseIntArray();
        starDrawables.put(0, R.drawable.ic_rating_1_star);
        starDrawables.put(1, R.drawable.ic_rating_2_star);
        starDrawables.put(2, R.drawable.ic_rating_3_star);
        starDrawables.put(3, R.drawable.ic_rating_4_star);
        starDrawables.put(4, R.drawable.ic_rating_5_star);
        animationView.g(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                animationView.setVisibility(View.INVISIBLE);
                starGroup.setVisibility(View.VISIBLE);
            }
        });
        for (View view : starViews) {
            view.setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // Stars one to three only record a rating; nothing is sent until the rate button is
        // tapped.
        if (id == R.id.iv_1_star
                || id == R.id.iv_2_star
                || id == R.id.iv_3_star) {
            rateButton.setEnabled(true);
            if (animationView.w()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.m();
            }
            // Selects every star up to and including the tapped one. Tapping the third star gives
            // position 2, so indices 0, 1 and 2 are selected and 3 and 4 are cleared.
            int position = starViews.indexOf(view);
            for (int i = 0; i < starViews.size(); i++) {
                starViews.get(i).setSelected(i <= position);
            }
            // The rate button keeps the chosen position in its tag; a null tag means no star was
            // tapped yet.
            rateButton.setTag(position);
        } else if (id == R.id.iv_4_star
                || id == R.id.iv_5_star) {
            // Stars four and five go straight to a store review, shown in-app when the device
            // check passes and through the store listing otherwise, then mark the app as rated and
            // close the dialog.
            PromotionSdk.setLeavingApp(true);
            boolean isGoogleSet = DeviceUtils.isGoogleSet(requireActivity().getApplication());
            if (isGoogleSet) {
                MarketUtils.launchInAppReview(requireActivity());
            } else {
                MarketUtils.openAppInMarket(requireActivity(), requireContext().getPackageName());
            }
            Toast.makeText(requireContext(), R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
            preferences.edit().putBoolean("APP_RATE", true).apply();
            dismissAllowingStateLoss();
        } else if (id == R.id.layout_gift
                || id == R.id.btn_install) {
            if (currentGift != null) {
                PromotionSdk.setLeavingApp(true);
                // The referrer is URL-encoded in the store's query format and includes the SDK's
                // referrer tag for attribution of this dialog's clicks.
                StringBuilder referrer = new StringBuilder();
                referrer.append("&referrer=utm_source%3Dexampleco_exit_bottom_ad_")
                        .append(PromotionSdk.getReferrerTag())
                        .append("%26utm_medium%3Dclick_download");

                PromotionSdk.openMarket(requireActivity(), currentGift.getPackageName(), referrer.toString());
            }
        } else if (id == R.id.btn_rate) {
            // Tapping the rate button before any star shows a prompt and keeps the dialog open.
            if (rateButton.getTag() == null) {
                Toast.makeText(requireContext(), R.string.dialog_fivestar_sub, Toast.LENGTH_SHORT).show();
            } else {
                int position = (int) rateButton.getTag();
                // Low ratings are only acknowledged, not sent to the store
                if (position < starViews.size() - 2) {
                    Toast.makeText(requireContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                    preferences.edit().putBoolean("APP_RATE", true).apply();
                }
                dismissAllowingStateLoss();
            }
        } else if (id == R.id.layout_content) {
            dismissAllowingStateLoss();
        } else if (id == R.id.btn_exit) {
            dismissAllowingStateLoss();
            requireActivity().finish();
        }
    }

    /**
     * Image callback for the gift icon; a null bitmap leaves the current image unchanged, and the
     * path key is not used.
     */
    private static void setImageIfPresent(AppCompatImageView imageView, String key, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    @Override
    public @NonNull
    Dialog onCreateDialog(@Nullable Bundle savedInstanceState) {
        // The dialog uses the style set in onCreate through getTheme, and its back handling
        // finishes the host activity just as the exit button does.
        return new Dialog(requireContext(), getTheme()) {
            @Override
            public void onBackPressed() {
                super.onBackPressed();
                dismissAllowingStateLoss();
                requireActivity().finish();
            }
        };
    }
}
