/*
 * Walks a folder tree breadth first, loading each folder's media through DataHelper and handing
 * TransferData to the caller's callback, which may return its own object. createFolderFile
 * launches the walk in a coroutine, using either the live FolderNode tree or a FolderInfo tree
 * from a record. Both walks poll a counter shared with loadFolderChildMedia every 8 ms until it
 * reaches zero. Only then does markWaitSend move items still in initial status to waiting-to-send.
 */
package com.quavitia.tools.file.share.data.room

import android.annotation.SuppressLint
import android.content.Context
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.folder.FolderNode
import java.util.LinkedList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

object FolderHelper {

    private val folderIds = HashSet<Long>()

    /**
     * Uses the FolderNode tree: each node's media id lists are queried into its FolderInfo before
     * loading, and each child node becomes a new FolderInfo queued behind its siblings; returns at
     * once when info has no dir node.
     */
    internal suspend fun createFolder4Node(context: Context, info: FolderInfo, call: (Long, TransferData) -> TransferData) {
        val cache = LinkedList<Pair<FolderInfo, FolderNode>>()
        val rootNode = info.getDirNode()
        rootNode ?: return
        cache.addLast(Pair(info, rootNode))
        val atomicInteger = AtomicInteger(0)

        while (cache.isNotEmpty()) {
            val cacheData = cache.pollFirst() ?: continue
            val node = cacheData.second
            val queueInfo = cacheData.first
            queueInfo.videoIds = node.queryVideoAtId()
            queueInfo.imageIds = node.queryImageAtId()
            queueInfo.apkIds = node.queryApkAtId()
            queueInfo.documentIds = node.queryOtherAtId()
            queueInfo.audioIds = node.queryAudioAtId()

            DataHelper
                .getInstance(context)
                .loadFolderChildMedia(
                    context = context,
                    counter = atomicInteger,
                    folder = queueInfo, call = call
                )

            val nodeList = node.childList4Map
            nodeList.forEach {
                val subInfo = FolderInfo.createFolder4DirNode(it)
                // Depth counts from the parent, so with a root at level 0 its children get 1 and
                // grandchildren get 2.
                subInfo.level = queueInfo.level + 1
                subInfo.origin = 2
                // The callback may return a different object; only a FolderInfo result is stored
                // under the parent, while the queue keeps walking subInfo itself.
                val dstInfo = call.invoke(subInfo.hashCode4Default, subInfo)
                if (dstInfo is FolderInfo) {
                    queueInfo.childFolderSend[dstInfo.hashCode4Default] = dstInfo
                }
                cache.addLast(Pair(subInfo, it))
            }
        }
        // wait until the loader jobs started above have finished
        while (atomicInteger.get() > 0) {
            logV("createFolderFile \u7b49\u5f85 \u52a0\u8f7d\u7ebf\u7a0b \u5b8c\u6210\u52a0\u8f7d ")
            delay(8)
        }
        markWaitSend(info)
    }


    /**
     * Uses the FolderInfo tree instead: children are read from childFolderSend only after
     * loadFolderRoot4ChildFolder has run for that folder.
     */
    internal suspend fun findFolder4Record(context: Context, info: FolderInfo, call: (Long, TransferData) -> TransferData) {
        val cache = LinkedList<FolderInfo>()
        cache.addLast(info)
        val atomicInteger = AtomicInteger(0)
        while (cache.isNotEmpty()) {
            val queueInfo = cache.pollFirst() ?: continue
            DataHelper.getInstance(context).loadFolderChildMedia(
                context = context,
                counter = atomicInteger,
                folder = queueInfo, call = call,
            )
            DataHelper.getInstance(context).loadFolderRoot4ChildFolder(queueInfo)
            cache.addAll(queueInfo.childFolderSend.values)
        }
        // wait until the loader jobs started above have finished
        while (atomicInteger.get() > 0) {
            logV("findFolder4Record \u7b49\u5f85 \u52a0\u8f7d\u7ebf\u7a0b \u5b8c\u6210\u52a0\u8f7d ")
            delay(8)
        }
        markWaitSend(info)
    }

    /**
     * Recurses only into child folders that were themselves still in initial status, so a folder
     * already moved on keeps its subtree as it is.
     */
    private fun markWaitSend(info: FolderInfo) {
        info.tempSend.values.forEach {
            it.values.forEach { transferData ->
                if (transferData.isInitStatus()) {
                    transferData.setWaitSend()
                }
            }
        }
        info.childFolderSend.values.forEach {
            if (it.isInitStatus()) {
                it.setWaitSend()
                markWaitSend(it)
            }
        }
    }

    /**
     * 遍历当前文件夹下所有的文件（包括子文件夹）
     */
    @SuppressLint("Recycle")
    fun createFolderFile(
        scope: CoroutineScope,
        ctx: Context, root: FolderInfo,
        onGetTransferData: (flag: Long, data: TransferData) -> TransferData
    ): Job {
        folderIds.clear()
        val job = scope.launch {
            // Takes the record walk whenever there is no dir node, so the node walk is only
            // reached with a non-null root.
            if (root.getDirNode() == null || root.isFromRecord()) {
                findFolder4Record(ctx, root, onGetTransferData)
            } else {
                createFolder4Node(ctx, root, onGetTransferData)
            }
        }
        return job
    }

    /**
     * Returns the live set, so a later createFolderFile call clears what the caller holds.
     */
    fun getSet(): HashSet<Long> {
        return folderIds
    }

}
