/*
 * Serves seven pager pages and hands every position to LocalFragmentFactory.createFragment, which
 * picks the fragment.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.factory.LocalFragmentFactory

class LocalPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        return LocalFragmentFactory.createFragment(position)
    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    companion object {
        /**
         * getCount returns this value, so the factory is asked for positions 0 through 6.
         */
        const val ADAPTER_COUNT = 7
    }

}
