/*
 * Keeps Tem in step with folder records by way of two unbuffered channels. diff finds keys added
 * or dropped against folderInfoMap, updates the map, then sends drop triples to treeChannel and
 * the added keys to hashListChannel. channelFolderInfo2Tree builds a tree for each added key and
 * sends it on, and dispatchTem applies the triples to tem in arrival order. Both consumers must be
 * running, or the sends launched by diff stay suspended.
 */
package com.quavitia.tools.file.share.data.room

import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.RecordWithAll
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.room.dao.FolderDao
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.launch
import net.fenvaro.android.xmlparser.application.AbstractApplication
import java.util.concurrent.ConcurrentHashMap

class TemDispatch(private val tem: Tem) {

    /**
     * Each list is one batch of keys to build; the next batch is received only after this one has
     * been built.
     */
    internal val hashListChannel = Channel<List<Long>>()

    internal val treeChannel =
        Channel<Triple<Long, Tree?, Boolean>>() // 第一个Long是上面的hashList中每一个Long, 第二个Tree可能为空,也可能不为空, Boolean值是是否添加

    /**
     * key: folder
     * value: folder info
     */
    internal val folderInfoMap: MutableMap<Long, FolderInfo> = ConcurrentHashMap()

    /**
     * With SupervisorJob, a failing loop on this scope does not cancel the other loops.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    /**
     * @return 转换为树的根节点,可为空,为空时表示无需处理
     */
    internal fun buildTree(info: FolderInfo): Tree? {
        if (!info.isFromRecord()) {
            return null
        }
        // Example: recordId 3 shifted is 12884901888; or-ing folder hash 5 gives key 12884901893,
        // matching the keys diff stores.
        val hashHeight = info.recordId shl 32
        val context = AbstractApplication.getApplication()
        val folderDao = AppDatabase.getInstance(context).folderDao()
        val tree = Tree(info.hash or hashHeight)
        appendChildTrees(folderDao, tree, info, hashHeight)
        return tree
    }

    /**
     * Recursively fills tree: file ids become node hashes in nodeListOrC, and folder ids are
     * loaded through dao and become child trees with the same hashHeight.
     */
    private fun appendChildTrees(
        dao: FolderDao,
        tree: Tree,
        info: FolderInfo,
        hashHeight: Long
    ) {
        // 向父视图中添加非文件夹类型文件
        if (info.apkIds.isNotEmpty()) {
            // The isNotEmpty guards matter, since splitting an empty string yields one empty token
            // that toLong would reject.
            info.apkIds.split(",").forEach {
                tree.nodeListOrC.add(TransferData.hash4apk(it.toLong()))
            }
        }
        if (info.imageIds.isNotEmpty()) {
            info.imageIds.split(",").forEach {
                tree.nodeListOrC.add(TransferData.hash4image(it.toLong()))
            }
        }
        if (info.videoIds.isNotEmpty()) {
            info.videoIds.split(",").forEach {
                tree.nodeListOrC.add(TransferData.hash4video(it.toLong()))
            }
        }
        if (info.audioIds.isNotEmpty()) {
            info.audioIds.split(",").forEach {
                tree.nodeListOrC.add(TransferData.hash4audio(it.toLong()))
            }
        }
        if (info.documentIds.isNotEmpty()) {
            info.documentIds.split(",").forEach {
                tree.nodeListOrC.add(TransferData.hash4other(it.toLong()))
            }
        }

        // 向父视图中添加文件夹类型的文件
        if (info.folderIds.isNotEmpty()) {
            val list =
                tree.list ?: mutableListOf<Tree>().also { tree.list = it }
            // Only the first 32 folder ids are loaded as children.
            val ids = info.folderIds
                .split(",")
                .take(32)
                .map { s: String -> s.toInt() }
            for (i in dao.query4FolderId(ids.toList())) {
                val newTree = Tree(i.hash or hashHeight)
                list.add(newTree)
                appendChildTrees(dao, newTree, i, hashHeight)
            }
        }
    }

    fun channelFolderInfo2Tree() {
        scope.launch(Dispatchers.IO) {
            for (hashList in hashListChannel) {
                // join holds the loop until every build in this batch has finished.
                launch {
                    hashList.forEach { hash ->
                        launch(Dispatchers.IO) {
                            // Keys dropped by a later diff before their build starts are skipped.
                            folderInfoMap[hash]?.let { f ->
                                val tree: Tree? = buildTree(f)
                                if (tree != null) {
                                    treeChannel.send(Triple(tree.hash, tree, true))
                                }
                            }
                        }
                    }
                }.join()
            }
        }
    }

    /**
     * 对比新数据和老数据
     *
     * @param newF 新的所有的record
     */
    fun diff(newF: List<RecordWithAll>) {
        // Keys are built exactly as in buildTree, so cached and new folders compare by record and
        // folder hash together.
        val currentWithHeightTag: MutableMap<Long, FolderInfo> = mutableMapOf()
        newF.flatMap {
            it.folder
        }.forEach { info ->
            val folderHash = info.hash or (info.recordId shl 32)
            currentWithHeightTag[folderHash] = info
        }
        val toInsert = mutableListOf<Long>() // 当前已缓存的folder中不包含新加入的folder的hash
        val toRemove = mutableListOf<Long>() // 新加入的folder中不包含当前folder的hash
        folderInfoMap.entries.forEach {
            if (!currentWithHeightTag.containsKey(it.key)) {
                toRemove.add(it.key)
            }
        }
        currentWithHeightTag.entries.forEach {
            if (!folderInfoMap.containsKey(it.key)) {
                toInsert.add(it.key)
            }
        }
        // The map is updated before the launch, so the builders read the new infos.
        toRemove.forEach { folderInfoMap.remove(it) }
        folderInfoMap.putAll(currentWithHeightTag)
        // Removals are sent before the insert batch, so tem drops old trees before any tree from
        // this batch can arrive.
        scope.launch {
            toRemove.forEach { // 需要先删除
                treeChannel.send(Triple(it, null, false))
            }
            hashListChannel.send(toInsert) // 然后是增加
        }
    }

    fun dispatchTem() {
        scope.launch {
            // A triple marked true adds its tree if one is present; a triple marked false removes
            // the tree keyed by its first value.
            for (it in treeChannel) {
                if (it.third) {
                    it.second?.let { t -> tem.addTree(t) }
                } else {
                    tem.removeTree(it.first)
                }
            }
        }
    }

    fun ta() {
        tem.actionChange(1L)
    }
}
