/*
 * Loads AdMob native ads and either renders one ad into a caller's ViewGroup or hands several ads
 * to a NativeAd.OnNativeAdLoadedListener. Both paths pick an ad unit id from a position and a
 * level, and when a load fails they retry at the next lower level, from 2 to 1 to 0, before
 * stopping. The single-ad path runs buildLoader, then setupAdListener, then loadAdWithRequest; on
 * success, renderContentAd inflates a layout chosen by type and bindAdViews fills it. The batch
 * path runs loadNativeAds, then loadBatch, with handleLoadedAd; these share a two-slot
 * success/failure counter that decides when a batch is done. Both paths skip loading when ads are
 * removed or purchased.
 */
package net.fenvaro.android.xmlparser.ads;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.annotation.IntRange;
import androidx.annotation.NonNull;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.load.resource.bitmap.CenterCrop;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;
import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.util.List;
import java.util.Random;

import net.fenvaro.android.xmlparser.OnNativeAdsCallBack;
import net.fenvaro.android.xmlparser.PromotionSDK;
import net.fenvaro.android.xmlparser.application.AbstractApplication;
import net.fenvaro.android.xmlparser.utils.AppUtils;
import net.fenvaro.promotionsdk.R;

class NativeAdLoader {
    /**
     * Type codes used in three places: inflateAdView picks the layout from them, bindAdViews picks
     * which asset views to register, and buildLoader picks the AdChoices placement and the mute
     * setting.
     */
    public static final int TYPE_SMALL = 0;
    public static final int TYPE_MEDIUM_1 = 1;
    public static final int TYPE_MEDIUM_2 = 2;
    public static final int TYPE_FULLSCREEN = 3;

    public NativeAdLoader() {
    }

    /**
     * Builds the loader and starts the load immediately, because buildLoader reaches
     * setupAdListener, which calls loadAdWithRequest. The builder returned has already produced
     * that loader. The fallback retries in setupAdListener call back into this method.
     */
    public static AdLoader.Builder createNativeAdBuilder(final Context context, final ViewGroup parent,
                                                         int type, int level, int position,
                                                         boolean first, final OnNativeAdsCallBack callBack) {
        return buildLoader(context, parent, type, level, position, first, callBack);
    }

    /**
     * Attaches the failure/success listener, builds the AdLoader and starts the request. On
     * failure, the level drives the retry chain: level 2 retries at 1, level 0 reports to the
     * callback, and any other level retries at 0. Each retry builds a fresh loader for the same
     * parent, type and position.
     */
    private static void setupAdListener(Context context, AdLoader.Builder builder,
                                        ViewGroup parent, int type, int level, int position,
                                        boolean first, OnNativeAdsCallBack callBack) {
        AdLoader loader = builder.
                withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // Level 0 is the last step, so only here is the failure passed on to the
                        // caller.
                        if (level == 0) {
                            adError.getCode();
                            if (callBack != null) {
                                callBack.onAdsLoadFail(adError);
                            }
                        } else if (level == 2) {
                            adError.getCode();
                            // For example, a level 2 failure loads again at level 1; if that also
                            // fails it lands in the branch below and tries level 0.
                            createNativeAdBuilder(context, parent, type, 1, position, first, callBack);
                        } else {
                            adError.getCode();
                            createNativeAdBuilder(context, parent, type, 0, position, first, callBack);
                        }
                    }

