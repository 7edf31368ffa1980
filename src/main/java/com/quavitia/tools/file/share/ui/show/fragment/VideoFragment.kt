/*
 * Hosts the video lists in a tabbed pager. VideoViewModel builds the pager with a
 * VideoPagerAdapter and sets the tab text. Selecting a page restyles the tabs and lazy-loads the
 * child at that index. reLoad forwards the reload to every child fragment implementing
 * LocalFragmentAction, but only while this fragment is added.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.pager.VideoPagerAdapter
import com.quavitia.tools.file.share.ui.show.viewModel.VideoViewModel
import com.quavitia.tools.file.share.util.log.logV

class VideoFragment : BaseLocalFragment() {

    private val mVideoViewModel by lazy { ViewModelProvider(this).get(VideoViewModel::class.java) }

    override fun lazyLoad() {
        super.lazyLoad()
        notifyChild()
    }

    override fun reLoad() {
        super.reLoad()
        // Returns early when the fragment is not added, because childFragmentManager throws on a
        // fragment with no host.
        if (!isAdded) {
            logV("VideoFragment reload isAdded = $isAdded")
            return
        }
        // Children that do not implement LocalFragmentAction are skipped.
        childFragmentManager.fragments.forEach {
            if (it is LocalFragmentAction) {
                it.reLoad()
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mVideoViewModel.run {
            setViewPager(VideoPagerAdapter(childFragmentManager))
            setTabLayoutText(tabText, true)
        }
        addOnPageSelectListener { position ->
            dealTabLayoutTextStyle(position)
            lazyLoadChild(position)
        }
    }

    /**
     * Expects fragments in page order with a BaseLocalFragment present at position; a missing or
     * different fragment makes the index or the cast throw.
     */
    private fun lazyLoadChild(position: Int) {
        (childFragmentManager.fragments[position] as BaseLocalFragment).lazyLoad()
    }

    override fun getLayoutId() = R.layout.fragment_local_sub_common

    companion object {
        fun newFragment(): BaseLocalFragment = VideoFragment()
    }
}
