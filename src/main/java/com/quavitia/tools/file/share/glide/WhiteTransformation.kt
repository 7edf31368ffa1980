/*
 * Replaces transparent, black and near-black pixels framing a bitmap with a fixed light background
 * color when images load through Glide. transform copies the pixels into an array, whitenBorders
 * scans inward from the four corners, any pixel left fully transparent is also replaced, and the
 * result becomes a new RGB_565 bitmap. If any step throws, the input bitmap is returned unchanged.
 * All instances share one cache key.
 */
package com.quavitia.tools.file.share.glide

import android.graphics.Bitmap
import android.graphics.Color
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation
import com.quavitia.tools.file.share.util.log.logV
import java.nio.charset.Charset
import java.security.MessageDigest

/**
 * 用设计图背景色替代图片边缘的透明、黑色及暗色背景
 */
class WhiteTransformation : BitmapTransformation() {

    companion object {
        /**
         * Gives read-only outside access to the same color used for replacement.
         */
        val tColor: Int
            get() = backgroundColor
        private val backgroundColor = Color.argb(255, 246, 248, 254)
    }

    /**
     * This constant feeds both hashCode and the disk cache key, so every instance maps to the same
     * cache entry.
     */
    private val cacheKey = "com.quavitia.tools.file.share.glide.WhiteTransformation"

    private val cacheKeyBytes = cacheKey.toByteArray(Charset.forName("UTF-8"))

    /**
     * 从四角向内对称处理,将透明、黑色及暗色像素替换为背景色,
     * 遇到无需替换的像素即停止该行
     */
    private fun whitenBorders(
        pixels: IntArray,
        height: Int,
        width: Int,
    ) {
        for (i in 0..height / 2) {
            for (j in 0..width / 2) {
                // These are the four mirrored positions in row-major order; for example, width 4,
                // height 3, i=0 and j=1 give tl=1, tr=2, bl=9 and br=10.
                val tl = i * width + j
                val tr = (i + 1) * width - j - 1
                val bl = (height - i - 1) * width + j
                val br = (height - i) * width - j - 1

                // 透明色或黑色
                val color =
                    if (pixels[tl] != Color.TRANSPARENT && pixels[tl] != Color.BLACK) {
                        // A pixel counts as near-black when red, green and blue are each below 20,
                        // as in 0xFF101010. Only the top-left pixel decides, and its result is
                        // copied to all four corners.
                        if (pixels[tl] shr 16 and 0xff < 20 && pixels[tl] shr 8 and 0xff < 20 && pixels[tl] and 0xff < 20) {
                            // 暗色,使用背景色
                            backgroundColor
                        } else {
                            pixels[tl]
                        }
                    } else {
                        backgroundColor
                    }
                // Ends the current row at the first pixel that needs no change, including one
                // already set to the background color.
                if (pixels[tl] == color) {
                    break
                }
                pixels[tl] = color
                pixels[tr] = color
                pixels[bl] = color
                pixels[br] = color
            }
        }
    }

    override fun equals(other: Any?): Boolean {
        return other is WhiteTransformation
    }

    override fun hashCode(): Int {
        return cacheKey.hashCode()
    }

    override fun updateDiskCacheKey(messageDigest: MessageDigest) {
        messageDigest.update(cacheKeyBytes)
    }

    override fun transform(
        pool: BitmapPool,
        toTransform: Bitmap,
        outWidth: Int,
        outHeight: Int,
    ): Bitmap {
        logV("transform() start")
        try {
            val w = toTransform.width
            val h = toTransform.height
            // pixels 用于存放像素的数组
            val pixels = IntArray(w * h)
            toTransform.getPixels(pixels, 0, w, 0, 0, w, h)
            whitenBorders(pixels, h, w)
            for (k in pixels.indices) {
                // RGB_565 has no alpha channel, so fully transparent pixels anywhere are set to
                // the background first.
                if (Color.alpha(pixels[k]) == 0) {
                    pixels[k] = backgroundColor
                }
            }
            val new = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)
            new.setPixels(pixels, 0, w, 0, 0, w, h)
            return new
        } catch (e: Exception) {
            logV("transform() ${e.message}")
            e.printStackTrace()
            logV("transform() end")
        }
        return toTransform
    }
}
