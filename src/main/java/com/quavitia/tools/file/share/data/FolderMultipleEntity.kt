/*
 * Item for a two-type multi-item list: itemType picks header (0) or body (1), with body rows in
 * multipleEntity and header text in titles.
 */
package com.quavitia.tools.file.share.data

import com.chad.library.adapter.base.entity.MultiItemEntity
import com.quavitia.tools.file.share.ui.show.loader.folder.FolderRv

class FolderMultipleEntity(override val itemType: Int, var multipleEntity: List<FolderRv>? = null, var titles: List<String>? = null) : MultiItemEntity {

    var type = itemType

    companion object {
        const val LIST_HEADER_TYPE = 0
        const val LIST_BODY_TYPE = 1
    }
}
