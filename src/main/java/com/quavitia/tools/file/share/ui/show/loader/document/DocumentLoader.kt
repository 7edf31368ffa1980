/*
 * Reads the external MediaStore Files collection with all columns, no filter and no sort order,
 * and converts each row into a DocumentInfo. A null context or null cursor gives an empty list. An
 * exception while reading stops the walk but keeps the rows already converted, and the cursor is
 * closed in finally.
 */
package com.quavitia.tools.file.share.ui.show.loader.document

import android.content.Context
import android.provider.MediaStore
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.closeQuietly

class DocumentLoader {

    companion object {
        fun getDocumentList(context: Context?): List<DocumentInfo> {
            val documents = arrayListOf<DocumentInfo>()
            val cursor = context?.contentResolver?.query(
                MediaStore.Files.getContentUri("external"), null, null, null, null
            )
            if (cursor != null) {
                try {
                    // moveToFirst returns false on an empty cursor, so the do-while body never
                    // runs for zero rows.
                    if (cursor.moveToFirst()) {
                        do {
                            documents.add(DocumentInfo.createDocumentInfo4Media(cursor))
                        } while (cursor.moveToNext())
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    cursor.closeQuietly()
                }
            }
            cursor?.close()
            return documents
        }
    }

}
