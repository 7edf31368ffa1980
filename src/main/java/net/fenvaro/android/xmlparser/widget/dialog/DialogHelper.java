/*
 * Builds and shows the library's dialogs: a coin-unlock prompt, a loading spinner, two app-update
 * prompts and three exit dialogs that promote gift apps and collect a star rating before the
 * activity closes. The create methods only return configured dialogs for the caller to show. The
 * show methods inflate a layout, attach one shared click listener to every tappable view, and show
 * the dialog themselves. Each exit dialog sends its clicks to a private handler that receives the
 * views and flags captured at creation, so the view tree carries the dialog's state: the chosen
 * star sits in a view tag, and the gift list's visibility marks the phase. On the exit paths the
 * dialog is dismissed first; if an interstitial ad is allowed and loaded, it is shown, its result
 * is recorded, and the activity finishes only when no ad appeared.
 */
package net.fenvaro.android.xmlparser.widget.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.util.SparseIntArray;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageSwitcher;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Group;
import androidx.core.content.ContextCompat;
import androidx.core.util.Pair;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.airbnb.lottie.LottieAnimationView;
import com.google.android.play.core.appupdate.AppUpdateManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import net.fenvaro.android.xmlparser.AsyncGiftImageLoader;
import net.fenvaro.android.xmlparser.GiftEntity;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.ads.AdHelper;
import net.fenvaro.android.xmlparser.gift.GiftConfig;
import net.fenvaro.android.xmlparser.gift.GiftRateAdapter;
import net.fenvaro.android.xmlparser.loading.ZLoadingDialog;
import net.fenvaro.android.xmlparser.loading.Z_TYPE;
import net.fenvaro.android.xmlparser.param.UnlockParam;
import net.fenvaro.android.xmlparser.update.UpdateResult;
import net.fenvaro.android.xmlparser.utils.AppUtils;
import net.fenvaro.android.xmlparser.utils.SystemUtils;
import net.fenvaro.android.xmlparser.widget.view.MarqueeButton;
import net.fenvaro.promotionsdk.R;

public class DialogHelper {

    /**
     * No-op handler for the update dialog's positive button. Passing it makes AlertDialog create
     * the button, and the real action is attached once the dialog is shown.
     */
    private static void ignoreDialogClick(DialogInterface dialog, int id) {
    }

