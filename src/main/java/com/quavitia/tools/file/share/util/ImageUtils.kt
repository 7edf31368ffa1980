/*
 * Image helpers for turning bitmaps into Base64 JPEG text and back, writing a bitmap to a JPEG
 * file, building a timestamped avatar path, and loading any Glide model into an ImageView. The
 * conversion and save helpers catch and print their exceptions instead of throwing, so a failure
 * shows up as a null result or a missing file. setImage builds one RequestOptions from its flags
 * and applies it to the request builder. It then adds the error drawable, the placeholder and the
 * failure listener, and starts the load into the view.
 */
package com.quavitia.tools.file.share.util

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.drawable.Drawable
import android.os.Environment
import android.util.Base64
import android.widget.ImageView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.bumptech.glide.signature.ObjectKey
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.getSpString
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

object ImageUtils {

    /**
     * @param context 上下文
     * @return String
     * @description 保存图片的路径
     */
    private fun buildHeadImagePath(context: Context): String {
        // When buildQ() is true the folder sits under the app-specific external Pictures
        // directory; otherwise it sits under internal filesDir. In both cases it is named
        // headFile.
        var fileDir = Environment.DIRECTORY_PICTURES
        var dir = File(if (buildQ()) context.getExternalFilesDir(fileDir) else context.filesDir, "headFile")
        // mkdirs is harmless when the folder already exists, and its result is not checked.
        dir.mkdirs()
        // At 12345 ms the path ends in "/headFile/12345head.jpg", so calls made in different
        // milliseconds get different file names.
        return dir.toString() + "/" + System.currentTimeMillis().toString() + "head.jpg"
    }
    /**
     * String转Bitmap
     * @param base64Str 原字符串
     * @return 经转换后的bitmap对象
     */
    fun stringToBitmap(base64Str:String): Bitmap? {
        var bitmap: Bitmap? = null
        try {
            val bitmapArray: ByteArray = Base64.decode(base64Str, Base64.DEFAULT)
            // Malformed Base64 makes decode throw, which is caught, and bytes that are not an
            // image make decodeByteArray return null. Either way the method returns null.
            bitmap = BitmapFactory.decodeByteArray(bitmapArray, 0, bitmapArray.size)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return bitmap
    }
    /**
     * bitmap转成string
     * @param bitmap 位图
     * @return base64格式字符串
     */
    fun bitmapToString(bitmap: Bitmap,quality: Int): String{
        // 1、先将bitmap转换成字符串
        // 1、创建一个ByteOutputStream 对象
        val bStream = ByteArrayOutputStream()
        // 2、将bitmap作为基类对象放入bStream对象中
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, bStream)
        // 3、将bitmap进行编码
        val bytes = bStream.toByteArray()
        // DEFAULT encoding inserts line breaks into long output, and the DEFAULT decode in
        // stringToBitmap accepts them, so the two methods round-trip. quality is the JPEG quality
        // from 0 to 100.
        val bitmapString = Base64.encodeToString(bytes, Base64.DEFAULT)
        return bitmapString

    }

    fun saveBitmap(bitmap: Bitmap?,fileName:String) {
        // A null bitmap returns early without creating or touching the file.
        if(bitmap==null){
            return
        }
        var out: FileOutputStream? = null
        try {
            // fileName is a full path whose parent folder must already exist; an existing file is
            // overwritten.
            out = FileOutputStream(fileName)
            // 格式为 JPEG
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            try {
                // The stream is flushed and closed even when compress throws; an IOException while
                // closing is only printed.
                out?.flush()
                out?.close()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }
    }

    @SuppressLint("CheckResult")
    fun <T> setImage(
            context: Context,
            o: T,
            imageView: ImageView,
            width:Int,
            height:Int,
            isCircleCrop:Boolean=false,
            errorId: Int? = null,
            holderId: Int?=null,
            hasVersion:String="",
            function:(()->Unit?)?=null
    ) {
        // o may be any model Glide can load, for example a URL string, a Uri, a File or a resource
        // id.
        val create = Glide.with(context).load(o)
        var options= RequestOptions()
                .override(width,height)
        if(isCircleCrop){
            options=options.circleCrop()//执行圆切
        }

        // The signature becomes part of Glide's cache key. Loading the same model with a new
        // hasVersion string therefore misses the old cache entry and fetches fresh data.
        if(hasVersion.isNotEmpty()){
            val version = getSpString(context, Constant.AVATAR_VERSION, "")
            options=options.signature(ObjectKey(hasVersion))
        }

        create.apply(
                options
        ).also {
            if (errorId!=null) {
                it.error( errorId)
            }
            if (holderId!=null) {
                it.placeholder(holderId)
            }
        }.also { builder->
            if(function!=null){
                builder.listener(object :
                        RequestListener<Drawable> {
                    override fun onLoadFailed(
                            e: GlideException?,
                            model: Any?,
                            target: Target<Drawable>?,
                            isFirstResource: Boolean
                    ): Boolean {
                        // The callback runs only on failure; returning false lets Glide go on and
                        // show the error drawable, if one was set.
                        function()
                        return false
                    }

                    override fun onResourceReady(
                            resource: Drawable?,
                            model: Any?,
                            target: Target<Drawable>?,
                            dataSource: DataSource?,
                            isFirstResource: Boolean
                    ): Boolean {
                        // Returning false leaves Glide to put the loaded drawable into the target
                        // as usual.
                        return false
                    }
                })
            }
        }.into(imageView)
    }


}
