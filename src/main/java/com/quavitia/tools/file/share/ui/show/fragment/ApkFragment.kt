/*
 * Hosts a tabbed pager whose child pages come from ApkPagerAdapter, with tab titles from
 * ApkViewModel. After the view exists, setWidget installs the adapter and the text tabs. It also
 * adds a page listener that bolds the selected tab and loads that tab's child. lazyLoad reaches
 * one child, while reLoad reaches every child that implements LocalFragmentAction.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.ui.show.adapter.pager.ApkPagerAdapter
import com.quavitia.tools.file.share.ui.show.viewModel.ApkViewModel
import com.quavitia.tools.file.share.util.log.logV

class ApkFragment : BaseLocalFragment() {

    companion object {
        fun newFragment(): BaseLocalFragment {
            return ApkFragment()
        }
    }

    private val apkViewModelLazy = lazy { ViewModelProvider(this).get(ApkViewModel::class.java) }

    private val apkViewModel: ApkViewModel
        get() = apkViewModelLazy.value

    /**
     * The pager position is used directly as an index into childFragmentManager.fragments, so this
     * assumes that list is in page order. An index past its size throws.
     */
    private fun lazyLoadChild(index: Int) {
        val fragment: BaseLocalFragment =
            childFragmentManager.fragments[index] as BaseLocalFragment
        fragment.lazyLoad()
    }

    private fun setWidget() {
        setViewPager(ApkPagerAdapter(childFragmentManager))
        setTabLayoutText(apkViewModel.tabText, true)
        addOnPageSelectListener {
            dealTabLayoutTextStyle(it)
            lazyLoadChild(it)
        }
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_apk
    }

    override fun lazyLoad() {
        super.lazyLoad()
        if (!isAdded) {
            logV("FolderFragment reload isAdded = $isAdded")
            return
        }
        // When buildR() is true, only the first child fragment is loaded, and nothing happens if
        // there is none or it is not a BaseLocalFragment. Otherwise notifyChild loads the child at
        // the pager's current item.
        if (buildR()) {
            val fragment: BaseLocalFragment =
                childFragmentManager.fragments.firstOrNull() as? BaseLocalFragment
                    ?: return
            fragment.lazyLoad()
        } else {
            notifyChild()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setWidget()
    }

    override fun reLoad() {
        if (!isAdded) {
            logV("ApkFragment reload isAdded = $isAdded")
            return
        }
        for (fragment in childFragmentManager.fragments) {
            if (fragment !is LocalFragmentAction) {
                continue
            }
            fragment.reLoad()
        }
    }

}
