/*
 * Draws a sticky header over a RecyclerView. The header shows the category node whose section is
 * at the top of the list. setProvider creates one view holder per item type through the matching
 * BaseNodeProvider and caches it. It swaps the visible holder view and rebinds it through
 * updateConvert. initData flattens the node tree into category positions and starts a loop that
 * keeps rebinding the header. initSet must be called to connect the scroll listener, which picks
 * the category and pushes the header up as the next category arrives.
 */
package com.quavitia.tools.file.share.weight

import android.content.Context
import android.util.AttributeSet
import android.util.SparseArray
import android.view.View
import android.widget.FrameLayout
import androidx.lifecycle.LifecycleCoroutineScope
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.chad.library.adapter.base.provider.BaseNodeProvider
import com.chad.library.adapter.base.viewholder.BaseViewHolder
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.helper.px
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordNode
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.CategoryProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.CategoryTypeProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.ExpandProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.Gray4Provider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.RecordProvider
import com.quavitia.tools.file.share.ui.show.adapter.node.provider.RecordTypeProvider
import com.quavitia.tools.file.share.ui.show.fragment.AnimationAction
import com.quavitia.tools.file.share.ui.show.fragment.ContactTypeProvider
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

class TopView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private var currentProvider: BaseNodeProvider? = null
    private var notifyAction: Runnable? = null
    private var expandAction: ((CategoryNode) -> Unit)? = null
    var dealDeleteRecord: ((Record) -> Unit)? = null
    private var currentNode: CategoryNode? = null

    /**
     * Every provider shares this callback, so any animation a provider reports makes the host run
     * notifyAction.
     */
    private val animationAction = object : AnimationAction {
        override fun dealAnimation(show: Boolean, view: SelectIconView?, data: Any?) {
            notifyAction?.run()
        }
    }

    /**
     * Keys are the node item types. setProvider can only show a node whose getItemType() has an
     * entry here; any other type gives null.
     */
    private val itemProviders by lazy {
        SparseArray<BaseNodeProvider>().apply {
            put(0, CategoryProvider(animationAction))
            put(1, ExpandProvider(animationAction))
            put(11, ContactTypeProvider(animationAction))
            put(6, RecordProvider(animationAction, { dealDeleteRecord?.invoke(it) }))
            put(8, CategoryTypeProvider(animationAction))
            put(12, RecordTypeProvider(animationAction))
            put(9, Gray4Provider(animationAction))
        }
    }
    /**
     * Holds the providers that already have a holder in holders, under the same item-type key, so
     * each type builds its view only once.
     */
    private val boundProviders = SparseArray<BaseNodeProvider>()
    private val holders = SparseArray<BaseViewHolder>()
    /**
     * Clicks on these views go to expandAction instead of the provider.
     */
    private val expandIds = mutableListOf(
        R.id.cl_expand_title_sm,
        R.id.cl_record_user_info_,
        R.id.cl_category_type_sm_
    )
    private val createTime = System.currentTimeMillis()

    /**
     * Handles a click on a view in the header, for the node now shown. It does nothing until
     * setProvider has bound a holder and provider for that node's type.
     */
    private fun onChildClick(view: View) {
        val node = currentNode ?: return
        val holder = holders[node.getItemType()] ?: return
        val provider = boundProviders[node.getItemType()] ?: return
        if (expandIds.contains(view.id)) {
            expandAction?.invoke(node)
            debugLog("updateConvert for expand")
            // Makes the refresh loop in initData skip its extra 200 ms wait on the next 10 passes.
            update += 10
            updateConvert()
        } else if (view.id == R.id.iv_record_delete_sub) {
            // Only a RecordNode can be deleted here; for other nodes the click does nothing.
            dealDeleteRecord?.invoke((node as? RecordNode)?.record ?: return)
        } else {
            // Passes 0 as the position, then rebinds so the header shows any state the provider
            // changed.
            provider.onChildClick(holder, view, node, 0)
            debugLog("updateConvert for pClick")
            updateConvert()
        }
    }

    private fun debugLog(s: String) {}

    /**
     * Rebinds the cached holder to the current node and returns its view, or null if no node or
     * holder is bound yet.
     */
    fun updateConvert(): View? {
        val node = currentNode ?: return null
        val holder = holders[node.getItemType()] ?: return null
        val provider = boundProviders[node.getItemType()] ?: return null
        debugLog("updateConvert ${node.title} ${node.getCount()} $holder")
        provider.convert(holder, node)
        return holder.itemView
    }

    var job: Job? = null

    /**
     * Any earlier refresh loop is cancelled first, so only one loop rebinds the header at a time.
     */
    fun initData(list: Collection<BaseNode>, scope: LifecycleCoroutineScope) {
        //init update action
        job?.cancel()
        job = scope.launchWhenResumed {
            while (isActive) {
                updateConvert()
                delay(64L)
                // A pass takes about 64 ms while update is above zero and about 264 ms once it
                // reaches zero. The starting value of 10 gives about 640 ms of fast refresh.
                if (update > 0) {
                    update -= 1
                } else {
                    delay(200L)
                }
            }
        }
        // Positions are rebuilt from scratch so entries from an earlier list cannot remain.
        categoryPositions.clear()
        nodesByPosition.clear()

        if (list.isNotEmpty()) {
            val n = list.first()
            if (n is CategoryNode) {
                setProvider(n)
                debugLog("updateConvert for initData")
                updateConvert()
            }
        }
        // records the flattened position of every category node, children included
        fun fillData(col: Collection<BaseNode>, index: Int): Int {
            // Numbers nodes in pre-order, each parent before its children, and recurses into every
            // childNode. For example, [C0 with children A and B, C1] gives C0=0, A=1, B=2, C1=3,
            // so categoryPositions holds 0 and 3.
            var pos = index
            col.forEach {
                if (it is CategoryNode) {
                    categoryPositions.add(pos)
                    nodesByPosition.put(pos, it)
                }
                pos++
                it.childNode?.let { ch ->
                    val f = fillData(ch, pos)
                    pos = f
                }
            }
            return pos
        }
        fillData(list, 0)
    }

    private val categoryPositions = mutableListOf<Int>()
    private val nodesByPosition = SparseArray<BaseNode>()

    fun initSet(notify: Runnable, expandAction: (CategoryNode) -> Unit, rv: RecyclerView) {
        this.notifyAction = notify
        this.expandAction = expandAction
        rv.addOnScrollListener(object : RecyclerView.OnScrollListener() {
            // Returns the position0-th child that covers a probe height. The probe starts at 0,
            // the top of the list. After a match it moves to mm below that child's bottom, so 1
            // finds the child just below the topmost one.
            fun findStickyChild(
                view: RecyclerView,
                position0: Int
            ): View? {
                var position = 0
                var y = 0f
                for (x in 0 until view.childCount) {
                    val child = view.getChildAt(x)
                    if (child.top + view.translationY <= y && y <= child.bottom + view.translationY) {
                        if (position == position0) {
                            return child
                        } else {
                            position++
                            y = mm + child.bottom + view.translationY
                        }
                    }
                }
                return null
            }

            // The topmost child's Int tag is mapped to the nearest category at or before it; tag 2
            // picks category 0 in the example above. If no such category exists, the whole method
            // returns. If the next child is a category whose top is above the header's height, the
            // header moves up by the difference: top 30 with height 50 gives translationY -20.
            // Otherwise it stays at 0.
            override fun onScrolled(rv: RecyclerView, dx: Int, dy: Int) {
                //get current title
                var child = findStickyChild(rv, 0) ?: return
                ((child.tag as? Int)?.let { position ->
                    (categoryPositions.lastOrNull { it <= position } ?: return).let {
                        nodesByPosition[it]
                    }
                } as? CategoryNode)?.let {
                    setProvider(it)
                }
                //push the header up while the next category reaches it
                child = findStickyChild(rv, 1) ?: return
                (child.tag as? Int)?.let { position ->
                    translationY = if (!categoryPositions.contains(position)) {
                        0f
                    } else if (child.top < measuredHeight) {
                        (child.top - measuredHeight).toFloat()
                    } else
                        0f
                }
            }
        })
    }

    /**
     * Gap in pixels used to reach past the topmost child when probing for the next one.
     */
    val mm by lazy {
        px(4f)
    }

    fun setProvider(newN: CategoryNode): View? {
        // The same node returns the existing view without rebinding.
        if (currentNode == newN) {
            return holders[newN.getItemType()]?.itemView
        }
        currentNode = newN
        var provider = boundProviders[newN.getItemType()]
        // First use of this item type: the holder is built and made the only child view, and its
        // click views are wired to onChildClick.
        if (provider == null) {
            val p = itemProviders[newN.getItemType()] ?: return null
            provider = p
            val holder = provider.onCreateViewHolder(this@TopView, newN.getItemType())
            holders.put(newN.getItemType(), holder)
            removeAllViews()
            addView(holder.itemView)
            //click listener need bind
            provider.getChildClickViewIds().forEach { vid ->
                val v = holder.itemView.findViewById<View>(vid) ?: return@forEach
                // Views that are not clickable are made clickable, so their click listener can
                // fire.
                if (!v.isClickable) {
                    v.isClickable = true
                }
                v.setOnClickListener {
                    onChildClick(it)
                }
            }
            boundProviders.put(newN.getItemType(), provider)
            currentProvider = provider
            invalidate()
        }
        debugLog("updateConvert $provider $currentProvider")
        // The holder is already cached, but another type is showing, so its view replaces the
        // current child. The holder is looked up by the provider's itemViewType.
        if (provider != currentProvider && provider != null) {
            currentProvider = provider
            val holder = holders.get(provider.itemViewType) ?: return null
            removeAllViews()
            addView(holder.itemView)
            invalidate()
        }
        debugLog("updateConvert for setProvider")
        // Every path that gets this far ends by binding the new node into the holder.
        return updateConvert()
    }

    /**
     * Counts refresh-loop passes left at the fast pace. onChildClick adds to it, and the loop
     * lowers it by one per pass.
     */
    var update = 10
}
