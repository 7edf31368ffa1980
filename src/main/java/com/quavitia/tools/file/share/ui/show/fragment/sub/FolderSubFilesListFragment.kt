/*
 * Shows one folder's entries in a list and lets the user open subfolders or toggle files and
 * folders in the shared SelectHelper selection. On view creation it resolves the folder from the
 * arguments, builds the adapter, observes the view model's list and folder LiveData, and registers
 * a selection observer with the nearest LocalFragment ancestor, which onDestroy removes. Loading
 * runs through lazyLoad, which shows the progress frame and asks the view model to load; the list
 * observer then hides it and fills the adapter. Opening a subfolder adds a new instance of this
 * class to the parent FolderSubFilesFragment's child back stack.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.application.ShareG
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.adapter.list.FolderSubFilesListAdapter
import com.quavitia.tools.file.share.ui.show.fragment.BaseLocalFragment
import com.quavitia.tools.file.share.ui.show.fragment.LocalFragment
import com.quavitia.tools.file.share.ui.show.loader.folder.FolderRv
import com.quavitia.tools.file.share.ui.show.viewModel.sub.FolderSubFilesListViewModel
import com.quavitia.tools.file.share.ui.view.ImageViewActivity
import com.quavitia.tools.file.share.ui.view.ViewHelper
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.folder.FolderNode

class FolderSubFilesListFragment : BaseLocalFragment() {
    private lateinit var folderSubFileListAdapter: FolderSubFilesListAdapter

    // Refreshes the list when the selection changes elsewhere
    val observer by lazy {
        // Created once through lazy, so onDestroy removes the same instance that setWidgetListener
        // registered; it ignores the emitted list and redraws every row.
        Observer<MutableList<TransferData>> {
            folderSubFileListAdapter.notifyDataSetChanged()
        }
    }

    lateinit var folderSubFilesListViewModel: FolderSubFilesListViewModel

    /**
     * The parent must be a FolderSubFilesFragment or the cast throws; the new list is added rather
     * than replaced, with folderName as both tag and back-stack name, so back returns to this
     * list.
     */
    private fun navigateToSubFolder(node: FolderNode?) {
        val parent = requireParentFragment() as FolderSubFilesFragment
        val fragment = newFragment(node) as FolderSubFilesListFragment
        parent.childFragmentManager.beginTransaction().add(R.id.fragment, fragment, node?.folderName)
            .addToBackStack(node?.folderName).commit()
    }

    override fun getLayoutId() = R.layout.fragment_folder_sub_files_list

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // initViewModel must come first because setWidget seeds the adapter from the view model,
        // setWidgetListener needs that adapter, and loading comes last so the observers are
        // already in place.
        initViewModel()
        initData()
        setWidget()
        setWidgetListener()
        loadSubFilesIfNeeded()
    }

    /**
     * Only rows that carry data are toggled; prepareAnimation gets the new state, so a row that
     * was unselected passes true.
     */
    private fun toggleFileSelection(rv: FolderRv, adapter: FolderSubFilesListAdapter, position: Int) {
        rv.data?.let { data ->
            val isSelect = SelectHelper.isSelect(data)
            if (isSelect) {
                SelectHelper.removeWait(data)
            } else {
                SelectHelper.addWaitInfo(data)
            }
            prepareAnimation(!isSelect, adapter, data, position)
        }
    }

    private fun toggleFolderSelection(rv: FolderRv, adapter: FolderSubFilesListAdapter, position: Int) {
        rv.folderNode?.let { folderNode ->
            val isSelect = SelectHelper.isSelect(folderNode)
            if (isSelect) {
                SelectHelper.removeDirNode(folderNode)
            } else {
                SelectHelper.addDirNode(folderNode)
            }
            prepareAnimation(!isSelect, adapter, rv.copy(), position)
        }
    }

    private fun initViewModel() {
        folderSubFilesListViewModel = ViewModelProvider(this).get(FolderSubFilesListViewModel::class.java)
        // Without arguments the list starts at the /storage/emulated node; with arguments the
        // stored path is looked up again, so a missing key gives a null node and SubLoad defaults
        // to false.
        if (arguments == null) {
            folderSubFilesListViewModel.justSetFolderNode(ShareG.folderGlobal.findFolderNode4Path("/storage/emulated"))
        }
        arguments?.let { bundle ->
            val t = bundle.getString("FolderNode")?.let { ShareG.folderGlobal.findFolderNode4Path(it) }
            folderSubFilesListViewModel.setFolderNode(t)
            folderSubFilesListViewModel.subLoad = bundle.getBoolean("SubLoad", false)
        }
    }

    private fun toggleItemSelection(adapter: FolderSubFilesListAdapter, position: Int) {
        val rv = adapter.data[position] as FolderRv
        // Type 0 is a folder row and type 1 a file row; any other type is ignored.
        when (rv.type) {
            0 -> toggleFolderSelection(rv, adapter, position)
            1 -> toggleFileSelection(rv, adapter, position)
        }
    }

    /**
     * Tapping a selected folder deselects it instead of opening it, an unselected folder opens,
     * and a file row toggles; a folder row without a node does nothing.
     */
    private fun onItemClick(adapter: FolderSubFilesListAdapter, position: Int) {
        val rv = adapter.data[position] as FolderRv
        if (rv.type == 0) {
            rv.folderNode?.let { folderNode ->
                if (SelectHelper.isSelect(folderNode)) {
                    toggleItemSelection(adapter, position)
                } else {
                    navigateToSubFolder(folderNode)
                }
            }
        } else {
            toggleItemSelection(adapter, position)
        }
    }

    /**
     * The empty frame is always hidden here; the list observer shows it again when the result is
     * empty.
     */
    private fun setProgressVisible(visible: Int) {
        view!!.findViewById<FrameLayout>(R.id.fl_wait_bar).visibility = visible
        view!!.findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.GONE
    }

    override fun lazyLoad() {
        super.lazyLoad()
        val localActivity = activity as? LocalActivity
        if (localActivity != null && hasStorage(localActivity)) {
            // The root list loads only once, while an instance with subLoad true loads again on
            // every call; both need a LocalActivity host and storage.
            if (!folderSubFilesListViewModel.hadLoadData || folderSubFilesListViewModel.subLoad) {
                folderSubFilesListViewModel.hadLoadData = true
                setProgressVisible(View.VISIBLE)
                folderSubFilesListViewModel.loadData(folderSubFilesListViewModel.currentFolderNode)
            }
        }
    }

    /**
     * Acts like a tap on row 0, so the adapter needs at least one row.
     */
    private fun clickFirstItem() {
        onItemClick(folderSubFileListAdapter, 0)
    }

    private fun initData() {

    }

    private fun loadSubFilesIfNeeded() {
        // 如果打开了一个文件夹 就直接开始加载数据
        if (folderSubFilesListViewModel.subLoad) {
            // An instance without arguments keeps subLoad false and stays unloaded until lazyLoad
            // is called elsewhere.
            lazyLoad()
        }
    }

    private fun setWidget() {
        view!!.findViewById<RecyclerView>(R.id.recyclerView).layoutManager =
            LinearLayoutManager(context)
        // The adapter starts from a copy of the view model's current list, which is null before
        // any load, so a recreated view shows retained rows before the observer fires.
        folderSubFileListAdapter =
            FolderSubFilesListAdapter(
                R.layout.item_sub_comom, folderSubFilesListViewModel.documentInfoList.value?.toMutableList()
            )
        folderSubFileListAdapter.setAnimationWithDefault(BaseQuickAdapter.AnimationType.AlphaIn)
        view!!.findViewById<RecyclerView>(R.id.recyclerView).adapter = folderSubFileListAdapter
    }

    private fun setWidgetListener() {
        // Each emission hides the progress frame, shows the empty frame only for an empty list,
        // and replaces the adapter's rows.
        folderSubFilesListViewModel.documentInfoList.observe(viewLifecycleOwner) {
            setProgressVisible(View.GONE)
            if (it.isEmpty()) {
                view!!.findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.VISIBLE
            } else {
                view!!.findViewById<FrameLayout>(R.id.fl_empty_sm).visibility = View.GONE
            }
            folderSubFileListAdapter.setList(it)
        }
        folderSubFilesListViewModel.folderNode.observe(viewLifecycleOwner) {
            // Non-null nodes are passed up so the parent FolderSubFilesFragment tracks which
            // folder is open.
            it?.let { (requireParentFragment() as FolderSubFilesFragment).folderSubFilesViewModel.setFolderNode(it) }
        }
        // Walks up the parent chain to the first LocalFragment; if there is none, no observer is
        // registered.
        var parent: Fragment? = this
        while (parent != null) {
            if (parent is LocalFragment) {
                parent.setLocalFragmentSelectListener(observer)
                break
            }
            parent = parent.parentFragment
        }


        folderSubFileListAdapter.setOnItemChildClickListener { baseAdapter, view, i ->
            val adapter = baseAdapter as FolderSubFilesListAdapter
            when (view.id) {


                R.id.itemView -> {
                    onItemClick(adapter, i)
                }


                R.id.ivIcon -> {
                    // Tapping an icon previews it: images open in ImageViewActivity; audio,
                    // documents and video open through ViewHelper. Other types, an index out of
                    // range, or no attached activity do nothing.
                    val data = adapter.data.getOrNull(i)?.data ?: return@setOnItemChildClickListener
                    val activity = activity ?: return@setOnItemChildClickListener
                    when (data) {
                        is ImageInfo -> {
                            ImageViewActivity.openIt(activity, data)
                        }
                        is AudioInfo, is DocumentInfo, is VideoInfo -> {
                            ViewHelper.openIt(activity, data)
                        }
                    }
                }

                R.id.iv_choose_item_sub_ -> {
                    // The checkbox only toggles, so an unselected folder is selected here without
                    // being opened.
                    toggleItemSelection(adapter, i)
                }
            }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        var parent: Fragment? = this
        // Uses the same walk as registration, and logs any exception from removal instead of
        // rethrowing it.
        while (parent != null) {
            if (parent is LocalFragment) {
                try {
                    parent.removeSelectListener(observer)
                } catch (e: Exception) {
                    e.printStackTrace()
                }
                break
            }
            parent = parent.parentFragment
        }
    }

    companion object {
        var TAG = "FolderSubFilesListFragment"

        var mIsFirst = 3

        fun newFragment(): Fragment {
            mIsFirst = 0
            return FolderSubFilesListFragment()
        }

        /**
         * Stores the folder path, or an empty string for null, and sets SubLoad so that the new
         * list loads as soon as its view exists.
         */
        fun newFragment(folderNode: FolderNode?): Fragment {
            val fragment = FolderSubFilesListFragment()
            val bundle = Bundle()
            if (folderNode != null) {
                "folderNode name = ${folderNode.folderName}, ${folderNode.nowPath}".logV()
            } else {
                "folderNode name = null".logV()
            }
            bundle.putString("FolderNode", folderNode?.nowPath ?: "")
            bundle.putBoolean("SubLoad", true)
            fragment.arguments = bundle
            return fragment
        }

    }
}
