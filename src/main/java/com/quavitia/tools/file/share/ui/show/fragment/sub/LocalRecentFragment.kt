/*
 * Recent-files page that sets its layout to fragment_recent. All other behaviour comes from
 * BaseLocalFragment, since its lazyLoad and onViewCreated only call the super versions.
 */
package com.quavitia.tools.file.share.ui.show.fragment.sub

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.ui.show.fragment.BaseLocalFragment

/**
 * 最近打开的文件
 */
class LocalRecentFragment : BaseLocalFragment() {

    companion object {
        fun newFragment(): Fragment = LocalRecentFragment()
    }

    override fun getLayoutId(): Int {
        return R.layout.fragment_recent
    }

    override fun lazyLoad() {
        super.lazyLoad()

    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
    }
}
