/*
 * Starts and stops folder root loading depending on whether any activity of the app is alive. A
 * lifecycle callback registered by initDispatch counts live activities per class name. The first
 * creation calls start, and the last destruction calls stop. start launches a main-thread job that
 * waits for storage access, starts the content listener and loads the media and file roots. On API
 * 30 and up it also launches a job that waits for all-files access before reloading the file
 * roots. stop cancels both jobs, releases the loader and stops the listener.
 */
package com.quavitia.tools.folder

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Environment
import androidx.core.content.ContextCompat
import com.quavitia.tools.action.kt.action.hasStorage
import com.quavitia.tools.action.kt.log.logV
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

class FolderDispatch(
    private val ctx: Application, private val rootLoader: FolderRootLoader
) {

    private var fileJob: Job? = null
    private var mediaJob: Job? = null

    /**
     * Holds created but not yet destroyed activities, keyed by class name; an empty map means no
     * activity is alive.
     */
    private val activityCounts: HashMap<String, Int> = HashMap()
    /**
     * Built on first use; every change the listener reports is forwarded to
     * rootLoader.dealOnChange.
     */
    private val listenerLazy = lazy {
        FolderContentListener(ctx) {
            rootLoader.dealOnChange(it)
        }
    }

    internal fun getListener() = listenerLazy.value

    fun initDispatch() {
        ctx.registerActivityLifecycleCallbacks(object :
            Application.ActivityLifecycleCallbacks {
            override fun onActivityPaused(activity: Activity) {
            }

            override fun onActivityStarted(activity: Activity) {
            }

            override fun onActivityDestroyed(activity: Activity) {
                val count = activityCounts[activity.javaClass.name]
                // A null count (the activity was created before registration) or the last instance
                // removes the key. For example, two instances of one class go from 2 to 1 on the
                // first destroy, and the key is removed on the second.
                if (count == null || count == 1) {
                    activityCounts.remove(activity.javaClass.name)
                    if (activityCounts.isEmpty()) {
                        logV("FolderRootLoader stop")
                        stop()
                    }
                } else {
                    activityCounts[activity.javaClass.name] = count - 1
                }
            }

            override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {
            }

            override fun onActivityStopped(activity: Activity) {
            }

            override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
                // Checked before incrementing, so start runs only on the change from zero
                // activities to one.
                if (activityCounts.isEmpty()) {
                    logV("FolderRootLoader start")
                    start()
                }
                activityCounts[activity.javaClass.name] =
                    (activityCounts[activity.javaClass.name] ?: 0) + 1
            }

            override fun onActivityResumed(activity: Activity) {
            }
        })
    }

    fun start() {

        logV("FolderDispatch start")
        // 媒体根目录的获取，立即启动，若没有权限则挂起等待，若有则立马获取
        if (mediaJob != null) {
            // A live media job means loading is already under way; returning here also skips the
            // file job setup below.
            if (mediaJob!!.isActive) return
            mediaJob?.cancel(); mediaJob = null
        }

        if (mediaJob == null) mediaJob = GlobalScope.launch(Dispatchers.Main) {
            logV("FolderRootLoader start while startJob4Media")
            while (isActive) {
                // Polls every 64 ms until one of the three access checks passes, then runs once
                // and leaves the loop.
                if (ctx.hasStorage() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && Environment.isExternalStorageManager() || Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && ContextCompat.checkSelfPermission(
                        ctx, Manifest.permission.READ_EXTERNAL_STORAGE
                    ) == PackageManager.PERMISSION_GRANTED
                ) {
                    // A child launch, so starting the listener is queued as its own main-thread
                    // task while this coroutine waits 258 ms.
                    launch(Dispatchers.Main) {
                        getListener().startListener()
                    }
                    delay(258)
                    rootLoader.loadRootTree4Media()
                    rootLoader.loadRootTree2File()
                    break
                }
                delay(64)
            }
        }

        // 全部文件根目录的获取，api>=30时有权限则立即获取，无权限，等待用户手动开启再进行，<30则忽略
        if (fileJob != null) {
            if (fileJob!!.isActive) return
            fileJob?.cancel(); fileJob = null
        }
        // Below API 30 no file job is created.
        if (fileJob == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            // Polling runs on Default, and only the reload is switched to Main.
            fileJob = GlobalScope.launch(Dispatchers.Default) {
                logV("FolderRootLoader start while startJob4File")
                while (isActive) {
                    if (Environment.isExternalStorageManager()) {
                        launch(Dispatchers.Main) {
                            rootLoader.againLoadRoot4File()
                        }
                        break
                    }
                    delay(64)
                }
            }
        }
    }

    fun stop() {
        // Setting the jobs to null lets a later start launch fresh ones.
        fileJob?.cancel(); fileJob = null
        mediaJob?.cancel(); mediaJob = null
        rootLoader.release()
        getListener().stopListener()
    }
}
