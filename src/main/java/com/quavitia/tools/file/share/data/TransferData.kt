/*
 * Models one shareable item (file, image, audio, video, APK, contact or folder) as a Room row and
 * moves its bytes over a stream protocol. A sender calls toTransfer to write a length-prefixed
 * JSON header and thumbnail, then sendFile/sendStream to write FILE_START_, repeated
 * FILE_TRANSFER_ chunks and a closing FILE_FINISH_, FILE_CANCEL_ or FILE_ERROR marker. The
 * receiver calls create to rebuild the matching subclass from that header, then
 * receiveFile/receiveStream to consume the chunks. The signed status field is shared state: other
 * threads flip it through the set* methods, and the send loop checks it before each chunk. The
 * hash carries type flags set by the hash4* and tested by the is*Hash helpers.
 */
package com.quavitia.tools.file.share.data

import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.net.Uri
import android.provider.MediaStore
import android.widget.ImageView
import androidx.core.graphics.drawable.toBitmap
import androidx.core.net.toUri
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.ForeignKey
import androidx.room.Ignore
import androidx.room.Index
import com.bumptech.glide.Glide
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.helper.MediaStoreHelper
import com.quavitia.tools.file.share.helper.ThumbnailHelper
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.helper.getDefault
import com.quavitia.tools.file.share.helper.getStorageFree
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isAudio
import com.quavitia.tools.file.share.helper.isContact
import com.quavitia.tools.file.share.helper.isDir
import com.quavitia.tools.file.share.helper.isFile
import com.quavitia.tools.file.share.helper.isImage
import com.quavitia.tools.file.share.helper.isVideo
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.skipSize
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.helper.toSpeedMS
import com.quavitia.tools.file.share.util.log.logV
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import kotlin.math.abs
import net.fenvaro.android.xmlparser.application.AbstractApplication
import org.json.JSONException
import org.json.JSONObject

/**
 * Each row belongs to one Record through record_id, and the index on that column serves the
 * foreign-key lookups.
 */
@Entity(
    foreignKeys = [ForeignKey(
        entity = Record::class,
        parentColumns = arrayOf("record_id"),
        childColumns = arrayOf("record_id")
    )],
    indices = [Index(value = ["record_id"])]
)
/**
 * Abstract base for the typed infos; create picks the subclass from the MIME type, and several
 * methods branch on `this is ApkInfo/VideoInfo/...`.
 */
