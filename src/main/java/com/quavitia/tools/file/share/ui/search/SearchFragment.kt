/*
 * Shows search results in a list fragment built on NodeSubFragment. searchText sends the query to
 * a SearchViewModel, and once the view exists, the fragment observes that model's searchLiveData
 * with adapterDataS. Searches run inside a block passed to requestStorage and are limited to one
 * every 500 ms unless forced.
 */
package com.quavitia.tools.file.share.ui.search

import android.os.Bundle
import android.view.View
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.helper.requestStorage
import com.quavitia.tools.file.share.ui.show.fragment.sub.NodeSubFragment
import com.quavitia.tools.file.share.util.log.logV
import com.quavitia.tools.file.share.weight.SelectIconView

class SearchFragment : NodeSubFragment() {

    companion object {
        fun newFragment(): SearchFragment {
            return SearchFragment()
        }
    }

    private val mSearchViewModel: SearchViewModel by lazy {
        ViewModelProvider(this).get(SearchViewModel::class.java)
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_sub_common_recycler_view
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Bound to viewLifecycleOwner, so the observer is removed when the view is destroyed and
        // is not added twice when the view is recreated.
        mSearchViewModel.searchLiveData.observe(viewLifecycleOwner, adapterDataS)
        setProgressBar(false)
    }

    /**
     * Starts at construction time, so an unforced call within 500 ms of creating the fragment is
     * skipped.
     */
    private var lastSearchTime = System.currentTimeMillis()
    fun searchText(text: String, force: Boolean = false) {
        logV("------------------->")
        logV("searchText")
        activity?.let {
            it.requestStorage({
                // Searches at most every 500 ms unless forced
                if (force || System.currentTimeMillis() - lastSearchTime > 500) {
                    lastSearchTime = System.currentTimeMillis()
                    mSearchViewModel.load(text)
                }
            })
        }

    }

    override fun dealAnimation(simpleMode: Boolean, icon: SelectIconView?, item: Any?) {
        super.dealAnimation(simpleMode, icon, item)
        // Redraws every row after the base class has handled the icon animation.
        nodeAdapter.notifyDataSetChanged()
    }


}
