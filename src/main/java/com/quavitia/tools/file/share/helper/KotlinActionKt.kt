/*
 * Shared top-level helpers for an Android file-sharing app. They cover fragment and activity
 * casts, night-mode and SDK checks, size, speed and time formatting, cursor iteration, MIME
 * classification, SharedPreferences access, toasts, a share intent and reflective method calls.
 * Most functions stand alone. The cursor helpers close through Closeable.c, and getDefault picks
 * an icon by running the String MIME predicates in order. getMimeType falls back to
 * getTypeForName, and toGbMbKb and toSpeedMS build on round and the SIZE_ constants. The only
 * shared state is the preferences file, which defaults to "sm_sp".
 */
@file:JvmName("KotlinActionKt")

package com.quavitia.tools.file.share.helper

import android.app.Application
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.res.Configuration
import android.content.res.Resources
import android.database.Cursor
import android.graphics.drawable.Drawable
import android.os.Build
import android.provider.OpenableColumns
import android.text.Html
import android.text.Spanned
import android.view.View
import android.webkit.MimeTypeMap
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.app.AppCompatDelegate
import androidx.fragment.app.Fragment
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.Lifecycle
import com.quavitia.tools.file.share.BuildConfig
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.TransferData
import java.io.Closeable
import java.io.File
import java.lang.reflect.InvocationTargetException
import java.lang.reflect.Method
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.TimeZone
import kotlin.math.floor
import kotlin.math.roundToLong

/**
 * Runs action only when the fragment's activity is an A; when the fragment is detached (activity
 * is null) or hosted by another type, nothing happens and nothing is thrown. reified is what makes
 * the `is A` check possible.
 */
inline fun <reified A : AppCompatActivity> Fragment.actionActivity(action: A.() -> Unit) {
    val lifecycleActivity = activity
    if (lifecycleActivity is A) {
        action.invoke(lifecycleActivity)
    }
}

/**
 * Same guard as actionActivity but fixed to AppCompatActivity, so callers need no type argument.
 */
inline fun Fragment.actionActivity2(action: AppCompatActivity.() -> Unit) {
    val lifecycleActivity = activity
    if (lifecycleActivity is AppCompatActivity) {
        action.invoke(lifecycleActivity)
    }
}

/**
 * Tests the receiver fragment itself against F; the Boolean reports whether action ran, so callers
 * can try another type on false.
 */
inline fun <reified F : Fragment> Fragment.actionFragment(action: F.() -> Unit): Boolean {
    if (this is F) {
        action.invoke(this)
        return true
    }
    return false
}

inline fun <reified F : Fragment> AppCompatActivity.actionFragment(
    f: F,
    noinline function: (F.() -> Unit)? = null
): Boolean {
    return false
}

/**
 * Returns true if the current configuration is in night mode.
 */
