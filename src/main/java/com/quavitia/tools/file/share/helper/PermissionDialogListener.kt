/*
 * Routes the partial-access dialog's actions: partial selection relaunches the shared launcher for
 * user-selected visual media, settings opens this app's details page, and closing does nothing.
 */
package com.quavitia.tools.file.share.helper

import android.Manifest
import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.helper.PartialAccessDialog

class PermissionDialogListener(private val activity: AppCompatActivity) : PartialAccessDialog.OnActionListener {
  override fun onClose() {

  }

  override fun onSelectPartial() {
    // Android 14 允许选择部分访问
    PermissionTool.mediaLauncher?.launch(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
  }

  override fun onOpenSettings() {
    PermissionTool.openAppSettings(activity)
  }
}
