/*
 * Shows a rating dialog with five star buttons, a rate action, an optional gift-app panel and an
 * optional e-mail feedback action. The static show methods look up or create the fragment by a tag
 * derived from the gift name, and showDialog adds it through a fragment transaction. onCreate
 * reads the gift name and e-mail from the arguments, and onViewCreated binds the views and fills
 * the star list and drawable map. onClick then routes every tap: star taps store the chosen index
 * as the rate button's tag, and the rate action reads that tag back. The Lottie animation listener
 * hides the star group while the animation runs and shows it again at the end.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.DrawableRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.TransitionManager;
import androidx.transition.Transition;

import transitions.ExpandTransition;

import com.airbnb.lottie.LottieAnimationView;
import com.fenvaro.promotion.ads.widget.view.MarqueeButton;
import com.fenvaro.promotion.ads.widget.view.MarqueeTextView;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.utils.AppUtils;
import net.fenvaro.promotionsdk.R;

import promotion.AdItem;
import promotion.AdManager;
import promotion.ImageLoader;

import interpolators.SmoothInterpolator;

/**
 * Dialog that lets users rate the app, send feedback by e-mail and optionally shows a gift app.
 */
public class RateDialog extends DialogFragment implements View.OnClickListener {

    /**
     * Argument keys written by show and read back in onCreate.
     */
    public static final String ARG_GIFT_NAME = "gift_name";
    public static final String ARG_EMAIL = "email";

    /**
     * Base fragment tag; a gift name, when given, is appended to it.
     */
    public static final String TAG = RateDialog.class.getCanonicalName();

    public Group mStarGroup;
    public AppCompatButton mFeedbackButton;
    public AppCompatImageView mStarImageView;
    public LottieAnimationView mAnimationView;
    public FrameLayout mRateButtonLayout;
    public AppCompatTextView mRateTextView;
    public ConstraintLayout mGiftContainer;
    public ConstraintLayout mContentLayout;

    /**
     * The five star views in ascending order, so a view's list index is its rating minus one.
     */
    public List<View> mStarViews;
    /**
     * Maps a star index 0..4 to the large rating image shown above the stars.
     */
    public SparseIntArray mStarDrawables;
    public SharedPreferences mPreferences;

    public String mGiftName;
    public String mEmail;

    /**
     * The gift chosen in updateGiftView; stays null when there are no gifts or no gift name, so
     * gift clicks then do nothing.
     */
    public AdItem mGift;