fun Context.isDarkTheme(): Boolean =
    this.resources.configuration.uiMode.and(Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES

/**
 * Returns true if the app's default night mode is set to MODE_NIGHT_YES.
 */
fun Context.isSystemDarkTheme(): Boolean =
    AppCompatDelegate.getDefaultNightMode() == AppCompatDelegate.MODE_NIGHT_YES

/**
 * 返回单位为B/MB/GB的字符串
 */
fun byteToMB(size: Long): String {
    // Binary thresholds: 1,572,864 bytes gives "1.5 MB". The KB branch uses > rather than >=, so
    // exactly 1024 bytes prints as "1024 B". String.format uses the default locale, so the decimal
    // separator can be a comma.
    return if (size >= 1024 * 1024 * 1024) {
        String.format("%.1f GB", size.toFloat() / (1024 * 1024 * 1024))
    } else if (size >= 1024 * 1024) {
        val fSize = size.toFloat() / (1024 * 1024)
        // Values above 100 drop the decimal: 150.4 MB prints "150 MB", 12.34 prints "12.3 MB".
        val format = if (fSize > 100f) "%.0f MB" else {
            "%.1f MB"
        }
        String.format(format, fSize)
    } else if (size > 1024) {
        val fSize = size.toFloat() / 1024
        val format = if (fSize > 100f) "%.0f KB" else {
            "%.1f KB"
        }
        String.format(format, fSize)
    } else {
        String.format("%d B", size)
    }
}

const val SIZE_GB = 1024 * 1024 * 1024.toDouble()
const val SIZE_MB = 1024 * 1024.toDouble()
const val SIZE_KB = 1024.toDouble()

/**
 * Every case-insensitive match of hint is replaced by hint's own text wrapped in a font tag, and
 * the whole string is then parsed as HTML, so any markup already in the receiver is interpreted
 * too.
 */
fun String.addHintColor(hint: String): Spanned {
    val replace = replace(hint, "<font color= '#2E79FF'>$hint</font>", true)
    return Html.fromHtml(replace)
}

/**
 * 安卓6.0
 */
fun build6(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M //23

/**
 * 安卓7.0
 */
fun build7(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N //24

/**
 * 安卓7.1
 */
fun buildIs71(): Boolean = Build.VERSION.SDK_INT == Build.VERSION_CODES.N_MR1

/**
 * Unlike buildIs71, which matches API 25 exactly, this is true for 25 and every later level.
 */
fun build71(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N_MR1 //25

/**
 * 安卓8.0
 */
fun build8(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O //26

/**
 * 安卓9.0
 */
fun build9(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P //28

/**
 * Performs the same check as build9.
 */
fun buildP(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.P //28

/**
 * 安卓10.0
 */
fun buildQ(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q //29

/**
 * 安卓11.0
 */
fun buildR(): Boolean = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R //30


/**
 * Values below Int.MAX_VALUE (2,147,483,647) are scaled by 1000 and larger ones pass through:
 * 1,600,000,000 becomes 1,600,000,000,000, while 1,600,000,000,000 is returned unchanged.
 */
fun correctionTimeToMax(time: Long): Long {
    return if (time < Int.MAX_VALUE) time * 1000 else time
}

/**
 * Mirror of correctionTimeToMax: values above Int.MAX_VALUE are divided by 1000, smaller ones pass
 * through.
 */
fun correctionTimeToMin(time: Long): Long {
    return if (time > Int.MAX_VALUE) time / 1000 else time
}

fun buildDebug(): Boolean {
    return BuildConfig.DEBUG
}

/**
 * Closes and never lets a checked exception escape. RuntimeExceptions are rethrown in debug builds
 * and only printed in release. The RuntimeException clause must come first because the Exception
 * clause would otherwise catch it.
 */
fun Closeable.c() {
    try {
        close()
    } catch (rethrown: RuntimeException) {
        if (buildDebug()) {
            throw rethrown
        } else {
            rethrown.printStackTrace()
        }
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    }
}

/**
 * Joins the non-null results of action with commas; i counts appended ids so skipped nulls leave
 * no stray separators. Ids 3, null, 5 give "3,5"; an empty collection gives "".
 */
inline fun <T, R> Collection<T>.changeIds(action: T.() -> R): String {
    val ids = StringBuilder()
    var i = 0
    forEach {
        val id = action.invoke(it)
        if (id != null) {
            if (i > 0) {
                ids.append(",")
            }
            ids.append(id)
            i++
        }
    }
    return ids.toString()
}

/**
 * Collects the non-null result of action for each row, starting at the first. An exception stops
 * the loop but keeps the rows already collected. The cursor is closed in every case, so it cannot
 * be used after this call.
 */
inline fun <T> Cursor.map(action: Cursor.() -> T?): List<T> {
    val result = ArrayList<T>()
    try {
        if (moveToFirst()) {
            do {
                val r = action.invoke(this)
                if (r != null) {
                    result.add(r)
                }
            } while (this.moveToNext())
        }
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    } finally {
        c()
    }
    return result
}

/**
 * Reads only the first row; returns null for an empty cursor or when r throws, and always closes
 * the cursor.
 */
inline fun <T> Cursor.findFirst(r: Cursor.() -> T?): T? {
    var result: T? = null
    try {
        if (moveToFirst()) {
            result = r.invoke(this)
        }
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    } finally {
        c()
    }
    return result
}

/**
 * Same loop and closing rule as map, but without collecting results.
 */
inline fun Cursor.forEach(r: Cursor.() -> Unit) {
    try {
        if (this.moveToFirst()) {
            do {
                r.invoke(this)
            } while (this.moveToNext())
        }
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    } finally {
        c()
    }
}

/**
 * The receiver is a package name; an uninstalled package makes getPackageInfo throw, which is
 * caught, so the result is null.
 */
fun String.getApkIconByPackageName(context: Context): Drawable? {
    var apk: Drawable? = null
    try {
        val pInfo: PackageInfo? = context.packageManager.getPackageInfo(this, 1)
        var appInfo: ApplicationInfo? = null
        if (pInfo != null) {
            appInfo = pInfo.applicationInfo
        }
        if (appInfo != null) {
            apk = appInfo.loadIcon(context.packageManager)
        }
    } catch (e: Exception) {
        e.printStackTrace()
    }
    return apk
}

/**
 * The receiver is an archive file path; an unparsable file makes getPackageArchiveInfo return
 * null, and Throwable is caught as well, so any failure while loading the icon also yields null.
 */
fun String.getApkIcon(context: Context): Drawable? {
    var apk: Drawable? = null
    try {
        val apkPathUri = this
        val pInfo = context.packageManager.getPackageArchiveInfo(apkPathUri, 1)
                ?: return apk
        val appInfo = pInfo.applicationInfo ?: return apk
        return appInfo.loadIcon(context.packageManager)
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    }catch (ignored: Throwable) {
        ignored.printStackTrace()
    }
    return null
}

/**
 * Same icon lookup for an already parsed PackageInfo, returning null when it has no
 * applicationInfo or loading fails.
 */
fun PackageInfo.getApkIcon(context: Context): Drawable? {
    var apk: Drawable? = null
    try {
        val appInfo = this.applicationInfo ?: return apk
        return appInfo.loadIcon(context.packageManager)
    } catch (ignored: Exception) {
        ignored.printStackTrace()
    }catch (e: Throwable) {
        e.printStackTrace()
    }
    return null
}

/**
 * Debug text naming the current state followed by an equality flag for each of the five states;
 * exactly one flag is true.
 */
fun Lifecycle.getStateS(): String {
    val str = "lifecycle $currentState, is DESTROYED ${currentState == Lifecycle.State.DESTROYED}, " +
            "INITIALIZED ${currentState == Lifecycle.State.INITIALIZED}, " +
            "CREATED ${currentState == Lifecycle.State.CREATED}, " +
            "STARTED ${currentState == Lifecycle.State.STARTED}, " +
            "RESUMED ${currentState == Lifecycle.State.RESUMED}"
    return str
}

/**
 * The first matching predicate wins, so order matters: mp3 is tested before the general audio
 * check, though both give the music icon. An APK is recognised by its MIME type or by an ".apk"
 * suffix on displayName or path. "text/plain" gives ic_txt, while "text/csv" matches nothing and
 * gets the fallback icon.
 */
fun TransferData.getDefault(): Int {
    return if (mimeType.isHtml()) {
        R.mipmap.ic_html
    } else if (mimeType.isPPT()) {
        R.mipmap.ic_ppt
    } else if (mimeType.isTxt()) {
        R.mipmap.ic_txt
    } else if (mimeType.isXml()) {
        R.mipmap.ic_xml
    }else if (mimeType.isXls()) {
        R.mipmap.ic_xls
    }else if (mimeType.isDoc()) {
        R.mipmap.ic_doc
    }
    else if (mimeType.isMp3()) {
        R.mipmap.ic_music_icon
    }
    else if (mimeType.isAudio()) {
        R.mipmap.ic_music_icon
    }  else if (mimeType.isPdf()){
        R.mipmap.ic_pdf
    }  else if (mimeType.isZip()){
        R.mipmap.ic_zip
    }  else if (mimeType.isContact()){
        R.mipmap.ic_contact_avatar
    }else if (mimeType.isDir()) {
        R.mipmap.ic_folder
    } else if (mimeType.isApk() || displayName.hasApkSuffix() || path.hasApkSuffix()){
        R.mipmap.ic_launcher_round__
    } else {
        R.mipmap.ic_emm_ah_fm_
    }
}
/**
 * The exact-match predicates below use case-sensitive equals, so "Application/PDF" is not a PDF.
 */
fun String.isApk(): Boolean = equals("application/vnd.android.package-archive")

/**
 * The text, video, image and audio checks use contains, so "text/plain; charset=utf-8" also counts
 * as text.
 */
fun String.isText(): Boolean = contains("text/")
fun String.isVideo(): Boolean {
    return contains("video/")
}

fun String.isImage(): Boolean {
    return contains("image/")
}
fun String.isAudio(): Boolean {
    return contains("audio/")
}

fun String.isDir(): Boolean {
    return equals("vnd.android.document/directory")
}

/**
 * True for everything except video, image, audio and directory types, including contacts and the
 * empty string.
 */
fun String.isFile(): Boolean {
    return !isVideo() && !isImage() && !isAudio() && !isDir()
}
fun String.isContact(): Boolean {
    return equals("contact/*")
}

fun String.isDoc(): Boolean {
    return equals("application/msword") || equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") || equals("application/rtf") || equals("text/rtf")
}

fun String.isXls(): Boolean {
    return equals("application/vnd.ms-excel") || equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") || equals("application/x-excel")
}
fun String.isMp3(): Boolean {
    return equals("audio/x-mpeg") || equals("audio/mpeg")
}
fun String.isHtml(): Boolean {
    return equals("text/html")
}
fun String.isPdf(): Boolean {
    return this.equals("application/pdf")
}
fun String.isZip(): Boolean {
    return this.equals("application/zip")
}
fun String.isTxt(): Boolean {
    return this.equals("text/plain")
}
fun String.isXml(): Boolean {
    return this.equals("text/xml")
}
fun String.isPPT(): Boolean {
    return this.equals("application/vnd.ms-powerpoint") ||
            this.equals("application/mspowerpoint") ||
            this.equals("application/vnd.openxmlformats-officedocument.presentationml.presentation")
}
/**
 * isText already covers every "text/" type, so it alone makes HTML, plain text and XML pass here.
 */
fun String.isFileE(): Boolean {
    return isPdf() || isPPT() || isDoc() || isXls() || isXml() || isText() || isZip() || isHtml()
}

/**
 * Requires the cursor to be on a row and to include the OpenableColumns.SIZE column.
 */
fun Cursor.getSize4(): Long {
    return getLong(getColumnIndex(OpenableColumns.SIZE))
}

/**
 * Case-sensitive, so "APP.APK" does not match.
 */
fun String.hasApkSuffix(): Boolean {
    return endsWith(".apk")
}

/**
 * Shows the toast through the Application context reached via the app property below.
 */
fun AndroidViewModel.showToast(str: String){
    app.showToast(str)
}

val AndroidViewModel.app: Application
    get() = getApplication()


/**
 * All four preference helpers open the same private file unless name is given. apply writes to
 * disk asynchronously, but the new value is visible at once to later reads of that file.
 */
fun Context.putSpString(key: String, value: String, name: String = "sm_sp") {
    val sp =
        getSharedPreferences(name, Context.MODE_PRIVATE)
    sp.edit().putString(key, value).apply()
}

fun Context.putSpBoolean(key: String, value: Boolean, name: String = "sm_sp") {
    val sp =
        getSharedPreferences(name, Context.MODE_PRIVATE)
    sp.edit().putBoolean(key, value).apply()
}

fun Context.getSpString(key: String, temp: String, name: String = "sm_sp"): String {
    val sp =
        getSharedPreferences(name, Context.MODE_PRIVATE)
    // getString returns temp for a missing key; the elvis also maps a stored null to temp.
    return sp?.getString(key, temp) ?: temp
}

fun Context.getSpBoolean(key: String, boolean: Boolean, name: String = "sm_sp"): Boolean {
    val sp =
        getSharedPreferences(name, Context.MODE_PRIVATE)
    return sp?.getBoolean(key, boolean) ?: boolean
}

/**
 * The receiver is first looked up as a bare extension: "pdf" gives application/pdf. On a miss, a
 * string without a dot is taken as a directory. Otherwise getTypeForName reads the part after the
 * last dot: "report.PDF" gives "pdf" and then application/pdf.
 */
fun String.getMimeType(): String {
    val extensionMap = MimeTypeMap.getSingleton()
    val fileExtension = this
    return extensionMap.getMimeTypeFromExtension(fileExtension)?.takeIf { it.isNotEmpty() } ?: if (!contains(".")) {
        "vnd.android.document/directory"
    } else {
        getTypeForName()
    }
}

fun Context.showLongToast(str: String){
    Toast.makeText(applicationContext, str, Toast.LENGTH_LONG).show()
}

fun Context.showToast(str: String){
    Toast.makeText(applicationContext, str, Toast.LENGTH_SHORT).show()
}

/**
 * Lowercases the extension with the default locale before lookup. No dot or an unknown extension
 * returns default.
 */
fun String.getTypeForName(default: String = "application/octet-stream"): String {
    val lastDot = lastIndexOf('.')
    if (lastDot >= 0) {
        val extension = substring(lastDot + 1).lowercase(Locale.getDefault())
        val mime = MimeTypeMap.getSingleton().getMimeTypeFromExtension(extension)
        if (mime != null) {
            return mime
        }
    }
    return default
}

/**
 * Minutes wrap at 60 but hours do not wrap at 24. For 3,725,000 ms: totalSecond 3725, minute 62,
 * second 5, hour 1, giving "01:02:05". An hour count of 100 or more prints three digits.
 */
fun getTimeString(millis: Long): String {
    val totalSecond = millis / 1000
    val minute = floor(totalSecond / 60.0).toInt()
    val seconde = (totalSecond - minute * 60).toInt()
    val hour = (totalSecond / 60 / 60).toInt()
    var minuteStr = (minute % 60).toString()
    var hourStr = hour.toString()
    var secondStr = String.format("%02d", seconde)
    if (minuteStr.trim { it <= ' ' }.length == 1) {
        minuteStr = "0$minuteStr"
    }
    if (hourStr.trim { it <= ' ' }.length == 1) {
        hourStr = "0$hourStr"
    }
    return "$hourStr:$minuteStr:$secondStr"
}

/**
 * Looks up a method by the runtime classes of objs. Integer is mapped to int so int parameters
 * match, but other boxed types stay boxed. getMethod finds public and inherited methods;
 * getDeclaredMethod then finds non-public ones declared on clazz itself. Because clazz comes
 * before the vararg, callers must pass objs by name or give clazz explicitly.
 */
inline fun <reified T : Any> invokeMethod(
    objects: T,
    name: String,
    logError: Boolean,
    clazz: Class<*> = T::class.java,
    vararg objs: Any
): Any? {
    var method: Method?
    val methodParams: MutableList<Class<*>> = ArrayList()
    for (param in objs) {
        // boxed Integer arguments are looked up as primitive int parameters
        methodParams.add(if (param.javaClass == Int::class.javaObjectType) Int::class.javaPrimitiveType!! else param.javaClass)
    }
    val classes = methodParams.toTypedArray()
    method = try {
        if (objs.isEmpty()) clazz.getMethod(name) else clazz.getMethod(
            name, *classes
        )
    } catch (caught: NoSuchMethodException) {
        try {
            if (objs.isEmpty()) clazz.getDeclaredMethod(name) else clazz.getDeclaredMethod(
                name, *classes
            )
        } catch (alsoCaught: NoSuchMethodException) {
            null
        }
    }
    // Returns null when no method was found or a listed reflection exception occurs; a void method
    // also yields null.
    return try {
        // Needed to call non-public methods found through getDeclaredMethod.
        method?.isAccessible = true
        if (objs.isEmpty()) {
            method?.invoke(objects)
        } else {
            method?.invoke(objects, *objs)
        }
    } catch (e: SecurityException) {
        null
    } catch (e: IllegalArgumentException) {
        null
    } catch (e: IllegalAccessException) {
        null
    } catch (e: InvocationTargetException) {
        null
    }
}

/**
 * Formats v with decimalNumber fraction digits in the default locale: round(1.5, 2) gives "1.50".
 */
fun round(v: Double, decimalNumber: Int): String {
    val cNum = "%.${decimalNumber}f"
    return String.format(cNum, v)
}

/**
 * Thresholds use >, so exactly 1024 bytes gives "1024.00 B" and 1536 gives "1.50KB". Only the byte
 * unit has a space before it.
 */
fun toGbMbKb(size: Long): String {
    val mSize = size.toDouble()
    return if (size > SIZE_GB) {
        val g = mSize / SIZE_GB
        "${round(g, 2)}GB"
    } else if (size > SIZE_MB) {
        val mb = mSize / SIZE_MB
        "${round(mb, 2)}MB"
    } else if (size > SIZE_KB) {
        val kb = mSize / SIZE_KB
        "${round(kb, 2)}KB"
    } else {
        "${round(mSize, 2)} B"
    }
}

/**
 * The input is bytes per second: 2,621,440 gives "2.50 MB/S". Values of 1024 or less stay in
 * bytes.
 */
fun toSpeedMS(size: Double): String {
    return if (size > SIZE_MB) {
        val mb = size / SIZE_MB
        "${round(mb, 2)} MB/S"
    } else if (size > SIZE_KB) {
        val kb = size / SIZE_KB
        "${round(kb, 2)} KS/S"
    } else {
        "${round(size, 2)} B/S"
    }
}

fun toSpeedMS(size: Float): String {
    return toSpeedMS(size.toDouble())
}

fun toSpeedMS(size: Long): String {
    return toSpeedMS(size.toDouble())
}

/**
 * With no image path the intent is shared as plain text. For an existing regular file it attaches
 * the content URI from ShareG.getFileUri, and the read-grant flag lets the receiving app open it.
 * Any exception, such as no matching activity, is printed rather than thrown.
 */
@JvmOverloads
fun shareMsg(
    context: Context,
    msgTitle: String,
    msgText: String,
    imgPath: String?= null
) {
    try {
        val shareIntent = Intent(Intent.ACTION_SEND)
        if (imgPath == null || imgPath == "") {
            shareIntent.type = "text/plain"
        } else {
            val imageFileToShare = File(imgPath)
            if (imageFileToShare.exists() && imageFileToShare.isFile) {
                shareIntent.type = "image/jpg"
                shareIntent.putExtra(
                    Intent.EXTRA_STREAM,
                    ShareG.getFileUri(context, imageFileToShare.absolutePath)
                )
            }
        }
        shareIntent.putExtra(Intent.EXTRA_SUBJECT, msgTitle)
        shareIntent.putExtra(Intent.EXTRA_TEXT, msgText)
        shareIntent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION
        context.startActivity(Intent.createChooser(shareIntent, "Share app via"))
    } catch (e: Exception) {
        e.printStackTrace()
    }
}

/**
 * 时间转时分秒
 */
fun toHour2M(totalseconde: Long): String {
    // The argument is read as epoch milliseconds in the device time zone, so the result is a
    // wall-clock time of day; the hour is not zero-padded.
    val instance = Calendar.getInstance()
    instance.timeInMillis = totalseconde
    val prefixM = if (instance.get(Calendar.MINUTE) < 10) "0" else ""
    val prefixS = if (instance.get(Calendar.SECOND) < 10) "0" else ""
    return "${instance.get(Calendar.HOUR_OF_DAY)}:$prefixM${instance.get(Calendar.MINUTE)}:$prefixS${instance.get(Calendar.SECOND)}"
}

fun toIp(n: Int): String {
    val b = IntArray(4)
    b[0] = n and 0xff
    b[1] = n shr 8 and 0xff
    b[2] = n shr 16 and 0xff
    b[3] = n shr 24 and 0xff
    return b[0].toString() + "." + b[1] + "." + b[2] + "." + b[3]
}

/**
 * Formatting in UTC turns milliseconds into an elapsed duration, but it wraps at 24 hours:
 * 90,000,000 ms (25 h) prints "01:00:00".
 */
fun Long.toDuration(): String {
    return SimpleDateFormat("HH:mm:ss", Locale.getDefault()).apply { timeZone = TimeZone.getTimeZone("UTC") }.format(Date(this))
}

/**
 * 时间解析
 * 00:00
 * @param duration
 */
fun timeParse(duration: Long): String {
    // Minutes are not capped at 60: 125,000 ms gives "02:05" and 3,725,000 ms gives "62:05".
    val minute = duration / (60 * 1000)
    val second = (duration % (60 * 1000) / 1000).toDouble().roundToLong()
    var time = (if (minute < 10) "0" else "") + minute + ":"
    if (second < 10) {
        time += "0"
    }
    return time + second
}

fun px(dp: Float): Float {
    // Uses the system density rather than any Context's, so it ignores per-context display
    // overrides.
    return dp * Resources.getSystem().displayMetrics.density// 1dp=1/160英寸
}

fun Context.dpToPx(dp: Int): Int {
    // The result is truncated, not rounded: 3 dp at density 2.625 is 7.875, which becomes 7 px.
    val scale = resources.displayMetrics.density
    return (dp * scale).toInt()
}

fun View.dpToPx(dp: Int): Int {
    return context.dpToPx(dp)
}

fun date2YearMD(timeStamp: Long): String {
    val date = Date(timeStamp)
    // Formats in the default time zone, so the same timestamp can give different dates on
    // different devices.
    val sdf = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
    return sdf.format(date)
}

fun date2String(timesTamp: Long): String {
    // The input is in seconds and is scaled to milliseconds before formatting.
    val times = timesTamp * 1000
    val sdr = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault())
    return sdr.format(Date(times))
}

/**
 * Any Exception yields null, so a block that really returns null cannot be told apart from a
 * failure; Errors still propagate.
 */
inline fun <R> tryT(r: () -> R): R? {
    return try {
        r.invoke()
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}

inline fun <reified F : Fragment, R> Fragment.findFragment(tag: String, action: F.() -> R): R? {
    return null
}
