/*
 * Picks where an incoming transfer is stored and registers it with the Android media store, giving
 * each transfer a name that does not clash with existing entries. getSavePath is the entry point:
 * it fixes up the MIME type and makes sure the working directories exist through init. On Android
 * 10 and later it then inserts a MediaStore row under a per-type relative path; on older versions
 * it creates a real file in a public directory and inserts a row pointing at it. On success the
 * result is written back into the TransferData through fillTransferData. The directory fields and
 * their two flags are process-wide state of this singleton, filled lazily the first time init or
 * getTemporary runs, and the belong functions classify relative paths by their leading standard
 * directory.
 */
package com.quavitia.tools.file.share.helper

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import android.webkit.MimeTypeMap
import androidx.annotation.RequiresApi
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.util.log.logV
import java.io.File
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * All state lives in this object, so every caller in the process shares the directory fields, and
 * they are never reset once their flag is set.
 */
object DocumentSaveHelper {


    /**
     * Returns a display name not yet used under relativePath in the collection at uri. It reads
     * every existing DISPLAY_NAME there, then appends a counter before the extension until no
     * match remains. For "song.mp3" with "song.mp3" and "song(0).mp3" already taken, the loop
     * yields "song(1).mp3". If the query returns no cursor, no names are known and displayName
     * comes back unchanged.
     */
    @SuppressLint("Recycle")
    @RequiresApi(Build.VERSION_CODES.Q)
    private fun Context.uniqueDisplayName(
        uri : Uri,
        relativePath: String,
        displayName: String
    ): String {
        var str : String? = null
        val filePaths : ArrayList<String>? = contentResolver.query(
            uri, arrayOf(MediaStore.Files.FileColumns.DISPLAY_NAME),
            "${MediaStore.MediaColumns.RELATIVE_PATH} = '$relativePath'",
            arrayOf(),
            null
        ).let { cursor ->

            if (cursor == null) {
                null
            } else {
                val paths = arrayListOf<String>()
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // Rows whose name is null are skipped. If an exception is thrown while
                            // reading, the names collected so far are kept, and the finally block
                            // closes the cursor in both cases.
                            paths.add(cursor.getString(cursor.getColumnIndex(MediaStore.Files.FileColumns.DISPLAY_NAME)) ?: continue)
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.closeQuietly()
                }

                paths
            }
        }

        var realName = displayName
        var ext = ""

        // Only a dot after the first character splits off an extension, so ".nomedia" stays the
        // whole base name and the counter goes at its end, as it does for a name without any dot.
        displayName.lastIndexOf('.').let { index ->
            if (index > 0) {
                realName = displayName.substring(0, index)
                ext = displayName.substring(index)
            }
        }

        var times = 0

        str = realName + ext

