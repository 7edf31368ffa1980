/*
 * Builds an in-memory folder tree in which each node keeps its children in a concurrent map keyed
 * by name, byte and file totals, the newest modify time, and per-media-type sets of integer ids.
 * addSize and setLastModify recurse from a node up through every parent, so an ancestor's totals
 * cover its whole subtree. Ids are added, removed and joined into comma-separated strings through
 * sorted sets created on first use. A registered Runnable fires from notifyIt only after
 * setNotifyUI has set both flags, and not again until isNotifying is set back to false and
 * verifyNotify runs.
 */
package com.quavitia.tools.folder

import java.util.LinkedList
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.sync.Mutex

/**
 * Node of a folder tree; Root has no parent. Sizes, counts and modify times flow
 * from a node up to every ancestor.
 */
class FolderNode(val folderName: String) {
    /**
     * Set by the parent's putIfAbsent; stays null for the node from createDefault.
     */
    var parent: FolderNode? = null
    private val childMap: ConcurrentHashMap<String, FolderNode> = ConcurrentHashMap()
    /**
     * Grows by one on each addSize call on this node or any descendant, because addSize recurses
     * upward.
     */
    var allFiles: Int = 0
    var currentFiles: Int = 0
    var size: Long = 0
    var lastModified: Long = 0

    /**
     * Null until setNotifyUI registers a Runnable, and while it is null verifyNotify does nothing.
     */
    @Volatile
    var isNotifying: Boolean? = null
    private var pendingNotify: Boolean? = null
    private var notifyRunnable: Runnable? = null

    @Volatile
    private var videoIds: ConcurrentSkipListSet<Int>? = null
    @Volatile
    private var imageIds: ConcurrentSkipListSet<Int>? = null
    @Volatile
    private var audioIds: ConcurrentSkipListSet<Int>? = null
    @Volatile
    private var otherIds: ConcurrentSkipListSet<Int>? = null
    @Volatile
    private var apkIds: ConcurrentSkipListSet<Int>? = null

    // Id sets are created lazily with double-checked locking
    private fun apkIdSet(): ConcurrentSkipListSet<Int> {
        // The lock-free read returns an existing set at once; the re-check inside synchronized
        // stops two threads from each creating a set and losing ids added to the discarded one.
        apkIds?.let { return it }
        return synchronized(this) {
            apkIds ?: ConcurrentSkipListSet<Int>().also { apkIds = it }
        }
    }

    private fun audioIdSet(): ConcurrentSkipListSet<Int> {
        audioIds?.let { return it }
        return synchronized(this) {
            audioIds ?: ConcurrentSkipListSet<Int>().also { audioIds = it }
        }
    }

    private fun imageIdSet(): ConcurrentSkipListSet<Int> {
        imageIds?.let { return it }
        return synchronized(this) {
            imageIds ?: ConcurrentSkipListSet<Int>().also { imageIds = it }
        }
    }

    private fun otherIdSet(): ConcurrentSkipListSet<Int> {
        otherIds?.let { return it }
        return synchronized(this) {
            otherIds ?: ConcurrentSkipListSet<Int>().also { otherIds = it }
        }
    }

    private fun videoIdSet(): ConcurrentSkipListSet<Int> {
        videoIds?.let { return it }
        return synchronized(this) {
            videoIds ?: ConcurrentSkipListSet<Int>().also { videoIds = it }
        }
    }

    /**
     * For example, addSize(100) on Root/a/b adds 100 bytes and one file to b, a and Root; because
     * notifyIt follows the recursive call, Root notifies first and this node last.
     */
    fun addSize(l: Long) {
        size += l
        allFiles++
        parent?.addSize(l)
        notifyIt()
    }

    fun deleteApkAtId(i: Int) {
        apkIdSet().remove(i)
    }

    fun deleteAudioAtId(i: Int) {
        audioIdSet().remove(i)
    }

    fun deleteImageAtId(i: Int) {
        imageIdSet().remove(i)
    }

    fun deleteOtherAtId(i: Int) {
        otherIdSet().remove(i)
    }

    fun deleteVideoAtId(i: Int) {
        videoIdSet().remove(i)
    }

    /**
     * Returns null when no direct child has that name.
     */
    fun getChild4Name(folderName: String): FolderNode? {
        return childMap[folderName]
    }

    val childList4Map: Collection<FolderNode>
        get() {
            // A live view of the concurrent map, so children added later show up in it.
            return childMap.values
        }

    val currentFolderFiles: Int
        get() {
            // Counts only direct subfolders plus currentFiles, not deeper descendants.
            return childMap.size + currentFiles
        }

    val nowPath: String
        get() {
            // Root adds nothing, so node b under Root/a gives "/a/b".
            return if (folderName == "Root") {
                ""
            } else {
                "${parent?.nowPath}/$folderName"
            }
        }

