package com.quavitia.tools.file.share

import android.graphics.Bitmap
import android.os.Looper
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import org.robolectric.Shadows.shadowOf

/**
 * Idles the main looper (LiveData posts, screens' callbacks) until [done] gives a value, false
 * counting as none, for about 20 s.
 */
fun <T : Any> waitFor(what: String, done: () -> T?): T {
    repeat(1000) {
        shadowOf(Looper.getMainLooper()).idle()
        done()?.takeIf { it != false }?.let { return it }
        Thread.sleep(20)
    }
    throw AssertionError("timed out waiting for $what")
}

/** The text of the QR code a screen shows. */
fun decodeQr(bitmap: Bitmap): String {
    val pixels = IntArray(bitmap.width * bitmap.height)
    bitmap.getPixels(pixels, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
    return QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bitmap.width, bitmap.height, pixels)))).text
}