        while (filePaths != null && filePaths.contains(str)) {
            str = realName + "($times)" + ext
            times++
        }
        return str ?: displayName
    }

    /**
     * Creates an empty file with a free name in dir and returns that name together with the file.
     * createNewFile only succeeds when the file did not exist, so checking and claiming the name
     * happen in one step. On a clash the name gets "(0)", "(1)", and so on before the extension,
     * as in uniqueDisplayName. The file exists on disk afterwards; getSavePath deletes it again
     * when its media store insert fails.
     */
    private fun createUniqueFile(dir: File, fileName: String): Pair<String, File> {
        // Only the last path segment of fileName is used, so "a/b/c.txt" is created as "c.txt"
        // directly in dir.
        val baseName = File(fileName).name
        var filePath = baseName

        var realName = baseName
        var ext = ""

        baseName.lastIndexOf('.').let { index ->
            if (index > 0) {
                realName = baseName.substring(0, index)
                ext = baseName.substring(index)
            }
        }

        var times = 0

        var resultFile = File(dir, filePath)


        while (!resultFile.createNewFile()) {
            logMessage("getSavePath File exists ${resultFile.absolutePath}")
            filePath = realName + "($times)" + ext
            resultFile = File(dir, filePath)
            times++
        }

        logMessage("getSavePath File true ${resultFile.absolutePath}")

        return filePath to resultFile
    }

    /* 临时目录 */
    private var videoTempDir : File? = null
    /**
     * Each of these stays null until createTempDirs runs. Below Android 10 all four are set to the
     * same filesDir/temporary directory.
     */
    private var audioTempDir : File? = null
    private var imageTempDir : File? = null
    private var downloadTempDir : File? = null

    /* 目录 */

    private var videoShareDir : File? = null
    /**
     * These are filled by createShareDirs with a "share" subfolder of the public Music, Pictures,
     * Movies and Downloads directories.
     */
    private var audioShareDir : File? = null
    private var imageShareDir : File? = null
    private var downloadShareDir : File? = null


    /**
     * Fallback used when external storage is absent: it claims a unique file in the app's temp
     * directory for the MIME type and marks the transfer temporary, with media id 0 and a file
     * uri. The checks run audio, image, video, and anything else goes to the download temp dir. If
     * that directory was never created, an empty name and File("") come back and the TransferData
     * is left as it was.
     */
    private fun saveToTempDir(data : TransferData, mimeType: String, displayName: String) : Pair<String, File> {
        val saveDir = when {
            mimeType.isAudio() -> audioTempDir
            mimeType.isImage() -> imageTempDir
            mimeType.isVideo() -> videoTempDir
            else -> downloadTempDir
        }

        return if (saveDir == null) {
            "" to File("")
        } else {
            val result = createUniqueFile(saveDir, displayName)

            val uri = Uri.fromFile(result.second)

            data.fillTransferData(0L, uri, result.first, result.second.absolutePath, true)

            result
        }
    }

    /**
     * Each flag is set once its directories have been created, so later init calls skip the work.
     * The flag is set even if mkdirs fails.
     */
    private var tempDirsCreated = false
    private var shareDirsCreated = false

    private fun createShareDirs(context: Context) {

        // With no storage, neither the directories nor the flag are set, so the next call tries
        // again.
        if (!context.hasStorage()) return

        /* 共享目录 */
        if (!shareDirsCreated) {

            // Only Music is checked with exists first; for the others, mkdirs simply returns false
            // when the directory is already there.
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                , "share"
            ).let { dir ->
                if (!dir.exists()) {
                        dir.mkdirs()
                }

                audioShareDir = dir
            }

            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES)
                , "share"
            ).let {
                it.mkdirs()
                imageShareDir = it
            }

            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                , "share"
            ).let {
                it.mkdirs()
                videoShareDir = it
            }

            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                , "share"
            ).let {
                it.mkdirs()
                downloadShareDir = it
            }

            shareDirsCreated = true
        }
    }

    private fun createTempDirs(context: Context) {

        /* 临时目录 */
        if (!tempDirsCreated) {
            // On Android 10 and later each type gets its own app-specific external directory.
            // Below that, every type uses the same filesDir/temporary.
            File(
                if (buildQ()) context.getExternalFilesDir(Environment.DIRECTORY_MOVIES) else context.filesDir,
                "temporary"
            ).let {
                it.mkdirs()
                videoTempDir = it
            }

            File(
                if (buildQ()) context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS) else context.filesDir,
                "temporary"
            ).let {
                it.mkdirs()
                downloadTempDir = it
            }

            File(
                if (buildQ()) context.getExternalFilesDir(Environment.DIRECTORY_PICTURES) else context.filesDir,
                "temporary"
            ).let {
                it.mkdirs()
                imageTempDir = it
            }

            File(
                if (buildQ()) context.getExternalFilesDir(Environment.DIRECTORY_MUSIC) else context.filesDir,
                "temporary"
            ).let {
                it.mkdirs()
                audioTempDir = it

            }

            tempDirsCreated = true
        }
    }

    private fun logMessage(message: String) {
        logV(message)
    }

    /**
     * Splits on "/", drops empty segments, and drops the last segment if it equals remove, then
     * rejoins with a leading slash. "/storage/x/a.mp3" with remove "a.mp3" gives "/storage/x"; an
     * empty path gives "". It is used only for the log line in getSavePath.
     */
    private fun String.parentPath(remove : String) : String {
        val pathList = split("/").filter { it.isNotBlank() }
        val realList = if(pathList.lastOrNull() == remove) pathList.take(pathList.size-1)
        else pathList

        return realList.fold("") { acc, str ->
            "$acc/$str"
        }
    }

    /* Contacts keep their own media uri */
    private fun TransferData.fillTransferData(
        mediaId: Long,
        fileUri: Uri,
        displayName: String,
        path: String,
        temporary: Boolean = false,
        mediaUri: Uri = fileUri
    ) {
        // mediaUri defaults to fileUri, and every caller here relies on that default.
        this.mediaId = mediaId
        this.fileUri = fileUri
        this.displayName = displayName
        this.path = path
        if (this !is ContactInfo) {
            this.mediaUri = mediaUri
        }
        this.isTemporary = temporary
    }

    /**
     * Decides where transferData will be written and fills in mediaId, fileUri, displayName, path
     * and the temporary flag. Nothing is written if the device reports no storage or if the chosen
     * insert fails; in those cases the TransferData keeps its previous values.
     */
    @SuppressLint("NewApi")
    fun getSavePath(ctx : Context, transferData: TransferData) {

        if (!ctx.hasStorage()) return

        val displayName = transferData.displayName
        var mimeType = transferData.mimeType
        val contentValues = transferData.getContentValues()

        // When the platform does not know the MIME type, audio types are first normalised to
        // "audio/mpeg". The name-based lookup getTypeForName then decides the final type, and that
        // type overrides the one in contentValues so the inserted row matches.
        if (!MimeTypeMap.getSingleton().hasMimeType(mimeType)) {
            if (mimeType.isAudio()) {
                mimeType = "audio/mpeg"
            }

            mimeType = displayName.getTypeForName(mimeType)

            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, mimeType)
        }


        logMessage("getSavePath lastPath = ${
            transferData.path.accordPathOnVersion().parentPath(displayName)
        }, displayName = $displayName, $mimeType， ${date2String(transferData.lastModified)}")

        // init runs on every call, but its flags make repeat calls do no directory work.
        init(ctx)

        if (buildQ()) {

            logMessage("getSavePath buildQ")

            if (!ctx.hasStorage()) {

                logMessage("getSavePath !hasStorage")

                saveToTempDir(transferData, mimeType, displayName)

            } else {

                logMessage("getSavePath contentResolver insert")


                // The collection uri and the relative path must agree, because MediaStore rejects
                // a relative path outside the collection's allowed top-level folders. For an
                // image, this yields the Images collection and "Pictures/share_file/".
                val uri = when {
                    mimeType.isAudio() -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                    mimeType.isVideo() -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                    mimeType.isImage() -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else -> MediaStore.Downloads.EXTERNAL_CONTENT_URI
                }

                logMessage("getSavePath uri = $uri")

                val relativePath = when {
                    mimeType.isAudio() -> Environment.DIRECTORY_MUSIC
                    mimeType.isImage() -> Environment.DIRECTORY_PICTURES
                    mimeType.isVideo() -> Environment.DIRECTORY_MOVIES
                    else -> Environment.DIRECTORY_DOWNLOADS
                }.let { directory ->
                    "$directory/share_file/"
                }

                logMessage("getSavePath relativePath = $relativePath")



                // The name is made unique against rows already in that folder, so a second "a.jpg"
                // is inserted as "a(0).jpg".
                val name = ctx.uniqueDisplayName(uri, relativePath, displayName)

                logMessage("getSavePath name = $name, mimeType = $mimeType")

                // Insert errors are caught and treated like a null result, which leaves
                // transferData unchanged. contentValues is the object from getContentValues, with
                // these four columns added or replaced.
                val mediaUri = try {
                    ctx.contentResolver.insert(
                        uri,
                        contentValues.apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, name)
                            put(MediaStore.MediaColumns.SIZE, transferData.transferFileSize)
                            put(MediaStore.MediaColumns.RELATIVE_PATH, relativePath)
                            put(MediaStore.MediaColumns.DATE_MODIFIED, transferData.lastModified)
                        })
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }


                if (mediaUri != null) {
                    val fileUri = mediaUri
                    val mId = ContentUris.parseId(fileUri)

                    // On this path the stored path is the relative path, not an absolute file
                    // path, and fileUri is the content uri itself.
                    transferData.fillTransferData(
                        mId,
                        fileUri,
                        name,
                        relativePath,
                        false
                    )
                }
            }


        } else {

            if (!ctx.hasStorage()) {

                logMessage("getSavePath below 10 , !ctx.hasStorage(")

                saveToTempDir(transferData, mimeType, displayName)

            } else {

                // Builds the share_file folder under the public directory for the type. createDir
                // turns the path into a directory or null, and takeIf keeps the result only when
                // it lies under the external storage root. A null or outside directory skips the
                // save entirely.
                val tempDirPath = when {
                    mimeType.isAudio() -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
                    mimeType.isVideo() -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES)
                    mimeType.isImage() -> Environment.getExternalStoragePublicDirectory(
                        Environment.DIRECTORY_PICTURES
                    )
                    else -> Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS)
                }
                    .let { File(it, "share_file") }
                    .let { file -> file.absolutePath }
                    .let { path -> path.createDir() }
                    .takeIf { dirFile ->
                        return@takeIf if (dirFile == null) {
                            logMessage("getSavePath below 10 , lastPath.createDir error")
                            false
                        } else {
                            logMessage("getSavePath below 10 , tempDirPath = $dirFile")
                            val externalStoragePath = Environment.getExternalStorageDirectory().absolutePath
                            if (dirFile.startsWith(externalStoragePath)) {
                                true
                            } else {
                                logMessage("getSavePath below 10 , error")
                                false
                            }
                        }
                    }

                if (tempDirPath != null) {

                    // The empty file is claimed first, so its final name and absolute path can go
                    // into the DISPLAY_NAME and DATA columns that point the media row at it.
                    val result = createUniqueFile(tempDirPath, displayName)

                    logMessage("getSavePath below 10, createNewF ${result.second.absolutePath}, mimeType = $mimeType")

                    val contentResolver = ctx.contentResolver

                    val uri = when {
                        mimeType.isAudio() -> MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                        mimeType.isVideo() -> MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                        mimeType.isImage() -> MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                        else -> MediaStore.Files.getContentUri("external")
                    }

                    logMessage("getSavePath uri = $uri")

                    val mediaUri = contentResolver.insert(
                        uri,
                        contentValues.apply {
                            put(MediaStore.MediaColumns.DISPLAY_NAME, result.first)
                            put(MediaStore.MediaColumns.SIZE, transferData.transferFileSize)
                            put(MediaStore.MediaColumns.DATA, result.second.absolutePath)
                            put(MediaStore.MediaColumns.DATE_MODIFIED, transferData.lastModified)
                        })

                    // A failed insert removes the file just created, so no empty file is left in
                    // the share folder.
                    if (mediaUri == null) {
                        logMessage("getSavePath uri = null ，insert error")

                        result.second.delete()

                    } else {
                        val mId = ContentUris.parseId(mediaUri)

                        transferData.fillTransferData(
                            mId,
                            mediaUri,
                            result.first,
                            result.second.absolutePath,
                            false
                        )
                    }

                }
            }

        }
    }

    /**
     * Reserves a MediaStore audio entry for a ringtone and returns its content uri, or null when
     * there is no storage or the insert returns null. It uses the application context rather than
     * a caller's. On Android 10 and later the row is placed under the Ringtones relative path with
     * a unique display name. Below that, an empty file is created in the public Ringtones
     * directory and the row points at it through DATA. Only the name and MIME type are written.
     */
    fun createAudio4RingTone(songName1 : String, mimeType: String) : Uri? {

        val ctx = AbstractApplication.getApplication()

        if (!ctx.hasStorage()) {
            logMessage("createAudio4RingTone ???")
            return null
        }

        var name = songName1

        // An empty name falls back to "ringtone.mp3". The uniqueness step still applies
        // afterwards, so repeated fallbacks become "ringtone(0).mp3" and so on.
        if (songName1.isEmpty()) {
            logMessage("createAudio4RingTone songName = null ??")
            name = "ringtone.mp3"
        }

        val uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI

        return ctx.let { context ->


            if (buildQ()) {

                name = context.uniqueDisplayName(uri, Environment.DIRECTORY_RINGTONES, name)
                logMessage("createAudio4RingTone createDisplayName4Q songName = $name")
                context.contentResolver.insert(uri, ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, name)
                    put(MediaStore.Audio.Media.RELATIVE_PATH, Environment.DIRECTORY_RINGTONES)
                    put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
                })
            } else {
                val result = createUniqueFile(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_RINGTONES), name)
                logMessage("createAudio4RingTone createNewF songName = ${result.first}")
                context.contentResolver.insert(uri, ContentValues().apply {
                    put(MediaStore.Audio.Media.DISPLAY_NAME, result.first)
                    put(MediaStore.Audio.Media.DATA, result.second.absolutePath)
                    put(MediaStore.Audio.Media.MIME_TYPE, mimeType)
                })
            }
        }

    }

    /**
     * Makes sure the temp dirs exist and returns the non-null ones in download, audio, image,
     * video order. Below Android 10 all four entries are the same filesDir/temporary directory.
     */
    fun getTemporary(ctx : Context) : MutableList<File> {

        createTempDirs(ctx)

        return mutableListOf<File?>(
            downloadTempDir,
            audioTempDir,
            imageTempDir,
            videoTempDir
        ).filterNotNull()
            .toMutableList()
    }

    /**
     * Temp dirs are created before share dirs. Any exception is printed and swallowed, and one
     * thrown while creating the temp dirs skips the share dirs for this call.
     */
    fun init(ctx : Context) {
        try {
            createTempDirs(ctx)
            createShareDirs(ctx)
        } catch (e : Exception) {
            e.printStackTrace()
        }
    }

    /* Below Android 10 every path counts as belonging */
    fun belongVideo(path: String) = !buildQ() || (
            path.startsWith(Environment.DIRECTORY_MOVIES)
                    || path.startsWith(Environment.DIRECTORY_DCIM)
            )

    /**
     * Matches relative paths such as "Pictures/share_file/" or "DCIM/Camera/". DCIM counts for
     * both images and videos.
     */
    fun belongImage(path: String) = !buildQ() || (
            path.startsWith(Environment.DIRECTORY_PICTURES)
                    || path.startsWith(Environment.DIRECTORY_DCIM)
            )

    /**
     * Ringtones, alarms, notifications, podcasts and audiobooks all count as audio, which includes
     * the Ringtones path used by createAudio4RingTone.
     */
    fun belongAudio(path: String) = !buildQ() || (
            path.startsWith(Environment.DIRECTORY_MUSIC)
                    || path.startsWith(Environment.DIRECTORY_RINGTONES)
                    || path.startsWith(Environment.DIRECTORY_ALARMS)
                    || path.startsWith(Environment.DIRECTORY_NOTIFICATIONS)
                    || path.startsWith(Environment.DIRECTORY_PODCASTS)
                    || path.startsWith(Environment.DIRECTORY_AUDIOBOOKS)
            )

    /**
     * Only Download and Documents prefixes count here. On Android 10 and later, a path under Music
     * or Pictures is not treated as a file path.
     */
    fun belongFile(path: String) = !buildQ() || (
            path.startsWith(Environment.DIRECTORY_DOWNLOADS)
                    || path.startsWith(Environment.DIRECTORY_DOCUMENTS)
            )
}
