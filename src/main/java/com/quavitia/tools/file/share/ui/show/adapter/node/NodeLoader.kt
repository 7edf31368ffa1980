/*
 * Builds the flat and nested node lists that a BaseNode tree adapter shows for transfer records,
 * media, files and contacts. list2map groups items under a string key, and createNodes turns each
 * group into a parent node (CategoryNode or ExpandNode) whose children are DataNode wrappers.
 * setExpandOrigin then stamps an origin number onto each ExpandNode. categoryRecord and
 * categoryImage4Date build their lists directly instead, one per record and one per date run.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node

import android.content.Context
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.getFolderName
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.DataNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.ExpandNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.Gray4Node
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordTypeNode
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

object NodeLoader {
    const val SPAN_TWENTY = 20
    const val SPAN_FIVE = 5


    const val ITEM_CATEGORY_NODE = 0
    const val ITEM_EXPAND_NODE = 1
    const val ITEM_DEFAULT_NODE = 2
    const val ITEM_IMAGE_NODE = 3
    const val ITEM_VIDEO_NODE = 4
    const val ITEM_INSTALL_APK_NODE = 5
    const val ITEM_RECORD_NODE = 6
    const val ITEM_LOADING_NODE = 7
    const val ITEM_CATEGORY_TYPE_NODE = 8
    const val ITEM_GRAY_4_NODE = 9
    const val ITEM_Contact_NODE = 10
    const val ITEM_Contact_TYPE_NODE = 11
    const val ITEM_RECORD_TYPE_NODE = 12


    /**
     * Empty lists add nothing, so a record never shows a type header with no items. The
     * RecordTypeNode goes into the record node's children, not into the returned flat list.
     */
    private fun <T : TransferData> addTypedNodes(
        data: List<T>,
        title: String,
        resId: Int,
        node: RecordNode
    ) {
        if (data.isNotEmpty()) {
            val typeNode = RecordTypeNode(title, resId)
            typeNode.childNode.addAll(data.map { DataNode(it) })
            node.childNode.add(typeNode)
        }
    }

    /**
     * Each record yields its RecordNode, with the type groups nested inside it, followed by a
     * Gray4Node. The lists are then flattened, so three records give [Record, Gray4, Record,
     * Gray4, Record].
     */
    fun categoryRecord(ctx: Context, recordList: List<RecordWithAll>): List<BaseNode> {
        return recordList.mapIndexed { index, recordWithAll ->
            val node = RecordNode(recordWithAll.record)
            mutableListOf<BaseNode>(node).apply {
                addTypedNodes(
                    recordWithAll.image,
                    ctx.getString(R.string.photos_sm),
                    R.mipmap.ic_recent_photo,
                    node
                )
                addTypedNodes(
                    recordWithAll.video,
                    ctx.getString(R.string.video_sm),
                    R.mipmap.ic_recent_video,
                    node
                )
                addTypedNodes(
                    recordWithAll.audio,
                    ctx.getString(R.string.audio_sm),
                    R.mipmap.ic_recent_music,
                    node
                )
                addTypedNodes(
                    recordWithAll.apk,
                    ctx.getString(R.string.packages_sm),
                    R.mipmap.ic_recent_app,
                    node
                )
                addTypedNodes(
                    recordWithAll.folder,
                    ctx.getString(R.string.folders_sm),
                    R.mipmap.ic2_ram,
                    node
                )
                addTypedNodes(
                    recordWithAll.files,
                    ctx.getString(R.string.documents_sm),
                    R.drawable.ic_document_24,
                    node
                )
                addTypedNodes(
                    recordWithAll.contacts,
                    ctx.getString(R.string.contacts_sm),
                    R.mipmap.ic_recent_contact,
                    node
                )
                // The separator goes only between records, never after the last one.
                if (index != recordList.size - 1) {
                    add(Gray4Node())
                }
            }
        }.flatten()
    }

    /**
     * Returns either no nodes or exactly one CategoryTypeNode, built with false as its flag,
     * holding every item as a DataNode.
     */
    fun <T : TransferData> categoryType(title: String, otherList: List<T>): List<BaseNode> {
        return if (otherList.isNotEmpty()) {
            mutableListOf<BaseNode>(CategoryTypeNode(title, false).apply {
                this.childNode.addAll(otherList.map { DataNode(it) })
            })
        } else {
            mutableListOf()
        }
    }

    /**
     * Items keep their input order within a group. Because this is a HashMap, the order of the
     * groups does not follow the input. An empty key, such as a blank mime type, is grouped under
     * "Root".
     */
    private fun <T : TransferData> list2map(
        list: List<T>,
        mapKey: (T) -> String = { it.mimeType }
    ): HashMap<String, MutableList<T>> {
        val g1map = hashMapOf<String, MutableList<T>>()
        list.forEach {
            val key = mapKey(it).ifEmpty { "Root" }
            g1map.getOrPut(key) { mutableListOf() }.add(it)
        }
        return g1map
    }

    private fun <T : TransferData> createNodes(
        g1Map: HashMap<String, MutableList<T>>,
        parentNodeCreator: (String, Int) -> BaseNode = createCategory
    ): List<BaseNode> {
        // Empty groups are dropped, although list2map never creates one. The count passed to the
        // creator is ignored by both creators shown. If the created node's childNode is null, the
        // safe call drops that group's items without error.
        return g1Map.entries.mapNotNull { elm ->
            if (elm.value.isEmpty()) {
                null
            } else {
                parentNodeCreator(elm.key, elm.value.size).also {
                    it.childNode?.addAll((elm.value.map { item -> DataNode(item) }))
                }
            }
        }
    }

    /**
     * Mutates the nodes in place and returns the same list. Nodes that are not ExpandNode are left
     * as they are.
     */
    private fun setExpandOrigin(nodes: List<BaseNode>, origin: Int = 1): List<BaseNode> {
        nodes.forEach { it ->
            if (it is ExpandNode) {
                it.origin = origin
            }
        }
        return nodes
    }

    fun categoryAudio4MimeType(audioList: List<AudioInfo>): List<BaseNode> {
        return list2map(audioList).let { g1Map -> createNodes(g1Map) }
    }

    fun categoryVideo4MimeType(videoList: List<VideoInfo>): List<BaseNode> {
        return list2map(videoList).let { g1Map -> createNodes(g1Map) }
    }

    fun <T : TransferData> categoryOther4MimeType(otherList: List<T>): List<BaseNode> {
        return list2map(otherList).let { g1Map -> createNodes(g1Map) }
    }

    /**
     * lastModified is treated as seconds, hence the multiplication by 1000 for Date. A new date
     * group starts only when an item is more than 86400 s older than the first item of the current
     * group. Example: the group starts at 1,000,000, and an item at 913,000 gives 999,400 <
     * 1,000,000, so it opens a new group. An item at 914,000 gives 1,000,400, so it stays. Groups
     * follow input order, and a newer item never opens a group.
     */
    fun categoryImage4Date(tList: List<ImageInfo>): List<BaseNode> {
        if (tList.isEmpty()) {
            return mutableListOf()
        }
        return mutableListOf<CategoryNode>().apply {
            var category: CategoryNode
            var lastTime =
                tList.first().lastModified
            // The label uses the device's default time zone and locale, so items near midnight may
            // share a label across two groups.
            val format = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
            category = CategoryNode(format.format(Date(lastTime * 1000))).also {
                add(it)
            }
            tList.forEach {
                if (it.lastModified + 86400 < lastTime) {//相差一天【分类】
                    lastTime = it.lastModified
                    category = CategoryNode(format.format(Date(lastTime * 1000))).also {
                        add(it)
                    }
                }
                category.childNode.add(DataNode(it))
            }
        }

    }

    /**
     *  对list进行分类，返回NodeList
     */
    private fun <T : TransferData> createNodes(
        list: List<T>,
        mapKey: (T) -> String,
        parentNodeCreator: (String, Int) -> BaseNode = createCategory
    ): List<BaseNode> {
        // Same as the map-based overload, but takes the raw list plus a key function and does the
        // grouping itself.
        return list2map(list, mapKey).let { g1Map -> createNodes(g1Map, parentNodeCreator) }
    }

    //TODO 优化写法-复用、可读性
    fun categoryContact4Name(contactList: MutableList<ContactInfo>): List<BaseNode> {
        // Sorts the caller's list in place. This orders contacts within each letter group, but the
        // HashMap still leaves the groups themselves unordered.
        if (contactList.size > 1) {
            contactList.sortBy { it.displayName }
        }
        // The key is the first character, case-sensitive, so "alice" and "Alice" land in different
        // groups. An empty name is grouped under "#".
        return createNodes(contactList, mapKey = { it ->
            if (it.displayName.isEmpty()) {
                "#"
            } else {
                it.displayName[0].toString()
            }
        })
    }

    /**
     * The origin values differ per view: images 6, album 2, artist 3, and folders of video and
     * audio the default 1. Items whose folder name is empty fall under "Root".
     */
    fun expandImage4Folder(imageList: List<ImageInfo>): List<BaseNode> {
        return setExpandOrigin(
            createNodes(imageList, mapKey = { getFolderName(it) }, createExpand),
            origin = 6
        )
    }

    fun expandVideo4Folder(videoList: List<VideoInfo>): List<BaseNode> {
        return setExpandOrigin(createNodes(videoList, mapKey = { getFolderName(it) }, createExpand))
    }

    fun expandAudio4Folder(audioList: List<AudioInfo>): List<BaseNode> {
        return setExpandOrigin(createNodes(audioList, mapKey = { getFolderName(it) }, createExpand))
    }
    /**
     * Empty artist strings are grouped under "Root" by list2map.
     */
    fun expandAudio4artist(audioList: List<AudioInfo>): List<BaseNode> {
        return setExpandOrigin(createNodes(audioList, mapKey = { it.artist }, createExpand), origin = 3)
    }
    fun expandAudio4Album(audioList: List<AudioInfo>): List<BaseNode> {
        return setExpandOrigin(createNodes(audioList, mapKey = { it.albumName }, createExpand), origin = 2)
    }

    /**
     * Both creators ignore the group size, so headers carry only the key string.
     */
    private val createCategory: (String, Int) -> BaseNode = { category, _ ->
        CategoryNode(category)
    }

    private val createExpand: (String, Int) -> BaseNode = { category, _ ->
        ExpandNode(category)
    }
}
