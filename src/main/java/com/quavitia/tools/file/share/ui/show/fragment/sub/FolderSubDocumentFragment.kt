/*
 * Shows documentInfoList from its view model through adapterDataS. lazyLoad needs a LocalActivity
 * host and a passing hasStorage check, then loads inside the requestFile callback once per
 * hadLoadData cycle. reLoad resets the flag for the next lazyLoad, and onActivityResult schedules
 * another lazyLoad after resuming.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestFile
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.viewModel.sub.FolderSubDocumentViewModel
import kotlinx.coroutines.delay

class FolderSubDocumentFragment : NodeSubFragment() {
    /**
     * Lazy, so observe runs once, on first access, and that access needs a live view for
     * viewLifecycleOwner.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(FolderSubDocumentViewModel::class.java).apply {
            documentInfoList.observe(viewLifecycleOwner, adapterDataS)
        }
    }

    companion object {
        fun newFragment(): FolderSubDocumentFragment {
            return FolderSubDocumentFragment()
        }
    }

    override fun initialLoad() {
        // The base initialLoad is skipped whenever buildR() returns true.
        if (!buildR()) {
            super.initialLoad()
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        (activity as? LocalActivity)?.let {
            if (hasStorage(it)) {
                requestFile(this) {
                    with(viewModel) {
                        if (!hadLoadData) {
                            hadLoadData = true
                            setProgressBar(true)
                            viewModel.loadData(context)
                        }
                    }
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // This waits for RESUMED plus 258 ms, then retries lazyLoad; hadLoadData still blocks a
        // second load unless reLoad cleared it.
        lifecycleScope.launchWhenResumed {
            delay(258)
            lazyLoad()
        }
    }

    override fun reLoad() {
        super.reLoad()
        viewModel.hadLoadData = false
    }
}