    /**
     * Registered on the Lottie view in onViewCreated and removed in onDestroy. It hides the stars
     * while the animation plays and swaps them back when it ends.
     */
    public final AnimatorListenerAdapter mAnimatorListener = new AnimatorListenerAdapter() {
        @Override
        public void onAnimationEnd(Animator animation) {
            super.onAnimationEnd(animation);
            getStarGroup(RateDialog.this).setVisibility(View.VISIBLE);
            getAnimationView(RateDialog.this).setVisibility(View.INVISIBLE);
        }

        @Override
        public void onAnimationStart(Animator animation) {
            super.onAnimationStart(animation);
            getStarGroup(RateDialog.this).setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Shows the dialog with no feedback e-mail and no gift, so the gift panel and feedback button
     * stay hidden.
     */
    public static void show(@NonNull FragmentManager manager) {
        show(manager, null, null);
    }

    public static void show(@NonNull FragmentManager manager, String email, @Nullable String giftName) {
        // Each gift name gets its own tag, e.g. gift "x" gives TAG + "_x". A fragment already
        // registered under that tag is reused instead of being created again.
        String tag = giftName == null ? TAG : TAG + "_" + giftName;
        RateDialog dialog = (RateDialog) manager.findFragmentByTag(tag);

        if (dialog == null) {
            dialog = new RateDialog();
            Bundle bundle = new Bundle();
            bundle.putString(ARG_GIFT_NAME, giftName);
            bundle.putString(ARG_EMAIL, email);
            dialog.setArguments(bundle);
        }

        // Runs for both new and reused instances.
        dialog.showDialog(manager, tag);
    }

    @Override
    public void onClick(View v) {
        final int id = v.getId();
        // A tap on any of the five stars.
        if (id == R.id.five_star_image_view || id == R.id.four_star_image_view || id == R.id.three_star_image_view || id == R.id.two_star_image_view || id == R.id.one_star_image_view) {
            // The rate button starts disabled in onViewCreated and is enabled by the first star
            // tap.
            mRateButtonLayout.setEnabled(true);
            mRateTextView.setEnabled(true);

            // Selects every star up to the tapped one. Tapping the third star gives index 2, so
            // stars 0 to 2 are selected and 3 to 4 are cleared.
            int index = mStarViews.indexOf(v);
            for (int i = 0; i < mStarViews.size(); i++) {
                mStarViews.get(i).setSelected(i <= index);
            }

            // The chosen index is kept as the rate button's tag and read back when that button is
            // tapped.
            mRateButtonLayout.setTag(index);

            // The default of 0 means no image change when the index has no entry, such as -1 from
            // indexOf.
            @DrawableRes int draw = mStarDrawables.get(index, 0);
            if (draw != 0) {
                mStarImageView.setImageResource(draw);
            }

            List<AdItem> gifts = AdManager.getGifts();

            // Expands the gift panel only when ads are not hidden, gifts exist, a gift name was
            // given, and the tapped star is not the fifth. The visibility check makes it run at
            // most once.
            if (!AdManager.isHidden(requireContext()) && gifts != null && !gifts.isEmpty() && mGiftName != null
                    && id != R.id.five_star_image_view
                    && mGiftContainer.getVisibility() != View.VISIBLE) {

                Transition expandTransition = new ExpandTransition();
                expandTransition.x0(300L);
                expandTransition.z0(new SmoothInterpolator());
                // Captures the current layout so the visibility changes below animate with the
                // expand transition.
                TransitionManager.beginDelayedTransition(mContentLayout, expandTransition);

                mGiftContainer.setVisibility(View.VISIBLE);
                mFeedbackButton.setVisibility(View.VISIBLE);
            }

        } else if (id == R.id.close_image_view) {
            dismissAllowingStateLoss();

        } else if (id == R.id.rate_button_layout) {
            // The tag is null until a star is tapped; the button is then just a dismiss.
            if (mRateButtonLayout.getTag() != null) {
                int index = (int) mRateButtonLayout.getTag();
                // With five drawables, indices 0 to 3 only show a confirmation. Index 4 (five
                // stars) also opens the app rating through AppUtils.
                if (index < mStarDrawables.size() - 1) {
                    Toast.makeText(requireContext(), R.string.rate_submitted,
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(requireContext(), R.string.dialog_fivestar_sub,
                            Toast.LENGTH_SHORT).show();
                    AppUtils.rateApp(requireActivity());
                }

                // Recorded for any submitted rating, whatever the star count.
                mPreferences.edit().putBoolean("APP_RATE", true).apply();
            }
            dismissAllowingStateLoss();

        } else if (id == R.id.feedback_button) {
            // Without an e-mail address the feedback button does nothing.
            if (TextUtils.isEmpty(mEmail)) {
                return;
            }

            StringBuilder subject = new StringBuilder("Feedback");
            StringBuilder body = new StringBuilder();
            // Five empty lines come before the app and device details in the message body.
            body.append("\n").append("\n").append("\n").append("\n").append("\n");

            // If the package lookup fails, the subject stays "Feedback" and the body has no app
            // name or version line.
            try {
                PackageInfo packageInfo = requireContext().getPackageManager().getPackageInfo(requireContext().getPackageName(), 0);
                subject.append(" to ").append(getString(packageInfo.applicationInfo.labelRes)).append(" v").append(packageInfo.versionName);
                body.append(getString(packageInfo.applicationInfo.labelRes)).append(" v").append(packageInfo.versionName).append("\n").append("\n");

            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            DisplayMetrics dm = getResources().getDisplayMetrics();
            ActivityManager activityManager = (ActivityManager) requireContext().getSystemService(Context.ACTIVITY_SERVICE);
            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            body.append("Package Name: ").append(requireContext().getPackageName()).append("\n");
            body.append("Model: ").append(Build.MODEL).append("\n");
            body.append("OS: ").append("Android ").append(Build.VERSION.RELEASE).append("\n");
            body.append("CPU: ").append(Build.HARDWARE).append(", ").append(Arrays.toString(Build.SUPPORTED_ABIS)).append("\n");
            body.append("Screen Size: ").append(dm.widthPixels).append("×").append(dm.heightPixels).append("\n");
            body.append("Screen Density: ").append(dm.densityDpi).append("\n");
            // Integer division turns bytes into whole mebibytes: 4294967296 bytes gives 4096,
            // written as "4096M".
            body.append("Total Memory: ").append(memoryInfo.totalMem / 1024 / 1024).append("M").append("\n");
            body.append("Free Memory: ").append(memoryInfo.availMem / 1024 / 1024).append("M").append("\n");

            TimeZone timeZone = TimeZone.getDefault();
            body.append(timeZone.getDisplayName(false, TimeZone.SHORT));

            // The mailto: data with ACTION_SENDTO limits the chooser to apps that handle e-mail.
            // The recipient goes in EXTRA_EMAIL.
            Intent sendMail = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
            sendMail.putExtra(Intent.EXTRA_EMAIL, new String[]{mEmail});
            sendMail.putExtra(Intent.EXTRA_SUBJECT, subject.toString());
            sendMail.putExtra(Intent.EXTRA_TEXT, body.toString());
            startActivity(Intent.createChooser(sendMail, "Choose Email Client..."));

        } else if (id == R.id.rate_gift_bg_view || id == R.id.gift_install_button) {
            if (mGift != null) {
                // Appends a referrer query to the gift's name. %3D and %26 are encoded "=" and
                // "&", so source and medium stay inside the single referrer value.
                AppUtils.openUrl(requireActivity(), mGift.getName() + "&referrer=utm_source%3Dexamplevendor_exit_rate_ad_" + AdManager.getCampaignId() + "%26utm_medium%3Dclick_download");
            }
        }
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Arguments are set by show. When they are absent, the gift name and e-mail stay null,
        // which hides the gift panel and disables feedback.
        Bundle arguments = getArguments();
        if (arguments != null) {
            mGiftName = arguments.getString(ARG_GIFT_NAME, null);
            mEmail = arguments.getString(ARG_EMAIL);
        }

        // The style must be set here, before the dialog is created.
        setStyle(STYLE_NORMAL, R.style.Promotion_Dialog_Rate);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // getDialog is null when the fragment is not shown as a dialog. Otherwise, touches outside
        // the window won't dismiss it.
        if (getDialog() != null) {
            getDialog().setCanceledOnTouchOutside(false);
        }
        return inflater.inflate(R.layout.promotion_layout_dialog_rate, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Detaches the listener added in onViewCreated.
        if (mAnimationView != null) {
            mAnimationView.removeAnimatorListener(mAnimatorListener);
        }
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mStarGroup = view.findViewById(R.id.star_group);
        mStarImageView = view.findViewById(R.id.star_image_view);

        AppCompatImageView oneStarImageView = view.findViewById(R.id.one_star_image_view);
        AppCompatImageView twoStarImageView = view.findViewById(R.id.two_star_image_view);
        AppCompatImageView threeStarImageView = view.findViewById(R.id.three_star_image_view);
        AppCompatImageView fourStarImageView = view.findViewById(R.id.four_star_image_view);
        AppCompatImageView fiveStarImageView = view.findViewById(R.id.five_star_image_view);
        AppCompatImageView closeImageView = view.findViewById(R.id.close_image_view);
        mAnimationView = view.findViewById(R.id.animation_view);
        mFeedbackButton = view.findViewById(R.id.feedback_button);
        mRateButtonLayout = view.findViewById(R.id.rate_button_layout);
        mRateTextView = view.findViewById(R.id.rate_text_view);
        mGiftContainer = view.findViewById(R.id.gift_container_layout);
        mContentLayout = view.findViewById(R.id.rate_content_layout);
        mPreferences = PreferenceManager.getDefaultSharedPreferences(requireContext());

        // Stays disabled until a star is chosen.
        mRateButtonLayout.setEnabled(false);
        // Order matters: onClick uses each view's position here as the rating index.
        mStarViews = new ArrayList<>(Arrays.asList(oneStarImageView, twoStarImageView, threeStarImageView, fourStarImageView, fiveStarImageView));
        // Keys 0..4 line up with the star list indices.
        mStarDrawables = new SparseIntArray();
        mStarDrawables.put(0, R.drawable.ic_rating_1_star);
        mStarDrawables.put(1, R.drawable.ic_rating_2_star);
        mStarDrawables.put(2, R.drawable.ic_rating_3_star);
        mStarDrawables.put(3, R.drawable.ic_rating_4_star);
        mStarDrawables.put(4, R.drawable.ic_rating_5_star);
        mAnimationView.addAnimatorListener(mAnimatorListener);

        // Must run after mFeedbackButton and mGiftContainer are bound, since it sets their
        // visibility.
        updateGiftView();

        for (View v : mStarViews) {
            v.setOnClickListener(this);
        }

        closeImageView.setOnClickListener(this);
        mRateButtonLayout.setOnClickListener(this);
        mFeedbackButton.setOnClickListener(this);
    }

    /**
     * Fills the gift panel from AdManager's gift list, or hides the panel and the feedback button
     * when there is nothing to show. It also registers the gift click targets.
     */
    public final void updateGiftView() {
        List<AdItem> gifts = AdManager.getGifts();

        // The feedback button is hidden together with the gift panel, so feedback is only
        // reachable when a gift exists.
        if (gifts == null || gifts.isEmpty() || mGiftName == null) {
            mFeedbackButton.setVisibility(View.GONE);
            mGiftContainer.setVisibility(View.GONE);
            return;
        }

        final AppCompatImageView iconImageView = mGiftContainer.findViewById(R.id.gift_icon_image_view);
        final MarqueeTextView nameTextView = mGiftContainer.findViewById(R.id.gift_title_text_view);
        final MarqueeTextView descTextView = mGiftContainer.findViewById(R.id.gift_desc_text_view);
        final MarqueeButton installButton = mGiftContainer.findViewById(R.id.gift_install_button);
        // Picks the first gift whose name matches the requested one.
        for (AdItem item : gifts) {
            if (TextUtils.equals(item.getName(), mGiftName)) {
                mGift = item;
                break;
            }
        }
        // Fall back to the first gift when none matches the requested name
        if (mGift == null) {
            mGift = gifts.get(0);
        }

        GiftConfig.setGiftTitle(nameTextView, GiftConfig.getTitleConfig(requireContext()), mGift.getTitle(), mGift.getTitle());
        GiftConfig.setGiftDescription(descTextView, GiftConfig.getDescriptionConfig(requireContext()), mGift.getDescription(), mGift.getDescription());
        String gooUrl = AdManager.baseUrl;
        // Shows a non-null bitmap returned at once. The lambda forwards any later result to
        // setGiftIcon, which ignores a null bitmap.
        Bitmap nativeBitmap = new ImageLoader().loadIcon(gooUrl, mGift, (url, bitmap) -> setGiftIcon(iconImageView, url, bitmap));
        if (nativeBitmap != null) {
            iconImageView.setImageBitmap(nativeBitmap);
        }
        // The gift click handlers are only registered here, after a gift was chosen.
        mGiftContainer.findViewById(R.id.rate_gift_bg_view).setOnClickListener(this);
        installButton.setOnClickListener(this);
    }


    /**
     * Sets DialogFragment's private mDismissed and mShownByMe fields by reflection and adds the
     * fragment under the tag in a transaction. Any exception, such as a missing field, is printed,
     * and the fragment is then not added.
     */
    public void showDialog(FragmentManager fm, String tag) {
        try {
            Field dismissed = DialogFragment.class.getDeclaredField("mDismissed");
            dismissed.setAccessible(true);
            dismissed.set(this, false);
            Field shownByMe = DialogFragment.class.getDeclaredField("mShownByMe");
            shownByMe.setAccessible(true);
            shownByMe.set(this, true);
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.add(this, tag);
            transaction.r();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Static accessors used by the animator listener to reach this dialog's views.
     */
    public static Group getStarGroup(RateDialog dialog) {
        return dialog.mStarGroup;
    }

    public static LottieAnimationView getAnimationView(RateDialog dialog) {
        return dialog.mAnimationView;
    }

    /**
     * Leaves the current icon in place when no bitmap arrives.
     */
    public static void setGiftIcon(AppCompatImageView iconImageView, String iconFileName, Bitmap bitmap) {
        if (bitmap != null) {
            iconImageView.setImageBitmap(bitmap);
        }

    }

}
