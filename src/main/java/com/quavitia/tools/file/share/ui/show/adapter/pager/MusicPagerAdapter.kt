/*
 * Serves four pager pages that all use MusicSubFragment. The position is passed to newFragment, so
 * the same class shows songs, artists, albums or folders according to that value. Only the page on
 * screen is resumed.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.MusicSubFragment

class MusicPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return when (position) {
            MUSIC_INDEX -> MusicSubFragment.newFragment(MUSIC_INDEX)
            ARTIST_INDEX -> MusicSubFragment.newFragment(ARTIST_INDEX)
            ALBUM_INDEX -> MusicSubFragment.newFragment(ALBUM_INDEX)
            FOLDER_INDEX -> MusicSubFragment.newFragment(FOLDER_INDEX)
            else -> MusicSubFragment.newFragment(MUSIC_INDEX)
        }
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    /**
     * Each index is both a pager position and the mode argument for MusicSubFragment, so the two
     * meanings must stay equal.
     */
    companion object {
        const val MUSIC_INDEX = 0
        const val ARTIST_INDEX = 1
        const val ALBUM_INDEX = 2
        const val FOLDER_INDEX = 3
        const val ADAPTER_COUNT = 4
    }
}
