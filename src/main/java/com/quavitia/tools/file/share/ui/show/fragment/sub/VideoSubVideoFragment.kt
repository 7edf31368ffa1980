/*
 * Video list page that, unlike its image and music siblings, gets its own VideoSubVideoViewModel
 * scoped to this fragment. It passes the "type" argument straight to loadData, guarded by a
 * hadLoadData flag kept on the model.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.os.Bundle
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.viewModel.sub.VideoSubVideoViewModel

class VideoSubVideoFragment : NodeSubFragment() {
    companion object {
        var TAG = "VideoSubVideoFragment"
        fun newFragment(type: Int): Fragment {
            val fragment = VideoSubVideoFragment()
            fragment.arguments = Bundle().apply {
                putInt("type", type)
            }
            return fragment
        }
    }

    /**
     * The adapter observer is attached the first time the model is read, and viewLifecycleOwner is
     * only available while a view exists, so that first read must come after the view is created.
     */
    private val viewModel by lazy {
        ViewModelProvider(this)[VideoSubVideoViewModel::class.java].apply {
            videoInfoList.observe(this@VideoSubVideoFragment.viewLifecycleOwner, adapterDataS)
        }
    }
    private val type by lazy { arguments?.getInt("type") ?: 0 }

    override fun lazyLoad() {
        super.lazyLoad()
        // hadLoadData is set before loadData, so a repeated lazyLoad on the same model skips the
        // load instead of starting a second one.
        if (((activity as? LocalActivity) ?: return).hasStorage() && !viewModel.hadLoadData) {
            viewModel.hadLoadData = true
            setProgressBar(true)
            viewModel.loadData(type)
        }
    }

    override fun reLoad() {
        super.reLoad()
        // Clearing the flag lets the next lazyLoad pass the hadLoadData check and call loadData
        // again.
        viewModel.hadLoadData = false
    }
}