                    @Override
                    public void onAdLoaded() {
                        super.onAdLoaded();
                        if (callBack != null) {
                            callBack.onAdsLoadSuccess();
                        }
                    }
                }).build();

        // This is the step that actually sends the request; with ads removed or purchased, it
        // returns without loading.
        loadAdWithRequest(context, loader);
    }

    /**
     * Requests up to `times` ads for the listener through loadBatch. Ads that fail are
     * re-requested at a lower level through handleLoadedAd or the batch failure listener. The ad
     * unit is always looked up with position 0, so getAdUnitId takes its default branch. Here
     * `position` only sets the AdChoices placement and is carried into the retries.
     */
    public static void loadNativeAds(Context context, int position, int level, int times,
                                     @NonNull NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener) {
        if (PromotionSDK.isRemoveAds(context) || PromotionSDK.isPurchased(context)) {
            return;
        }

        // This check also ends the retry chain: a retry asks for as many ads as failed, so when
        // nothing failed it arrives here with 0 and stops.
        if (times <= 0) {
            return;
        }
        // Slot 0 counts loaded ads and slot 1 counts failed ones. Both the success lambda and the
        // failure listener of this batch increment them, so they need one shared array.
        final int[] loadCount = {0, 0};
        String adUnitId;
        // If the ad unit lookup throws UnsatisfiedLinkError, the reinstall activity is started and
        // loading continues with an empty ad unit id.
        try {
            adUnitId = getAdUnitId(0, level);
        } catch (UnsatisfiedLinkError e) {
            AppUtils.startReInstallActivity(context);
            adUnitId = "";
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forNativeAd(nativeAd -> handleLoadedAd(
                nativeAdLoadedListener,
                loadCount, level, times, context, position, nativeAd));
        // Video starts muted, multiple images are requested, the AdChoices corner is taken from
        // `position`, and the media aspect ratio option is set to 1.
        NativeAdOptions options = new NativeAdOptions.Builder()
                .setVideoOptions(new VideoOptions.Builder().setStartMuted(true).build())
                .setRequestMultipleImages(true)
                .setAdChoicesPlacement(position)
                .setMediaAspectRatio(1)
                .build();
        builder.withNativeAdOptions(options);

        // The builder already has its native-ad handler and options; loadBatch adds the failure
        // listener and sends one multi-ad request.
        loadBatch(context, builder, position, level, times, loadCount, nativeAdLoadedListener);
    }

    public static void showNativeAd(Context context, ViewGroup parent,
                                    int type, int level, int position, boolean first) {
        showNativeAdWithCallback(context, parent, type, level, position, first, null);
    }

    public static void showNativeAdWithCallback(Context context, ViewGroup parent,
                                                int type, int level, int position, boolean first,
                                                OnNativeAdsCallBack callBack) {
        buildLoader(context, parent, type, level, position, first, callBack);
    }

    /**
     * The `last` flag is forwarded in the `first` slot, so it controls whether the close button
     * shows on SMALL and MEDIUM_2 layouts.
     */
    public static void displayNativeAd(Context context, ViewGroup parent,
                                       int type, int level, int position,
                                       boolean last) {
        showNativeAdWithCallback(context, parent, type, level, position, last, null);
    }

    /**
     * Fills an already inflated NativeAdView from fixed view ids, for callers that provide their
     * own layout. A missing text asset hides its view (GONE). The icon falls back to one of the
     * ad's images, and `isAdx` adds rounded corners. setNativeAd is called last, after every asset
     * view is registered and filled.
     */
    public static void populateNativeAdView(Context context, @NonNull NativeAdView nativeAdView, @NonNull NativeAd nativeAd, boolean isAdx) {
        TextView headline = nativeAdView.findViewById(R.id.ad_tv_headline);
        TextView advertiser = nativeAdView.findViewById(R.id.ad_tv_advertiser);
        TextView body = nativeAdView.findViewById(R.id.ad_tv_body);
        Button cta = nativeAdView.findViewById(R.id.ad_btn_call_to_action);
        ImageView iconView = nativeAdView.findViewById(R.id.ad_iv_app_icon);
        nativeAdView.setHeadlineView(headline);
        nativeAdView.setAdvertiserView(advertiser);
        nativeAdView.setBodyView(body);
        nativeAdView.setCallToActionView(cta);
        nativeAdView.setIconView(iconView);

        if (nativeAdView.getHeadlineView() != null) {
            if (nativeAd.getHeadline() != null) {
                ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            } else {
                nativeAdView.getHeadlineView().setVisibility(View.GONE);
            }
        }

        if (nativeAdView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() == null) {
                nativeAdView.getAdvertiserView().setVisibility(View.GONE);
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        }

        if (nativeAdView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                nativeAdView.getBodyView().setVisibility(View.GONE);
            } else {
                nativeAdView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        // This method never assigns a star rating view, so this block runs only if one was set on
        // the view beforehand.
        if (nativeAdView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                nativeAdView.getStarRatingView().setVisibility(View.GONE);
            } else {
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        if (nativeAdView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                nativeAdView.getCallToActionView().setVisibility(View.GONE);
            } else {
                nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        }

        if (nativeAdView.getIconView() != null) {
            ImageView imageView = (ImageView) nativeAdView.getIconView();
            if (nativeAd.getIcon() != null) {
                RequestBuilder<Drawable> request = Glide.with(nativeAdView)
                        .load(nativeAd.getIcon().getDrawable())
                        .centerCrop();
                // The ADX variant adds a CenterCrop then RoundedCorners transform, with the corner
                // radius read from a dimension resource.
                if (isAdx) {
                    request.transform(new CenterCrop(), new RoundedCorners(context.getResources().getDimensionPixelOffset(R.dimen.promotion_native_ads_item_corner)))
                            .into(imageView);
                } else {
                    request.into(imageView);
                }
                iconView.setVisibility(View.VISIBLE);
            } else {
                // With no icon, an ad image is shown in the icon slot. If the image list is also
                // empty, the icon view is hidden.
                if (!nativeAd.getImages().isEmpty()) {
                    List<NativeAd.Image> images = nativeAd.getImages();
                    NativeAd.Image firstImage;
                    // With several images, one is picked at random using a time-seeded Random. For
                    // example, with 3 images nextInt(3) returns 0, 1 or 2.
                    if (images.size() > 1) {
                        Random mRandom = new Random();
                        mRandom.setSeed(System.currentTimeMillis());
                        firstImage = images.get(mRandom.nextInt(images.size()));
                    } else {
                        firstImage = images.get(0);
                    }
                    RequestBuilder<Drawable> request = Glide.with(nativeAdView)
                            .load(firstImage.getDrawable())
                            .centerCrop();
                    if (isAdx) {
                        request.transform(new CenterCrop(), new RoundedCorners(context.getResources().getDimensionPixelOffset(R.dimen.promotion_native_ads_item_corner)))
                                .into(imageView);
                    } else {
                        request.into(imageView);
                    }
                    iconView.setVisibility(View.VISIBLE);
                } else {
                    iconView.setVisibility(View.GONE);
                }
            }
        }

        nativeAdView.setNativeAd(nativeAd);
    }

    /**
     * Inflates the layout for `type` with no parent and gives it MATCH_PARENT params, ready to be
     * added to the FrameLayout-style container in renderContentAd.
     */
    private static NativeAdView inflateAdView(Context context, int type, float aspectRatio,
                                              boolean first, final OnNativeAdsCallBack callBack) {
        int layoutId;
        if (type == TYPE_SMALL) {
            layoutId = R.layout.layout_native_small;
        } else if (type == TYPE_MEDIUM_1) {
            layoutId = R.layout.layout_native_medium_type_1;
        } else if (type == TYPE_MEDIUM_2) {
            layoutId = R.layout.layout_native_medium_type_2;
        } else if (type == TYPE_FULLSCREEN) {
            // An aspect ratio of 0, or 1 and above, uses fullscreen type 1; a portrait ratio below
            // 1, such as 0.56, uses type 2. renderContentAd passes 1.0 when the ad has no media
            // content, which selects type 1.
            if (aspectRatio >= 1.0 || aspectRatio == 0.0) {
                layoutId = R.layout.layout_native_fullscreen_type_1;
            } else {
                layoutId = R.layout.layout_native_fullscreen_type_2;
            }
        } else {
            layoutId = 1;
        }
        NativeAdView nativeAdView = (NativeAdView) LayoutInflater.from(context).inflate(layoutId, null);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        nativeAdView.setLayoutParams(lp);
        // Only the SMALL and MEDIUM_2 layouts are looked up for a close button. It is visible only
        // when `first` is true, and a tap is forwarded to the callback's onCloseClick.
        if (type == TYPE_MEDIUM_2 || type == TYPE_SMALL) {
            ImageView imgCloseAd = nativeAdView.findViewById(R.id.ad_close);
            imgCloseAd.setVisibility(first ? View.VISIBLE : View.GONE);
            imgCloseAd.setOnClickListener(view -> onCloseClicked(callBack, view));
        }
        return nativeAdView;
    }

    /**
     * Picks the ad unit id for a position and level. Position 1 ignores the level. Positions 2, 3
     * and every other value choose by level 2, level 1, or any other level. loadNativeAds always
     * passes position 0, so it uses the default branch.
     */
    private static String getAdUnitId(int position, int level) {
        final String adUnitId;
        switch (position) {
            case 1:
                adUnitId = AbstractApplication.get(4354);
                break;
            case 2:
                adUnitId = level == 2 ? AbstractApplication.get(4357)
                        : (level == 1 ? AbstractApplication.get(4356) : AbstractApplication.get(4355));
                break;
            case 3:
                adUnitId = level == 2 ? AbstractApplication.get(4360)
                        : (level == 1 ? AbstractApplication.get(4359) : AbstractApplication.get(4358));
                break;
            default:
                adUnitId = level == 2 ? AbstractApplication.get(4326)
                        : (level == 1 ? AbstractApplication.get(4325) : AbstractApplication.get(4324));
                break;
        }
        return adUnitId;
    }

    /**
     * Success handler shared by a whole batch. It delivers the ad, counts it, and when successes
     * plus failures reach `times`, re-requests the failed count one level lower. For example, with
     * times 3 at level 2, two loads and one failure lead to loadNativeAds at level 1 for 1 ad. At
     * level 1 or 0 the next step is level 0; level 0 failures are never counted, so that request
     * asks for 0 ads and returns at once.
     */
    private static void handleLoadedAd(NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener, int[] loadCount, int level, int times, Context context, int position, NativeAd nativeAd) {
        nativeAdLoadedListener.onNativeAdLoaded(nativeAd);
        ++loadCount[0];
        if (level == 2) {
            if (loadCount[0] + loadCount[1] == times) {
                loadNativeAds(context, position, 1, loadCount[1], nativeAdLoadedListener);
            }
        } else if (loadCount[0] + loadCount[1] == times) {
            loadNativeAds(context, position, 0, loadCount[1], nativeAdLoadedListener);
        }
    }

    private static void onCloseClicked(OnNativeAdsCallBack callBack, View view) {
        if (callBack != null) {
            callBack.onCloseClick();
        }
    }

    /**
     * Success handler for the single-ad path. It inflates a layout using the ad's media aspect
     * ratio, binds the assets, and replaces whatever the parent held before making the parent
     * visible. The callback receives the new view only after it is attached.
     */
    private static void renderContentAd(Context context, int type, boolean first,
                                        OnNativeAdsCallBack callBack, ViewGroup parent,
                                        NativeAd nativeAd) {
        NativeAdView nativeAdView;
        float aspectRatio = nativeAd.getMediaContent() != null ? nativeAd.getMediaContent().getAspectRatio() : 1.0f;
        nativeAdView = inflateAdView(context, type, aspectRatio, first, callBack);
        bindAdViews(nativeAd, nativeAdView, type);
        parent.removeAllViews();
        parent.addView(nativeAdView);
        parent.setVisibility(View.VISIBLE);

        if (callBack != null) {
            callBack.onContentAdLoaded(nativeAdView);
        }
    }

    /**
     * Creates the AdLoader.Builder for one ad shown in `parent`. It sets up the rendering handler
     * and the video/AdChoices options, then calls setupAdListener, which builds the loader and
     * starts the request.
     */
    private static AdLoader.Builder buildLoader(Context context, ViewGroup parent,
                                                int type, int level,
                                                int position, boolean first, OnNativeAdsCallBack callBack) {
        String adUnitId;
        try {
            adUnitId = getAdUnitId(position, level);
        } catch (UnsatisfiedLinkError e) {
            AppUtils.startReInstallActivity(context);
            adUnitId = "";
        }

        AdLoader.Builder builder = new AdLoader.Builder(context, adUnitId);
        builder.forNativeAd(nativeAd -> renderContentAd(
            context, type, first, callBack, parent, nativeAd
        ));

        // Video mute comes from the application's isAdsMuted only when the application is an
        // AbstractApplication; otherwise video starts with sound. The SMALL type forces mute below
        // anyway.
        boolean startMuted = false;
        if (context.getApplicationContext() instanceof Application) {
            Application application = (Application) context.getApplicationContext();
            if (application instanceof AbstractApplication) {
                startMuted = ((AbstractApplication) application).isAdsMuted();
            }
        }
        VideoOptions.Builder videoOptionsBuilder = new VideoOptions.Builder().setStartMuted(startMuted);
        NativeAdOptions.Builder nativeAdOptionsBuilder = new NativeAdOptions.Builder();

        // Both SMALL and MEDIUM_2 put AdChoices at top left. Other types keep the builder's
        // default placement.
        if (type == TYPE_MEDIUM_2) {
            nativeAdOptionsBuilder.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT);
        } else if (type == TYPE_SMALL) {
            nativeAdOptionsBuilder.setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_LEFT);
            videoOptionsBuilder.setStartMuted(true);
        }
        builder.withNativeAdOptions(nativeAdOptionsBuilder.setVideoOptions(videoOptionsBuilder.build()).build());
        // This must come after the options are set, because setupAdListener builds the loader from
        // this builder and starts the load.
        setupAdListener(context, builder, parent, type, level, position, first, callBack);
        return builder;
    }

    /**
     * Adds the batch failure listener and requests `times` ads in one loadAds call. It uses a
     * plain AdRequest without the extras that loadAdWithRequest adds. Failures update the same
     * loadCount as handleLoadedAd, so whichever handler makes the total reach `times` starts the
     * next level.
     */
    public static void loadBatch(Context context, AdLoader.Builder builder, int position, int level,
                                 int times, int[] loadCount, @NonNull NativeAd.OnNativeAdLoadedListener nativeAdLoadedListener) {
        AdLoader loader = builder.
                withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError adError) {
                        super.onAdFailedToLoad(adError);
                        // Level 0 is the last level, so its failures are not counted and start no
                        // further request.
                        if (level == 0) {
                            adError.getCode();
                        } else if (level == 2) {
                            adError.getCode();
                            // The failure is counted so the next-level request asks for exactly
                            // the number of ads that did not load.
                            ++loadCount[1];
                            if (loadCount[0] + loadCount[1] == times) {
                                loadNativeAds(context, position, 1, loadCount[1], nativeAdLoadedListener);
                            }
                        } else {
                            adError.getCode();
                            ++loadCount[1];
                            if (loadCount[0] + loadCount[1] == times) {
                                loadNativeAds(context, position, 0, loadCount[1], nativeAdLoadedListener);
                            }
                        }
                    }
                }).build();
        loader.loadAds(new AdRequest.Builder().build(), times);
    }

    /**
     * Starts a batch at level 1 with the count clamped to 1–5 whatever the annotation allows. For
     * example, 7 becomes 5 and 0 becomes 1.
     */
    public static void loadMultipleNativeAds(Context context, int position, @IntRange(from = 1, to = 5) int count,
                                             @NonNull NativeAd.OnNativeAdLoadedListener listener) {
        int adCount = Math.min(Math.max(count, 1), 5);
        loadNativeAds(context, position, 1, adCount, listener);
    }

    /**
     * Sends the single-ad request unless ads are removed or purchased.
     */
    private static void loadAdWithRequest(Context context, AdLoader loader) {
        if (PromotionSDK.isRemoveAds(context) || PromotionSDK.isPurchased(context)) {
            return;
        }
        AdRequest.Builder builder = new AdRequest.Builder();

        // The AdMob adapter's "npa" extra set to "1" asks for non-personalized ads.
        Bundle extras = new Bundle();
        extras.putString("npa", "1");
        builder.addNetworkExtrasBundle(AdMobAdapter.class, extras);
        loader.loadAd(builder.build());
    }

    /**
     * Registers asset views by type and fills them. Every type gets media, headline, body and
     * call-to-action; SMALL adds the advertiser; MEDIUM_1 adds advertiser, stars and icon;
     * FULLSCREEN adds advertiser and icon. MEDIUM_2 gets only the shared set.
     */
    private static void bindAdViews(NativeAd nativeAd, NativeAdView nativeAdView, int type) {
        nativeAdView.setMediaView(nativeAdView.findViewById(R.id.ad_media_view));
        nativeAdView.setHeadlineView(nativeAdView.findViewById(R.id.ad_tv_headline));
        nativeAdView.setBodyView(nativeAdView.findViewById(R.id.ad_tv_body));
        nativeAdView.setCallToActionView(nativeAdView.findViewById(R.id.ad_btn_call_to_action));
        if (type == TYPE_SMALL) {
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_tv_advertiser));
        }
        if (type == TYPE_MEDIUM_1) {
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_tv_advertiser));
            nativeAdView.setStarRatingView(nativeAdView.findViewById(R.id.ad_stars));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_iv_app_icon));
        }
        if (type == TYPE_FULLSCREEN) {
            nativeAdView.setAdvertiserView(nativeAdView.findViewById(R.id.ad_tv_advertiser));
            nativeAdView.setIconView(nativeAdView.findViewById(R.id.ad_iv_app_icon));
        }

        if (nativeAdView.getHeadlineView() != null) {
            if (nativeAd.getHeadline() != null) {
                ((TextView) nativeAdView.getHeadlineView()).setText(nativeAd.getHeadline());
            } else {
                nativeAdView.getHeadlineView().setVisibility(View.GONE);
            }
        }

        // Media is bound only when both the ad content and the layout's MediaView exist, and it is
        // cropped to fill the view.
        if (nativeAd.getMediaContent() != null && nativeAdView.getMediaView() != null) {
            MediaView mediaView = (MediaView) nativeAdView.getMediaView();
            mediaView.setImageScaleType(ImageView.ScaleType.CENTER_CROP);
            mediaView.setMediaContent(nativeAd.getMediaContent());
        }

        if (nativeAdView.getBodyView() != null) {
            if (nativeAd.getBody() == null) {
                nativeAdView.getBodyView().setVisibility(View.GONE);
            } else {
                nativeAdView.getBodyView().setVisibility(View.VISIBLE);
                ((TextView) nativeAdView.getBodyView()).setText(nativeAd.getBody());
            }
        }

        // A missing call to action, star rating or advertiser is hidden with INVISIBLE, so the
        // layout keeps its space. A missing headline, body, icon or store uses GONE instead.
        if (nativeAdView.getCallToActionView() != null) {
            if (nativeAd.getCallToAction() == null) {
                nativeAdView.getCallToActionView().setVisibility(View.INVISIBLE);
            } else {
                nativeAdView.getCallToActionView().setVisibility(View.VISIBLE);
                ((Button) nativeAdView.getCallToActionView()).setText(nativeAd.getCallToAction());
            }
        }

        if (nativeAdView.getIconView() != null) {
            if (nativeAd.getIcon() == null) {
                nativeAdView.getIconView().setVisibility(View.GONE);
            } else {
                ((ImageView) nativeAdView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                nativeAdView.getIconView().setVisibility(View.VISIBLE);
            }
        }

        if (nativeAdView.getStarRatingView() != null) {
            if (nativeAd.getStarRating() == null) {
                nativeAdView.getStarRatingView().setVisibility(View.INVISIBLE);
            } else {
                ((RatingBar) nativeAdView.getStarRatingView()).setRating(nativeAd.getStarRating().floatValue());
                nativeAdView.getStarRatingView().setVisibility(View.VISIBLE);
            }
        }

        if (nativeAdView.getAdvertiserView() != null) {
            if (nativeAd.getAdvertiser() == null) {
                nativeAdView.getAdvertiserView().setVisibility(View.INVISIBLE);
            } else {
                ((TextView) nativeAdView.getAdvertiserView()).setText(nativeAd.getAdvertiser());
                nativeAdView.getAdvertiserView().setVisibility(View.VISIBLE);
            }
        }

        // This method never registers a store view, so this block runs only if the layout or other
        // code set one beforehand.
        if (nativeAdView.getStoreView() != null) {
            if (nativeAd.getStore() == null) {
                nativeAdView.getStoreView().setVisibility(View.GONE);
            } else {
                nativeAdView.getStoreView().setVisibility(View.VISIBLE);
            }
        }

        // Called after every asset view is registered and filled, so the SDK sees the final views.
        nativeAdView.setNativeAd(nativeAd);
    }
}