    public static CommonDialog createRewardedVideoDialog(Context context,
                                                         UnlockParam unlockParam,
                                                         int myCoins,
                                                         final OnDialogResultListener<Integer> listener) {
        final Resources resources = context.getResources();
        final int orientation = resources.getConfiguration().orientation;
        final DisplayMetrics dm = resources.getDisplayMetrics();
        // Takes the portrait-axis width in either orientation. For example, a 1080x2340 screen
        // gives 1080 in portrait, and in landscape the metrics report 2340x1080, so the height of
        // 1080 is used and the dialog keeps the same width.
        final int dm_width = orientation == Configuration.ORIENTATION_PORTRAIT ? dm.widthPixels : dm.heightPixels;

        // Uses the full-screen style with the computed width and a wrapping height. The dialog can
        // be cancelled with back but not by a touch outside.
        return new CommonDialog.Builder(R.style.Promotion_Dialog_FullScreen)
                .setCanceledOnTouchOutside(false)
                .setCancelable(true)
                .setGravity(Gravity.CENTER)
                .setDimAmount(0.5f)
                .setWidth(dm_width)
                .setHeight(ViewGroup.LayoutParams.WRAP_CONTENT)
                .setLayoutResId(R.layout.layout_dialog_rewarded_video)
                .setDialogViewBinder(new CommonDialog.DialogViewBinder() {
                    @Override
                    public void bindView(@NonNull CommonDialog dialog, @NonNull View view) {
                        // The views looked up here are used only inside this binder. The click
                        // handling below relies on the ids of iv_close, layout_coins_enough and
                        // layout_get_coins.
                        ImageView close = view.findViewById(R.id.iv_close);
                        TextView title = view.findViewById(R.id.tv_title);
                        TextView description = view.findViewById(R.id.tv_description);
                        TextView tvBuy = view.findViewById(R.id.tv_coins_enough);
                        TextView tvUnlock = view.findViewById(R.id.tv_get_coins);
                        AppCompatImageView ivBuy = view.findViewById(R.id.iv_coins_enough);
                        AppCompatImageView ivUnlock = view.findViewById(R.id.iv_get_coins);
                        LinearLayout llBuy = view.findViewById(R.id.layout_coins_enough);
                        LinearLayout llUnlock = view.findViewById(R.id.layout_get_coins);

                        // A null unlockParam switches the dialog to the remove-ads wording and a
                        // fixed coin threshold in place of the item's sale price.
                        boolean hasDataSource = (unlockParam != null);
                        StringBuilder builder = new StringBuilder();
                        String formatTitle = resources.getString(R.string.my_coins) + " : " + myCoins;
                        title.setText(formatTitle);

                        // Each custom text or image from unlockParam overrides the layout default
                        // only when it is non-empty or a non-zero resource id. Otherwise the
                        // layout's own text and image stay.
                        if (hasDataSource) {
                            if (!TextUtils.isEmpty(unlockParam.getUnlockButtonText())) {
                                tvBuy.setText(unlockParam.getUnlockButtonText());
                            }
                            if (!TextUtils.isEmpty(unlockParam.getWatchVideoButtonText())) {
                                tvUnlock.setText(unlockParam.getWatchVideoButtonText());
                            }
                            if (unlockParam.getUnlockButtonImageResources() != 0){
                                ivBuy.setImageResource(unlockParam.getUnlockButtonImageResources());
                            }
                            if (unlockParam.getWatchVideoButtonImageResources() != 0){
                                ivUnlock.setImageResource(unlockParam.getWatchVideoButtonImageResources());
                            }
                            // Without a custom first line, the sale price is formatted into
                            // unlock_tip1. The second paragraph falls back to unlock_tip2 only
                            // when the user cannot afford the item. For example, with saleCoin 30
                            // and myCoins 10 the text is tip1(30), a blank line, then tip2(30).
                            // With myCoins 40 only tip1(30) appears.
                            if (!TextUtils.isEmpty(unlockParam.getContentLine1())) {
                                builder.append(unlockParam.getContentLine1());
                            } else {
                                builder.append(String.format(resources.getString(R.string.unlock_tip1), unlockParam.getSaleCoin()));
                            }
                            if (!TextUtils.isEmpty(unlockParam.getContentLine2())) {
                                builder.append("\n\n");
                                builder.append(unlockParam.getContentLine2());
                            } else if (myCoins < unlockParam.getSaleCoin()) {
                                builder.append("\n\n");
                                builder.append(String.format(resources.getString(R.string.unlock_tip2), unlockParam.getSaleCoin()));
                            }
                            // The third line is appended directly after whatever text came before,
                            // with no separator added.
                            if (!TextUtils.isEmpty(unlockParam.getContentLine3())) {
                                builder.append(unlockParam.getContentLine3());
                            }
                        } else {
                            builder.append(resources.getString(R.string.remove_ads_tip1));
                            builder.append("\n\n");
                            builder.append(resources.getString(R.string.remove_ads_tip2));
                            builder.append("\n\n");
                            builder.append(resources.getString(R.string.remove_ads_tip3));
                        }

                        description.setText(builder.toString());

                        // The buy row is clickable only when the balance covers the price, or 50
                        // coins when there is no unlockParam. For example, 40 coins against a
                        // price of 30 enables it, and 40 coins with no unlockParam leaves it
                        // disabled.
                        llBuy.setEnabled(hasDataSource ? (myCoins >= unlockParam.getSaleCoin()) : (myCoins >= 50));

                        // One listener serves all three targets. Close always dismisses. The two
                        // rows report their view id so the caller can tell buy from watch-video,
                        // and they dismiss only when a listener exists. With a null listener a row
                        // tap does nothing.
                        View.OnClickListener onClickListener = v -> {
                            final int id = v.getId();
                            if (id == R.id.iv_close) {
                                dialog.dismissAllowingStateLoss();
                            } else {
                                if (null != listener) {
                                    listener.onDialogResult(v.getId());
                                    dialog.dismissAllowingStateLoss();
                                }
                            }
                        };
                        close.setOnClickListener(onClickListener);
                        llBuy.setOnClickListener(onClickListener);
                        llUnlock.setOnClickListener(onClickListener);
                    }
                })
                .create();

    }

    /**
     * Wraps a ZLoadingDialog in a CommonDialog through the create callback. The callback runs with
     * whatever context CommonDialog supplies, and cancel events (back is allowed, outside touches
     * are not) go to the given callback.
     */
    public static CommonDialog createRewardedVideoLoadingDialog(CommonDialog.DialogCancelCallback callback) {
        return new CommonDialog.Builder()
                .setCancelable(true)
                .setCanceledOnTouchOutside(false)
                .setDimAmount(0.5f)
                .setDialogCancelCallback(callback)
                .setCreateDialogCallback(new CommonDialog.CreateDialogCallback() {
                    @Override
                    public Dialog onCreateDialog(Context context) {
                        return new ZLoadingDialog(context)
                                .setLoadingBuilder(Z_TYPE.values()[0])//设置类型
                                .setLoadingColor(Color.BLACK)//颜色
                                .setHintText(context.getString(R.string.fenvaro_loading))
                                .setHintTextSize(16)//设置字体大小
                                .setHintTextColor(Color.GRAY)  // 设置字体颜色
                                .create();
                    }
                })
                .create();
    }

