/*
 * Serves two pager pages that both use VideoSubVideoFragment. The position is passed to
 * newFragment as its mode: 0 for the video list and 1 for the folder view. Only the visible page
 * is resumed.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.LocalRecentFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.VideoSubVideoFragment

class VideoPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            VIDEO_INDEX -> VideoSubVideoFragment.newFragment(VIDEO_INDEX)
            FOLDER_INDEX -> VideoSubVideoFragment.newFragment(FOLDER_INDEX)
            else -> LocalRecentFragment.newFragment()
        }
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    /**
     * ADAPTER_COUNT is 2, so getItem is only asked for VIDEO_INDEX and FOLDER_INDEX.
     */
    companion object {
        const val VIDEO_INDEX = 0
        const val FOLDER_INDEX = 1
        const val ADAPTER_COUNT = 2
    }

}
