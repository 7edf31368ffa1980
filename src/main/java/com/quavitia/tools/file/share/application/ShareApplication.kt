/*
 * super.onCreate() runs before ShareG.init(this), so the base class finishes its setup first.
 */
package com.quavitia.tools.file.share.application

import net.fenvaro.android.xmlparser.application.AbstractApplication

/** The Application the manifest names: sets up the SDK base and the app's hub. */
class ShareApplication : AbstractApplication() {
    override fun onCreate() {
        super.onCreate()
        ShareG.init(this)
    }
}
