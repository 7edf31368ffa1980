/*
 * Declares three public hash maps and selection functions like those of SelectHelper; as written,
 * they return new empty lists or zero, or do nothing.
 */
package com.quavitia.tools.file.share.ui

import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData

object SelectHelper2 {


    val folderSelectSum = HashMap<FolderInfo, Int>()
    val list = HashMap<Long, TransferData>()
    val list2 = HashMap<Long, List<TransferData>>()

    fun copyIt(): List<TransferData> = ArrayList()

    fun getWaitInfo(): List<TransferData> = ArrayList()

    fun add() {

    }


    fun clear() {

    }

    fun getSelectedSize() = 0L

    fun getWaitInfoSize() = 0

    fun isSelect() {

    }


    fun remove() {

    }

}
