/*
 * Shows a tree of BaseNode items through node providers. It picks a view type for each node and
 * sizes each item's grid cell by that type. It also keeps a map from each node to its depth-first
 * position. Whenever new data arrives through setList or either setDiffNewData, the map is cleared
 * and rebuilt before the base adapter handles the list. getMapId exposes that live map.
 */
package com.quavitia.tools.file.share.ui.show.adapter.node

import androidx.recyclerview.widget.DiffUtil
import com.chad.library.adapter.base.BaseNodeAdapter
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.CategoryProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.CategoryTypeProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.DefaultProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.ExpandProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.Gray4Provider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.ImageProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.InstalledApkProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.LoadingProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.RecordProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.RecordTypeProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.VideoProvider
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.ui.show.fragment.ContactProvider
import com.quavitia.tools.file.share.ui.show.fragment.ContactTypeProvider

class NodeAdapter(
    animationAction: AnimationAction,
    dealDeleteRecord: (Record) -> Unit
) : BaseNodeAdapter() {

    /**
     * Keyed by node equality, so two equal nodes share one entry, and the later depth-first index
     * wins.
     */
    private val nodeIdMap: HashMap<BaseNode, Int>

    companion object {
        // The grid is measured in 20 spans, which lets some items take a fraction of a row.
        const val SPAN_COUNT: Int = 20
    }

    init {
        // These providers always take a full row, whatever the span lookup returns.
        addFullSpanNodeProvider(CategoryProvider(animationAction))
        addFullSpanNodeProvider(ExpandProvider(animationAction))
        addFullSpanNodeProvider(RecordProvider(animationAction, dealDeleteRecord))

        addFullSpanNodeProvider(CategoryTypeProvider(animationAction))
        addFullSpanNodeProvider(RecordTypeProvider(animationAction))

        addNodeProvider(VideoProvider(animationAction))
        addNodeProvider(ContactProvider(animationAction))
        addNodeProvider(ContactTypeProvider(animationAction))
        addNodeProvider(ImageProvider(animationAction))
        addNodeProvider(DefaultProvider(animationAction))
        addNodeProvider(InstalledApkProvider(animationAction))
        addNodeProvider(LoadingProvider(animationAction))
        addNodeProvider(Gray4Provider(animationAction))
        // Image and installed-APK items get 20 / 4 = 5 spans, so four of them fit in one row.
        // Every other type takes all 20 spans.
        setGridSpanSizeLookup { _, viewType, position ->
            when (viewType) {
                NodeLoader.ITEM_IMAGE_NODE, NodeLoader.ITEM_INSTALL_APK_NODE -> SPAN_COUNT / 4
                else -> SPAN_COUNT
            }
        }

        nodeIdMap = HashMap()
    }

    // Assigns each node a sequential index in depth-first order.
    private fun fillNodeIds(list: Collection<BaseNode>, index: Int): Int {
        // Example: the list [A with children B and C, D] starting at 0 gives A=0, B=1, C=2, D=3
        // and returns 4.
        var currentIndex = index
        list.forEach { node ->
            nodeIdMap[node] = currentIndex
            currentIndex += 1
            // Children are numbered right after their parent and before the parent's next sibling.
            node.childNode?.let {
                currentIndex = fillNodeIds(it, currentIndex)
            }
        }
        return currentIndex
    }

    private fun fillNodeIdsFlat(list: List<BaseNode>, index: Int): Int {
        var currentIndex = index
        list.forEach { node ->
            nodeIdMap[node] = index
            node.childNode?.let {
                currentIndex = fillNodeIdsFlat(it, currentIndex)
            }
        }
        return currentIndex
    }

    public override fun getItemType(data: List<BaseNode>, position: Int): Int {
        val node = data[position]
        // Nodes that implement NodeAction supply their own type. Any other node gets one fixed
        // type.
        return if (node is NodeAction) {
            node.getItemType()
        } else {
            268436821
        }
    }

    /**
     * Returns the adapter's own map rather than a copy, so it changes whenever new data is set.
     */
    fun getMapId() = nodeIdMap

    override fun setDiffNewData(list: MutableList<BaseNode>?, commitCallback: Runnable?) {
        // For a null list the map is not cleared and keeps its previous entries.
        list?.let {
            nodeIdMap.clear()
            fillNodeIds(list, 0)
        }
        // The map is rebuilt before the super call, so the ids already match the new list when the
        // base adapter processes it.
        super.setDiffNewData(list, commitCallback)
    }

    override fun setList(list: Collection<BaseNode>?) {
        list?.let {
            nodeIdMap.clear()
            // The indices are computed from a copy of the list, not from the collection passed in.
            fillNodeIds(list.toMutableList(), 0)
        }
        super.setList(list)
    }

    override fun setDiffNewData(diffResult: DiffUtil.DiffResult, list: MutableList<BaseNode>) {
        // This overload always receives a list, so the map is rebuilt unconditionally.
        nodeIdMap.clear()
        fillNodeIds(list, 0)
        super.setDiffNewData(diffResult, list)
    }
}
