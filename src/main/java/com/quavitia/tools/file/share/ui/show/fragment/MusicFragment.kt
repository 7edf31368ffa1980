/*
 * Hosts the audio lists in a tabbed pager. When the view is created it asks MusicViewModel to
 * build the pager from a MusicPagerAdapter over the child fragment manager and to set the tab
 * text. Each page selection then restyles the tabs and lazy-loads the child at that index. reLoad
 * also asks the audio sub view model to refresh its status.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.pager.MusicPagerAdapter
import com.quavitia.tools.file.share.ui.show.viewModel.MusicViewModel
import com.quavitia.tools.file.share.ui.show.viewModel.sub.AudioSbuViewModel

class MusicFragment : BaseLocalFragment() {

    private val mMusicViewModel by lazy { ViewModelProvider(this).get(MusicViewModel::class.java) }

    /**
     * Scoped to this fragment rather than to each page, and public so code holding this fragment
     * reaches the same instance.
     */
    val mAudioSubViewModel by lazy { ViewModelProvider(this).get(AudioSbuViewModel::class.java) }

    override fun lazyLoad() {
        super.lazyLoad()
        notifyChild()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mMusicViewModel.run {
            setViewPager(MusicPagerAdapter(childFragmentManager))
            setTabLayoutText(tabText, true)
        }
        addOnPageSelectListener { position ->
            dealTabLayoutTextStyle(position)
            lazyLoadChild(position)
        }
    }

    /**
     * Expects childFragmentManager.fragments to be in page order with a BaseLocalFragment already
     * at position; otherwise the index or the cast throws.
     */
    private fun lazyLoadChild(position: Int) {
        (childFragmentManager.fragments[position] as BaseLocalFragment).lazyLoad()
    }

    override fun reLoad() {
        super.reLoad()
        mAudioSubViewModel.reLoadStatus()
    }

    override fun getLayoutId() = R.layout.fragment_local_sub_common

    companion object {
        fun newFragment(): BaseLocalFragment = MusicFragment()
    }
}
