/*
 * Entry animation for BaseRecyclerViewAdapterHelper list items. Each item fades in from
 * transparent while shrinking from 130% to normal size over 350 ms. Both scale animators
 * decelerate, and alpha keeps ObjectAnimator's default interpolator.
 */
package com.quavitia.tools.file.share.util

import android.animation.Animator
import android.animation.ObjectAnimator
import android.view.View
import android.view.animation.DecelerateInterpolator
import com.chad.library.adapter.base.animation.BaseAnimation

class ListAnimation : BaseAnimation {
    override fun animators(view: View): Array<Animator> {
        val scaleY = ObjectAnimator.ofFloat(view, "scaleY", 1.3f, 1f)
        val scaleX = ObjectAnimator.ofFloat(view, "scaleX", 1.3f, 1f)
        val alpha = ObjectAnimator.ofFloat(view, "alpha", 0f, 1f)
        scaleX.duration = 350
        scaleY.duration = 350
        alpha.duration = 350
        scaleY.interpolator = DecelerateInterpolator()
        scaleX.interpolator = DecelerateInterpolator()
        return arrayOf(scaleY, scaleX, alpha)
    }
}
