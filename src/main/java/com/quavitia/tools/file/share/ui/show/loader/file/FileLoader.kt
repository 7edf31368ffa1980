/*
 * Queries MediaStore for documents that match one of the FilterAction selections and maps each row
 * into a DocumentInfo. The three public getters differ only in the selection string they pass to
 * queryDocuments. queryDocuments picks the collection, runs the query with the DocumentInfo
 * projection and walks the cursor. Failures are absorbed at each stage: a failed query yields an
 * empty list, and a row that fails to convert is skipped while later rows are still read.
 */
package com.quavitia.tools.file.share.ui.show.loader.file

import android.annotation.SuppressLint
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.ui.show.loader.filter.FilterAction

class FileLoader {
    companion object {

        /**
         * Inserts one row holding only a display name and a MIME type into the external Files
         * collection. The returned Uri is discarded, and a null context makes the call a no-op.
         */
        private fun insertTestDocument(context: Context?) {
            val documentInfo = ContentValues(2).apply {
                put(MediaStore.MediaColumns.DISPLAY_NAME, "dafaddd")
                put(MediaStore.MediaColumns.MIME_TYPE, "application/vnd.ms-powerpoint")
            }
            context?.contentResolver?.insert(
                MediaStore.Files.getContentUri("external"), documentInfo
            )
        }

        @SuppressLint("Recycle")
        private fun queryDocuments(context: Context?, selection: String?): List<DocumentInfo> {
            val list = arrayListOf<DocumentInfo>()
            // When buildQ() is true, only the Downloads collection is searched; otherwise the
            // whole external Files collection is searched. The same selection can therefore match
            // fewer rows in the first case.
            val uri = if (buildQ()) {
                MediaStore.Downloads.EXTERNAL_CONTENT_URI
            } else {
                MediaStore.Files.getContentUri("external")
            }

            var cursor: Cursor? = null
            // The query itself may throw; catching the exception leaves cursor null, so the method
            // returns an empty list.
            try {
                cursor = context?.contentResolver?.query(
                    uri,
                    DocumentInfo.PROJECTION_DOCUMENT,
                    selection,
                    null,
                    null
                )
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        do {
                            // The inner try lets one bad row be skipped without ending the walk
                            // over the remaining rows.
                            try {
                                list.add(DocumentInfo.createDocumentInfo4Media(cursor))
                            } catch (e: Exception) {
                                e.printStackTrace()
                            }
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.closeQuietly()
                }
            }
            cursor?.closeQuietly()
            return list
        }

        fun getDocumentList(context: Context?): List<DocumentInfo> {
            // Matches Office, RTF, HTML and XML types.
            return queryDocuments(context, FilterAction.DOCUMENT_SELECTION)
        }

        fun getEBookList(context: Context?): List<DocumentInfo> {
            // Matches PDF and plain text.
            return queryDocuments(context, FilterAction.E_BOOK_SELECTION)
        }

        fun getZipList(context: Context?): List<DocumentInfo> {
            // Matches only application/zip.
            return queryDocuments(context, FilterAction.ZIP_SELECTION)
        }
    }
}
