/*
 * Serves four pages of a view pager: position 0 gets FolderSubFilesFragment, and positions 1 to 3
 * get the document, e-book and zip fragments in that order. Each getItem call builds a new
 * instance through newFragment. The state adapter keeps saved state for pages it drops, and only
 * the visible page is resumed.
 */
package com.quavitia.tools.file.share.ui.show.adapter.pager

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubDocumentFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubEBookFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubFilesFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubZipFragment

class FolderPagerAdapter(fm: FragmentManager) :
    FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {


    /**
     * Order matters: a page's position is its index constant, so the pager tabs must list the
     * pages in this same order.
     */
    override fun getItem(position: Int): Fragment {
        return when (position) {
            CATALOG_INDEX -> FolderSubFilesFragment.newFragment()

            DOCUMENT_INDEX -> FolderSubDocumentFragment.newFragment()

            EBOOK_INDEX -> FolderSubEBookFragment.newFragment()

            ZIP_RAR_INDEX -> FolderSubZipFragment.newFragment()
            else -> FolderSubFilesFragment.newFragment()
        }

    }

    override fun getCount(): Int {
        return ADAPTER_COUNT
    }

    /**
     * ADAPTER_COUNT is one more than the highest index, which makes positions 0 through 3
     * reachable.
     */
    companion object {
        const val CATALOG_INDEX = 0
        const val DOCUMENT_INDEX = 1
        const val EBOOK_INDEX = 2
        const val ZIP_RAR_INDEX = 3
        const val ADAPTER_COUNT = 4
    }

}