abstract class TransferData(
    @ColumnInfo(name = "mime_type")
    var mimeType: String,
    @ColumnInfo(name = "display_name")
    var displayName: String,
    var size: Long = 1,
    var path: String = "",
    var hash: Long = 0x7FFFFFFF00000000
) {
    // Must match an existing Record's record_id because of the foreign key above.
    @ColumnInfo(name = "record_id")
    var recordId: Long = 0

    // Unix seconds, not milliseconds, taken when the object is built.
    @ColumnInfo(name = "last_modified")
    var lastModified: Long = System.currentTimeMillis() / 1000

    //任务状态 1 为等待状态，2为传输中, 3为取消，4 失败, 5 完成
    //负数为接收状态，正数为发送状态
    @ColumnInfo(name = "status")
    var status: Int = 0

    // Stored flag that this class never reads; any meaning comes from callers.
    @ColumnInfo(name = "is_temporary")
    var isTemporary: Boolean = false

    // Bytes moved so far for this item, persisted so a resend can skip them (sendStream with skip
    // = true) and used by calculatePg for the progress percentage.
    @ColumnInfo(name = "transfer_size")
    var transferSize: Long = 0

    // Percentage from 0 to 100, kept in memory only; calculatePg caps it at 99 until a finish
    // marker sets 100.
    @Ignore
    var progress: Int = 0

    //记录进度,和时间
    @Ignore
    var nowByte: Long = 0
    //传输速度
    @Ignore
    var speed = "0B/S"
    // -1 means no measuring window has started yet; calculatePg starts the window on its first
    // chunk.
    @Ignore
    var lastTime: Long = -1

    // Content URI that sendFile reads from and receiveFile writes to; on receive it is read only
    // after MediaStoreHelper.insert runs.
    var fileUri: Uri? = null

    //媒体ID
    @ColumnInfo(name = "media_id")
    var mediaId: Long = 0

    // Persisted alongside fileUri but not used by this class's transfer code.
    var mediaUri: Uri? = null

    // Not persisted; kept only in memory.
    @Ignore
    var relativePath: String? = null
    // On received items this is the saved thumbnail path from ThumbnailHelper.saveThumbnail, which
    // showThumbnail loads and deleteThumbnail removes.
    @Ignore
    var thumbnail: String? = null

    // Only the value 2 is read here, through originFolder.
    var origin = 1

    // Both transfer paths pass this value to their callbacks, so callers match each item by its
    // hash.
    val hashCode4Default get() = hash

    // Guards against moving an item that is already finished or mid-send back to waiting; a
    // negative (receive) status is overwritten with 1.
    fun setWaitSend() {
        if (isSendFinishStatus() || isInTransitSend()) {
            // Logs and keeps the current status instead of changing it.
            logV("setWaitSend() finish or sending status = $status, name = $displayName ")
        } else {
            // 1 is the send-side waiting status.
            status = 1
        }
    }

    // Uses exactly the same guards and result as setWaitSend.
    fun setWaitSend2() {
        if (isSendFinishStatus() || isInTransitSend()) {
            logV("setWaitSend() finish or sending status = $status, name = $displayName ")
        } else {
            status = 1
        }
    }

    // Unlike setWaitSend, this has no guard, so even a finished item (5 or -5) is forced back to
    // waiting-to-send.
    fun setReTranSend() {
        status = 1
    }

    // A finished item keeps its status; otherwise the sign selects the direction, for example 1
    // becomes 2 and -1 becomes -2, while 0 stays 0.
    fun setInTransit() {
        if (isFinishStatus()) {
            return
        }
        status = if (status > 0) 2 else if (status < 0) -2 else status
    }

    // Unguarded reset to waiting-to-receive, even from a finished status.
    fun setReTranReceive() {
        status = -1
    }

    // Keeps a finished or in-progress receive; any other status, including a positive send status,
    // becomes -1.
    fun setWaitReceive() {
        if (isReceiveFinishStatus() || isInTransitReceive()) {
            logV("setWaitReceive() finish or receive status = $status, name = $displayName ")
        } else {
            status = -1
        }
    }

    // Because T is reified, the cast is checked at runtime and throws ClassCastException when the
    // item is not a T.
    inline fun <reified T> change(): T {
        return this as T
    }

    // Finished items stay finished; otherwise the status becomes 4 whatever its sign, and
    // sendStream polls it and aborts the upload.
    fun setErrorSend() {
        if (isFinishStatus()) {
            return
        }
        status = 4
    }

    // Finished items stay finished; otherwise 3 makes the next sendStream iteration write
    // FILE_CANCEL_ and stop.
    fun setCancelSend() {
        if (isFinishStatus()) {
            return
        }
        status = 3
    }

    // Same finished-guard as the send variant, with the receive-side value -3.
    fun setCancelReceive() {
        if (isFinishStatus()) {
            return
        }
        status = -3
    }

    // Unguarded, so it overrides any status, including cancel or error.
    fun setFinishSend() {
        status = 5
    }

    // Unguarded, so it overrides any status on the receive side.
    fun setFinishReceive() {
        status = -5
    }

    // Keeps the direction: 2 becomes 3, -2 becomes -3, and 0 stays 0; finished items are left
    // alone.
    fun setCancel() {
        if (isFinishStatus()) {
            return
        }
        // A status of 0 has no direction, so it is left unchanged.
        status = if (status > 0) 3 else if (status < 0) -3 else status
    }

    // Unlike setErrorSend, this has no finished guard and also overwrites 5 or -5.
    fun setErrorReceive() {
        status = -4
    }

    // Clears progress, status and the transferred byte count, so a later sendStream with skip =
    // true starts from byte 0.
    fun initStatus() {
        progress = 0
        status = 0
        this.transferSize = 0
    }

    // True only when origin is 2.
    fun originFolder(): Boolean {
        return origin == 2
    }

    // Returns true without deleting anything for APK and video items and when no thumbnail path is
    // set; otherwise returns ThumbnailHelper.delete's result.
    fun deleteThumbnail(): Boolean {
        if (this is ApkInfo || this is VideoInfo) {
            return true
        }
        return thumbnail?.let {
            ThumbnailHelper.delete(it)
        } ?: true
    }

    // True for 0, ±1 and ±2, so init, waiting and in-transit all count; cancel, error and finish
    // (magnitude 3 to 5) do not.
    fun isWait(): Boolean {
        return abs(status) <= 2
    }

    fun isInitStatus(): Boolean {
        return status == 0
    }

    // Each predicate below tests one exact signed status code from the table above.
    fun isInTransitSend() = status == 2

    fun isInTransitReceive() = status == -2

    fun isCancelReceive() = status == -3

    fun isCancel4Send() = status == 3

    // isReSend tests the same value as isSendWaitStatus, so this is true only when status is 1.
    fun isCouldSend() = isSendWaitStatus() || isReSend()

    fun isReSend() = status == 1

    fun isSendWaitStatus() = status == 1

    fun isReceiveWaitStatus() = status == -1

    fun isErrorReceive() = status == -4

    fun isErrorSend() = status == 4

    // Either direction counts: true for 3 or -3.
    fun isCancel() = isCancel4Send() || isCancelReceive()

    fun isError() = isErrorSend() || isErrorReceive()

    fun isReceiveFinishStatus() = status == -5

    fun isSendFinishStatus() = status == 5

    // True for 5 or -5; most set* methods check this before changing status.
    fun isFinishStatus() = isSendFinishStatus() || isReceiveFinishStatus()

    fun isReReceive() = status == -1

    // Receive-side statuses -1, -2 and -3 use the saved thumbnail path, because the file may not
    // exist locally yet; every other status draws from the local file or the APK icon.
    open fun showThumbnail(iv: ImageView) {
        // Contacts and APKs fall back to the default icon even when a thumbnail was received.
        if (status == -1 || status == -2 || status == -3) {
            if (thumbnail == null) {
                iv.setImageResource(getDefault(this))
            } else if (isContact(mimeType)) {
                iv.setImageResource(getDefault(this))
            } else if (this is ApkInfo) {
                iv.setImageResource(getDefault(this))
            } else {
                Glide.with(iv).load(thumbnail).into(iv)
                ":thumbnail:$thumbnail"
            }
            return
        }
        // Audio and video prefer the saved thumbnail path when one is present.
        if ((this is AudioInfo || this is VideoInfo) && thumbnail != null) {
            "视频:thumbnail:$thumbnail"
            Glide.with(iv).load(thumbnail).into(iv)
        } else if (this is ApkInfo) {
            // With no loaded icon, both branches set the same default image, whether or not a
            // thumbnail is set.
            if (icon == null) {
                if (thumbnail != null) {
                    iv.setImageResource(getDefault(this))
                } else {
                    iv.setImageResource(getDefault(this))
                }
            } else {
                iv.setImageDrawable(icon)
            }
        } else if (isImage(mimeType) || isVideo(mimeType)) {
            // When buildQ() is false, .mpg files are loaded from the file path instead of fileUri.
            if (!buildQ() && (displayName.endsWith(".mpg")
                        || path.endsWith(".mpg"))
            ) {
                Glide.with(iv).load(path.toUri()).into(iv)
            } else {
                "视频:fileUri:$fileUri"
                Glide.with(iv).load(fileUri).into(iv)
            }
        } else if (isContact(mimeType) && fileUri != null) {
            // Contacts fall back to the default icon if Glide fails to load the URI.
            Glide.with(iv).load(fileUri).error(getDefault(this)).into(iv)
        } else {
            iv.setImageResource(getDefault(this))
        }
    }

    // The base version fills only the MIME type; subclasses can override it to add more columns.
    open fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(MediaStore.Images.Media.MIME_TYPE, mimeType)
        return values
    }

    // Text used in logs and debugging; subclasses can override it.
    open val transferDataToString: String
        get() {
            return "size = $size, displayName = $displayName, mimeType = $mimeType, path = $path, hash = $hash"
        }

    val transferFileSize: Long
        get() {
            return size
        }

    // Uses the overridable toJson, so subclass fields reach the header that toTransfer writes and
    // create parses.
    fun getTransferInfo(): ByteArray {
        return toJson().toString().toByteArray()
    }

    @Throws(JSONException::class)
    fun getTransferMsg(): ByteArray {
        return JSONObject().apply {
            put("size", size)
            put("mimeType", mimeType)
            put("displayName", displayName)
            put("path", path)
            put("mediaId", mediaId)
        }.toString().toByteArray()
    }

    // create needs "mimeType" and "hash" from this object; the subclass create4Json methods read
    // the other keys.
    open fun toJson(): JSONObject {
        return JSONObject().apply {
            put("size", size)
            put("mimeType", mimeType)
            put("displayName", displayName)
            put("path", path)
            put("hash", hash)
            put("mediaId", mediaId)
        }
    }

    //进度统计
    private fun calculatePg(read: Int, noticeP: (Long, Long) -> Unit) {
        // Speed and progress are recomputed at most once per 1500 ms window. Example: 3,000,000
        // bytes over 1.5 s gives 2,000,000 bytes/s for toSpeedMS; with transferSize 512 and size
        // 2048, progress is 25.
        nowByte += read.toLong()
        if (lastTime == -1L) {
            lastTime = System.currentTimeMillis()
        }
        if (System.currentTimeMillis() - lastTime >= 1500L && nowByte > 0) {
            val timeS: Double = (System.currentTimeMillis() - lastTime) / 1000.0
            this.speed = toSpeedMS(nowByte / timeS)
            val trSize = transferSize
            if (trSize != 0L && size != 0L) {
                // If more bytes arrived than the declared size, progress stays at 99 rather than
                // exceeding 100; only the finish marker sets 100.
                progress = if (size < trSize) {
                    99
                } else {
                    (trSize / size.toDouble() * 100.0F).toInt()
                }
            }
            // The callback receives the window length in ms and the bytes in it; nowByte is then
            // reset so the next window counts from zero.
            noticeP(System.currentTimeMillis() - lastTime, nowByte)
            lastTime = System.currentTimeMillis()
            nowByte = 0
        }
    }

    // Expects the stream to sit at the sign that opens this item's data, which comes after the
    // header that create consumed.
    @Throws(IOException::class)
    open fun receiveFile(
        ctx: Application,
        input: InputStream,
        error: (Long) -> Unit,
        notifyProgress: (Long, Long) -> Unit,
        call: (sign: Int, hashCode: Long, info: TransferData) -> Unit
    ): Int {
        val hashCode = hashCode4Default
        logV("receiveFile start")
        // Reads the opening sign into the TransferInterface.temp4 buffer and decodes it with
        // toInt.
        val sign = input.readByteArray(TransferInterface.temp4).toInt()
        logV("receiveFile sign = $sign")
        when (sign) {
            TransferInterface.FILE_START_ -> {
                logV("receiveFile = FILE_START_")
                //获取剩余空间
                val freeSize = getStorageFree(ctx)
                logV("receiveFile freeSize = $freeSize")
                // An insert failure is only logged; the check that follows then finds no URI or
                // output stream.
                try {
                    MediaStoreHelper.insert(ctx, this)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                val uri = fileUri
                val out = uri?.let {
                    try {
                        ctx.contentResolver.openOutputStream(it)
                    } catch (e: Exception) {
                        e.printStackTrace()
                        null
                    }
                }
                // Both a destination URI and an open output stream are needed before chunks can be
                // written.
                if (uri != null && out != null) {
                    return receiveStream(out, input, hashCode, notifyProgress, call)
                }
                logV("receiveFile out is null ${out == null}, uri is null ${uri == null}")
                error(hashCode)
                // Drains the sender's chunks so the shared stream ends at this item's closing
                // marker before the error is reported.
                skipTransferData(input)//跳过当前数据，更新整体加载状态
                setErrorReceive()
                call(TransferInterface.FILE_ERROR_T_, hashCode, this)
                return TransferInterface.FILE_ERROR_T_
            }
            else -> {
                logV("receiveFile != FILE_START_")
                // A terminal marker arriving first means the sender never started; the caller is
                // told that sign, while this method still returns FILE_ERROR_T_.
                if (sign == TransferInterface.FILE_ERROR_T_ || sign == TransferInterface.FILE_CANCEL_T_ || sign == TransferInterface.FILE_FINISH_T_) {
                    error(hashCode)
                    call(sign, hashCode, this)
                } else if (sign == TransferInterface.FILE_TRANSFER_) {
                    logV("receiveFile FILE_TRANSFER_ ????")
                } else {
                    logV("receiveFile sign ????")
                }
            }
        }
        // Every path that doesn't reach receiveStream returns FILE_ERROR_T_.
        return TransferInterface.FILE_ERROR_T_
    }

    //接收文件流的逻辑，这里检查存储空间的问题
    @Throws(IOException::class)
    fun receiveStream(
        out: OutputStream,
        input: InputStream,
        hashCode: Long,
        notifyProgress: (Long, Long) -> Unit,
        call: ((sign: Int, hashCode: Long, info: TransferData) -> Unit)? = null
    ): Int {
        // Free space is measured once, before the loop, and each chunk is checked against that
        // same figure.
        val application = AbstractApplication.getApplication()
        val freeSize = getStorageFree(application)
        logV("receiveFile start stream")
        // Chunks larger than this 1024-byte buffer are rejected below; sendStream also reads in
        // 1024-byte pieces.
        val byteArray = ByteArray(1024)
        var sign: Int
        while (true) {
            sign = input.readByteArray(TransferInterface.temp4).toInt()

            when (sign) {
                TransferInterface.FILE_START_ -> logV("receiveFile FILE_START_")
                TransferInterface.FILE_TRANSFER_ -> {
                    val size = input.readByteArray(TransferInterface.temp4).toInt()
                    // A negative or oversized length ends the loop as an error without draining
                    // the rest of the chunks.
                    if (size < 0 || size > byteArray.size) {
                        logV("receiveFile invalid block size $size")
                        sign = TransferInterface.FILE_ERROR_T_
                        break
                    } else if ((transferSize + size) > freeSize) {
                        skipTransferData(input)//跳过当前数据，更新整体加载状态
                        out.closeQuietly()//关闭流
                        sign = TransferInterface.FILE_ERROR_T_
                        break
                    } else {
                        input.readByteArray(byteArray, size)
                        out.write(byteArray, 0, size)
                        transferSize += size
                        // transferSize is updated before calculatePg so the progress percentage
                        // includes this chunk.
                        calculatePg(size, notifyProgress)
                    }
                }
                // The sender's own error or cancel marker ends the loop, and that sign is passed
                // back unchanged.
                TransferInterface.FILE_ERROR_T_, TransferInterface.FILE_CANCEL_T_ -> {
                    logV("receiveFile end FILE_CANCEL_T_")
                    break
                }
                TransferInterface.FILE_FINISH_T_ -> {
                    logV("receiveFile end FILE_FINISH_T_")
                    // Flushes the last partial window to the progress callback before forcing
                    // 100%.
                    if (lastTime > 0L && nowByte > 0L) {
                        notifyProgress(System.currentTimeMillis() - lastTime, nowByte)
                    } else {
                        logV("receive end progress error $lastTime $nowByte")
                    }
                    lastTime = System.currentTimeMillis()
                    nowByte = 0L
                    progress = 100
                    sign = TransferInterface.FILE_FINISH_T_
                    break
                }
                else -> logV("receiveFile sign $sign")
            }
        }
        // Closes the output on every exit path; closing twice after the free-space branch goes
        // through closeQuietly both times.
        out.closeQuietly()
        call?.invoke(sign, hashCode, this)
        return sign
    }

    // Opens fileUri and delegates to sendStream; a missing URI or stream is still reported to the
    // peer with FILE_ERROR_ARRAY so it does not wait forever.
    @Throws(IOException::class)
    open fun sendFile(
        ctx: Context,
        out: OutputStream,
        notifyProgress: (Long, Long) -> Unit,
        call: (sign: Int, hashCode: Long, info: TransferData) -> Unit
    ): Int {
        "hashCode${System.currentTimeMillis()}"
        // The callbacks identify the item by this hash value.
        val hashCode = hashCode4Default
        val uri = fileUri
        if (uri == null) {
            logV("sendFile uri = null")
            out.write(TransferInterface.FILE_ERROR_ARRAY)
            call(TransferInterface.FILE_ERROR_T_, hashCode, this)
            return TransferInterface.FILE_ERROR_T_
        }
        val input1 = try {
            ctx.contentResolver.openInputStream(uri)
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
        if (input1 == null) {
            logV("sendFile input1 = null")
            out.write(TransferInterface.FILE_ERROR_ARRAY)
            call(TransferInterface.FILE_ERROR_T_, hashCode, this)
            return TransferInterface.FILE_ERROR_T_
        }
        return sendStream(input1, out, hashCode, notifyProgress, call)
    }

    // Writes the chunk stream that receiveStream parses: a start marker, then FILE_TRANSFER_ with
    // a length and payload per chunk, then one terminal marker.
    @Throws(IOException::class)
    fun sendStream(
        input1: InputStream,
        out: OutputStream,
        hashCode: Long,
        notifyProgress: (Long, Long) -> Unit,
        call: ((sign: Int, hashCode: Long, info: TransferData) -> Unit)? = null,
        skip: Boolean = false
    ): Int {
        out.write(TransferInterface.FILE_START_ARRAY)
        logV("sendFile transferSize = $transferSize")
        // When resuming, already-sent bytes (transferSize) are skipped in the source, and
        // transferSize keeps growing from that count.
        if (skip) {
            logV("sendFile skipSize = ${input1.skipSize(transferSize)}")
        }
        try {
            val byte = ByteArray(1024)
            while (true) {
                // Status is checked before every chunk, so setCancelSend or setErrorSend from
                // another thread stops the upload at the next chunk and tells the peer.
                if (this.isCancel4Send()) {
                    logV("sendFile isCancel $displayName")
                    out.write(TransferInterface.FILE_CANCEL_ARRAY)
                    input1.closeQuietly()
                    call?.invoke(TransferInterface.FILE_CANCEL_T_, hashCode, this)
                    return TransferInterface.FILE_CANCEL_T_
                }
                if (this.isErrorSend()) {
                    logV("sendFile isError $displayName")
                    out.write(TransferInterface.FILE_ERROR_ARRAY)
                    input1.closeQuietly()
                    call?.invoke(TransferInterface.FILE_ERROR_T_, hashCode, this)
                    return TransferInterface.FILE_ERROR_T_
                }
                val read = input1.read(byte)
                if (read > 0) {
                    out.write(TransferInterface.FILE_TRANSFER_ARRAY)
                    // The chunk length goes out before the payload so the receiver knows how many
                    // bytes to read.
                    val bs: ByteArray = read.toByteArray()
                    out.write(bs)
                    out.write(byte, 0, read)
                    transferSize += read
                    calculatePg(read, notifyProgress)
                }
                // A read of 0 writes nothing and loops again; only end of stream (-1) ends the
                // loop.
                if (read < 0) {
                    break
                }
            }
            // Sends the last partial measuring window so the final speed reflects the tail of the
            // file.
            if (lastTime > 0L && nowByte > 0L) {
                notifyProgress(System.currentTimeMillis() - lastTime, nowByte)
            } else {
                logV("send end progress error $lastTime $nowByte")
            }
            lastTime = System.currentTimeMillis()
            nowByte = 0
            progress = 100
            out.write(TransferInterface.FILE_FINISH_ARRAY)
        } catch (e: Exception) {
            e.printStackTrace()
            // Tries to tell the peer about the error; a failure while writing that marker is
            // swallowed so the callback still runs.
            try {
                out.write(TransferInterface.FILE_ERROR_ARRAY)
            } catch (ignored: Exception) {
            }
            call?.invoke(TransferInterface.FILE_ERROR_T_, hashCode, this)
            return TransferInterface.FILE_ERROR_T_
        } finally {
            // The input is closed here on every path, including the early returns inside the loop.
            input1.closeQuietly()
        }
        call?.invoke(TransferInterface.FILE_FINISH_T_, hashCode, this)
        return TransferInterface.FILE_FINISH_T_
    }

    // Writes the header that create reads: header length, JSON bytes, thumbnail length, then the
    // thumbnail (or a zero length when there is none).
    @Throws(IOException::class)
    open fun toTransfer(out: OutputStream, ctx: Application): Long {
        val t = getTransferInfo()
        logV("toTransfer ${t.size} ${t.toString(Charsets.UTF_8)} ${t.size.toByteArray().toInt()}")
        out.write(t.size.toByteArray())
        out.write(t)
        val tThumbnail = getThumbnail(ctx)
        return if (tThumbnail != null) {
            logV("toTransfer, t size = ${tThumbnail.size}")
            out.write(tThumbnail.size.toByteArray())
            out.write(tThumbnail)
            // The returned count leaves out the length prefixes. Example: a 200-byte JSON and a
            // 3,000-byte thumbnail return 3,200.
            t.size + tThumbnail.size.toLong()
        } else {
            logV("toTransfer, t is null")
            out.write(0.toByteArray())
            t.size.toLong()
        }
    }

    /**
     * 可能会比较耗时，在子线程中执行
     */
    open fun getThumbnail(ctx: Application): ByteArray? {
        // An item counts as an APK by its MIME type, its display name or its class.
        val isA = isApk(mimeType) || isApk(displayName) || this is ApkInfo
        return if (isA) {
            val packageArchiveInfo = ctx.packageManager.getPackageArchiveInfo(path, PackageManager.GET_ACTIVITIES)
            "呵呵:${packageArchiveInfo}"
            "呵呵2:${packageArchiveInfo?.packageName}"
            // APK icons are produced only when buildQ() is false and a file path exists; otherwise
            // no thumbnail is sent.
            if (!buildQ() && path.isNotEmpty()) {
                ctx.packageManager.getPackageArchiveInfo(
                    path,
                    PackageManager.GET_ACTIVITIES
                )?.applicationInfo?.loadIcon(
                    ctx.packageManager
                )?.let {
                    // The icon is drawn into a 64×64 bitmap and sent as a JPEG at quality 100.
                    ByteArrayOutputStream().also { bas ->
                        it.toBitmap(64, 64).compress(
                            Bitmap.CompressFormat.JPEG,
                            100,
                            bas
                        )
                    }.toByteArray()
                }
            } else {
                null
            }
        } else if (isImage(mimeType) || isVideo(mimeType) || isContact(mimeType)) {
            // Needs fileUri; Glide's submit().get() blocks the calling thread until the bitmap is
            // ready or the load fails.
            fileUri?.let { uri ->
                try {
                    (if (isImage(mimeType) || this is ImageInfo) {
                        // Images get a 24×24 thumbnail; videos and contacts get 80×80.
                        Glide.with(ctx).asBitmap().load(uri).submit(24, 24)
                    } else {
                        Glide.with(ctx).asBitmap().load(uri).submit(80, 80)
                    }).get()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
            }?.let { bitmap ->
                ByteArrayOutputStream().also { out ->
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out)
                }.toByteArray()
            }
        } else {
            null
        }
    }

    companion object {
        /**
         * Parses one item header from the stream, builds the subclass that matches its MIME type,
         * marks it waiting to receive (-1) and passes it to call. Unknown types are dropped, but
         * their bytes are still consumed.
         */
        @Throws(IOException::class, JSONException::class)
        fun create(ctx: Context, input: InputStream, call: (TransferData) -> TransferData?) {
            logV("create TransferData")
            //读取数据信息
            val infoSize = input.readByteArray(TransferInterface.temp4).toInt()
            logV("infoSize = $infoSize")
            // Rejects negative or oversized lengths before a buffer of that size is allocated.
            if (infoSize !in 0..TransferInterface.MAX_INFO_SIZE) {
                throw IOException("invalid info size $infoSize")
            }
            val info = String(input.readByteArray(ByteArray(infoSize)))

            val thumbnailSize = input.readByteArray(TransferInterface.temp4).toInt()
            logV("create TransferData $info")
            // A malformed header or a missing "mimeType" or "hash" key throws JSONException to the
            // caller.
            val jsonObject = JSONObject(info)
            val mimiType = jsonObject.getString("mimeType")
            // Defaults to 0 when the sender did not include "transferSize".
            val transferSize =
                if (jsonObject.has("transferSize")) jsonObject.getLong("transferSize") else {
                    0L
                }
            val hash = jsonObject.getLong("hash")

            var td: TransferData?
            when {
                // The checks run in order, so the first matching type wins; for example, contact
                // is tested before image.
                isContact(mimiType) -> {
                    td = ContactInfo.create4Json(jsonObject)
                }
                isImage(mimiType) -> {
                    td = ImageInfo.create4Json(jsonObject)
                }
                isAudio(mimiType) -> {
                    td = AudioInfo.create4Json(jsonObject)
                }
                isVideo(mimiType) -> {
                    td = VideoInfo.create4Json(jsonObject)
                }
                isDir(mimiType) -> {
                    // Folders get the callback as well, so FolderInfo.create4Json can use it.
                    td = FolderInfo.create4Json(jsonObject, call)
                }
                isApk(mimiType) -> {
                    td = ApkInfo.create4Json(jsonObject)
                }
                isFile(mimiType) -> {
                    td = DocumentInfo.create4Json(jsonObject)
                }
                else -> {
                    td = null
                }
            }

            //最后在设置传输大小，hash值等信息
            td?.transferSize = transferSize
            // Set after create4Json, so these values replace anything the subclass factory
            // assigned.
            td?.hash = hash

            ///////////////////////////缩率图//////////////////////
            logV("thumbSize $thumbnailSize")
            // Thumbnails from 1 to 1,048,576 bytes are read and saved; any other length is skipped
            // so the stream stays aligned with the next section.
            if (thumbnailSize in 1..(1024 * 1024)) {
                val bytes = input.readByteArray(ByteArray(thumbnailSize))
                try {
                    val t1 = System.currentTimeMillis()
                    // A save failure only leaves the thumbnail path unset; the item is still
                    // created.
                    td?.thumbnail = ThumbnailHelper.saveThumbnail(ctx, bytes)
                    logV("save thumbnail use time = ${System.currentTimeMillis() - t1}")
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                logV("create thumbnail path = ${td?.thumbnail}, ${td?.thumbnail?.let { File(it).exists() }}")
            } else {
                input.skipSize(thumbnailSize.toLong())
            }

            //等待接收
            td?.status = -1
            // call runs only when a known type was built.
            td?.let(call)
        }

        /**
         * Each is*Hash helper tests whether its single flag bit is set in the hash; the other bits
         * are ignored.
         */
        fun isContactHash(hash: Long): Boolean {
            return hash and HASH_CONTACT == HASH_CONTACT
        }

        fun isAudioHash(hash: Long): Boolean {
            return hash and HASH_AUDIO == HASH_AUDIO
        }

        fun isImageHash(hash: Long): Boolean {
            return hash and HASH_IMAGE == HASH_IMAGE
        }

        fun isVideoHash(hash: Long): Boolean {
            return hash and HASH_VIDEO == HASH_VIDEO
        }

        fun isApkHash(hash: Long): Boolean {
            return hash and HASH_APK == HASH_APK
        }

        fun isApkIHash(hash: Long): Boolean {
            return hash and HASH_APK_I == HASH_APK_I
        }

        fun isFolderHash(hash: Long): Boolean {
            return hash and HASH_FOLDER == HASH_FOLDER
        }

        fun isDocumentHash(hash: Long): Boolean {
            return hash and HASH_OTHER_DOCUMENT == HASH_OTHER_DOCUMENT
        }

        fun isDownLoadHash(hash: Long): Boolean {
            return hash and HASH_OTHER_DOWNLOAD == HASH_OTHER_DOWNLOAD
        }

        fun isOtherHash(hash: Long): Boolean {
            return hash and HASH_OTHER == HASH_OTHER
        }

        /**
         * Each hash4* helper ORs its flag bit into the hash, so calling it twice gives the same
         * result.
         */
        fun hash4contact(hash: Long): Long {
            return hash or HASH_CONTACT
        }

        fun hash4audio(hash: Long): Long {
            return hash or HASH_AUDIO
        }

        fun hash4image(hash: Long): Long {
            return hash or HASH_IMAGE
        }

        fun hash4video(hash: Long): Long {
            return hash or HASH_VIDEO
        }

        fun hash4apk(hash: Long): Long {
            return hash or HASH_APK
        }

        fun hash4other(hash: Long): Long {
            return hash or HASH_OTHER
        }

        fun hash4recordFolder(hash: Long): Long {
            return hash or HASH_RECORD_FOLDER
        }

        /**
         * 跳过当前文件剩余的传输数据
         */
        @Throws(IOException::class)
        fun skipTransferData(input: InputStream): Int {
            // Reads signs until a terminal marker, skipping each chunk's payload by its length;
            // every exit returns FILE_ERROR_T_, including a normal FILE_FINISH_T_.
            while (true) {
                when (val sign = input.readByteArray(TransferInterface.temp4).toInt()) {
                    TransferInterface.FILE_START_ -> {
                        logV("skipTransferData FILE_START_")
                    }
                    TransferInterface.FILE_TRANSFER_ -> {
                        // A failure while reading a chunk length or skipping its payload ends the
                        // drain with FILE_ERROR_T_ and is not rethrown.
                        try {
                            val size = input.readByteArray(TransferInterface.temp4).toInt()
                            logV("skipTransferData ${input.skipSize(size.toLong())}")
                        } catch (e: Exception) {
                            e.printStackTrace()
                            return TransferInterface.FILE_ERROR_T_
                        }
                    }
                    TransferInterface.FILE_ERROR_T_, TransferInterface.FILE_CANCEL_T_, TransferInterface.FILE_FINISH_T_ -> {
                        logV("skipTransferData status = $sign")
                        return TransferInterface.FILE_ERROR_T_
                    }
                    else -> {
                        logV("skipTransferData error")
                        return TransferInterface.FILE_ERROR_T_
                    }
                }
            }
        }

        //扩展标记
        const val HASH_CONTACT: Long = 0b000001L shl 54 //联系人
        /**
         * Each flag is one bit: the lines here use bits 48 to 53, HASH_CONTACT uses bit 54, and
         * bits 55 to 59 follow, so a hash can carry several flags at once.
         */
        const val HASH_AUDIO: Long = 0b000001L shl 48 //音乐
        const val HASH_IMAGE: Long = 0b000001L shl 49 //图片
        const val HASH_VIDEO: Long = 0b000001L shl 50 //视频
        const val HASH_APK: Long = 0b000001L shl 51
        const val HASH_APK_I: Long = 0b000001L shl 52
        const val HASH_FOLDER: Long = 0b000001L shl 55 //文件夹
        const val HASH_OTHER: Long = 0b000001L shl 53 //其他文件
        const val HASH_OTHER_DOCUMENT: Long = 0b0001L shl 56 //文档
        const val HASH_OTHER_DOWNLOAD: Long = 0b01L shl 57 //下载文件夹
        const val HASH_APK_DOWNLOAD: Long = 0b0001L shl 58 //下载的安装包
        /**
         * Private, so outside code can set it only through hash4recordFolder.
         */
        private const val HASH_RECORD_FOLDER: Long = 0b1L shl 59
        const val RESET_ORIGIN: Long = 0x7FFF0000FFFFFFFF

        /**从MediaStore中读取文件属性，指定的列*/
        val PROJECTION_MEDIA_BASE: MutableList<String> = mutableListOf(
            MediaStore.MediaColumns._ID,
            MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.SIZE,
            MediaStore.MediaColumns.DATE_MODIFIED,
            MediaStore.MediaColumns.MIME_TYPE,
            MediaStore.MediaColumns.TITLE,
            MediaStore.MediaColumns.DATA,
        ).also {
            // RELATIVE_PATH is added only when buildQ() returns true; this changes the shared list
            // in place when the class loads.
            if (buildQ()) {
                it.add(MediaStore.MediaColumns.RELATIVE_PATH)
            }
        }
    }
}
