/*
 * Shows apkPackageList from its view model through adapterDataS. lazyLoad runs only while attached
 * and when hasStorage passes, then loads inside the requestFile callback once per hadLoadData
 * cycle. reLoad clears the flag so the next lazyLoad loads again, and onActivityResult retries
 * lazyLoad after the fragment resumes.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.Intent
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.helper.buildR
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.helper.requestFile
import com.quavitia.tools.file.share.ui.show.viewModel.sub.ApkSubPackageViewModel
import kotlinx.coroutines.delay

class ApkSubPackageFragment : NodeSubFragment() {
    private val viewModel by lazy {
        ViewModelProvider(this).get(ApkSubPackageViewModel::class.java).apply {
            apkPackageList.observe(viewLifecycleOwner, adapterDataS)
        }
    }

    companion object {
        var TAG = ApkSubPackageFragment::class.java.simpleName
        fun newFragment(): Fragment {
            return ApkSubPackageFragment()
        }
    }

    override fun initialLoad() {
        // The base initialLoad runs only when buildR() returns false; otherwise this does nothing.
        if (!buildR()) {
            super.initialLoad()
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        // The null check comes first because requireActivity throws when the fragment is detached.
        if (null != activity && hasStorage(requireActivity())) {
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

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // launchWhenResumed waits until the lifecycle is RESUMED, so the 258 ms delay counts from
        // then; lifecycleScope cancels the retry if the fragment is destroyed.
        lifecycleScope.launchWhenResumed {
            delay(258)
            lazyLoad()
        }
    }

    override fun reLoad() {
        super.reLoad()
        // This only clears the flag; the fetch itself happens on the next lazyLoad.
        viewModel.hadLoadData = false
    }
}
