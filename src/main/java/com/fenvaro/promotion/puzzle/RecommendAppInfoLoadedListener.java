/*
 * Has a single abstract method, so a lambda receiving the untyped list can implement it.
 */
package com.fenvaro.promotion.puzzle;

import java.util.List;

/** Receives the recommended apps that AdPuzzle.loadRecommendApps loads. */
public interface RecommendAppInfoLoadedListener {
    void onRecommendAppInfoLoaded(List<?> apps);
}
