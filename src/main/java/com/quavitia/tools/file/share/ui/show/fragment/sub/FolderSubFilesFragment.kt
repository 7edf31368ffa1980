/*
 * Browses folders as a stack of FolderSubFilesListFragment children in R.id.fragment, with a
 * horizontal breadcrumb tab row above them. Each pushed child goes on the child back stack.
 * Clicking a tab pops back to the entry named after that tab's folder and trims the same number of
 * tabs from the view model. Whenever the view model's folderNode changes, the tab row is rebuilt
 * from the parent chain of the topmost child's currentFolderNode. onViewCreated must run initData,
 * setWidget and setWidgetListener in that order, because the adapter reads the view model and the
 * listeners need the adapter.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.ui.show.adapter.list.FolderNodeTabAdapter
import com.quavitia.tools.file.share.ui.show.fragment.BaseLocalFragment
import com.quavitia.tools.file.share.ui.show.viewModel.sub.FolderSubFilesViewModel
import com.quavitia.tools.folder.FolderNode
import net.fenvaro.android.xmlparser.utils.SystemUtils

class FolderSubFilesFragment : BaseLocalFragment() {
    companion object {
        var TAG: String = "FolderSubFilesFragment"
        fun newFragment(): Fragment {
            return FolderSubFilesFragment()
        }

        const val FILE_SELECTOR_CODE = 2
        const val SUB_PAGER_INDEX = 0
    }

    override fun getLayoutId() = R.layout.fragment_folder_sub_files


    override fun lazyLoad() {
        super.lazyLoad()
        // Forwards lazy loading to the first child, which is the root list page; the cast expects
        // every child to be a BaseLocalFragment.
        if (childFragmentManager.fragments.size > 0) {
            val fragment = childFragmentManager.fragments[0] as BaseLocalFragment
            fragment.lazyLoad()

        }
    }

    /**
     * Assigned in initData; reading it before onViewCreated throws
     * UninitializedPropertyAccessException.
     */
    lateinit var folderSubFilesViewModel: FolderSubFilesViewModel

    private lateinit var folderNodeTabAdapter: FolderNodeTabAdapter

    /**
     * 创建顶部选中显示
     */
    private fun addRootFragment() {
        // Records the root page on the back stack under the name "Root", so that a tab whose
        // folderName matches it can pop back to the root.
        childFragmentManager.beginTransaction()
            .add(R.id.fragment, FolderSubFilesListFragment.newFragment(), FolderNode("Root").folderName)
            .addToBackStack("Root")
            .commit()
    }

    /**
     * 点击顶部tab返回上一级或者自身
     */
    private fun onTabItemClicked(adapter: BaseQuickAdapter<*, *>, position: Int) {
        adapter as FolderNodeTabAdapter
        val item = adapter.data[position] as FolderNode
        // Flag 0 pops only the entries above the named one. With 4 tabs, clicking position 1 gives
        // count 4 - 1 - 1 = 2 tabs removed from the end.
        childFragmentManager.popBackStackImmediate(item.folderName,0)
        val count = adapter.data.size - position - 1
        folderSubFilesViewModel.removeTabFromEnd(count)
    }

    private fun scrollTitleTabToEnd(){
        // Skips an empty row, where the last index would be -1.
        if (folderNodeTabAdapter.data.size > 0){
            requireView().findViewById<RecyclerView>(R.id.titleTabRecyclerView)
                .scrollToPosition(folderNodeTabAdapter.data.size - 1)
        }
    }

    private fun onFolderNodeChanged(folderChanged: FolderNode) {
        folderChanged.nowPath
        folderChanged.folderName
        // The tab row is refreshed from the topmost child fragment, not from folderChanged.
        notifyFolderNodeAdapter()
    }

    private fun onTabChildClicked(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
        when (view.id) {
            R.id.itemView -> onTabItemClicked(adapter, position)
        }
    }

    private fun onChooseFileClicked(view: View) {
        // Failures while starting the picker, such as no matching app, are printed and ignored.
        try {
            activity?.let {
                SystemUtils.notifyAppOpenAd(it)
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "application/*"
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                // Launched from the host activity, so the chosen files arrive in that activity's
                // onActivityResult under FILE_SELECTOR_CODE.
                it.startActivityForResult(intent, FILE_SELECTOR_CODE)
            }

        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun initData() {
        folderSubFilesViewModel =
            ViewModelProvider(this).get(FolderSubFilesViewModel::class.java)
    }

    private fun setWidget() {
        /**
         * 顶部可滑动标题栏 tab
         */
        val linearLayoutManager = LinearLayoutManager(context)
        linearLayoutManager.orientation = LinearLayoutManager.HORIZONTAL
        requireView().findViewById<RecyclerView>(R.id.titleTabRecyclerView).run {
            layoutManager = linearLayoutManager
            // The initial tab data is null when folderNode has no value yet.
            folderNodeTabAdapter =
                FolderNodeTabAdapter(
                    R.layout.item_folder_title_tab,
                    folderSubFilesViewModel.folderNode.value?.getParentL()
                )
            adapter = folderNodeTabAdapter
        }
    }

    private fun setWidgetListener() {
        folderSubFilesViewModel.folderNode.observe(viewLifecycleOwner) { folderChanged ->
            folderChanged?.let { onFolderNodeChanged(it) }
        }
        folderNodeTabAdapter.setOnItemChildClickListener { adapter, view, position ->
            onTabChildClicked(adapter, view, position)
        }
        // The choose-file button is made visible and wired only when buildR() is true; otherwise
        // it keeps its layout visibility.
        if (buildR()){
            requireView().findViewById<ImageView>(R.id.iv_choose_file)
                .visibility = View.VISIBLE
            requireView().findViewById<ImageView>(R.id.iv_choose_file)
                .setOnClickListener {
                    onChooseFileClicked(it)
                }
        }
    }

    fun notifyFolderNodeAdapter() {

        try {
            val count = childFragmentManager.backStackEntryCount
            val fragment =
                childFragmentManager.fragments[count - 1] as FolderSubFilesListFragment
            folderNodeTabAdapter.setList(fragment.folderSubFilesListViewModel.currentFolderNode?.getParentL())
            scrollTitleTabToEnd()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        initData()
        setWidget()
        setWidgetListener()
        // 创建一个默认的选中显示
        if (savedInstanceState == null) {
            addRootFragment()
        }
    }
}
