/*
 * Shows the installed-app list: the view model's apkInstalledList LiveData feeds adapterDataS, and
 * lazyLoad starts one load per hadLoadData cycle, only while the host is a LocalActivity. While
 * the fragment is resumed, a package broadcast receiver clears hadLoadData, so the next lazyLoad
 * fetches the list again. The receiver is created and registered in onResume and unregistered in
 * onPause, so each resume gets a fresh instance.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.fragment.app.Fragment
import androidx.lifecycle.ViewModelProvider
import com.quavitia.tools.file.share.ui.show.activity.LocalActivity
import com.quavitia.tools.file.share.ui.show.viewModel.sub.ApkSubInstalledViewModel
import com.quavitia.tools.file.share.util.log.logV

// 已安装的
class ApkSubInstalledFragment : NodeSubFragment() {

    /**
     * Lazy, so the observer is attached once, on first access; that access must come after the
     * view exists, because viewLifecycleOwner is read here.
     */
    private val viewModel by lazy {
        ViewModelProvider(this).get(ApkSubInstalledViewModel::class.java).apply {
            apkInstalledList.observe(viewLifecycleOwner, adapterDataS)
        }
    }

    companion object {
        var TAG: String = ApkSubInstalledFragment::class.java.simpleName
        fun newFragment(): Fragment {
            return ApkSubInstalledFragment()
        }
    }

    override fun lazyLoad() {
        super.lazyLoad()
        (activity as? LocalActivity)?.let {
            // The flag is set before loading starts, so a repeated lazyLoad call, even during
            // loading, is skipped until the receiver resets it.
            if (!viewModel.hadLoadData) {
                viewModel.hadLoadData = true
                setProgressBar(true)
                showLoading()
                viewModel.loadData()
            }
        }
    }

    /**
     * Replaced on every onResume, so onPause unregisters the instance from the latest resume.
     */
    var receiver: MyInstalledReceiver? = null

    override fun reLoad() {
    }

    override fun onPause() {
        super.onPause()
        activity?.unregisterReceiver(receiver)
    }

    override fun onResume() {
        super.onResume()
        receiver = MyInstalledReceiver(call = {
            viewModel.hadLoadData = false
        })
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_PACKAGE_ADDED)
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED)
        // Package broadcasts carry a package: URI, so without this scheme the filter matches none
        // of them.
        filter.addDataScheme("package")
        activity?.registerReceiver(receiver, filter)
    }

    /**
     * A callback happens only when the intent has a data string; a null intent gives a null
     * action, equals returns false, and nothing runs.
     */
    class MyInstalledReceiver(val call: () -> Unit) : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // app安装或卸载时的广播
            if (intent?.action.equals(Intent.ACTION_PACKAGE_ADDED)) {
                val name = intent?.dataString
                name?.let {
                    call()
                }
                logV("jasper 安装了 :$name")
            }
            if (intent?.action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                val name = intent?.dataString
                name?.let {
                    call()
                }
                logV("jasper PACKAGE_REMOVED :$name")
            }
        }

    }

}
