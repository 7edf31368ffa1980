/*
 * Base for services that own a ViewModelStore and can run in the foreground with a notification.
 * Binding moves the service to the foreground through showForeground. destroyIt hides the
 * notification, leaves the foreground and clears the store. onDestroy calls destroyIt. The
 * lifecycle observer also clears the store on ON_DESTROY, so ViewModels kept in it are cleared
 * when the service ends.
 */
package com.quavitia.tools.file.share.service

import android.content.Intent
import android.os.IBinder
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleService
import androidx.lifecycle.ViewModelStore
import com.quavitia.tools.file.share.ui.transfer.TransferActivity
import com.quavitia.tools.file.share.util.NotifyUtils
import com.quavitia.tools.file.share.util.log.logV

abstract class NotifyService : LifecycleService() {
    init {
        // LifecycleService sends ON_DESTROY from its own onDestroy, so the store is cleared even
        // if a subclass overrides destroyIt.
        lifecycle.addObserver(object : LifecycleEventObserver {
            override fun onStateChanged(source: LifecycleOwner, event: Lifecycle.Event) {
                when (event) {
                    Lifecycle.Event.ON_DESTROY -> {
                        viewModelStore.clear()
                    }
                    else -> {
                    }
                }
            }
        })
    }

    private val notifyUtils: NotifyUtils by lazy {
        NotifyUtils(
            10086,
            TransferActivity::class.java
        )
    }

    private val viewModelStoreLazy = lazy {
        ViewModelStore()
    }
    val viewModelStore: ViewModelStore
        get() = viewModelStoreLazy.value

    open fun destroyIt() {
        "destroyIt".logV()
        hintForeground()
        viewModelStore.clear()
    }

    /**
     * The notification is hidden through notifyUtils first. stopForeground(true) then also removes
     * the foreground notification.
     */
    fun hintForeground() {
        notifyUtils.hintNotifyView(this)
        stopForeground(true)
    }

    override fun onBind(intent: Intent): IBinder? {
        // The value from super is returned as it is, after the service has been put in the
        // foreground.
        return super.onBind(intent).apply {
            // 设为前台服务
            showForeground()
        }
    }

    override fun onCreate() {
        super.onCreate()
    }

    override fun onDestroy() {
        super.onDestroy()
        destroyIt()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        super.onStartCommand(intent, flags, startId)
        // With START_STICKY the system may recreate the service after killing it, and then it
        // passes a null intent.
        return START_STICKY
    }

    /**
     * The service goes foreground only when notifications are enabled. Otherwise it keeps running
     * as a plain service. The notification starts at progress 0 with the text "...".
     */
    fun showForeground(foreground: Boolean = false) {
        if (NotifyUtils.isNotificationEnabled(applicationContext)) {
            startForeground(
                notifyUtils.notifyId,
                notifyUtils.showNotifyView(this, 0, "...", foreground)
            )
        }
    }

    fun setNotifyText(){

    }

    companion object
}
