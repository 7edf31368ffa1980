/*
 * Loads an e-book document list once through FolderSubEBookViewModel and shows it through the
 * inherited adapterDataS observer, which watches the view model's documentInfoList. Loading starts
 * from lazyLoad, only under a LocalActivity host whose hasStorage() is true, and only inside the
 * requestFile callback. The hadLoadData flag stops a second load until reLoad clears it. An
 * activity result schedules another lazyLoad attempt once the fragment is resumed.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestFile
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.viewModel.sub.FolderSubEBookViewModel
import kotlinx.coroutines.delay

class FolderSubEBookFragment : NodeSubFragment() {



    companion object {
        var TAG: String = "FolderSubEBookFragment"

        fun newFragment(): FolderSubEBookFragment {
            return FolderSubEBookFragment()
        }
    }

    /**
     * The first access of viewModel registers the list observer against viewLifecycleOwner, so
     * that access must come after the view exists; here it happens inside lazyLoad's callback.
     */
    private val viewModelLazy: Lazy<FolderSubEBookViewModel> = lazy {
        return@lazy ViewModelProvider(this).get(FolderSubEBookViewModel::class.java)
            .apply {
                documentInfoList.observe(viewLifecycleOwner, adapterDataS)
            }
    }
    private val viewModel: FolderSubEBookViewModel by viewModelLazy

    /**
     * The inherited initial load runs only when buildR() returns false.
     */
    override fun initialLoad() {
        if (buildR().not()) {
            super.initialLoad()
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        Thread.currentThread().stackTrace.take(8)
            .forEachIndexed { index, stackTraceElement ->
                if (index > 1) {
                    "lazyLoad() ${stackTraceElement.methodName}"
                }
            }
        activity?.let {
            if (it is LocalActivity && it.hasStorage()) requestFile {
                // The flag is set before loading starts, so repeated lazyLoad calls during a load
                // do not start another one.
                if (viewModel.hadLoadData.not()) {
                    viewModel.hadLoadData = true
                    setProgressBar(b = true)
                    viewModel.loadData(context = context)

                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Each activity result waits until the fragment is resumed, pauses 258 ms and retries
        // lazyLoad, so a load that was blocked earlier can now begin.
        lifecycleScope.launchWhenResumed {
            delay(258)
            lazyLoad()
        }
    }

    override fun reLoad() {
        super.reLoad()
        // Clearing the flag lets the next lazyLoad fetch the data again.
        viewModel.hadLoadData = false
    }
}
