/*
 * Static counterparts of the AdPuzzle operations; each takes the puzzle as its first argument and
 * ignores all arguments. The four query methods return fixed values, and every void method has an
 * empty body.
 */
package velmetro;

import android.app.Activity;
import android.content.Context;
import android.view.MenuItem;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.fenvaro.promotion.puzzle.AdPuzzle;
import com.fenvaro.promotion.puzzle.OnRewardVideoCallBack;
import com.fenvaro.promotion.puzzle.RecommendAppInfoLoadedListener;

/**
 * Default no-op implementations of the AdPuzzle operations.
 */
public final class PuzzleVelmeTro {

    public static int getStatusCode(AdPuzzle puzzle) {
        // Always 0, whatever the puzzle state.
        return 0;
    }

    public static void initAd(AdPuzzle puzzle, Context context) {
    }

    public static boolean isAdReady(AdPuzzle puzzle) {
        // Always true, while canShowAd is always false, so a caller that needs both to hold never
        // shows an ad.
        return true;
    }

    public static boolean canShowAd(AdPuzzle puzzle, Context context) {
        return false;
    }

    public static boolean isAdLoading(AdPuzzle puzzle, Context context) {
        return false;
    }

    /**
     * The listener is never called, so code waiting on it receives no app list.
     */
    public static void loadRecommendApps(AdPuzzle puzzle,
                                         Activity activity,
                                         String apps,
                                         RecommendAppInfoLoadedListener listener) {
    }

    public static void showFullscreenAd(AdPuzzle puzzle, Activity activity) {
    }

    public static void handleMenuItem(AdPuzzle puzzle,
                                      MenuItem item,
                                      AppCompatActivity activity) {
    }

    public static void onResumeAd(AdPuzzle puzzle) {
    }

    public static void onPauseAd(AdPuzzle puzzle, Activity activity) {
    }

    public static void onDestroyAd(AdPuzzle puzzle, Activity activity) {
    }

    /**
     * The callback receives no call at all, including onRewarded or onDismiss.
     */
    public static void showRewardVideo(AdPuzzle puzzle,
                                       Context context,
                                       OnRewardVideoCallBack rewardVideoCallBack) {
    }

    public static void showBanner(AdPuzzle puzzle,
                                  Context context,
                                  ViewGroup parent,
                                  boolean needSpace) {
    }
}
