/*
 * Turns a batch of transfer items into the flat row list a transfer screen shows. dataChange
 * inserts a record on the IO dispatcher, stamps its id onto every item and groups the items by
 * MIME type. The output is a header row, then a title row and its item rows for each non-empty
 * group, and finally one empty row.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.app.Application
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.createRecord
import com.quavitia.tools.file.share.data.room.AppDatabase
import com.quavitia.tools.file.share.helper.CoroutinesHelper
import com.quavitia.tools.file.share.helper.isApk
import com.quavitia.tools.file.share.helper.isDir
import com.quavitia.tools.file.share.helper.isImage
import kotlinx.coroutines.withContext

class TransferRvData(
    val type: Int,
    val user: User?,
    val mimeType: String,
    val dataList: List<TransferData>
) {
    companion object {
        const val EMPTY_RV_ = -1
        const val TITLE_TARGET_RV_ = 0
        const val TITLE_ME_RV_ = 1
        const val TITLE_MIME_RV_ = 2
        const val IMAGE_RV_ = 3
        const val OTHER_RV_ = 4
        /**
         * Must run in a coroutine; even an empty dataList yields the header row and the trailing
         * empty row.
         */
        suspend fun dataChange(
            application: Application,
            type: Int,
            user: User,
            dataList: Collection<TransferData>
        ): List<TransferRvData> {
            // If the insert throws, the stack trace is printed and every item gets recordId 0.
            val recordId: Long = withContext(CoroutinesHelper.IO) {
                try {
                    AppDatabase.getInstance(application).recordDao()
                        .insertRecord(createRecord(type, user))
                } catch (e: Exception) {
                    e.printStackTrace()
                    0L
                }
            }

            val append = ArrayList<TransferRvData>()
            // The header row's type is the caller's type, not a row constant, and its mimeType is
            // that number as text.
            append.add(TransferRvData(type, user, type.toString(), emptyDataList))
            append[0].time = System.currentTimeMillis()

            val otherList = ArrayList<TransferData>()
            val imageList = ArrayList<TransferData>()
            val apkList = ArrayList<TransferData>()
            val dirList = ArrayList<TransferData>()

            dataList.forEach {
                it.recordId = recordId
                // Checks run in order, so an item matching several tests lands only in the first
                // group: image, then APK, then directory.
                when {
                    it.mimeType.isImage() -> imageList.add(it)
                    it.mimeType.isApk() -> apkList.add(it)
                    it.mimeType.isDir() -> dirList.add(it)
                    else -> {
                        otherList.add(it)
                    }
                }
            }

            if (imageList.isNotEmpty()) {
                append.add(TransferRvData(TITLE_MIME_RV_, user, "image/*", emptyDataList))
                // Images are grouped into rows of up to five
                var i = 0
                while (i < imageList.size) {
                    // For 12 images, the rows cover indices 0 to 5, 5 to 10 and 10 to 12; subList
                    // rows are views over imageList.
                    val j = if (i + 5 >= imageList.size) imageList.size else i + 5
                    append.add(TransferRvData(IMAGE_RV_, user, "image/*", imageList.subList(i, j)))
                    i = j
                }
            }
            if (apkList.isNotEmpty()) {
                append.add(
                    TransferRvData(
                        TITLE_MIME_RV_,
                        user,
                        "application/vnd.android.package-archive",
                        emptyDataList
                    )
                )
                // Each APK, other and directory item gets a row of its own with an empty mimeType.
                append.addAll(apkList.map { TransferRvData(OTHER_RV_, user, "", mutableListOf(it)) })
            }
            if (otherList.isNotEmpty()) {
                append.add(TransferRvData(TITLE_MIME_RV_, user, "text/*", emptyDataList))
                append.addAll(otherList.map { TransferRvData(OTHER_RV_, user, "", mutableListOf(it)) })
            }
            if (dirList.isNotEmpty()) {
                append.add(TransferRvData(TITLE_MIME_RV_, user, "vnd.android.document/directory", emptyDataList))
                append.addAll(dirList.map { TransferRvData(OTHER_RV_, user, "", mutableListOf(it)) })
            }
            append.add(TransferRvData(EMPTY_RV_, null, "null", emptyDataList))

            return append
        }

        /**
         * One list is shared by every header, title and empty row, so any change to it shows in
         * all of them.
         */
        private val emptyDataList = mutableListOf<TransferData>()
    }

    /**
     * Set only on the header row by dataChange; null on all other rows.
     */
    var time: Long? = null
}
