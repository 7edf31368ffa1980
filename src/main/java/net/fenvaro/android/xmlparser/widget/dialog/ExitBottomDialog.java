/*
 * Shows a bottom-sheet exit dialog that asks for a one-to-five-star rating, promotes gift apps,
 * shows a banner ad and offers an exit button that may show an interstitial before finishing the
 * host activity. newInstance stores the rated and interstitial flags as arguments; onCreate reads
 * them, and onViewCreated builds either the star-rating state or the rated gift grid from them.
 * onClick routes every tap by view id, and the fields `rated`, `starViews` and the rate button's
 * tag carry the chosen rating between the star taps and the rate tap. A broadcast receiver
 * registered in onViewCreated and released in onDestroy lets other app components close the
 * dialog.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.util.Pair;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.gms.ads.LoadAdError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.fenvaro.android.xmlparser.AsyncGiftImageLoader;
import net.fenvaro.android.xmlparser.GiftEntity;
import net.fenvaro.android.xmlparser.OnBannerAdsCallBack;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.ads.AdHelper;
import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.gift.GiftRateAdapter;
import net.fenvaro.android.xmlparser.utils.AppUtils;
import net.fenvaro.android.xmlparser.utils.SystemUtils;
import net.fenvaro.android.xmlparser.widget.view.MarqueeButton;
import net.fenvaro.promotionsdk.R;

public class ExitBottomDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Suffix of the broadcast action; the registered action is the package name, a dot, then this
     * value.
     */
    public static final String ACTION_DISMISS = "DISMISS_RATE";

    public static final String TAG = ExitBottomDialog.class.getCanonicalName();
    private static final String ARG_IS_RATED = "is_rated";
    private static final String ARG_SHOW = "show";
    private ConstraintLayout exitLayout, giftLayout, ratedGiftLayout;

    private Group rateGroup;

    private ImageSwitcher starSwitcher;

    private LottieAnimationView animationView;

    private List<View> starViews;

    private SparseIntArray starIconResIds;

    private GiftEntity gift;

    private SharedPreferences preferences;

    /**
     * Whether a rating is already recorded; starts from the ARG_IS_RATED argument and becomes true
     * after a rate tap with a star selected, which turns the rate button into a plain close
     * button.
     */
    private boolean rated = false;

    /**
     * When true, the exit button tries the launch interstitial before finishing the activity.
     */
    private boolean showInterstitialOnExit = false;

    private MarqueeButton rateButton;

    private ArrayList<GiftEntity> giftList;

    /**
     * Orientation at view creation, compared in onConfigurationChanged to close the dialog on
     * rotation.
     */
    private int orientation;

    private BroadcastReceiver dismissReceiver;

    /**
     * Attaches the shared exit banner held by AdHelper; getContext() is checked because the
     * ad-loaded callback can run after the fragment has detached.
     */
    private void addExitAdsLayout() {
        if (getContext() != null) {
            FrameLayout adsLayout = AdHelper.getInstance().getExitAdsLayout();
            // An empty container means no ad view is loaded yet, so nothing is attached.
            if (adsLayout.getChildCount() == 0)
                return;

            // A view can have only one parent, so the banner is detached from any earlier dialog's
            // layout before addView, which would otherwise throw.
            if (adsLayout.getParent() != null) {
                ((ViewGroup) adsLayout.getParent()).removeView(adsLayout);
            }

            // Place the ad banner above the rating area
            ConstraintLayout.LayoutParams layoutParams = new ConstraintLayout.LayoutParams(ConstraintLayout.LayoutParams.MATCH_CONSTRAINT, ConstraintLayout.LayoutParams.WRAP_CONTENT);
            layoutParams.bottomToTop = R.id.layout_rate;
            layoutParams.startToStart = ConstraintLayout.LayoutParams.PARENT_ID;
            layoutParams.endToEnd = ConstraintLayout.LayoutParams.PARENT_ID;

            exitLayout.addView(adsLayout, layoutParams);
            exitLayout.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.promotion_exit_dialog_background_color));
        }
    }

    /**
     * ImageSwitcher calls this factory to build its child views; each fills the switcher so the
     * star images swap in place.
     */
    private View createStarImageView() {
        AppCompatImageView imageView = new AppCompatImageView(requireContext());
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(layoutParams);
        return imageView;
    }

    /**
     * A null bitmap leaves the icon showing whatever was set before, such as the cached bitmap
     * applied in onViewCreated.
     */
    private static void setGiftIconBitmap(AppCompatImageView iconView, String imageUrl, Bitmap bitmap) {
        if (bitmap != null)
            iconView.setImageBitmap(bitmap);
    }

    /**
     * Click handler for gift grid items; the referrer carries the dialog type between the fixed
     * source and medium parts.
     */
    private void openGiftInMarket(GiftEntity gift) {
        PromotionSDK.setAdsShowedLastTime(true);
        PromotionSDK.intentToMarket(requireActivity(), gift.getPackageName(), new StringBuilder("&referrer=utm_source%3Dpromo_exit_bottom_ad_").append(PromotionSDK.getDialogTypeParams()).append("%26utm_medium%3Dclick_download").toString());
    }

    /**
     * Hides the star rating and single gift card, shows the gift grid, and restyles the rate
     * button as an enabled cancel button, which onClick then treats as dismiss because `rated` is
     * true.
     */
    private void showRatedGiftState() {
        giftLayout.setVisibility(View.INVISIBLE);
        rateGroup.setVisibility(View.INVISIBLE);
        ratedGiftLayout.setVisibility(View.VISIBLE);
        rateButton.setBackground(ContextCompat.getDrawable(requireContext(), R.drawable.drawable_bg_exit_activity_exit_btn));
        rateButton.setTextColor(ContextCompat.getColor(requireContext(), R.color.promotion_exit_dialog_text_color_secondary));
        rateButton.setText(android.R.string.cancel);
        rateButton.setContentDescription(getString(android.R.string.cancel));
        rateButton.setEnabled(true);
    }

    /**
     * Arguments survive fragment recreation, but onCreate dismisses a recreated instance instead
     * of rebuilding it.
     */
    public static ExitBottomDialog newInstance(boolean isRated, boolean showInterstitialOnExit) {
        ExitBottomDialog dialogFragment = new ExitBottomDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean(ARG_IS_RATED, isRated);
        bundle.putBoolean(ARG_SHOW, showInterstitialOnExit);
        dialogFragment.setArguments(bundle);
        return dialogFragment;
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // Star tap: starViews.indexOf gives 0 to 4, so tapping the third star (index 2) selects
        // indices 0..2, switches to ic_rating_3_star and stores 2 in the rate button's tag for the
        // rate tap.
        if (id == R.id.iv_1_star || id == R.id.iv_2_star || id == R.id.iv_3_star || id == R.id.iv_4_star || id == R.id.iv_5_star) {
            rateButton.setEnabled(true);
            if (animationView.isAnimating()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.cancelAnimation();
            }
            // Select every star up to and including the tapped one
            int currentPosition = starViews.indexOf(v);
            for (int i = 0; i < starViews.size(); i++) {
                starViews.get(i).setSelected(i <= currentPosition);
            }
            starSwitcher.setImageResource(starIconResIds.get(currentPosition));
            rateButton.setTag(currentPosition);
        } else if (id == R.id.layout_gift || id == R.id.btn_install) {
            if (gift != null) {
                PromotionSDK.setAdsShowedLastTime(true);
                PromotionSDK.intentToMarket(requireActivity(), gift.getPackageName(), new StringBuilder("&referrer=utm_source%3Dpromo_exit_bottom_ad_").append(PromotionSDK.getDialogTypeParams()).append("%26utm_medium%3Dclick_download").toString());
            }
        } else if (id == R.id.btn_rate) {
            // First rate tap records the rating; once rated, the same button only dismisses.
            if (!rated) {
                // With no star tapped the tag is null, so no event is logged and `rated` stays
                // false, yet the dialog still moves on below.
                if (rateButton.getTag() != null) {
                    int currentPosition = (int) rateButton.getTag();
                    // Logged value is one-based, so index 2 is reported as "3".
                    PromotionSDK.onEvent(requireContext(), "rate_star", new Pair<>("rate_star_with_anim", currentPosition + 1 + ""));
                    // One to four stars (index 0..3) are only recorded locally; five stars (index
                    // 4) also opens the store rating page.
                    if (currentPosition < starViews.size() - 1) {
                        rated = true;
                        Toast.makeText(requireContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                        preferences.edit().putBoolean("APP_RATE", true).apply();
                    } else if (currentPosition == starViews.size() - 1) {
                        // Full rating: send the user to the store
                        PromotionSDK.setAdsShowedLastTime(true);
                        rated = true;
                        AppUtils.goToRate(requireContext());
                        Toast.makeText(requireContext(), R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
                        preferences.edit().putBoolean("APP_RATE", true).apply();
                    }
                }
                // With no gifts to show, or for purchasers, rating ends the session; otherwise the
                // gift grid replaces the rating area.
                if (giftList == null || giftList.isEmpty() || PromotionSDK.isPurchased(requireContext())) {
                    dismissAllowingStateLoss();
                    requireActivity().finish();
                } else {
                    showRatedGiftState();
                }
            } else {
                dismissAllowingStateLoss();
            }
        } else if (id == R.id.layout_content) {
            dismissAllowingStateLoss();
        } else if (id == R.id.btn_exit) {
            // The dialog is dismissed first; the activity is finished only if no interstitial is
            // shown, since a shown ad returns before finish().
            dismissAllowingStateLoss();
            AdHelper adHelper = AdHelper.getInstance();
            if (showInterstitialOnExit && adHelper.isLaunchInterstitialAdLoaded()) {
                boolean success = adHelper.showLaunchInterstitialAd(requireActivity());
                // Records whether the interstitial actually appeared, false when showing fails.
                PromotionSDK.setExitAdShowed(success);
                if (success) {
                    return;
                }
            }
            requireActivity().finish();
        }
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Orientation is captured in onViewCreated; a rotation closes the dialog rather than
        // re-laying it out.
        if (newConfig.orientation != orientation) {
            dismissAllowingStateLoss();
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A restored instance is closed at once and skips reading arguments and setting the style.
        if (savedInstanceState != null) {
            dismissAllowingStateLoss();
            return;
        }
        Bundle bundle = getArguments();
        if (bundle != null) {
            rated = bundle.getBoolean(ARG_IS_RATED);
            showInterstitialOnExit = bundle.getBoolean(ARG_SHOW);
        }
        setStyle(DialogFragment.STYLE_NORMAL, R.style.Promotion_Dialog_Bottom_Exit);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        int currentApiVersion = android.os.Build.VERSION.SDK_INT;
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(true);
            Window dialogWindow = getDialog().getWindow();
            if (dialogWindow != null) {
                int color = ContextCompat.getColor(getDialog().getContext(), R.color.promotion_exit_dialog_background_color);
                // On API 23 and later the next call replaces this 0x33-alpha tint with the opaque
                // background color; older versions keep the translucent one.
                dialogWindow.setNavigationBarColor(ColorUtils.setAlphaComponent(color, 0x33));
                if (currentApiVersion >= Build.VERSION_CODES.M) {
                    dialogWindow.setNavigationBarColor(color);
                }
            }
        }
        return inflater.inflate(R.layout.layout_dialog_bottom_exit_rate, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The receiver field is cleared so a second onDestroy pass does not unregister it again.
        if (dismissReceiver != null && getActivity() != null) {
            getActivity().unregisterReceiver(dismissReceiver);
            dismissReceiver = null;
        }
        // Removing children also detaches the shared banner from this dialog's tree before it is
        // destroyed.
        if (exitLayout != null)
            exitLayout.removeAllViews();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        FrameLayout contentLayout = view.findViewById(R.id.layout_content);
        exitLayout = view.findViewById(R.id.layout_exit);
        rateGroup = view.findViewById(R.id.group_rate);
        Group starGroup = view.findViewById(R.id.group_star);
        starSwitcher = view.findViewById(R.id.is_star);
        AppCompatImageView star1 = view.findViewById(R.id.iv_1_star);
        AppCompatImageView star2 = view.findViewById(R.id.iv_2_star);
        AppCompatImageView star3 = view.findViewById(R.id.iv_3_star);
        AppCompatImageView star4 = view.findViewById(R.id.iv_4_star);
        AppCompatImageView star5 = view.findViewById(R.id.iv_5_star);
        animationView = view.findViewById(R.id.animation_view);
        giftLayout = view.findViewById(R.id.layout_gift);
        AppCompatTextView titleView = view.findViewById(R.id.tv_title);
        AppCompatTextView descView = view.findViewById(R.id.tv_description);
        AppCompatImageView iconView = view.findViewById(R.id.iv_icon);
        MarqueeButton installBtn = view.findViewById(R.id.btn_install);
        rateButton = view.findViewById(R.id.btn_rate);
        MarqueeButton exitButton = view.findViewById(R.id.btn_exit);
        ratedGiftLayout = view.findViewById(R.id.layout_rated_gift);
        RecyclerView recyclerView = view.findViewById(R.id.rv_gift);

        // Saved for the rotation check in onConfigurationChanged.
        orientation = getResources().getConfiguration().orientation;

        boolean isPurchased = PromotionSDK.isPurchased(requireContext());
        // Ads appear only when ads are not removed and nothing was purchased; an existing banner
        // is attached now, otherwise one is requested and attached when it loads.
        if (!PromotionSDK.isRemoveAds(requireContext()) && !isPurchased) {
            if (AdHelper.getInstance().getExitAdsLayout() != null) {
                addExitAdsLayout();
            } else {
                // The load callback is not guaranteed to arrive on the main thread, so attaching
                // is posted to the main looper and rechecks that the banner still exists.
                AdHelper.getInstance().createExitBannerLayout(requireActivity(), new OnBannerAdsCallBack() {
                    private void invokeAddExitAdsIfLoaded() {
                        if (AdHelper.getInstance().getExitAdsLayout() != null) {
                            addExitAdsLayout();
                        }
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        super.onAdFailedToLoad(loadAdError);
                        // A failed load discards the banner so a later dialog can request a fresh
                        // one.
                        AdHelper.getInstance().destroyExitAds();
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        new Handler(Looper.getMainLooper())
                                .post(this::invokeAddExitAdsIfLoaded);
                    }
                });
            }
        }

        preferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        giftList = PromotionSDK.GetAppInfoList();

        // The factory must be set before setImageResource, which fills the switcher's next child
        // view created by that factory.
        starSwitcher.setFactory(this::createStarImageView);
        starSwitcher.setImageResource(R.drawable.ic_rating_5_star);
        starSwitcher.setInAnimation(requireContext(), R.anim.anim_exit_dialog_enter_switch_image);
        starSwitcher.setOutAnimation(requireContext(), R.anim.anim_exit_dialog_exit_switch_image);

        if (rated) {
            showRatedGiftState();
        } else {
            rateGroup.setVisibility(View.VISIBLE);
            ratedGiftLayout.setVisibility(View.GONE);

            // The star animation is mirrored horizontally for right-to-left layouts.
            if (SystemUtils.isRTL(requireContext())) {
                animationView.setScaleX(-1F);
            }

            // The single gift card is hidden for purchasers and when there are no gifts.
            giftLayout.setVisibility(isPurchased || giftList == null || giftList.isEmpty() ? View.GONE : View.VISIBLE);

            // Order matters: onClick uses each star's index both for selection and as the key into
            // starIconResIds.
            starViews = new ArrayList<>(Arrays.asList(star1, star2, star3, star4, star5));

            // Keys 0..4 match starViews indices, mapping the selected index to the image of that
            // many stars.
            starIconResIds = new SparseIntArray();
            starIconResIds.put(0, R.drawable.ic_rating_1_star);
            starIconResIds.put(1, R.drawable.ic_rating_2_star);
            starIconResIds.put(2, R.drawable.ic_rating_3_star);
            starIconResIds.put(3, R.drawable.ic_rating_4_star);
            starIconResIds.put(4, R.drawable.ic_rating_5_star);

            if (giftList != null && !giftList.isEmpty()) {
                // Only the first gift fills the card; title and description use localized text
                // when GiftConfig has it, the entity's own text otherwise.
                gift = giftList.get(0);
                GiftConfig.setI18nGiftTitle(titleView, GiftConfig.getGiftTitleMap(requireContext()), gift.getTitle(), gift.getTitle());
                GiftConfig.setI18nGiftDesc(descView, GiftConfig.getGiftDescMap(requireContext()), gift.getAppInfoKey(), gift.getApp_info());
                // A bitmap returned here is shown at once; otherwise the callback sets the icon
                // when loading completes.
                Bitmap defaultIconBitmap = new AsyncGiftImageLoader().loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift, (s, bitmap) -> setGiftIconBitmap(iconView, s, bitmap));
                if (defaultIconBitmap != null)
                    iconView.setImageBitmap(defaultIconBitmap);
            }
            // The star row stays hidden until the intro animation ends, then the animation is
            // hidden and the stars shown.
            animationView.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    animationView.setVisibility(View.INVISIBLE);
                    starGroup.setVisibility(View.VISIBLE);
                }
            });
            // Star and gift listeners are set only in the unrated state; in the rated state those
            // views stay hidden.
            for (View starView : starViews)
                starView.setOnClickListener(this);
            giftLayout.setOnClickListener(this);
            installBtn.setOnClickListener(this);
        }


        recyclerView.setHasFixedSize(true);
        // Four columns with vertical scrolling disabled, so the grid lays out inside the dialog
        // instead of scrolling.
        recyclerView.setLayoutManager(new GridLayoutManager(requireContext(), 4, GridLayoutManager.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        GiftRateAdapter adapter = new GiftRateAdapter(requireContext(), giftList, R.layout.item_exit_fullscreen_gift, View.GONE, false);
        recyclerView.setAdapter(adapter);
        // Grid taps open the tapped gift's store page with the same referrer as the single gift
        // card.
        adapter.setOnGiftRateItemOnClickListener(this::openGiftInMarket);

        // Taps on the content area outside the sheet dismiss the dialog through onClick.
        contentLayout.setOnClickListener(this);
        exitLayout.setOnClickListener(this);
        rateButton.setOnClickListener(this);
        exitButton.setOnClickListener(this);

        // Lets other components close this dialog through a package-scoped broadcast
        final String action = requireContext().getPackageName() + "." + ACTION_DISMISS;
        dismissReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The action is checked again so only the package-scoped dismiss action closes the
                // dialog.
                if (TextUtils.equals(intent.getAction(), action)) {
                    dismissAllowingStateLoss();
                }
            }
        };
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(action);
        // From API 33 a receiver must say whether other apps may reach it; this one is for the app only.
        if (Build.VERSION.SDK_INT >= 33) {
            // RECEIVER_NOT_EXPORTED keeps the dismiss broadcast limited to this app.
            requireContext().registerReceiver(dismissReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            // Before API 33 no export flag is passed and the two-argument form is used.
            requireContext().registerReceiver(dismissReceiver, intentFilter);
        }
    }
}