    fun getNowPath2(): String {
        // Same walk with trailing slashes: node b under Root/a gives "a/b/".
        return if (folderName == "Root") {
            ""
        } else {
            "${parent?.getNowPath2()}$folderName/"
        }
    }

    /**
     * Prepends while walking up, so the list runs from the top down; Root/storage/emulated/0 gives
     * [Root, 0].
     */
    fun getParentL(r: LinkedList<FolderNode> = LinkedList()): LinkedList<FolderNode> {
        if (folderName != "storage" && folderName != "emulated") {
            r.addFirst(this)
        }
        parent?.getParentL(r)
        return r
    }

    fun insertApkAtId(i: Int) {
        apkIdSet().add(i)
    }

    fun insertAudioAtId(i: Int) {
        audioIdSet().add(i)
    }

    fun insertImageAtId(i: Int) {
        imageIdSet().add(i)
    }

    fun insertOtherAtId(i: Int) {
        otherIdSet().add(i)
    }

    fun insertVideoAtId(i: Int) {
        videoIdSet().add(i)
    }

    fun notifyIt() {
        // The flag is kept even with no Runnable registered, but setNotifyUI later resets it to
        // false, so those earlier requests never fire.
        pendingNotify = true
        verifyNotify()
    }

    /**
     * A null from putIfAbsent means this call stored the new node, so the loop runs again. The
     * second putIfAbsent then returns the stored node, and only that pass sets parent.
     */
    fun putIfAbsent(folderName: String): FolderNode {
        // Reading first avoids creating a throwaway node when the child already exists.
        var node = childMap[folderName]
        while (node == null) {
            node = childMap.putIfAbsent(folderName, FolderNode(folderName))
            if (node == null) continue
            node.parent = this
        }
        return node
    }

    fun queryApkAtId(): String {
        var ids = ""
        // Ascending set order means ids {7, 3, 12} give "3,7,12"; an empty set gives "", and the
        // call creates the set if it is missing.
        for (id in apkIdSet()) {
            if (ids.isEmpty()) {
                ids = id.toString()
                continue
            }
            ids = "$ids,$id"
        }
        return ids
    }

    fun queryAudioAtId(): String {
        var ids = ""
        for (id in audioIdSet()) {
            if (ids.isEmpty()) {
                ids = id.toString()
                continue
            }
            ids = "$ids,$id"
        }
        return ids
    }

    fun queryImageAtId(): String {
        var ids = ""
        for (id in imageIdSet()) {
            if (ids.isEmpty()) {
                ids = id.toString()
                continue
            }
            ids = "$ids,$id"
        }
        return ids
    }

    fun queryOtherAtId(): String {
        var ids = ""
        for (id in otherIdSet()) {
            if (ids.isEmpty()) {
                ids = id.toString()
                continue
            }
            ids = "$ids,$id"
        }
        return ids
    }

    fun queryVideoAtId(): String {
        var ids = ""
        for (id in videoIdSet()) {
            if (ids.isEmpty()) {
                ids = id.toString()
                continue
            }
            ids = "$ids,$id"
        }
        return ids
    }

    fun setLastModify(l: Long) {
        // Each ancestor takes its own maximum with l, so every node ends up with the newest time
        // in its subtree.
        lastModified = Math.max(l, lastModified)
        parent?.setLastModify(l)
    }

    fun setNotifyUI(j: Runnable?) {
        // Passing null only drops the Runnable and leaves the flags as they are; verifyNotify then
        // stops at its first check.
        notifyRunnable = j
        if (j != null) {
            isNotifying = false
            pendingNotify = false
        }
    }

    fun verifyNotify() {
        val runnable = notifyRunnable ?: return
        val pending = pendingNotify ?: return
        val notifying = isNotifying ?: return
        if (pending && !notifying) {
            // Clearing before run means a notifyIt during the run is kept as pending, but it waits
            // because isNotifying is now true.
            pendingNotify = false
            isNotifying = true
            runnable.run()
        }
    }

    fun deleteIt() {}

    fun removeChild(nodeName: String) {}

    fun renameTo() {}

    companion object {
        /**
         * Shared by every node; nothing in this class locks these mutexes.
         */
        private val videoLockMutex = Mutex()
        private val audioLockMutex = Mutex()
        private val imageLockMutex = Mutex()
        private val apkLockMutex = Mutex()
        private val otherLockMutex = Mutex()
        val videoLock: Mutex get() = videoLockMutex
        val audioLock: Mutex get() = audioLockMutex
        val imageLock: Mutex get() = imageLockMutex
        val apkLock: Mutex get() = apkLockMutex
        val otherLock: Mutex get() = otherLockMutex
        fun createDefault(): FolderNode{
            // nowPath and getNowPath2 stop at a node named "Root".
            return FolderNode("Root")
        }
    }
}