    /**
     * Builds a prompt that is cancellable only when no new package name is given. In that case it
     * acts as a plain notice; otherwise it cannot be dismissed with back or by touching outside.
     */
    public static AlertDialog createUpdateDialog(Context context, UpdateResult mUpdateResult) {
        final AlertDialog dialog = new AlertDialog.Builder(context)
                .setCancelable(TextUtils.isEmpty(mUpdateResult.getNewPackageName()))
                .setTitle(R.string.promotion_tips)
                .setMessage(mUpdateResult.getMessage())
                .setPositiveButton(android.R.string.ok, (dialog1, which) -> ignoreDialogClick(dialog1, which))
                .create();
        // Replaces the button's click listener after show, because AlertDialog's own handler would
        // dismiss the dialog on every tap. With a package name, OK opens the store and the dialog
        // stays up. Without one, OK just dismisses. The buttons exist only once the dialog is
        // shown, which is why this runs in the show listener.
        dialog.setOnShowListener(shown -> dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (!TextUtils.isEmpty(mUpdateResult.getNewPackageName())) {
                AppUtils.intentToMarket(context, mUpdateResult.getNewPackageName());
            } else {
                dialog.dismiss();
            }
        }));
        return dialog;
    }

    /**
     * Offers to restart into an update already downloaded by the Play Core manager. Restart calls
     * completeUpdate and then dismisses. The close icon in the custom layout only dismisses,
     * leaving the update pending.
     */
    public static AlertDialog createUpdateDownloadCompletedDialog(Context activity, AppUpdateManager mUpdateManager) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_update, null, false);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Promotion_Dialog_RestartUpdate)
                .setView(view)
                .setCancelable(true)
                .setPositiveButton(R.string.restart, (dialog1, which) -> {
                    mUpdateManager.completeUpdate();
                    dialog1.dismiss();
                }).create();
        // Button colour is applied on show, since getButton returns the button only after the
        // dialog has been shown.
        dialog.setOnShowListener(shown -> {
            Button btn = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
            btn.setTextColor(Color.parseColor("#2C72FF"));
        });
        view.findViewById(R.id.iv_close).setOnClickListener(v -> {
            dialog.dismiss();
        });
        return dialog;
    }

    private static void setExitGiftAdapter(RecyclerView recyclerView, GiftRateAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    /**
     * Callback target for the async icon load. A null bitmap leaves whatever icon is already set.
     * The url argument is not used.
     */
    private static void applyExitGiftIcon(AppCompatImageView imageView, String url, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Opens the store page for a tapped grid item. The referrer is percent-encoded so that the utm
     * source, which carries the current dialog-type parameter, and the medium travel as one
     * referrer value.
     */
    private static void openExitGiftMarket(Activity activity, GiftEntity giftEntity) {
        PromotionSDK.intentToMarket(activity, giftEntity.getPackageName(), "&referrer=utm_source%3Dacmeapps_exitad_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download");
    }

    /**
     * Click handler for the exit-gift dialog. Tapping the featured gift card or its install button
     * opens the store and leaves the dialog open. The exit text dismisses, then tries the launch
     * interstitial. When the ad shows, the method returns, so finishing the activity is left to
     * the ad flow.
     */
    private static void handleExitGiftClick(Activity activity, GiftEntity gift_entity, AlertDialog dialog, boolean isShowLaunchInterstitialAd, View v) {
        final int id = v.getId();
        if (id == R.id.layout_gift || id == R.id.btn_install) {
            PromotionSDK.intentToMarket(activity, gift_entity.getPackageName(), "&referrer=utm_source%3Dacmeapps_exitad_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download");
        } else if (id == R.id.tv_exit) {
            dialog.dismiss();
            if (isShowLaunchInterstitialAd && AdHelper.getInstance().isLaunchInterstitialAdLoaded()) {
                final boolean isExitAdShow = AdHelper.getInstance().showLaunchInterstitialAd(activity);
                // Records whether the exit ad actually appeared, both when it did and when showing
                // failed, before deciding to finish.
                PromotionSDK.setExitAdShowed(isExitAdShow);
                if (isExitAdShow)
                    return;
            }
            activity.finish();
        }
    }

    /**
     * Shows the exit dialog with a featured gift (the first list entry) above a grid of all
     * entries. The data list must be non-empty, since data.get(0) is read unconditionally and a
     * null or empty list throws here.
     */
    public static void showExitGiftDialog(Activity activity,
                                          @NonNull ArrayList<GiftEntity> data,
                                          int dialog_style,
                                          boolean isShowLaunchInterstitialAd) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_exit_gift, null, false);
        RecyclerView rvGift = view.findViewById(R.id.rv_gift);
        ConstraintLayout layoutGift = view.findViewById(R.id.layout_gift);
        MarqueeButton btnInstall = view.findViewById(R.id.btn_install);
        TextView tvExit = view.findViewById(R.id.tv_exit);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialog_style);
        final AlertDialog dialog = builder.setCancelable(true).setView(view).create();
        final GiftEntity gift_entity = data.get(0);
        AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
        AppCompatTextView tvDes = view.findViewById(R.id.tv_description);
        AppCompatImageView ivIcon = view.findViewById(R.id.iv_icon);
        Map<String, String> titleMap = GiftConfig.getGiftTitleMap(activity);
        // The title is passed as both key and fallback, while the description uses the app-info
        // key with the raw app info as fallback. GiftConfig resolves localized text from the maps
        // it loads.
        GiftConfig.setI18nGiftTitle(tvTitle, titleMap,
                gift_entity.getTitle(),
                gift_entity.getTitle());

        Map<String, String> descMap = GiftConfig.getGiftDescMap(activity);
        GiftConfig.setI18nGiftDesc(tvDes, descMap,
                gift_entity.getAppInfoKey(),
                gift_entity.getApp_info());

        final AsyncGiftImageLoader asyncImageLoader = new AsyncGiftImageLoader();
        // The loader may return a cached bitmap at once or deliver it later through the callback.
        // Both paths set the icon only for a non-null bitmap.
        Bitmap bitmap = asyncImageLoader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift_entity,
                (imageUrl, bitmap1) -> {
                    applyExitGiftIcon(ivIcon, imageUrl, bitmap1);
                });
        if (bitmap != null) {
            ivIcon.setImageBitmap(bitmap);
        }
        rvGift.setHasFixedSize(true);
        // A three-column vertical grid with scrolling turned off, so every gift is laid out at its
        // full height inside the dialog. The column count matches the 3 passed to GiftRateAdapter
        // below.
        rvGift.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false) {
            @Override
            public boolean canScrollVertically() {
                return false;
            }
        });
        GiftRateAdapter adapter = new GiftRateAdapter(activity, data, R.layout.item_exit_gift, 3, true);
        // The adapter is attached through post, so it is set on a later pass of the view's message
        // queue rather than during this setup.
        rvGift.post(() -> {
            setExitGiftAdapter(rvGift, adapter);
        });
        adapter.setOnGiftRateItemOnClickListener(giftEntity -> {
            openExitGiftMarket(activity, giftEntity);
        });

        View.OnClickListener onClickListener = v -> {
            handleExitGiftClick(activity, gift_entity, dialog, isShowLaunchInterstitialAd, v);
        };
        layoutGift.setOnClickListener(onClickListener);
        btnInstall.setOnClickListener(onClickListener);
        tvExit.setOnClickListener(onClickListener);
        // Touches outside the dialog, like the back key, only close it and skip the exit path, so
        // the activity stays open.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Factory view for the ImageSwitcher. Each switch needs a child filling the frame, and the
     * switcher calls this to create its two alternating image views.
     */
    private static View createExitRateStarImage(Activity activity) {
        AppCompatImageView imageView = new AppCompatImageView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        return imageView;
    }

    private static void applyExitRateIcon(AppCompatImageView imageView, String url, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    /**
     * Click handler for the rating exit dialog. A star tap records its 0-based index in the exit
     * text's tag, and that tag later decides between submitting a rating and showing an ad. For
     * example, tapping iv_3_star gives index 2, selects stars 0 through 2, shows ic_rating_3_star
     * and stores tag 2.
     */
    private static void handleExitRateClick(LottieAnimationView animationView, List list_star, ImageSwitcher is_star, SparseIntArray star_image, AppCompatTextView tv_exit, GiftEntity gift_entity, Activity activity, AlertDialog dialog, SharedPreferences prefs, boolean isShowLaunchInterstitialAd, View v) {
        int id = v.getId();
        if (id == R.id.iv_1_star || id == R.id.iv_2_star || id == R.id.iv_3_star || id == R.id.iv_4_star || id == R.id.iv_5_star) {
            // A tap during the intro animation hides and stops it so the chosen star image is not
            // covered.
            if (animationView.isAnimating()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.cancelAnimation();
            }
            // Position in the five-star list, so the stars must be added in order from one to
            // five.
            int index = list_star.indexOf(v);

            for (int i = 0; i < list_star.size(); i++) {
                ((View) list_star.get(i)).setSelected(i <= index);
            }
            is_star.setImageResource(star_image.get(index));
            tv_exit.setText(R.string.rate_and_exit);
            tv_exit.setTag(index);
        } else if (id == R.id.layout_gift || id == R.id.btn_install) {
            if (null != gift_entity) {
                PromotionSDK.intentToMarket(activity, gift_entity.getPackageName(), "&referrer=utm_source%3Dacmeapps_exitad_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download");
            }
        } else if (id == R.id.tv_exit) {
            dialog.dismiss();
            // Exit with a rating logs the star count as position plus one (tag 2 logs "3") and
            // sets APP_RATE in prefs. Only the top rating, position 4, opens the store rating
            // page. A rated exit finishes right away and never shows the interstitial.
            if (tv_exit.getTag() != null) {
                int position = (int) tv_exit.getTag();
                PromotionSDK.onEvent(activity, "rate_star", new Pair<>("rate_star_with_anim", "" + (position + 1)));
                // lower ratings are only recorded locally
                if (position < list_star.size() - 1) {
                    Toast.makeText(activity.getApplicationContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("APP_RATE", true).apply();
                }
                // highest rating: go to rate
                else if (position == list_star.size() - 1) {
                    AppUtils.goToRate(activity);
                    Toast.makeText(activity, R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
                    prefs.edit().putBoolean("APP_RATE", true).apply();
                }
            } else {
                // Exit without a rating follows the ad path. When the ad shows, the method returns
                // and the activity is left open.
                if (isShowLaunchInterstitialAd && AdHelper.getInstance().isLaunchInterstitialAdLoaded()) {
                    boolean isExitAdShow = AdHelper.getInstance().showLaunchInterstitialAd(activity);
                    PromotionSDK.setExitAdShowed(isExitAdShow);
                    if (isExitAdShow)
                        return;
                }
            }
            activity.finish();
        }
    }

    /**
     * Shows the exit dialog built around a five-star rating, with an optional featured gift card
     * above it. A null or empty data list hides the card, and gift_entity then stays null, which
     * the handler checks before opening the store.
     */
    public static void showExitRateDialog(Activity activity, SharedPreferences prefs, @Nullable ArrayList<GiftEntity> data, int dialog_style, boolean isShowLaunchInterstitialAd) {
        final View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_exit_rate, null, false);
        Group group_star = view.findViewById(R.id.group_star);
        ImageSwitcher is_star = view.findViewById(R.id.is_star);
        AppCompatImageView iv_1_star = view.findViewById(R.id.iv_1_star);
        AppCompatImageView iv_2_star = view.findViewById(R.id.iv_2_star);
        AppCompatImageView iv_3_star = view.findViewById(R.id.iv_3_star);
        AppCompatImageView iv_4_star = view.findViewById(R.id.iv_4_star);
        AppCompatImageView iv_5_star = view.findViewById(R.id.iv_5_star);
        LottieAnimationView anim_star = view.findViewById(R.id.animation_view);
        ConstraintLayout layoutGift = view.findViewById(R.id.layout_gift);
        MarqueeButton btnInstall = view.findViewById(R.id.btn_install);
        AppCompatTextView tvExit = view.findViewById(R.id.tv_exit);
        // Mirrors the Lottie animation horizontally for right-to-left layouts.
        if (SystemUtils.isRTL(activity)){
            anim_star.setScaleX(-1);
        }
        layoutGift.setVisibility((data != null && !data.isEmpty()) ? View.VISIBLE : View.GONE);
        // The switcher starts on the five-star image and animates between images when a star is
        // tapped.
        is_star.setFactory(() -> createExitRateStarImage(activity));
        int ic_rating_5_star = R.drawable.ic_rating_5_star;
        is_star.setImageResource(ic_rating_5_star);
        is_star.setInAnimation(activity, R.anim.anim_exit_dialog_enter_switch_image);
        is_star.setOutAnimation(activity, R.anim.anim_exit_dialog_exit_switch_image);
        List<View> list_star = new ArrayList<>(Arrays.asList(iv_1_star, iv_2_star, iv_3_star, iv_4_star, iv_5_star));
        // Maps each star index from 0 to 4 to its rating drawable. It is read with the index found
        // by indexOf in the click handler.
        SparseIntArray star_image = new SparseIntArray();
        star_image.put(0, R.drawable.ic_rating_1_star);
        star_image.put(1, R.drawable.ic_rating_2_star);
        star_image.put(2, R.drawable.ic_rating_3_star);
        star_image.put(3, R.drawable.ic_rating_4_star);
        star_image.put(4,ic_rating_5_star);
        // When the intro animation ends, it is hidden and the tappable star group appears.
        anim_star.addAnimatorListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                anim_star.setVisibility(View.INVISIBLE);
                group_star.setVisibility(View.VISIBLE);
            }
        });

        // gift_entity must be assigned on every branch because it is final and captured by the
        // click lambda.
        final GiftEntity gift_entity;
        if (null == data) {
            layoutGift.setVisibility(View.GONE);
            gift_entity = null;
        } else if (!data.isEmpty()) {
            layoutGift.setVisibility(View.VISIBLE);
            gift_entity = data.get(0);
            AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
            AppCompatTextView tvDes = view.findViewById(R.id.tv_description);
            AppCompatImageView ivIcon = view.findViewById(R.id.iv_icon);
            Map<String, String> titleMap = GiftConfig.getGiftTitleMap(activity);
            GiftConfig.setI18nGiftTitle(tvTitle, titleMap,
                    gift_entity.getTitle(),
                    gift_entity.getTitle());

            Map<String, String> descMap = GiftConfig.getGiftDescMap(activity);
            GiftConfig.setI18nGiftDesc(tvDes, descMap,
                    gift_entity.getAppInfoKey(),
                    gift_entity.getApp_info());

            final AsyncGiftImageLoader asyncImageLoader = new AsyncGiftImageLoader();
            Bitmap bitmap = asyncImageLoader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift_entity,
                    (imageUrl, bitmap1) -> {
                        applyExitRateIcon(ivIcon, imageUrl, bitmap1);
                    });
            if (bitmap != null) {
                ivIcon.setImageBitmap(bitmap);
            }
        } else {
            layoutGift.setVisibility(View.GONE);
            gift_entity = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialog_style);
        // The dialog is created only after gift_entity is fixed, and the listener below closes
        // over both.
        final AlertDialog dialog = builder.setCancelable(true).setView(view).create();

        View.OnClickListener onClickListener = v -> {
            handleExitRateClick(anim_star, list_star, is_star, star_image, tvExit, gift_entity, activity, dialog, prefs, isShowLaunchInterstitialAd, v);
        };

        for (View star : list_star) {
            star.setOnClickListener(onClickListener);
        }
        layoutGift.setOnClickListener(onClickListener);
        btnInstall.setOnClickListener(onClickListener);
        tvExit.setOnClickListener(onClickListener);

        // Cancelling by outside touch or back only dismisses, so the activity is not finished and
        // no rating is logged.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

    /**
     * Creates the full-frame image child the ImageSwitcher asks for in the two-phase rating
     * dialog.
     */
    private static View createRateTempStarImage(Activity activity) {
        AppCompatImageView imageView = new AppCompatImageView(activity);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(lp);
        return imageView;
    }

    private static void applyRateTempIcon(AppCompatImageView imageView, String url, Bitmap bitmap) {
        if (bitmap != null) {
            imageView.setImageBitmap(bitmap);
        }
    }

    private static void setRateTempAdapter(RecyclerView recyclerView, GiftRateAdapter adapter) {
        recyclerView.setAdapter(adapter);
    }

    private static void openRateTempGiftMarket(Activity activity, GiftEntity giftEntity) {
        PromotionSDK.intentToMarket(activity, giftEntity.getPackageName(), "&referrer=utm_source%3Dacmeapps_exitad_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download");
    }

    /**
     * Click handler for the two-phase dialog. In phase one the user picks a star and presses
     * btn_rate. Phase two shows the gift grid and turns btn_rate into a Cancel button. The grid's
     * visibility, together with alreadyRate, tells the two phases apart.
     */
    private static void handleRateTempClick(MarqueeButton btnRate, LottieAnimationView animationView,
                                            List list_star, ImageSwitcher is_star,
                                            SparseIntArray star_image, GiftEntity gift_entity, Activity activity,
                                            boolean alreadyRate, SharedPreferences prefs,
                                            ArrayList<GiftEntity> data, AlertDialog dialog, View view_bg,
                                            Group group_rate, RecyclerView rvGift,
                                            AppCompatTextView tv_top_ads, boolean isShowLaunchInterstitialAd, View v) {
        int id = v.getId();
        if (id == R.id.iv_1_star || id == R.id.iv_2_star || id == R.id.iv_3_star || id == R.id.iv_4_star || id == R.id.iv_5_star) {
            // Picking a star enables the rate button, and its tag holds the 0-based index. For
            // example, tapping iv_5_star stores 4, which sends the user to the store rating page
            // on submit.
            btnRate.setEnabled(true);
            if (animationView.isAnimating()) {
                animationView.setVisibility(View.INVISIBLE);
                animationView.cancelAnimation();
            }
            int index = list_star.indexOf(v);

            for (int i = 0; i < list_star.size(); i++) {
                ((View) list_star.get(i)).setSelected(i <= index);
            }
            is_star.setImageResource(star_image.get(index));
            btnRate.setTag(index);
        } else if (id == R.id.layout_gift || id == R.id.btn_install) {
            if (null != gift_entity) {
                PromotionSDK.intentToMarket(activity, gift_entity.getPackageName(), "&referrer=utm_source%3Dacmeapps_exitad_" + PromotionSDK.getDialogTypeParams() + "%26utm_medium%3Dclick_download");
            }
        } else if (id == R.id.btn_rate) {
            // Once this button reads Cancel (already rated at creation, or after a rating switched
            // to the gift list), a tap only dismisses.
            if (!alreadyRate && rvGift.getVisibility() != View.VISIBLE) {
                // Without a chosen star nothing is logged, but the flow still continues to finish
                // or to the gift grid below.
                if (btnRate.getTag() != null) {
                    int position = (int) btnRate.getTag();
                    PromotionSDK.onEvent(activity, "rate_star", new Pair<>("rate_star_with_anim", "" + (position + 1)));
                    // lower ratings are only recorded locally
                    if (position < list_star.size() - 1) {
                        Toast.makeText(activity.getApplicationContext(), R.string.rate_submitted, Toast.LENGTH_SHORT).show();
                        prefs.edit().putBoolean("APP_RATE", true).apply();
                    }
                    // highest rating: go to rate
                    else if (position == list_star.size() - 1) {
                        AppUtils.goToRate(activity);
                        Toast.makeText(activity, R.string.fenvaro_rate_feedback_message, Toast.LENGTH_SHORT).show();
                        prefs.edit().putBoolean("APP_RATE", true).apply();
                    }
                }
                // With no gifts, or when PromotionSDK reports a purchase, submitting closes both
                // the dialog and the activity. Otherwise the dialog switches in place to phase
                // two.
                if (null == data || data.isEmpty() || PromotionSDK.isPurchased(activity)) {
                    dialog.dismiss();
                    activity.finish();
                } else {
                    // 改变背景的位置，因为左边星级按钮隐藏了，所以margin 设回0
                    ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view_bg.getLayoutParams();
                    params.topMargin = 0;
                    // These steps repeat the alreadyRate setup in showExitRateDialog, so both
                    // routes reach the same phase-two appearance. Making rvGift visible here is
                    // what makes the next btn_rate tap only dismiss.
                    group_rate.setVisibility(View.INVISIBLE);
                    rvGift.setVisibility(View.VISIBLE);
                    tv_top_ads.setVisibility(View.VISIBLE);
                    btnRate.setBackground(ContextCompat.getDrawable(activity, R.drawable.drawable_bg_exit_activity_exit_btn));
                    btnRate.setTextColor(ContextCompat.getColor(activity, R.color.promotion_exit_dialog_text_color_secondary));
                    btnRate.setText(android.R.string.cancel);
                    btnRate.setEnabled(true);
                }
            } else {
                dialog.dismiss();
            }
        } else if (id == R.id.btn_exit) {
            // btn_exit leaves through the interstitial path in either phase. When the ad shows,
            // the method returns before finish.
            dialog.dismiss();
            if (isShowLaunchInterstitialAd && AdHelper.getInstance().isLaunchInterstitialAdLoaded()) {
                final boolean isExitAdShow = AdHelper.getInstance().showLaunchInterstitialAd(activity);
                PromotionSDK.setExitAdShowed(isExitAdShow);
                if (isExitAdShow)
                    return;
            }
            activity.finish();
        }
    }

    /**
     * Shows the two-phase exit dialog. With alreadyRate it opens directly on the gift grid and
     * skips the rating UI. In that case star_image stays empty and no star animation or switcher
     * factory is set.
     */
    public static void showExitRateDialog(Activity activity,
                                          SharedPreferences prefs,
                                          boolean alreadyRate,
                                          @Nullable ArrayList<GiftEntity> data,
                                          int dialog_style,
                                          boolean isShowLaunchInterstitialAd) {

        final View view = LayoutInflater.from(activity).inflate(R.layout.layout_dialog_exit_rate_temp, null, false);
        Group group_star = view.findViewById(R.id.group_star);
        Group group_rate = view.findViewById(R.id.group_rate);
        View view_bg = view.findViewById(R.id.view_bg);
        AppCompatTextView tv_top_ads = view.findViewById(R.id.tv_top_ads);
        ImageSwitcher is_star = view.findViewById(R.id.is_star);
        AppCompatImageView iv_1_star = view.findViewById(R.id.iv_1_star);
        AppCompatImageView iv_2_star = view.findViewById(R.id.iv_2_star);
        AppCompatImageView iv_3_star = view.findViewById(R.id.iv_3_star);
        AppCompatImageView iv_4_star = view.findViewById(R.id.iv_4_star);
        AppCompatImageView iv_5_star = view.findViewById(R.id.iv_5_star);
        LottieAnimationView anim_star = view.findViewById(R.id.animation_view);
        ConstraintLayout layoutGift = view.findViewById(R.id.layout_gift);
        MarqueeButton btnInstall = view.findViewById(R.id.btn_install);
        MarqueeButton btnRate = view.findViewById(R.id.btn_rate);
        Button btnExit = view.findViewById(R.id.btn_exit);
        RecyclerView rvGift = view.findViewById(R.id.rv_gift);
        // Star order one to five is required, because indexOf on this list gives the rating index.
        List<View> list_star = new ArrayList<>(Arrays.asList(iv_1_star, iv_2_star, iv_3_star, iv_4_star, iv_5_star));
        SparseIntArray star_image = new SparseIntArray();
        if (alreadyRate) {
            // 改变背景的位置，因为左边星级按钮隐藏了，所以margin 设回0
            ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) view_bg.getLayoutParams();
            params.topMargin = 0;
            group_rate.setVisibility(View.INVISIBLE);
            rvGift.setVisibility(View.VISIBLE);
            tv_top_ads.setVisibility(View.VISIBLE);
            btnRate.setBackground(ContextCompat.getDrawable(activity, R.drawable.drawable_bg_exit_activity_exit_btn));
            btnRate.setTextColor(ContextCompat.getColor(activity, R.color.promotion_exit_dialog_text_color_secondary));
            btnRate.setText(android.R.string.cancel);
            btnRate.setEnabled(true);
        } else {
            // Phase one hides the grid with GONE, so it takes no space, and the handler sees it as
            // not visible.
            group_rate.setVisibility(View.VISIBLE);
            rvGift.setVisibility(View.GONE);
            if (SystemUtils.isRTL(activity)){
                anim_star.setScaleX(-1);
            }
            is_star.setFactory(() -> createRateTempStarImage(activity));
            int ic_rating_5_star = R.drawable.ic_rating_5_star;
            is_star.setImageResource(ic_rating_5_star);
            is_star.setInAnimation(activity, R.anim.anim_exit_dialog_enter_switch_image);
            is_star.setOutAnimation(activity, R.anim.anim_exit_dialog_exit_switch_image);
            anim_star.addAnimatorListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    anim_star.setVisibility(View.INVISIBLE);
                    group_star.setVisibility(View.VISIBLE);
                }
            });

            star_image.put(0, R.drawable.ic_rating_1_star);
            star_image.put(1, R.drawable.ic_rating_2_star);
            star_image.put(2, R.drawable.ic_rating_3_star);
            star_image.put(3, R.drawable.ic_rating_4_star);
            star_image.put(4,ic_rating_5_star);
        }


        // A null or empty list leaves gift_entity null and hides the card. Only a non-empty list
        // gets the grid layout manager and adapter.
        final GiftEntity gift_entity;
        if (null == data) {
            layoutGift.setVisibility(View.GONE);
            gift_entity = null;
        } else if (!data.isEmpty()) {
            layoutGift.setVisibility(View.VISIBLE);
            gift_entity = data.get(0);
            AppCompatTextView tvTitle = view.findViewById(R.id.tv_title);
            AppCompatTextView tvDes = view.findViewById(R.id.tv_description);
            AppCompatImageView ivIcon = view.findViewById(R.id.iv_icon);
            Map<String, String> titleMap = GiftConfig.getGiftTitleMap(activity);
            GiftConfig.setI18nGiftTitle(tvTitle, titleMap,
                    gift_entity.getTitle(),
                    gift_entity.getTitle());

            Map<String, String> descMap = GiftConfig.getGiftDescMap(activity);
            GiftConfig.setI18nGiftDesc(tvDes, descMap,
                    gift_entity.getAppInfoKey(),
                    gift_entity.getApp_info());

            final AsyncGiftImageLoader asyncImageLoader = new AsyncGiftImageLoader();
            Bitmap bitmap = asyncImageLoader.loadImage(PromotionSDK.DOWNLOAD_ICON_PATH, gift_entity,
                    (imageUrl, bitmap1) -> {
                        applyRateTempIcon(ivIcon, imageUrl, bitmap1);
                    });
            if (bitmap != null) {
                ivIcon.setImageBitmap(bitmap);
            }

            rvGift.setHasFixedSize(true);
            // Same fixed three-column, non-scrolling grid as the exit-gift dialog, matching the
            // adapter's column count of 3.
            rvGift.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false) {
                @Override
                public boolean canScrollVertically() {
                    return false;
                }
            });
            GiftRateAdapter adapter = new GiftRateAdapter(activity, data, R.layout.item_exit_gift, 3, true);
            rvGift.post(() -> {
                setRateTempAdapter(rvGift, adapter);
            });
            adapter.setOnGiftRateItemOnClickListener(giftEntity -> {
                openRateTempGiftMarket(activity, giftEntity);
            });
        } else {
            layoutGift.setVisibility(View.GONE);
            gift_entity = null;
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, dialog_style);
        // Created before the listener so the handler can dismiss it. alreadyRate and data are
        // captured as they were at this call.
        final AlertDialog dialog = builder.setCancelable(true).setView(view).create();

        View.OnClickListener onClickListener = v -> {
            handleRateTempClick(
                    btnRate,
                    anim_star,
                    list_star,
                    is_star,
                    star_image,
                    gift_entity,
                    activity,
                    alreadyRate,
                    prefs,
                    data,
                    dialog,
                    view_bg,
                    group_rate,
                    rvGift,
                    tv_top_ads,
                    isShowLaunchInterstitialAd,
                    v);
        };

        for (View star : list_star) {
            star.setOnClickListener(onClickListener);
        }

        layoutGift.setOnClickListener(onClickListener);
        btnInstall.setOnClickListener(onClickListener);
        btnExit.setOnClickListener(onClickListener);
        btnRate.setOnClickListener(onClickListener);

        // Touches outside and the back key only dismiss, which neither logs a rating nor finishes
        // the activity.
        dialog.setCanceledOnTouchOutside(true);
        dialog.show();
    }

}
