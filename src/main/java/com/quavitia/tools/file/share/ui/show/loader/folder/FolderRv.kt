/*
 * Turns a folder node and its files into one flat list of rows for a list view: child folders come
 * first as type 0 rows, then files as type 1 rows.
 */
package com.quavitia.tools.file.share.ui.show.loader.folder

import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.folder.FolderNode
import kotlin.Pair

data class FolderRv(
    val type: Int,
    val folderNode: FolderNode?,
    val data: TransferData?
) {
    companion object {
        fun changeIt(pair: Pair<FolderNode, List<TransferData>>): Pair<FolderNode, List<FolderRv>> {
            val temps = mutableListOf<FolderRv>()
            for (folderNode in pair.first.childList4Map) {
                temps.add(FolderRv(0, folderNode, null))
            }
            for (data in pair.second) {
                temps.add(FolderRv(1, null, data))
            }

            // The folder node is returned unchanged beside the rows.
            return Pair(pair.first, temps)
        }
    }
}
