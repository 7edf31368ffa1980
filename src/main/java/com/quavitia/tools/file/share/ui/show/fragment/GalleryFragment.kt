/*
 * Hosts gallery pages in a view pager with tabs from GalleryViewModel and lazy loads the child at
 * each selected position. lazyLoad always notifies the children without an added check, and reLoad
 * goes to ImageSubViewModel rather than to the child fragments.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import android.os.Bundle
import android.view.View

import androidx.lifecycle.ViewModelProvider

import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.adapter.pager.GalleryPagerAdapter
import com.quavitia.tools.file.share.ui.show.viewModel.GalleryViewModel
import com.quavitia.tools.file.share.ui.show.viewModel.sub.ImageSubViewModel

class GalleryFragment : BaseLocalFragment() {
    companion object {
        fun newFragment(): BaseLocalFragment = GalleryFragment()
    }

    private val mGalleryViewModel: GalleryViewModel by lazy {
        ViewModelProvider(this).get(GalleryViewModel::class.java)
    }

    /**
     * This field is public and scoped to this fragment, so every lookup through ViewModelProvider
     * with this fragment gets the same ImageSubViewModel instance.
     */
    val mImageSubViewModel: ImageSubViewModel by lazy {
        ViewModelProvider(this).get(ImageSubViewModel::class.java)
    }

    override fun lazyLoad() {
        super.lazyLoad()
        notifyChild()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_local_sub_common
    }

    override fun onViewCreated(v: View, savedInstanceState: Bundle?) {
        super.onViewCreated(v, savedInstanceState)
        setWidget()
    }

    private fun setWidget() {
        val childFrgManager = childFragmentManager
        setViewPager(GalleryPagerAdapter(childFrgManager))
        setTabLayoutText(mGalleryViewModel.tabText, true)
        addOnPageSelectListener {
            dealTabLayoutTextStyle(it)
            lazyLoadChild(it)
        }
    }

    override fun reLoad() {
        super.reLoad()
        mImageSubViewModel.reLoad()
    }

    /**
     * The position indexes straight into the child fragment list, so that order must match the
     * pager, and an out-of-range index or a child that is not a BaseLocalFragment throws.
     */
    private fun lazyLoadChild(position: Int) {
        (childFragmentManager.fragments[position] as BaseLocalFragment).lazyLoad()
    }
}
