/*
 * Shows a tree of nodes in a grid RecyclerView through NodeAdapter, with a TopView header that
 * mirrors the same data and can jump to a node. New lists arrive through the adapterDataS observer
 * and wait in lastData until the fragment is resumed; applyPendingData then moves them into the
 * adapter and the header. Selection changes from the nearest LocalFragment mark the UI as stale,
 * re-run isSelect on background threads and refresh once resumed. Deleting a record asks for
 * confirmation first, then removes it through DataHelper on the IO dispatcher.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.DiffUtil
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.entity.node.BaseNode
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.ui.show.adapter.node.NodeAdapter
import com.quavitia.tools.file.share.ui.show.adapter.node.node.CategoryTypeNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.ExpandNode
import com.quavitia.tools.file.share.ui.show.adapter.node.node.NodeAction
import com.quavitia.tools.file.share.ui.show.adapter.node.node.RecordNode
import com.quavitia.tools.file.share.ui.show.fragment.BaseLocalFragment
import com.quavitia.tools.file.share.ui.show.fragment.LocalFragment
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.SelectIconView
import com.quavitia.tools.file.share.weight.TopView
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

open class NodeSubFragment : BaseLocalFragment() {
    /**
     * Runs only from onViewCreated, and only when a LocalFragment is found in the parent chain.
     */
    open fun initialLoad() {
        lazyLoad()
    }

    override fun getLayoutId(): Int = R.layout.fragment_sub_common_recycler_view
    /**
     * Shared by NodeAdapter and TopView. Inside the nested lambdas, it still refers to the Record
     * passed in, so that is the record deleted and logged.
     */
    private val dealDeleteRecord: (Record) -> Unit = {
        lifecycleScope.launchWhenCreated {
            activity?.let { hostActivity ->
                AlertDialog.Builder(hostActivity).setTitle(R.string.fenvaro_show_tags_dlg_btn_history)
                    .setMessage(R.string.fenvaro_delete_confirm_dialog_content)
                    .setPositiveButton(android.R.string.ok) { di, _ ->
                        di?.dismiss()
                        lifecycleScope.launchWhenCreated {
                            launch(kotlinx.coroutines.Dispatchers.IO) {
                                // Uses the application context; if the fragment has lost its
                                // activity by now, nothing is deleted.
                                activity?.applicationContext?.let { ctx ->
                                    DataHelper.getInstance(ctx).deleteRecord(it)
                                    logV("Helper.getInstance(ctx).deleteRec ${it.recordId}")
                                }
                            }
                        }
                    }.setNegativeButton(android.R.string.cancel) { di, _ ->
                        di?.dismiss()
                    }.show()
            }
        }
    }
    /**
     * The first access wires the RecyclerView, so it must happen after the view exists, since
     * requireView throws otherwise. The grid has 20 spans.
     */
    val nodeAdapter by lazy {
        NodeAdapter(this, dealDeleteRecord).also {
            requireView().findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
                GridLayoutManager(context, 20)
            requireView().findViewById<RecyclerView>(R.id.recyclerView).adapter = it
        }
    }


    /**
     * Written on the main thread by the observer and applyPendingData, and read on
     * Dispatchers.Default by dealFolder.
     */
    @Volatile
    var lastData: Collection<BaseNode>? = null
    val adapterDataS by lazy {
        Observer<Collection<BaseNode>?> {

            logVTime("adapterDataS isResumed = $isResumed , isAdded = $isAdded。 ")
            // Null becomes an empty list, so that applyPendingData shows the empty state instead
            // of treating it as nothing pending. While paused, the list waits for onResume.
            lastData = it ?: ArrayList()
            if (isResumed) {
                applyPendingData()
            }
        }
    }

    /**
     * Calls isSelect on each NodeAction, first in the adapter list and then in any pending list,
     * and ignores the results. Each item is skipped once the coroutine is cancelled or the
     * fragment is detached. Exceptions are printed rather than thrown.
     */
    private fun dealFolder(data: Collection<BaseNode>) {
        lifecycleScope.launchWhenStarted {
            launch(Dispatchers.Default) {
                try {
                    data.forEach {
                        if (isActive && isAdded) {
                            (it as? NodeAction)?.isSelect()
                        }
                    }
                    lastData?.forEach {
                        if (isActive && isAdded) {
                            (it as? NodeAction)?.isSelect()
                        }
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }


    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        waitBar = view.findViewById(R.id.fl_wait_bar)
        emptyView = view.findViewById(R.id.fl_empty_sm)
        requireView().findViewById<TopView>(R.id.top_top_sub_)
            .initSet(::runDealAnimation, { n ->
                if (n is ExpandNode || n is RecordNode || (n is CategoryTypeNode && n.canClick)) {
                    nodeAdapter.data.indexOf(n).takeIf { t -> t >= 0 }?.let {
                        nodeAdapter.expandOrCollapse(it, false)
                        requireView().findViewById<RecyclerView>(R.id.recyclerView).scrollToPosition(it)
                    }
                }
            }, requireView().findViewById(R.id.recyclerView))
        requireView().findViewById<TopView>(R.id.top_top_sub_).dealDeleteRecord = dealDeleteRecord

        // Register the selection listener on the nearest LocalFragment ancestor only
        var f: Fragment? = this
        while (f != null) {
            (f as? LocalFragment)?.let {
                it.setLocalFragmentSelectListener {
                    logVTime("LocalFragmentSelectListener")
                    // Sets the flag only when there is something to show; updateUI itself
                    // refreshes only while resumed.
                    if (lastData != null || nodeAdapter.data.isNotEmpty()) {
                        pendingUpdateUI = true
                    }
                    dealFolder(nodeAdapter.data)
                    updateUI()

                }
                initialLoad()
                // Returning here stops the walk at the first match, so the listener and
                // initialLoad are set up at most once for each view.
                return
            }
            f = f.parentFragment
        }
    }
    private var pendingUpdateUI = false
    private lateinit var waitBar: View
    private lateinit var emptyView: View
    /**
     * Shares its name with updateUI(); it only reads and writes the stale flag.
     */
    var updateUI: Boolean
        get() {
            return pendingUpdateUI
        }
        set(value) {
            pendingUpdateUI = value
        }

    override fun onResume() {
        super.onResume()
        // Pending data wins, because setList redraws everything; a plain refresh runs only when
        // there was none.
        if (applyPendingData().not()) {
            updateUI()
        }
    }

    /**
     * Returns false when nothing is pending. It clears lastData and the stale flag before
     * applying, so each list is used once. For example, a null emitted while paused becomes an
     * empty list, and on resume the empty view is shown and TopView gets an empty list.
     */
    private fun applyPendingData(): Boolean {
        val data = lastData ?: return false
        logVTime("setDataEmm")

        lastData = null
        pendingUpdateUI = false

        if (data.isEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.VISIBLE
            requireView().findViewById<TopView>(R.id.top_top_sub_)
                .initData(ArrayList<BaseNode>(), lifecycleScope)
        } else {
            requireView().findViewById<TopView>(R.id.top_top_sub_)
                .initData(data.toMutableList(), lifecycleScope)

            requireView().findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.GONE
        }

        nodeAdapter.setList(data)
        setProgressBar(false)
        return true
    }

    /**
     * Both branches hide waitBar; true also hides the empty view. Before onViewCreated, the
     * lateinit views throw, and the exception is caught and logged here.
     */
    fun setProgressBar(b: Boolean) {
        try {
            if (b) {
                waitBar.visibility = View.GONE
                emptyView.visibility = View.GONE
            } else {
                waitBar.visibility = View.GONE

            }
        } catch (e: Exception) {
            logV("保证在 onViewCreated 之后调用，${e.message}")
        }
    }

    /**
     * Has no guard, so it throws if called before onViewCreated.
     */
    fun showLoading() {
        waitBar.visibility = View.VISIBLE
    }

    override fun dealAnimation(b: Boolean, view: SelectIconView?, obj: Any?) {
        super.dealAnimation(b, view, obj)
        // Keeps the header's rendering in step after the base class handles the animation.
        requireView().findViewById<TopView>(R.id.top_top_sub_).updateConvert()

    }

    /**
     * Adapts dealAnimation to the zero-argument callback that TopView.initSet takes.
     */
    private fun runDealAnimation() {
        dealAnimation(false, null, null)
    }

    fun updateUI() {
        // Needs both the resumed state and the stale flag. The flag is cleared first, so repeated
        // calls redraw only once per change.
        if (isResumed && pendingUpdateUI) {
            logVTime("updateUI")
            pendingUpdateUI = false
            nodeAdapter.notifyDataSetChanged()
            requireView().findViewById<TopView>(R.id.top_top_sub_).updateConvert()
            setProgressBar(false)
        }

        lifecycleScope.launchWhenResumed {


        }


    }

    /**
     * Delegates matching to NodeAction; a pair where either item is not a NodeAction never counts
     * as the same item.
     */
    class DiffCall : DiffUtil.ItemCallback<BaseNode>() {

        @SuppressLint("DiffUtilEquals")
        override fun areContentsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
            return if (oldItem is NodeAction && newItem is NodeAction) {
                oldItem.isContentSame(newItem)
            } else false
        }

        override fun areItemsTheSame(oldItem: BaseNode, newItem: BaseNode): Boolean {
            return if (oldItem is NodeAction && newItem is NodeAction) {
                oldItem.isSame(newItem)
            } else false
        }

        override fun getChangePayload(oldItem: BaseNode, newItem: BaseNode): Any? {
            // DiffUtil's default returns null, so changed items get a full rebind.
            return super.getChangePayload(oldItem, newItem)
        }
    }


}
