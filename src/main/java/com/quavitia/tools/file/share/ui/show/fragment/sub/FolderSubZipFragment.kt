/*
 * Fills the NodeSubFragment list from FolderSubZipViewModel. The view model is created lazily, and
 * on first access it binds its documentInfoList to adapterDataS for the view's lifecycle, so first
 * use must come after the view exists. Loading needs a LocalActivity host and storage, runs inside
 * requestFile, and happens once until reLoad clears hadLoadData.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.Intent
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestFile
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.viewModel.sub.FolderSubZipViewModel
import kotlinx.coroutines.delay

class FolderSubZipFragment : NodeSubFragment() {
    private val folderSubZipViewModel by lazy {
        ViewModelProvider(this).get(FolderSubZipViewModel::class.java).apply {
            documentInfoList.observe(viewLifecycleOwner, adapterDataS)
        }
    }

    companion object {
        var TAG = "FolderSubZipFragment"

        fun newFragment(): FolderSubZipFragment {
            return FolderSubZipFragment()
        }
    }


    override fun initialLoad() {
        // The base initial load runs only when buildR() returns false.
        if (!buildR()) {
            super.initialLoad()
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        val localActivity = activity as? LocalActivity
        if (localActivity != null && hasStorage(localActivity)) {
            requestFile(this) {
                if (!folderSubZipViewModel.hadLoadData) {
                    folderSubZipViewModel.hadLoadData = true
                    setProgressBar(true)
                    folderSubZipViewModel.loadData(context)
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // After an activity result, loading is retried 258 ms after the fragment resumes; the
        // hadLoadData guard still stops a second load.
        lifecycleScope.launchWhenResumed {
            delay(258)
            lazyLoad()
        }
    }


    override fun reLoad() {
        super.reLoad()
        folderSubZipViewModel.hadLoadData = false
    }


}
