/*
 * Wraps zxing for two jobs: making a QR bitmap from text and running the embedded camera scanner.
 * A scan spans two calls: openScanActivity starts it, and the caller later passes its own
 * onActivityResult arguments to parseResult or onActivityResult to read the text back.
 */
package com.quavitia.tools.file.share.ui.qr

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import com.google.zxing.BarcodeFormat
import com.google.zxing.MultiFormatWriter
import com.google.zxing.integration.android.IntentIntegrator
import com.journeyapps.barcodescanner.BarcodeEncoder
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import kotlinx.coroutines.withContext

/**
 * QR codes for the share screens: builds the bitmap a receiver shows and opens the camera scanner
 * (zxing-android-embedded) whose result comes back through the caller's onActivityResult.
 */
object QrHelper {

    /** Encodes [content] as a 320 by 320 QR code bitmap, off the main thread. */
    suspend fun getQrCodeBitmap(context: Context, content: String): Bitmap = withContext(CoroutinesHelper.IO) {
        // encode throws a WriterException when the content can't be encoded, and that exception
        // goes up to the calling coroutine.
        val matrix = MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, 320, 320)
        BarcodeEncoder().createBitmap(matrix)
    }

    /** Starts the scanner for a QR code; the text comes back to [activity]'s onActivityResult. */
    fun openScanActivity(activity: Activity) {
        // Only QR codes are decoded and the beep is off; the scan uses IntentIntegrator's own
        // request code, which parseActivityResult checks, so results for other request codes give
        // null.
        IntentIntegrator(activity)
            .setDesiredBarcodeFormats(IntentIntegrator.QR_CODE)
            .setBeepEnabled(false)
            .initiateScan()
    }

    /** The scanned text, or null when the result is not the scanner's or the scan was cancelled. */
    fun parseResult(requestCode: Int, resultCode: Int, data: Intent?): String? =
        IntentIntegrator.parseActivityResult(requestCode, resultCode, data)?.contents

    /** The scanned text, or "" when there is none. */
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?): String =
        parseResult(requestCode, resultCode, data) ?: ""
}
