/*
 * Declares the ad operations as default methods. Each one forwards to a static method of
 * PuzzleVelmeTro, passing this first and then the caller's arguments unchanged. An implementing
 * class therefore gets every operation without writing any. It may override a single method to
 * replace only that forwarding. Results such as the status code or the ready and loading flags are
 * whatever PuzzleVelmeTro returns.
 */
package com.fenvaro.promotion.puzzle;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import velmetro.PuzzleVelmeTro;

/**
 * The ad operations of the old puzzle SDK; every one defaults to the no-op in PuzzleVelmeTro.
 */
public interface AdPuzzle {
    default int getStatusCode() {
        return PuzzleVelmeTro.getStatusCode(this);
    }

    default void initAd(Context context) {
        PuzzleVelmeTro.initAd(this, context);
    }

    default boolean isAdReady() {
        return PuzzleVelmeTro.isAdReady(this);
    }

    default boolean canShowAd(Context context) {
        return PuzzleVelmeTro.canShowAd(this, context);
    }

    default boolean isAdLoading(Context context) {
        return PuzzleVelmeTro.isAdLoading(this, context);
    }

    /**
     * The apps string and the listener are handed on as given; loaded apps reach the caller
     * through the listener rather than through a return value.
     */
    default void loadRecommendApps(Activity activity, String apps, RecommendAppInfoLoadedListener listener) {
        PuzzleVelmeTro.loadRecommendApps(this, activity, apps, listener);
    }

    default void showFullscreenAd(Activity activity) {
        PuzzleVelmeTro.showFullscreenAd(this, activity);
    }

    default void handleMenuItem(MenuItem item, AppCompatActivity activity) {
        PuzzleVelmeTro.handleMenuItem(this, item, activity);
    }

    /**
     * Unlike onPauseAd and onDestroyAd, the resume hook takes no activity.
     */
    default void onResumeAd() {
        PuzzleVelmeTro.onResumeAd(this);
    }

    default void onPauseAd(Activity activity) {
        PuzzleVelmeTro.onPauseAd(this, activity);
    }

    default void onDestroyAd(Activity activity) {
        PuzzleVelmeTro.onDestroyAd(this, activity);
    }

    default void showRewardVideo(Context context, OnRewardVideoCallBack rewardVideoCallBack) {
        PuzzleVelmeTro.showRewardVideo(this, context, rewardVideoCallBack);
    }

    default void showBanner(Context context, ViewGroup parent, boolean needSpace) {
        PuzzleVelmeTro.showBanner(this, context, parent, needSpace);
    }
}
