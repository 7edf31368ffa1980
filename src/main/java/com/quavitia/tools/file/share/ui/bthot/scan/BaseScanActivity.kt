/*
 * On every resume it runs a chain of checks and calls the subclass's hasPer only when hasLocation,
 * isHasChangeSetting and isHasBlue all pass, so hasPer can run again each time the screen returns.
 */
package com.quavitia.tools.file.share.ui.bthot.scan

import com.quavitia.tools.file.share.dialog.PermissionsDialog
import com.quavitia.tools.file.share.helper.build6
import com.quavitia.tools.file.share.helper.hasLocation
import com.quavitia.tools.file.share.helper.requestLocation
import com.quavitia.tools.file.share.ui.BaseManageActivity

abstract class BaseScanActivity : BaseManageActivity() {
    override fun onResume() {
        super.onResume()
        //检测权限
        if (hasLocation(this)) {
            if (PermissionsDialog.isHasChangeSetting(this)) {
                // If isHasBlue fails here, nothing is requested and hasPer is skipped.
                if (PermissionsDialog.isHasBlue(this)) {
                    hasPer()
                }
            } else {
                if (build6()) {
                    PermissionsDialog.applyChangeSetting(this)
                }
            }

        } else {//没有权限请求权限
            requestLocation({ })
        }
    }

    abstract fun hasPer()
}
