/*
 * Tracks what the user has selected for transfer. Single items sit in one flat map, and whole
 * folders are selected through the shared folder tree. Selecting a folder puts its folder info in
 * the flat map and gives it two maps: a remove map of entries it absorbed, and a wait map that
 * isSelect fills when it finds an item under the folder. Removing the folder, or an item inside
 * it, moves those entries back into the flat map. Every change bumps modeCount, and copyIt returns
 * a sorted snapshot and clears all state.
 */
package com.quavitia.tools.file.share.ui

import android.os.Environment
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.folder.FolderNode
import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentLinkedDeque
import java.util.concurrent.ConcurrentLinkedQueue

object SelectHelper {

    /**
     * Flat selection keyed by hashCode4Default; folder infos sit here beside single files.
     */
    private val waitAssignSet = ConcurrentHashMap<Long, TransferData>()

    /*
    选项改动
     */
    var modeCount: Int = 0
        private set

    /**
     * Per selected folder node; addDirNode sets this map and the two below together for the node.
     */
    private val dirNodeData = ConcurrentHashMap<FolderNode, TransferData>()
    private val dirRemoveData = ConcurrentHashMap<FolderNode, ConcurrentHashMap<Long, TransferData>>()
    private val dirWaitData = ConcurrentHashMap<FolderNode, ConcurrentHashMap<Long, TransferData>>()

    private val folderInfoQueue = ConcurrentLinkedQueue<FolderInfo>()

    fun addLi(listener: () -> Unit) {
    }

    fun removeLi(listener: () -> Unit) {
    }

    private val pendingHashes = ConcurrentLinkedDeque<Long>()

    /**
     * Only ever grows, so a holder of an earlier value can tell the selection changed.
     */
    private fun modeCountNotify() {
        modeCount++
    }

    private fun createDirFolderInfo(node: FolderNode) = FolderInfo.createFolder4DirNode(node)

    private fun createNodeFolderInfo(node: FolderNode) = FolderInfo.createFolderNodeInFolderInfo(node)

    /**
     * 取得文件对象的相对路径
     */
    private fun TransferData.getRelativePath(): String {
        var relativePath = this.relativePath
        if (null == relativePath) {
            var lastIndex = 0
            // lastIndex ends at the last position, within the storage path's length, where the two
            // paths have the same character, and the text after it is returned. For example, with
            // storage path /storage/emulated/0 (length 19) and path
            // /storage/emulated/0/DCIM/a.jpg, lastIndex is 18 and the result is /DCIM/a.jpg. With
            // no match past index 0, the whole path is returned. The result is cached on the
            // object.
            for ((index, ch) in path.withIndex()) {
                if (index < externalStoragePathLength && ch == externalStoragePath[index]) {
                    lastIndex = index
                }
            }
            relativePath = if (lastIndex > 0 && lastIndex + 1 <= path.length) {
                path.substring(lastIndex + 1)
            } else {
                path
            }
            this.relativePath = relativePath
        }
        return relativePath
    }

    /**
     * 在已选集合中找到当前节点直系父节点
     */
    private fun findSelectedAncestor(node: FolderNode?): FolderNode? {
        // Starts at node itself, so a selected node returns itself; null input or no selected
        // ancestor gives null.
        var current = node
        while (current != null && !dirNodeData.containsKey(current)) {
            current = current.parent
        }
        return current
    }

    /**
     * 全选目录节点
     */
    fun addDirNode(folderNode: FolderNode) {
        // Only an exact match skips the call; a selected parent does not, since recur defaults to
        // false.
        if (isSelect(folderNode)) {
            return
        }

        val folderInfo = createNodeFolderInfo(folderNode)

        val removeMap = ConcurrentHashMap<Long, TransferData>()
        val waitMap = ConcurrentHashMap<Long, TransferData>()

        dirRemoveData[folderNode] = removeMap
        dirWaitData[folderNode] = waitMap
        dirNodeData[folderNode] = folderInfo

        val queue = LinkedList<FolderNode>()
        queue.addAll(folderNode.childList4Map)

        // Breadth-first over descendants. A descendant that is itself a selected folder is folded
        // into this one: its remove and wait entries are taken, its folder info leaves the flat
        // map, and its subtree is not visited. Other nodes have their children queued.
        while (queue.isNotEmpty()) {
            val nodeT = queue.pollFirst() ?: continue
            val sameNodeFolderInfo = dirNodeData.remove(nodeT)

            if (sameNodeFolderInfo == null) {
                for (child in nodeT.childList4Map) {
                    queue.add(child)
                }
            } else {
                dirRemoveData[nodeT]?.let {
                    removeMap.putAll(it)
                }
                dirWaitData[nodeT]?.let {
                    waitMap.putAll(it)
                }

                waitAssignSet.remove(sameNodeFolderInfo.hash)
            }
        }

        val sameNodePath = folderNode.nowPath

        /*
        从待分配集合中拿出符合路径过滤的数据
         */
        for ((key, data) in waitAssignSet) {
            if (data.path.startsWith(sameNodePath)) {
                removeMap[key] = data
                waitAssignSet.remove(key, data)
            }
        }

        addWaitInfo(folderInfo)
    }

