/*
 * Base class for dialogs that inflates the layout named by getViewId. Once the view exists it runs
 * three empty hooks in a fixed order: initData, setWidget, then setWidgetListener.
 */
package com.quavitia.tools.file.share.ui.show.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.annotation.CallSuper
import androidx.annotation.LayoutRes
import androidx.fragment.app.DialogFragment

abstract class BaseDialog : DialogFragment() {

    override fun onCreateView(
        inflater: LayoutInflater, group: ViewGroup?, bundle: Bundle?
    ): View? {
        // Passing false for attachToRoot leaves the inflated view detached; the dialog fragment
        // attaches it itself.
        return inflater.inflate(getViewId(), group, false)
    }

    @CallSuper
    override fun onViewCreated(view: View, bundle: Bundle?) {
        initData()
        setWidget()
        setWidgetListener()
    }

    /**
     *
     * 设置布局ID
     */
    @LayoutRes
    abstract fun getViewId(): Int

    /**
     *
     * 初始化布局数据
     */
    open fun initData() {

    }

    /**
     *
     * 初始化布局中的控件
     */
    open fun setWidget() {

    }

    /**
     *
     * 初始化布局中的事件
     */
    open fun setWidgetListener() {
    }

}
