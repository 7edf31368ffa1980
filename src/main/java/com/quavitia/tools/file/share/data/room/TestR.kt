/*
 * Holds folder infos keyed like the TemDispatch keys, with recordId in the upper 32 bits, together
 * with in-degree and out-degree tables of Degree entries for each node key.
 */
package com.quavitia.tools.file.share.data.room

import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.RecordWithAll

object TestR {

    val dealDataList: HashMap<Long, FolderInfo> = HashMap<Long, FolderInfo>().also { map ->
        ArrayList<RecordWithAll>().flatMap { record ->
            record.folder
        }.forEach { info ->
            val folderHash = info.hash or (info.recordId shl 32)
            map[folderHash] = info
        }
    }
    val outDegree: MutableMap<Long, Degree> = mutableMapOf()
    val inDegree: MutableMap<Long, Degree> = mutableMapOf()

    /**
     * Degree exposes its node key and its neighbor list only through read-only properties.
     */
    class Degree(private val node: Long) {
        private val neighbors: MutableList<Long> = mutableListOf()

        val long: Long
            get() = node

        val list: List<Long>
            get() = neighbors
    }
}