    /**
     * 添加文件、文件夹到待处理集合
     */
    fun addWaitInfo(vararg info: TransferData) {
        // A folder info never replaces an existing entry with the same key, while other items
        // overwrite. modeCount rises once per call, even with no arguments.
        info.forEach {
            if (it is FolderInfo) {
                if (null == waitAssignSet[it.hashCode4Default]) {
                    waitAssignSet[it.hashCode4Default] = it
                }
            } else {
                waitAssignSet[it.hashCode4Default] = it
            }
        }
        modeCountNotify()
    }

    /**
     * 清空全部选项
     */
    fun clear() {
        waitAssignSet.clear()
        dirNodeData.clear()
        dirRemoveData.forEach { it.value.clear() }
        dirRemoveData.clear()
        dirWaitData.clear()

        modeCountNotify()
    }

    /**
     * 取备份
     */
    fun copyIt(): MutableList<TransferData> {
        // toMutableList makes a copy, so clear does not empty the snapshot; it is sorted by mime
        // type only when it holds two or more entries.
        val mutableList = waitInfo
        clear()
        if (mutableList.size > 1) {
            mutableList.sortBy { it.mimeType }
        }
        return mutableList
    }

    /**
     * 待处理集合
     */
    val waitInfo: MutableList<TransferData>
        get() = waitAssignSet.values.toMutableList()

    /**
     * 已选择文件的总大小
     */
    val selectedSize: Long get() {
        var size = 0L
        for (data in waitInfo) {
            size += data.size
        }
        return size
    }

    /**
     * 待处理集合大小
     */
    val waitInfoSize: Int get() = waitAssignSet.size

    /**
     * 当前文件是否已选择
     */
    fun isSelect(transferData: TransferData): Boolean {
        // A direct key hit answers at once. Otherwise the item's path is mapped to a node in the
        // global folder tree, and a selected ancestor makes the item selected. The item is then
        // recorded in that folder's wait map, unless its hash is already in the remove or wait
        // map, so removeWait can restore it later.
        var select = waitAssignSet.containsKey(transferData.hashCode4Default)
        if (!select) {
            val folderMap = ShareG.folderGlobal

            val relativePath = transferData.getRelativePath()
            val folderNode = folderMap.findFolderNode4Path(relativePath)
            val selectedDirNode = findSelectedAncestor(folderNode)

            if (selectedDirNode != null) {
                select = true

                val waitMap = dirWaitData[selectedDirNode]
                val removeMap = dirRemoveData[selectedDirNode]

                if (waitMap != null && removeMap != null) {

                    if (!removeMap.containsKey(transferData.hash) && !waitMap.containsKey(transferData.hash)) {
                        waitMap[transferData.hash] = transferData
                        logV("isSelect() ${transferData.transferDataToString},$relativePath")

                    }
                }
            }
        }
        return select
    }

    /**
     * 当前目录是否已选择
     */
    fun isSelect(folderNode: FolderNode, recur: Boolean = false): Boolean {
        // With recur, only the direct parent is checked, because the nested call uses recur=false;
        // a selected grandparent is not seen.
        var select = dirNodeData.containsKey(folderNode)
        if (!select) {
            if (recur) {
                folderNode.parent?.let {
                    select = isSelect(it)
                }
            }
        }
        return select
    }

    /**
     * 从已选择目录集合中移除
     */
    fun removeDirNode(folderNode: FolderNode) {
        // Entries absorbed on selection return to the flat map and the folder's own info leaves
        // it; wait-map entries are dropped.
        val folderInfo = dirNodeData.remove(folderNode)

        dirRemoveData.remove(folderNode)?.let { removeMap ->
            for ((key, data) in removeMap) {
                waitAssignSet[key] = data
            }
        }
        dirWaitData.remove(folderNode)

        folderInfo?.let { waitAssignSet.remove(it.hash) }

        modeCountNotify()
    }

    /**
     * 从待处理集合以及相关的集合中移除
     */
    fun removeWait(vararg data: TransferData) {
        // Removing an item inside a selected folder splits that folder: the folder is deselected,
        // and every entry in its wait and remove maps except the removed item returns to the flat
        // map, so the rest stay selected.
        for (info in data) {
            val hashCode4Default = info.hashCode4Default
            if (info is FolderInfo) {
                // A folder info also clears any folder node whose stored info has the same default
                // hash.
                for ((k, v) in dirNodeData) {
                    if (v.hashCode4Default == hashCode4Default) {
                        dirNodeData.remove(k)
                    }
                }
            }
            // The split runs only when the item was not itself a key in the flat map.
            if (waitAssignSet.remove(hashCode4Default) == null) {
                val folderMap = ShareG.folderGlobal
                val folderNode = folderMap.findFolderNode4Path(info.getRelativePath())
                val selectedDirNode = findSelectedAncestor(folderNode)

                if (selectedDirNode != null) {
                    dirNodeData.remove(selectedDirNode)?.let {
                        waitAssignSet.remove(it.hash)
                    }

                    dirWaitData.remove(selectedDirNode)?.let {
                        for ((k, v) in it) {
                            if (k != info.hash) {
                                waitAssignSet[k] = v
                            }
                        }
                    }

                    dirRemoveData.remove(selectedDirNode)?.let {
                        for ((k, v) in it) {
                            if (k != info.hash) {
                                waitAssignSet[k] = v
                            }
                        }
                    }
                }
            }
        }

        modeCountNotify()
    }

    /**
     * Read once, when the object is first used; getRelativePath matches paths against it.
     */
    private val externalStoragePath: String = Environment.getExternalStorageDirectory().absolutePath

    private val externalStoragePathLength = externalStoragePath.length

}
