/*
 * Abstract view model that gives subclasses an application context and requires start and stop
 * operations.
 */
package com.quavitia.tools.file.share.core.cmd.wifi

import android.app.Application
import androidx.lifecycle.AndroidViewModel

abstract class CommandInterface(ctx: Application) :
    AndroidViewModel(ctx) {
    abstract fun start()
    abstract fun stop()
}
