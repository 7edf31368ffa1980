/*
 * Shows a root list of folder records and stacks one child folder fragment per opened folder
 * inside the R.id.fragment container, each on the child back stack. Selection queries and select
 * or unselect calls go to the topmost child fragment when one exists, and otherwise to this
 * fragment's own adapter. Back presses from nested children climb to this root, which pops one
 * level and then asks RecordActivity to refresh its menu and bottom bar. showIt and onBackF
 * dereference the view, so they need it to exist.
 */
package com.quavitia.tools.file.share.ui.record

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.util.log.logV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

open class FolderRecordFragment : RecordFragment() {

    companion object {
        fun createIt(): RecordFragment {
            return FolderRecordFragment()
        }
    }


    /**
     * Used when this instance is a nested child: it climbs parents past every
     * FolderChildRecordFragment, so a folder opened at any depth is added to the single root
     * container.
     */
    private var openFolderAction: (FolderInfo) -> Unit = {
        // Walk up past nested child folder fragments to the root folder fragment
        var fragment: Fragment? = this
        while (fragment is FolderChildRecordFragment) {
            fragment = fragment.parentFragment
        }
        if (fragment is FolderRecordFragment) {
            fragment.showIt(it)
        }
    }

    /**
     * Assigning replaces the default handler above, including its walk up to the root.
     */
    override var openFolder: (FolderInfo) -> Unit
        get() = openFolderAction
        set(value) {
            openFolderAction = value
        }

    /**
     * Before the fragment is added, only its own adapter is consulted and the child manager is not
     * touched.
     */
    override fun getSelectData(): List<TransferData> {
        if (!isAdded) {
            return adapter.getSelectData()
        }
        // The last fragment in the list is taken as the visible folder. For example, with folders
        // A then B opened, B's selection is returned.
        val fragments = childFragmentManager.fragments
        return (fragments.lastOrNull() as? RecordFragment)?.getSelectData()
            ?: adapter.getSelectData()
    }

    override fun isHasSelectItem(): Boolean {
        if (!isAdded) {
            return adapter.isHasSelectItem
        }
        val fragments = childFragmentManager.fragments
        return (fragments.lastOrNull() as? RecordFragment)?.isHasSelectItem()
            ?: adapter.isHasSelectItem
    }

    override fun isSelectAll(): Boolean {
        if (!isAdded) {
            return adapter.isSelectAll()
        }
        val fragments = childFragmentManager.fragments
        return (fragments.lastOrNull() as? RecordFragment)?.isSelectAll()
            ?: adapter.isSelectAll()
    }

    override fun onBackF(): Boolean {
        if (!isAdded) {
            return false
        }
        var parentFragment: Fragment? = this
        // A child does not pop itself: it climbs to the outermost child and hands the back press
        // to that child's parent root.
        if (parentFragment is FolderChildRecordFragment) {
            while (true) {
                val ff = parentFragment!!.parentFragment
                if (ff is FolderChildRecordFragment) {
                    parentFragment = ff
                } else {
                    break
                }
            }
            val f = parentFragment!!.parentFragment
            if (f is FolderRecordFragment) {
                return f.onBackF()
            }
            return false
        }
        if (childFragmentManager.fragments.size >= 1) {
            // With one child left, popping it empties the container, so the container is hidden to
            // reveal the root list again.
            if (childFragmentManager.fragments.size == 1) {
                view!!.findViewById<FrameLayout>(R.id.fragment).visibility = View.GONE
            }
            childFragmentManager.popBackStack()
            // popBackStack is asynchronous, so the short delay lets the pop finish before the
            // activity reads the new top fragment.
            lifecycleScope.launchWhenResumed {
                delay(32)
                (activity as? RecordActivity)?.updateMenuAndBottom()
            }
            return true
        }
        return false
    }

    override fun onResume() {
        super.onResume()
        (activity as? RecordActivity)?.updateMenuAndBottom()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Child folders restored after recreation sit in this container, so it shows again.
        if (childFragmentManager.fragments.isNotEmpty()) {
            view.findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
        }
    }

    override fun selectAll() {
        logV("${javaClass.simpleName}, selectAll isAdded = $isAdded ")
        if (!isAdded) {
            return
        }
        val fragments = childFragmentManager.fragments
        // Selection is applied to the top child only; the root's own items change only when no
        // child is open.
        val f = fragments.lastOrNull() as? RecordFragment
        if (f == null) {
            super.selectAll()
        } else {
            f.selectAll()
        }
    }

    fun showIt(it: FolderInfo) {
        view!!.findViewById<FrameLayout>(R.id.fragment).visibility = View.VISIBLE
        // The folder path serves as both the fragment tag and the back stack entry name.
        childFragmentManager.beginTransaction()
            .add(R.id.fragment, FolderChildRecordFragment.newFragment(it) , it.path)
            .addToBackStack(it.path)
            .commit()
    }

    override fun unselectAll() {
        logV("${javaClass.simpleName}, unselectAll isAdded = $isAdded ")
        if (!isAdded) {
            return
        }
        val fragments = childFragmentManager.fragments
        val f = fragments.lastOrNull() as? RecordFragment
        if (f == null) {
            super.unselectAll()
        } else {
            f.unselectAll()
        }
        // Every child adapter and the root adapter are redrawn, so all stacked levels show the
        // cleared state.
        for (i in childFragmentManager.fragments) {
            if (i is RecordFragment) {
                i.adapter.notifyDataSetChanged()
            }
        }
        adapter.notifyDataSetChanged()
    }

    override fun updateData() {
        // Nothing is reloaded when the activity or application is null.
        activity?.application?.apply {
            // Each open child folder refreshes its own list.
            lifecycleScope.launchWhenCreated {
                for (i in childFragmentManager.fragments) {
                    if (i is RecordFragment) {
                        i.updateData()
                    }
                }
            }
            lifecycleScope.launchWhenCreated {
                // The root list is loaded on the IO dispatcher, checked by verifyData, and then
                // set on the main thread.
                waiting()
                adapter.setList(
                    verifyData(withContext(Dispatchers.IO) {
                        RecordLoader.loadRecord(this@apply, 0)
                    })
                )
            }
        }
    }
}
