/*
 * Builds the "select" animation, which shrinks a view to nothing about its centre while sliding it
 * by a given offset. startSelectAnimation is the only public entry. It puts the private scale and
 * translate builders into one AnimationSet that runs for 1.5 s and keeps its final frame. The
 * accelerate interpolator is held once in the companion and reused for every set.
 */
package com.quavitia.tools.file.share.util

import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateInterpolator
import android.view.animation.Animation
import android.view.animation.AnimationSet
import android.view.animation.ScaleAnimation
import android.view.animation.TranslateAnimation

/**
 * 选中动画
 */
class AnimationUtils {
    companion object {
        private val accelerateInterpolator = AccelerateInterpolator()

        /**
         * 收缩
         */
        private fun createShrinkAnimation():ScaleAnimation{
            // Scales both axes from 1 to 0, with the pivot at 50% of the view's own width and
            // height, so the view collapses toward its centre.
            return ScaleAnimation(1f, 0F,1f,0F, ScaleAnimation.RELATIVE_TO_SELF,0.5f,ScaleAnimation.RELATIVE_TO_SELF,0.5f)
        }

        /**
         * 平移
         * @param fromPosition IntArray
         * @param toPosition IntArray
         * @return TranslateAnimation
         */
        private fun createTranslateAnimation(fromPosition: IntArray, toPosition: IntArray): TranslateAnimation {
            // Index 0 is x and index 1 is y, given as pixel offsets from the view's laid-out
            // position. For example, from [0,0] to [200,-100] moves it 200 px right and 100 px up.
            // Each array needs at least two elements or indexing throws.
            return TranslateAnimation(
                fromPosition[0].toFloat(),
                toPosition[0].toFloat(),
                fromPosition[1].toFloat(),
                toPosition[1].toFloat()
            )
        }

        /**
         * 聚合动画
         * @param root ViewGroup
         * @param view View
         * @param fromPosition IntArray
         * @param toPosition IntArray
         */
        fun startSelectAnimation(root: ViewGroup, view: View, fromPosition: IntArray, toPosition: IntArray){
            val set = AnimationSet(false)
            val shrinkAnimation = createShrinkAnimation()
            set.addAnimation(shrinkAnimation)
            val translateAnimation = createTranslateAnimation(fromPosition, toPosition)
            set.addAnimation(translateAnimation)
            // The set pushes this 1500 ms duration to both children, so the shrink and the slide
            // run together.
            set.duration = 1500
            set.isFillEnabled = true
            // fillAfter keeps the view drawn shrunk and moved after the end. Its real layout
            // position and touch area do not change, because view animations only transform
            // drawing.
            set.fillAfter = true
            set.interpolator = accelerateInterpolator
            set.setAnimationListener(object : Animation.AnimationListener{
                override fun onAnimationStart(animation: Animation?) {
                }

                override fun onAnimationEnd(animation: Animation?) {
                    // The listener removes itself when the animation ends, so the set no longer
                    // holds this anonymous object.
                    set.setAnimationListener(null)
                }

                override fun onAnimationRepeat(animation: Animation?) {
                }

            })
            view.startAnimation(set)
        }
    }
}
