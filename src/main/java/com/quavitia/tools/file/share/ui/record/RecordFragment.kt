/*
 * Shows the transfer records of one type in a four-column grid, with the type read from the
 * fragment's arguments. updateData shows the wait bar through waiting, loads records on the IO
 * dispatcher, and then verifyData hides the wait bar and shows the empty view when nothing came
 * back. The result goes to a lazily built adapter, and then child RecordFragments reload too. Both
 * helpers call requireView, so loading must only start once the view exists, as onViewCreated
 * does.
 */
package com.quavitia.tools.file.share.ui.record

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

open class RecordFragment : Fragment() {
    /**
     * The type comes from the "type" argument and falls back to 0 when the fragment has no
     * arguments.
     */
    val type: Int by lazy { arguments?.getInt("type") ?: 0 }

    companion object {
        fun createIt(type: Int) = RecordFragment().apply {
            arguments = Bundle()
            arguments?.putInt("type", type)

        }
    }

    /**
     * The adapter's callback reads this property at click time, so a value assigned after the
     * adapter is built still takes effect.
     */
    open var openFolder: (FolderInfo) -> Unit = { }

    /**
     * Built lazily, on first use.
     */
    private val adapterI by lazy {
        // On each selection change, the host RecordActivity refreshes its menu and bottom bar;
        // nothing happens under any other host.
        RecordAdapter { (activity as? RecordActivity)?.updateMenuAndBottom() }.apply {
            isSelectStatus = RecordFragmentSelectStatus(this@RecordFragment)
            openFolder = { this@RecordFragment.openFolder(it) }
        }
    }

    val adapter get() = adapterI
    open fun getSelectData(): List<TransferData> {
        return adapter.getSelectData().toMutableList()
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(
            R.layout.fragment_sub_common_recycler_view,
            container,
            false
        )
    }

    override fun onResume() {
        super.onResume()
        adapter?.notifyDataSetChanged()
        // The flag is cleared before reloading, so a later resume does not load the list again.
        if (adapter.isDealApk) {
            adapter.isDealApk = false
            updateData()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val recyclerView: RecyclerView = requireView().findViewById(R.id.recyclerView)
        // RecordSpanSizeLookup gives image records one of the 4 spans and every other item all 4,
        // so images sit four to a row.
        recyclerView.layoutManager = GridLayoutManager(requireContext(), 4).apply { spanSizeLookup = RecordSpanSizeLookup(adapter) }
        recyclerView.adapter = adapter

        updateData()
    }

    open fun selectAll() {
        adapter.selectAll()
    }

    open fun unselectAll() {
        adapter.unselectAll()
    }

    /**
     * Loading runs in lifecycleScope only while the fragment has an activity; without one the call
     * does nothing.
     */
    open fun updateData() {
        activity?.application?.let { app ->
            lifecycleScope.launchWhenCreated {
                waiting()
                val data: Collection<RecordData> = withContext(Dispatchers.IO) {
                    RecordLoader.loadRecord(app, type)
                }
                    .let { verifyData(it) }
                adapter?.setList(data)

                // childFragmentManager throws once the fragment is detached, so the child refresh
                // stops here.
                if (!isAdded) return@launchWhenCreated

                childFragmentManager.fragments.forEach {
                    if (it is RecordFragment) {
                        it.updateData()
                    }
                }

            }
        }
    }

    /**
     * The data is returned unchanged, and only the views change: for an empty list the empty view
     * shows, otherwise it hides, and the wait bar always hides.
     */
    fun <T> verifyData(data: Collection<T>): Collection<T> {
        requireView().findViewById<FrameLayout>(R.id.fl_wait_bar).visibility = View.GONE
        if (data.isEmpty()) {
            requireView().findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.VISIBLE
        } else {
            requireView().findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.GONE
        }
        return data
    }

    fun waiting() {
        requireView().findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.fl_wait_bar).visibility = View.VISIBLE
    }

    open fun isHasSelectItem(): Boolean = adapter.isHasSelectItem
    open fun isSelectAll(): Boolean = adapter.isSelectAll()
    /**
     * Returns false, so back presses are not handled here unless a subclass overrides this.
     */
    open fun onBackF() = false
}
