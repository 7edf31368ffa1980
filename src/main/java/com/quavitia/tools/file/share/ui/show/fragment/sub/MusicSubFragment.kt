/*
 * Shows one grouping of audio files in a page nested under a MusicFragment. newFragment stores a
 * "type" argument that picks the grouping: 0 mime, 1 artist, 2 album, 3 folder. The page owns no
 * model. Both lazyLoad and onViewCreated climb the parent chain to the nearest MusicFragment and
 * use its mAudioSubViewModel, so sibling pages share that model's data and loads.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.fragment.MusicFragment

class MusicSubFragment : NodeSubFragment() {
    companion object {
        var TAG = "MusicSubFragment"
        fun newFragment(type: Int): Fragment {
            val fragment = MusicSubFragment()
            fragment.arguments = Bundle().apply {
                putInt("type", type)
            }
            return fragment
        }
    }

    /**
     * getInt already gives 0 when the key is absent, so a fragment made without newFragment acts
     * as the mime page.
     */
    private val type by lazy { arguments?.getInt("type") ?: 0 }

    override fun lazyLoad() {
        super.lazyLoad()
        // Loading needs a LocalActivity host whose hasStorage is true; otherwise lazyLoad returns
        // without touching the model.
        if (((activity as? LocalActivity) ?: return).hasStorage()) {
            var fragment: Fragment? = this
            // If no MusicFragment is an ancestor, the loop runs out at a null parent and neither
            // loads nor shows progress.
            while (fragment != null) {
                (fragment as? MusicFragment)?.let { audioFragment ->
                    val result = when (type) {
                        0 -> audioFragment.mAudioSubViewModel.load4mime()
                        1 -> audioFragment.mAudioSubViewModel.load4artist()
                        2 -> audioFragment.mAudioSubViewModel.load4album()
                        3 -> audioFragment.mAudioSubViewModel.load4folder()
                        else -> false
                    }
                    // Only a true load result turns the progress bar on; types outside 0 to 3 give
                    // false.
                    if (result) {
                        setProgressBar(result)
                    }
                    // Leaves lazyLoad entirely after the first MusicFragment found, so outer
                    // MusicFragments are never used.
                    return
                }
                fragment = fragment.parentFragment
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        var fragment: Fragment? = this
        while (fragment != null) {
            (fragment as? MusicFragment)?.let { musicFragment ->
                val data = when (type) {
                    0 -> musicFragment.mAudioSubViewModel.audio4mime
                    1 -> musicFragment.mAudioSubViewModel.audio4artist
                    2 -> musicFragment.mAudioSubViewModel.audio4album
                    3 -> musicFragment.mAudioSubViewModel.audio4folder
                    else -> null
                }
                // Bound to viewLifecycleOwner so updates stop with this view; an unmatched type
                // leaves data null and nothing is observed.
                data?.observe(viewLifecycleOwner, adapterDataS)
                return
            }
            fragment = fragment.parentFragment
        }
    }
}
