/*
 * Tracks which leaf hashes are selected across a forest of Tree objects and derives whether each
 * tree is fully selected. addTree indexes trees recursively, storing each tree by hash, a leaf
 * count per tree and parent links from every child tree and leaf hash back to its container.
 * Toggling a hash adds or subtracts one along every ancestor chain, so a tree counts as selected
 * when its sum equals its count. Trees must be added before hashes under them are toggled or
 * removed, since counts and parent links come only from indexing.
 */
package com.quavitia.tools.file.share.data.room

import com.quavitia.tools.file.share.helper.buildDebug
import java.util.LinkedList

/** 负责 选择等值 存储
 * */
class Tem {

    /**
     * Per tree hash, how many selected leaves lie beneath it; set to zero on indexing and by
     * clearSelect.
     */
    private val selectSums = LinkedHashMap<Long, Int>()
    private val selectedHashes = LinkedHashSet<Long>()

    private val treesByHash = LinkedHashMap<Long, Tree>()
    /**
     * Child hash to every tree that directly contains it; a hash in several trees has several
     * entries.
     */
    private val parentsByHash = LinkedHashMap<Long, MutableList<Long>>()

    private fun indexTree(tree: Tree) {
        treesByHash[tree.hash] = tree
        selectSums[tree.hash] = 0
        tree.list?.forEach {
            indexTree(it)
            parentsByHash.getOrPut(it.hash) { ArrayList() }.add(tree.hash)
            // Counts build bottom-up: child trees of 2 and 3 leaves plus 1 own node give count 6.
            tree.count += it.count
        }
        tree.count += tree.node?.size ?: 0
        tree.node?.forEach {

            parentsByHash.getOrPut(it) { ArrayList() }.add(tree.hash)
        }
    }

    @Throws(Exception::class)
    private fun throwIfDebug(s: String) {
        if (buildDebug()) {
            throw Exception(s)
        }
    }

    /** 更改文件 hash 记录 引用。
     *  @param itemHash 可以是 文件 hash  也可以 是 node 树的 hash  。。。 */
    fun actionChange(itemHash: Long, toSelect: Boolean = !isSelect(itemHash)) {

        if (toSelect) {
            selectedHashes.add(itemHash)
        } else {
            selectedHashes.remove(itemHash)
        }
        val factor = if (toSelect) 1 else -1
        val queue = LinkedList<Long>().apply {
            // A hash with no recorded parent only changes the selected set; the early return skips
            // the walk.
            addAll(parentsByHash[itemHash] ?: return)
        }
        while (queue.isNotEmpty()) {
            val h = queue.poll() ?: continue
            // An ancestor reached by two paths is bumped twice, matching its count built from both
            // children.
            selectSums[h] = (selectSums[h] ?: 0) + factor
            parentsByHash[h]?.let {
                queue.addAll(it)
            }
        }
    }

    fun addTree(vararg trees: Tree) {
        trees.forEach {
            indexTree(it)
        }
    }

    /** 清空选择。 */
    fun clearSelect() {
        selectedHashes.clear()
        selectSums.keys.forEach {
            selectSums[it] = 0
        }
    }

    fun isSelect(itemHash: Long): Boolean {
        return itemHash in selectedHashes
    }

    fun removeNode(itemHash: Long) {
        val selected = selectedHashes.remove(itemHash)
        val linkedList = LinkedList(parentsByHash.remove(itemHash) ?: arrayListOf())
        while (linkedList.isNotEmpty()) {
            val h = linkedList.poll() ?: continue
            if (selected) {
                // Only a selected leaf lowers ancestor sums, keeping sums in step with counts.
                selectSums[h] = (selectSums[h] ?: 1) - 1
            }
            val tree = treesByHash[h] ?: continue
            tree.node?.remove(itemHash)
            // A tree with count 2 drops to 1 and is kept; at 0 it is dropped, and its parents are
            // still walked either way.
            if (--tree.count <= 0) {
                treesByHash.remove(h)
                selectSums.remove(h)
                parentsByHash.remove(h)?.let {
                    linkedList.addAll(it)
                }
            } else {
                parentsByHash[h]?.let {
                    linkedList.addAll(it)
                }
            }
        }
    }


    fun removeTree(ts: Tree) {
        val linkedList: LinkedList<Tree> = LinkedList()
        linkedList.add(ts)
        while (linkedList.isNotEmpty()) {
            linkedList.poll()?.let { t ->
                selectSums.remove(t.hash)
                treesByHash.remove(t.hash)
                parentsByHash.remove(t.hash)
                t.node?.forEach {
                    parentsByHash[it]?.apply {
                        remove(t.hash)
                        // A leaf left without any containing tree is also deselected.
                        if (isEmpty()) {
                            parentsByHash.remove(it)
                            selectedHashes.remove(it)
                        }
                    }
                }
                t.list?.let { linkedList.addAll(it) }
            }
        }
    }

    fun removeTree(treeHash: Long) {
        treesByHash[treeHash]?.let { removeTree(it) }
    }

    /** Tree 是否选中 。 */
    @Throws(Exception::class)
    fun isSelect(tree: Tree): Boolean {
        val t = treesByHash[tree.hash]
        val s = selectSums[tree.hash]
        return if (t != null && s != null) {
            // True only when every leaf beneath is selected.
            t.count == s
        } else {
            throwIfDebug("$tree , ${tree.hash} . treeSum or treeSelectSum d'not has")
            false
        }
    }

    /** Tree 更改。 */
    @Throws(Exception::class)
    fun actionChange(tree: Tree) {
        // Direction is decided once from the root tree, so a partly selected tree becomes fully
        // selected and a fully selected one fully cleared.
        val toSelect = !isSelect(tree)
        val linkedList: LinkedList<Tree> = LinkedList()
        linkedList.add(tree)
        while (linkedList.isNotEmpty()) {
            linkedList.poll()?.let { t ->
                t.node?.forEach {
                    // Only leaves whose state differs are toggled, so no ancestor sum is changed
                    // twice for one leaf.
                    if (isSelect(it) != toSelect) actionChange(it, toSelect)
                }
                t.list?.let { linkedList.addAll(it) }
            }
        }
    }

}
