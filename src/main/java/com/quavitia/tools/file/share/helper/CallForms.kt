/*
 * Lets each helper be called in either form. The plain functions here take the receiver as their
 * first argument and forward to the extension of the same name. The extensions near the end
 * forward the other way, to plain functions of this package. Nothing is computed here, so a change
 * of behaviour belongs in the function called, and both forms follow it.
 */
package com.quavitia.tools.file.share.helper

import android.app.Application
import android.content.Context
import android.text.Spanned
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.lifecycle.AndroidViewModel
import com.quavitia.tools.file.share.data.TransferData
import java.io.Closeable
import java.io.InputStream

/*
 * The helpers of this package are called in two forms across the app: as extensions and as plain
 * functions taking the receiver first. These are the twins of the other form; each only forwards.
 */

fun Closeable.closeQuietly() {
    // Any exception from close is printed and swallowed, so a caller cleaning up after an error
    // never gets a second exception in place of the first.
    try {
        close()
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * The extension above and this function would both compile to a static closeQuietly(Closeable) in
 * the same file class, so the JVM name keeps the two signatures apart. A null closeable is
 * ignored.
 */
@JvmName("closeQuietlyOf")
fun closeQuietly(closeable: Closeable?) {
    closeable?.closeQuietly()
}

fun AndroidViewModel.getApp(): Application = getApplication()

/**
 * Without this JVM name, this function and the extension above would clash on one static
 * signature, just as closeQuietly would.
 */
@JvmName("getAppOf")
fun getApp(vm: AndroidViewModel): Application = vm.getApplication()

fun getDefault(data: TransferData): Int = data.getDefault()
fun getFolderName(data: TransferData): String = data.getFolderName()
fun isApk(mime: String): Boolean = mime.isApk()
fun isVideo(mime: String): Boolean = mime.isVideo()
fun isImage(mime: String): Boolean = mime.isImage()
fun isAudio(mime: String): Boolean = mime.isAudio()
fun isDir(mime: String): Boolean = mime.isDir()
fun isFile(mime: String): Boolean = mime.isFile()
fun isContact(mime: String): Boolean = mime.isContact()
fun addHintColor(text: String, hint: String): Spanned = text.addHintColor(hint)

fun hasStorage(ctx: Context): Boolean = ctx.hasStorage()
fun hasLocation(ctx: Context): Boolean = ctx.hasLocation()
fun checkSendPermission(ctx: Context): Boolean = ctx.checkSendPermission()
fun systemLocationServiceIsOpen(ctx: Context): Boolean = ctx.systemLocationServiceIsOpen()
fun goToSystemLocationSetting(ctx: Context) = ctx.goToSystemLocationSetting()
fun showToast(ctx: Context, str: String) = ctx.showToast(str)
fun dpToPx(ctx: Context, dp: Int): Int = ctx.dpToPx(dp)
/**
 * name is handed on unchanged, and when a caller leaves it out, "sm_sp" is used.
 */
fun getSpString(ctx: Context, key: String, temp: String, name: String = "sm_sp"): String =
    ctx.getSpString(key, temp, name)
fun getStorageFree(app: Application): Long = app.getStorageFree()

fun requestStorage(act: FragmentActivity, call: () -> Unit) = act.requestStorage(call)
fun requestFile(fragment: Fragment, call: () -> Unit) = fragment.requestFile(call)

fun toInt(bytes: ByteArray): Int = bytes.toInt()
fun toLong(bytes: ByteArray): Long = bytes.toLong()
fun toByteArray(value: Int): ByteArray = value.toByteArray()
fun toByteArray(value: Long): ByteArray = value.toByteArray()
/**
 * size defaults to the whole array, so readByteArray(s, buf) asks for buf.size bytes.
 */
fun readByteArray(stream: InputStream, byteArray: ByteArray, size: Int = byteArray.size): ByteArray =
    stream.readByteArray(byteArray, size)

fun Long.toGbMbKb(): String = com.quavitia.tools.file.share.helper.toGbMbKb(this)
/**
 * The Int is widened to Long first, so both overloads share one formatting path.
 */
fun Int.toGbMbKb(): String = com.quavitia.tools.file.share.helper.toGbMbKb(this.toLong())
fun Long.toHour2M(): String = com.quavitia.tools.file.share.helper.toHour2M(this)
fun Long.date2String(): String = com.quavitia.tools.file.share.helper.date2String(this)
fun Int.toIp(): String = com.quavitia.tools.file.share.helper.toIp(this)
fun Float.px(): Float = com.quavitia.tools.file.share.helper.px(this)
fun Double.toSpeedMS(): String = com.quavitia.tools.file.share.helper.toSpeedMS(this)
fun Float.toSpeedMS(): String = com.quavitia.tools.file.share.helper.toSpeedMS(this)
fun Long.toSpeedMS(): String = com.quavitia.tools.file.share.helper.toSpeedMS(this)
fun Context.shareMsg(msgTitle: String, msgText: String, imgPath: String? = null) =
    com.quavitia.tools.file.share.helper.shareMsg(this, msgTitle, msgText, imgPath)
