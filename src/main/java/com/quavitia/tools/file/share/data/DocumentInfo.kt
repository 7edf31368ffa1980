/*
 * Maps media-store and documents-provider cursor rows, or a JSON object, to rows of the Room
 * "document" table. createDocumentInfo4Media picks its path and name columns by buildQ(). It then
 * passes them to buildMediaInfo, which fills the id, modified time, content URIs and a hash whose
 * high bit tags the source URI. The deprecated document reader parses the numeric id out of the
 * provider's document id. Every reader looks columns up with getColumnIndex, so the cursor must
 * have been queried with the matching projection.
 */
package com.quavitia.tools.file.share.data

import android.content.ContentUris
import android.database.Cursor
import android.net.Uri
import android.provider.DocumentsContract.Document
import android.provider.MediaStore
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.quavitia.tools.file.share.helper.buildQ
import java.io.File
import org.json.JSONObject

@Entity(
    tableName = "document",
    inheritSuperIndices = true,
    foreignKeys = [],
    indices = []
)
class DocumentInfo(
    mimeType: String,
    displayName: String,
    size: Long = 0,
    path: String,
    hash: Long = 0
) : TransferData(mimeType, displayName, size, path, hash) {
    /**
     * Room assigns this on insert while it is still 0; create4Json does not restore it.
     */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "document_id")
    var documentId: Long = 0

    /**
     * 对应 DocumentsColumns 的 SUMMARY 字段
     */
    var summary: String? = null

    /**
     * 对应 DocumentsColumns 的 ICON 字段
     */
    var iconId: Int? = null

    fun isDir(): Boolean = false

    companion object {
        val errorF = 1612861120

        val PROJECTION =
            arrayOf(
                Document.COLUMN_DOCUMENT_ID,
                Document.COLUMN_MIME_TYPE,
                Document.COLUMN_DISPLAY_NAME,
                Document.COLUMN_SUMMARY,
                Document.COLUMN_LAST_MODIFIED,
                Document.COLUMN_FLAGS,
                Document.COLUMN_ICON,
                Document.COLUMN_SIZE,
            )

        /**
         * A fresh array copied from the shared media base projection, for queries whose rows
         * createDocumentInfo4Media reads.
         */
        val PROJECTION_DOCUMENT =
            TransferData.PROJECTION_MEDIA_BASE.toMutableList().toTypedArray()

        @Deprecated("暂不适配 DocumentsContract")
        fun createDocumentInfo4Document(cursor: Cursor) = cursor.run {
            val mimeType = getString(getColumnIndex(Document.COLUMN_MIME_TYPE))
            val displayName = getString(getColumnIndex(Document.COLUMN_DISPLAY_NAME))
            val size = getInt(getColumnIndex(Document.COLUMN_SIZE))
            val path = ""
            DocumentInfo(mimeType, displayName, size.toLong(), path).also {
                val fileId: String? = getString(getColumnIndex(Document.COLUMN_DOCUMENT_ID))
                // document id has the form "type:id"
                val mediaId = try {
                    // An id without a colon makes get(1) throw, and the catch turns that, like any
                    // non-numeric part, into a mediaId of 0.
                    fileId?.split(":")?.get(1)?.toLong()
                } catch (e: Exception) {
                    e.printStackTrace()
                    null
                }
                it.mediaId = mediaId ?: 0L
                // Bit 56 marks hashes built from a document id, apart from the bits set in
                // buildMediaInfo.
                it.hash = (fileId?.hashCode()?.toLong() ?: 0L) or (1L shl 56)
                it.iconId = getInt(getColumnIndex(Document.COLUMN_ICON))
                it.summary = getString(getColumnIndex(Document.COLUMN_SUMMARY))
            }
        }

        fun createDocumentInfo4Media(
            cursor: Cursor,
            uri: Uri = MediaStore.Files.getContentUri("external")
        ) = cursor.run {
            // Before Q this is the full DATA path, from Q on only RELATIVE_PATH, so path holds
            // different things per release.
            val path = getString(
                getColumnIndex(if (buildQ()) MediaStore.MediaColumns.RELATIVE_PATH else MediaStore.MediaColumns.DATA)
            )
            // Before Q the name is what follows the last separator: "/sdcard/Download/a.pdf" gives
            // "a.pdf". With no separator, lastIndexOf gives -1 and the whole path is kept.
            val displayName =
                if (buildQ()) getString(getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                else path.substring(path.lastIndexOf(File.separator) + 1, path.length)
            buildMediaInfo(
                this,
                uri,
                displayName,
                path,
                getString(getColumnIndex(MediaStore.MediaColumns.MIME_TYPE)),
                getLong(getColumnIndex(MediaStore.MediaColumns.SIZE)),
            )
        }

        private fun buildMediaInfo(
            cursor: Cursor,
            uri: Uri,
            displayName: String,
            path: String,
            mimeType: String,
            size: Long
        ) = DocumentInfo(
            mimeType,
            displayName,
            size,
            path
        ).also {
            it.lastModified =
                cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media.DATE_MODIFIED))
            it.mediaId = cursor.getLong(cursor.getColumnIndex(MediaStore.Images.Media._ID))
            // fileUri and mediaUri get the same value, the given URI with the media id appended.
            it.fileUri = ContentUris.withAppendedId(uri, it.mediaId)
            it.mediaUri = it.fileUri
            it.path = path
            // Example: id 42 from the Files URI gives 42 or 2^53 = 9007199254741034. Before Q the
            // second branch compares against Uri.EMPTY, so Downloads rows get bit 57 only on Q and
            // later. All other URIs fall back to bit 53.
            it.hash = when (uri) {
                MediaStore.Files.getContentUri("external") -> it.mediaId or (1L shl 53)
                if (buildQ()) MediaStore.Downloads.EXTERNAL_CONTENT_URI else Uri.EMPTY -> it.mediaId or (1L shl 57)
                else -> it.mediaId or (1L shl 53)
            }
        }

        /**
         * Reads only the five constructor fields, and getString or getLong throws JSONException
         * when a key is absent; summary, iconId, the id and the URIs are not set here.
         */
        fun create4Json(json: JSONObject): DocumentInfo = DocumentInfo(
            mimeType = json.getString("mimeType"),
            displayName = json.getString("displayName"),
            size = json.getLong("size"),
            path = json.getString("path"),
            hash = json.getLong("hash")
        )
    }
    override fun toJson(): JSONObject {
        return super.toJson()
    }

}
