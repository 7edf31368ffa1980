/*
 * Hosts folder pages in a view pager whose tabs come from FolderViewModel and whose child
 * fragments load lazily. Selecting a page restyles the tabs and lazy loads the child at that
 * position. lazyLoad and reLoad forward to children through the child fragment manager and return
 * early when the fragment is not added.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.ui.show.adapter.pager.FolderPagerAdapter
import com.quavitia.tools.file.share.ui.show.viewModel.FolderViewModel
import com.quavitia.tools.file.share.util.log.logV

class FolderFragment : BaseLocalFragment() {
    companion object {
        fun newFragment(): BaseLocalFragment = FolderFragment()

        const val PAGER_INDEX = 1
    }

    private val mFolderViewModel: FolderViewModel by lazy {
        ViewModelProvider(this).get(FolderViewModel::class.java)
    }

    override fun getLayoutId(): Int = R.layout.fragment_folder

    override fun lazyLoad() {
        super.lazyLoad()
        // Returns before touching childFragmentManager, which throws on a fragment that is not
        // attached.
        if (!isAdded) {
            logV("FolderFragment reload isAdded = $isAdded")
            return
        }
        // When buildR() is true, only the first child fragment is lazy loaded, if there is one,
        // and the safe cast skips a child that is not a BaseLocalFragment.
        if (buildR()) {
            childFragmentManager.fragments.firstOrNull().let {
                val child: BaseLocalFragment? = it as? BaseLocalFragment
                child?.lazyLoad()
            }
        } else {
            notifyChild()
        }
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        setWidget()
    }

    private fun setWidget() {
        val childFrgManager = childFragmentManager
        setViewPager(FolderPagerAdapter(childFrgManager))
        setTabLayoutText(mFolderViewModel.tabText, true)
        addOnPageSelectListener {
            dealTabLayoutTextStyle(it)
            lazyLoadChild(it)
        }
    }

    override fun reLoad() {
        super.reLoad()
        if (!isAdded) {
            logV("FolderFragment reload isAdded = $isAdded")
            return
        }
        // Children that do not implement LocalFragmentAction are left out.
        for (frg in childFragmentManager.fragments) {
            (frg as? LocalFragmentAction)?.reLoad()
        }
    }

    /**
     * The child fragment list order must match the pager positions, and a position past the end of
     * the list or a child that is not a BaseLocalFragment throws.
     */
    private fun lazyLoadChild(position: Int) {
        (childFragmentManager.fragments[position] as BaseLocalFragment).lazyLoad()
    }
}
