/*
 * Serves the two pages of an image pager, both of type ImageSubFragment. The page's own position
 * is passed to newFragment, so one fragment class shows either the photo view (0) or the album
 * view (1).
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.ImageSubFragment

class GalleryPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            PHOTO_INDEX -> ImageSubFragment.newFragment(PHOTO_INDEX)
            ALBUM_INDEX -> ImageSubFragment.newFragment(ALBUM_INDEX)
            else -> ImageSubFragment.newFragment(PHOTO_INDEX)
        }
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    /**
     * Each constant is both a pager position and the mode value given to ImageSubFragment.
     */
    companion object {
        const val PHOTO_INDEX = 0
        const val ALBUM_INDEX = 1
        const val ADAPTER_COUNT = 2
    }
}
