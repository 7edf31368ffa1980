/*
 * Keeps the user's display name and avatar choice in string preferences, choosing between a
 * built-in avatar picked by a color key and a custom image file path. A non-empty custom path
 * always wins over the built-in key: setDefault clears it and saveCustoms sets it. The bitmap,
 * Base64 and User forms are all built from whichever source is active. init must run before
 * saveHead, because saveHead writes into the lateinit directory that init creates. saveHead copies
 * an exact byte count from a stream into that directory and records the saved path under the
 * file's name.
 */
package com.quavitia.tools.file.share.helper

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Bundle
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.util.ImageUtils
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.util.log.throwE
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import net.fenvaro.android.xmlparser.application.AbstractApplication

object HeadIconH {

    /**
     * linkedMapOf keeps insertion order, so DEFAULT_AVATAR lists the avatars in this order, and
     * its keys match the public color constants.
     */
    private val avatarMap = linkedMapOf(
        "default" to R.mipmap.ic_avatar1,
        "green" to R.mipmap.ic_avatar2,
        "red" to R.mipmap.ic_avatar3,
        "black" to R.mipmap.ic_avatar4,
    )
    private const val headIconKey = "head_icon"
    private const val headIconPathKey = "head_icon_path"
    private const val userNameKey = "user_name_"
    private const val iconNameKey = "icon_name"

    const val DEFAULT = "default"
    const val GREEN = "green"
    const val RED = "red"
    const val BLACK = "black"

    fun getName(ctx: Context): String {
        // Falls back to the device model until a name has been saved.
        return ctx.getSpString(userNameKey, Build.MODEL)
    }

    fun setName(ctx: Context, name: String) {
        ctx.putSpString(userNameKey, name)
    }

    fun getHead(icon: String): Int?{
        return avatarMap[icon]
    }

    fun getHead2Bitmap(ctx: Context): Bitmap?{
        // An empty path means no custom image is set, so the stored key is looked up instead. An
        // unknown key falls back to the "default" avatar, so a stored "blue" yields ic_avatar1.
        // BitmapFactory.decodeFile returns null when the file at a custom path can't be decoded.
        val path = ctx.getSpString(headIconPathKey, "")
        return if (path.isEmpty()) {
            val default = ctx.getSpString(headIconKey, DEFAULT)
            (avatarMap[default] ?: avatarMap[DEFAULT])?.let {
                ContextCompat.getDrawable(ctx, it)?.toBitmap()
            }
        } else {
            BitmapFactory.decodeFile(path)
        }
    }

    fun getHeadBase64Str(ctx: Context): String{
        val str = getHead2Bitmap(ctx)?.let {
            // Yields an empty string when no bitmap could be produced.
            ImageUtils.bitmapToString(it, 0)
        } ?: ""
        "头像的大小是" + str.length.toGbMbKb()
        return str
    }

    fun getDefault(ctx: Context): String{
        return ctx.getSpString(headIconKey, DEFAULT)
    }

    fun setDefault(ctx: Context, str: String) {
        ctx.putSpString(headIconKey, str)
        // Dropping the custom path is needed because a non-empty path would otherwise keep
        // overriding the chosen built-in avatar.
        clearCustoms(ctx)
    }

    fun isDefault(ctx: Context): Boolean{
        return ctx.getSpString(headIconPathKey, "").isEmpty()
    }

    fun clearCustoms(ctx: Context){
        ctx.putSpString(headIconPathKey, "")
    }

    fun saveCustoms(ctx: Context, file: File){
        ctx.putSpString(headIconPathKey, file.absolutePath)
    }

    fun getCustomsHead(ctx: Context): String{
        return ctx.getSpString(headIconPathKey, "")
    }

    fun getUser(ctx: Context): User {
        return User(
            getName(ctx),
            if (isDefault(ctx)) getDefault(ctx) else ctx.getSpString(headIconPathKey, DEFAULT)
        )
    }

    fun getAdId(ctx: Context): String? {
        val bundle: Bundle? = ctx.applicationInfo.metaData
        return bundle?.getString("com.google.android.gms.ads.APPLICATION_ID")
    }

    private lateinit var saveDir: File

    fun init(ctx: Context){
        // If the chosen directory is null, saveDir stays uninitialized and a later saveHead throws
        // UninitializedPropertyAccessException.
        val dir = if (ctx.hasStorage()){
                    ctx.externalCacheDir
                }else ContextCompat.getDataDir(ctx)
        dir?.let {
            saveDir = File(it, headIconKey)
            if (!saveDir.exists()) {
                if (saveDir.mkdirs().not()) {
                    "saveDir mk error".throwE()
                }
            }
        }
    }

    val DEFAULT_AVATAR = avatarMap

    /**
     * Copies [length] bytes from [input] into the head icon directory, named [fileName]
     * or [mac] when no name is given, and stores the saved path under that name.
     */
    @Throws(IOException::class)
    fun saveHead(
        mac: String,
        input: InputStream,
        length: Int,
        fileName: String = ""
    ): String{
        val buf = ByteArray(1024)
        val fn = fileName.ifEmpty {
            mac
        }
        val file = File(
            saveDir,
            fn
        )
        // The trailing separator stops a sibling such as "head_icon2" from matching the prefix. A
        // name like "../x" resolves outside saveDir and is rejected.
        val basePath = saveDir.canonicalPath + File.separator
        if (!file.canonicalPath.startsWith(basePath)) {
            throw IOException("Invalid head icon name: $fn")
        }
        if (file.exists()) {
            file.delete()
        }
        "getSavePath File exists ${file.absolutePath}".logV()
        file.createNewFile()
        FileOutputStream(file).use {
            var bytesRead = 0
            while (bytesRead < length){
                // Each read asks for at most the remaining count, so for length 2500 the requests
                // are 1024, 1024, then 452, and no bytes past the icon are consumed.
                val toRead = if (length - bytesRead >= buf.size) buf.size else length - bytesRead
                val read = input.read(buf, 0, toRead)
                // A zero-byte read just loops again. End of stream before length bytes throws and
                // leaves a partial file behind.
                if (read < 0) {
                    throw IOException("Stream ended after $bytesRead of $length bytes")
                }
                if (read > 0){
                    it.write(buf, 0, read)
                    bytesRead += read
                }
            }
        }
        // The key is the file name itself, which is the mac when no name was given.
        AbstractApplication.getApplication().putSpString(fn, file.path)
        return file.absolutePath
    }
}
