/*
 * Checks and requests Android storage and media permissions across SDK levels and reports outcomes
 * through a PermissionResultCallback. registerLaunchers must run on an activity first, because
 * every launch goes through a nullable launcher and is skipped while that launcher is null.
 * request maps a RequestType to a permission name and answers onGranted at once when that
 * permission is held. Otherwise it stores the callback, the showDeniedMessage flag and the
 * permission in shared fields, which the launcher handlers later read to choose a callback method
 * or a dialog. Starting a second request before the first result arrives overwrites that shared
 * state.
 */
package com.quavitia.tools.file.share.helper

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.annotation.RequiresApi
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import androidx.core.app.ActivityCompat
import androidx.core.content.ContextCompat
import com.quavitia.tools.file.share.R
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import com.quavitia.tools.file.share.helper.PartialAccessDialog

@Suppress("MemberVisibilityCanBePrivate", "unused", "DEPRECATION", "ObsoleteSdkInt")
object PermissionTool {

  /**
   * Version codes 34, 33 and 30, compared against SDK_INT in the result handler and the all-files
   * check.
   */
  val sdkUpsideDownCake = Build.VERSION_CODES.UPSIDE_DOWN_CAKE
  val sdkTiramisu = Build.VERSION_CODES.TIRAMISU
  val sdkR = Build.VERSION_CODES.R

  /**
   * All three launchers stay null until registerLaunchers runs with a non-null activity; callers
   * use ?.launch, so a null launcher means the request is dropped and no callback method runs.
   */
  private var requestPermissionLauncher: ActivityResultLauncher<String>? = null
  private var mediaPermissionLauncher: ActivityResultLauncher<String>? = null
  private var manageStorageLauncher: ActivityResultLauncher<Intent>? = null

  /**
   * Receives results from all three launcher handlers; it is set by requestPermission and
   * onManageAllFilesClick and is only ever replaced, so each result goes to the most recent
   * requester.
   */
  var callback: PermissionResultCallback? = null
  /**
   * Copied from the latest request; only the denied-without-rationale fallback branch of
   * onPermissionResult reads it, to decide whether a no_permission dialog precedes onDenied.
   */
  private var showDeniedMessage: Boolean = false
  private var initialized: Boolean = false
  /**
   * The permission most recently launched through requestPermission; onPermissionResult compares
   * against it because the RequestPermission contract delivers only a Boolean.
   */
  private var currentPermission: String = ""

  /**
   * Read-only view of the user-selected media launcher, used by PermissionDialogListener so its
   * result reaches onMediaPermissionResult.
   */
  val mediaLauncher: ActivityResultLauncher<String>?
    get() {
      return mediaPermissionLauncher
    }

  /**
   * Registration happens once: later calls return early until reset, so the launchers stay bound
   * to the first activity passed in. AndroidX requires registerForActivityResult before that
   * activity reaches STARTED. A null activity registers nothing but still sets initialized.
   */
  @JvmStatic
  fun registerLaunchers(activity: AppCompatActivity?) {
    if (!initialized) {
      registerManageStorageLauncher(activity)
      registerPermissionLauncher(activity)
      registerMediaLauncher(activity)
      initialized = true
    }
  }

  private fun registerManageStorageLauncher(activity: AppCompatActivity?) {
    // 适用于 Android 11 及以上版本的“所有文件访问权限”结果 Launcher
    if (activity != null) {
      // Only RESULT_OK and RESULT_CANCELED are handled; any other code returns with no callback.
      // The handler reports to the shared callback, which onManageAllFilesClick sets just before
      // launching.
      manageStorageLauncher = activity.registerForActivityResult(
        ActivityResultContracts.StartActivityForResult()
      ) { result: ActivityResult ->
        // 当用户从系统设置页面返回时，调用此回调
        if (result.resultCode == Activity.RESULT_OK || result.resultCode == Activity.RESULT_CANCELED) {
          // Settings usually returns a cancelled code, so the access state itself decides the callback.
          if (isAllFilesAccessGranted()) {
            // 如果已经获得了“所有文件访问权限”，通知回调 onGranted
            callback?.onGranted()
          } else {
            // 否则，通知回调 onRationaleRequired，用户可能需要再次手动授予权限
            callback?.onRationaleRequired()
          }
        }
      }
    }
  }

  @JvmStatic
  private fun registerPermissionLauncher(activity: AppCompatActivity?) {
    // 用于请求基础权限（如读取图片、视频等）的结果 Launcher
    if (activity != null) {
      requestPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
      ) {
        // The same activity fills both parameters: the nullable one goes to follow-up requests and
        // dialogs, the non-null one to rationale and self-permission checks.
        onPermissionResult(activity, activity, it)
      }
    }
  }

  /**
   * Chooses the outcome from granted, currentPermission, SDK level and the rationale flags.
   * Example on API 34 with currentPermission READ_MEDIA_IMAGES denied and no rationale for it or
   * for READ_MEDIA_VISUAL_USER_SELECTED: the select_permission_title dialog is shown and no
   * callback method runs. If the user-selected permission can still show a rationale, its grant
   * state picks onPartialGranted or the PartialAccessDialog.
   */
  private fun onPermissionResult(
    activity: AppCompatActivity?,
    it: AppCompatActivity,
    granted: Boolean
  ) {
    if (granted) {
      // 当用户授予权限后的回调处理
      if (Build.VERSION.SDK_INT >= sdkTiramisu) { // Android 13 及以上
        // The sibling request goes through requestSinglePermission, which bypasses the launchers,
        // so its outcome never comes back here; onGranted is posted after 100 ms whatever that
        // outcome is.
        if (currentPermission == Manifest.permission.READ_MEDIA_IMAGES) {
          // 如果当前请求的是读取图片权限，则额外请求读取视频权限
          requestSinglePermission(activity, Manifest.permission.READ_MEDIA_VIDEO)
        } else if (currentPermission == Manifest.permission.READ_MEDIA_VIDEO) {
          // 如果当前请求的是读取视频权限，则额外请求读取图片权限
          requestSinglePermission(activity, Manifest.permission.READ_MEDIA_IMAGES)
        }
        // 在主线程中延迟调用 onGranted 回调
        CoroutineScope(Dispatchers.Main).launch {
          // 100ms 延迟
          delay(100)
          callback?.onGranted()
        }
      } else {
        // 在较低版本直接通知已授权
        callback?.onGranted()
      }
    } else {
      // 当用户拒绝权限请求时
      if (!it.shouldShowRequestPermissionRationale(currentPermission)) {
        // 如果系统不再显示权限请求对话框，显示提示并引导用户到设置页面
        if ((currentPermission == Manifest.permission.READ_MEDIA_IMAGES || currentPermission == Manifest.permission.READ_MEDIA_VIDEO) && // 来自 Android 14 的权限要求
          Build.VERSION.SDK_INT >= sdkUpsideDownCake &&
          !it.shouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)) {
          // 提示用户重新选择媒体访问权限
          showRationaleDialog(
            activity,
            R.string.select_permission_title
          )
        } else if (((currentPermission == Manifest.permission.READ_MEDIA_IMAGES ||
              currentPermission == Manifest.permission.READ_MEDIA_VIDEO)) &&
          Build.VERSION.SDK_INT >= sdkUpsideDownCake) {
          // Reached on API 34+ for an image or video denial while the user-selected permission can
          // still show a rationale; access granted through the system picker is reported as
          // onPartialGranted.
          if (ContextCompat.checkSelfPermission(
              it,
              Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PackageManager.PERMISSION_GRANTED
          ) {
            // 用户主动选择了部分授权
            callback?.onPartialGranted()
          } else {
            // No callback method runs until the user picks an action; partial selection goes
            // through mediaLauncher, whose handler reports onPartialGranted or opens settings.
            val dialog = PartialAccessDialog(it)
            dialog.callback = PermissionDialogListener(it)
            dialog.show()
          }
        } else {
          // requestImage and requestVideo pass true here; onDenied below runs whether or not the
          // dialog is shown. Example: currentPermission READ_EXTERNAL_STORAGE falls to the else
          // arm and uses no_permission_storage.
          if (showDeniedMessage) {
            showRationaleDialog(
              activity, when (currentPermission) {
                Manifest.permission.READ_MEDIA_IMAGES -> R.string.no_permission_image
                Manifest.permission.READ_MEDIA_VIDEO -> R.string.no_permission_video
                Manifest.permission.READ_MEDIA_AUDIO -> R.string.no_permission_audio
                else -> R.string.no_permission_storage
              }
            )
          }
          // 用户拒绝了权限
          callback?.onDenied()
        }
      } else {
        // 如果系统仍然可以显示权限请求对话框，通知需要进一步的解释
        if ((currentPermission == Manifest.permission.READ_MEDIA_IMAGES || currentPermission == Manifest.permission.READ_MEDIA_VIDEO) && // 来自 Android 14 的权限要求
          Build.VERSION.SDK_INT >= sdkUpsideDownCake) {
          // On API 34+, choosing limited access in the system prompt denies READ_MEDIA_IMAGES or
          // READ_MEDIA_VIDEO but grants READ_MEDIA_VISUAL_USER_SELECTED, so this check turns that
          // denial into onPartialGranted.
          if (ContextCompat.checkSelfPermission(
              it,
              Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PackageManager.PERMISSION_GRANTED
          ) {
            callback?.onPartialGranted()
          } else {
            callback?.onRationaleRequired()
          }
        } else {
          // Below API 34, or for storage and audio permissions, a denial that can still show a
          // rationale maps to onRationaleRequired.
          callback?.onRationaleRequired()
        }
      }
    }
  }

  private fun registerMediaLauncher(activity: AppCompatActivity?) {
    // 用于请求媒体权限的结果 Launcher
    if (activity != null) {
      mediaPermissionLauncher = activity.registerForActivityResult(
        ActivityResultContracts.RequestPermission()
      ) {
        onMediaPermissionResult(activity, it)
      }
    }
  }

  /**
   * Handles the READ_MEDIA_VISUAL_USER_SELECTED request from the partial-access dialog; a denial
   * sends the user to app settings without calling any callback method.
   */
  private fun onMediaPermissionResult(
    it: AppCompatActivity,
    granted: Boolean
  ) {
    if (granted) {
      callback?.onPartialGranted()
    } else {
      openAppSettings(it)
    }
  }

  /**
   * 重置权限请求工具的状态。
   * 该方法会清除初始化标记，并注销所有已注册的结果 Launcher。
   */
  @JvmStatic
  fun reset() {
    // Only the flag is reset; callback, currentPermission and showDeniedMessage keep their values,
    // and registerLaunchers must run again before any request can launch.
    initialized = false
    mediaPermissionLauncher?.unregister()
    requestPermissionLauncher?.unregister()
    manageStorageLauncher?.unregister()
  }

  @JvmStatic
  fun openAppSettings(activity: Activity) {
    // Opens this app's details page in system settings; the result is not observed, so no callback
    // method follows.
    val setting = Intent().apply {
      addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      action = Settings.ACTION_APPLICATION_DETAILS_SETTINGS
      data = Uri.fromParts("package", activity.packageName, null)
    }
    activity.startActivity(setting)
  }

  /**
   * 请求基础权限，例如读取图片、视频等存储权限
   */
  @JvmStatic
  private fun requestPermission(
    activity: Activity?,
    permission: String,
    showDeniedMessage: Boolean,
    listener: PermissionResultCallback
  ) {
    // With a null activity nothing is stored or launched and the listener is never called. The
    // state is written before launch so the result handler can read it.
    if (activity != null) {
      // 设置当前回调对象，用于权限请求结果的回调
      callback = listener
      // 设置是否显示拒绝权限的提示信息
      this.showDeniedMessage = showDeniedMessage
      // 记录当前正在请求的权限
      currentPermission = permission
      // 启动权限请求，等待结果回调
      requestPermissionLauncher?.launch(permission)
    }
  }

  /**
   * 检查是否已授予“所有文件访问权限”的辅助函数。
   * 根据不同的 Android 版本使用不同的 API 检查是否已被授予所需的文件访问权限。
   * 适用于 Android 11 及上版本，其他版本返回 false。
   *
   * @return 如果已授予“所有文件访问权限”则返回 true，否则返回 false
   */
  @JvmStatic
  private fun isAllFilesAccessGranted(): Boolean {
    // Environment.isExternalStorageManager reports MANAGE_EXTERNAL_STORAGE for this app and needs
    // no context; below API 30 the answer is always false.
    return if (Build.VERSION.SDK_INT >= sdkR) {
      // = 30
      Environment.isExternalStorageManager()
    } else {
      false
    }
  }


  /**
   * 请求单个权限。
   * 检查传入的权限是否已经被授予，如果没有，则请求该权限。
   *
   * @param activity 请求授权的活动上下文
   * @param permission 请求的权限
   */
  @JvmStatic
  private fun requestSinglePermission(activity: Activity?, permission: String) {
    // ActivityCompat.requestPermissions with request code 0 delivers its result to the activity's
    // onRequestPermissionsResult, not to any launcher here, so no callback method follows from it.
    if (activity != null && !hasPermission(activity, permission)) {
      // 发起权限请求
      ActivityCompat.requestPermissions(activity, arrayOf(permission), 0)
    }
  }

  @JvmStatic
  @SuppressLint("InlinedApi", "NewApi")
  fun request(
    activity: Activity?,
    type: RequestType,
    showDeniedMessage: Boolean,
    result: PermissionResultCallback,
  ) {
    // An empty name ends the call with no callback method run; on API 33+ that happens for
    // RequestType.MEDIA. Example on API 31: every type maps to READ_EXTERNAL_STORAGE and takes the
    // same has-or-request path.
    val permission = getPermissionName(type)
    if (permission.isNotEmpty()) {
      if (type == RequestType.ALL) {
        // On API 33+ ALL always goes through the all-files dialog, even when that access is
        // already held; the NewApi suppression relies on this check because requestAllFilesAccess
        // needs API 30.
        if (Build.VERSION.SDK_INT >= sdkTiramisu) {
          requestAllFilesAccess(activity, result)
        } else if (hasPermission(activity, permission)) {
          result.onGranted()
        } else {
          requestPermission(activity, permission, showDeniedMessage, result)
        }
      } else if (hasPermission(activity, permission)) {
        // 如果已有权限，通知 onGranted
        result.onGranted()
      } else {
        // 请求权限并处理回调
        requestPermission(activity, permission, showDeniedMessage, result)
      }
    }
  }

  @JvmStatic
  fun requestImage(activity: Activity?, result: PermissionResultCallback) {
    // Partial access on API 34+ is reported before any request, so no prompt appears while
    // READ_MEDIA_VISUAL_USER_SELECTED is held.
    if (isPartialAccessGranted(activity)) {
      result.onPartialGranted()
    } else {
      request(activity, RequestType.IMAGE, true, result)
    }
  }

  @JvmStatic
  fun requestVideo(activity: Activity?, result: PermissionResultCallback) {
    if (isPartialAccessGranted(activity)) {
      result.onPartialGranted()
    } else {
      request(activity, RequestType.VIDEO, true, result)
    }
  }

  /**
   * 检查所有媒体文件权限。
   */
  @JvmStatic
  @SuppressLint("InlinedApi")
  fun hasMediaPermission(context: Context?): Boolean {
    // Because hasPermission answers READ_MEDIA_IMAGES with READ_MEDIA_VISUAL_USER_SELECTED on API
    // 34+, the first alternative there is audio plus user-selected plus video, which the second
    // already covers; the result is true exactly when audio and user-selected access are both
    // held.
    if (context == null) return false
    return when {
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE -> {
        // Android 14 及以上
        (hasPermission(context, Manifest.permission.READ_MEDIA_AUDIO) &&
          hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES) &&
          hasPermission(context, Manifest.permission.READ_MEDIA_VIDEO)) ||
          (hasPermission(context, Manifest.permission.READ_MEDIA_AUDIO) &&
            hasPermission(
              context,
              Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ))
      }

      Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU -> {
        // Android 13
        hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES) &&
          hasPermission(context, Manifest.permission.READ_MEDIA_AUDIO) &&
          hasPermission(context, Manifest.permission.READ_MEDIA_VIDEO)
      }

      Build.VERSION.SDK_INT >= Build.VERSION_CODES.R -> {
        // Android 11-12
        hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
      }

      else -> {
        // Android 10 或更低版本
        hasPermission(context, Manifest.permission.WRITE_EXTERNAL_STORAGE)
      }
    }
  }

  // 检查特定权限的辅助函数
  @JvmStatic
  fun hasPermission(context: Context?, permission: String): Boolean {
    // On API 34+ a query for READ_MEDIA_IMAGES is answered by READ_MEDIA_VISUAL_USER_SELECTED, so
    // picker access counts as image permission; READ_MEDIA_VIDEO and READ_MEDIA_AUDIO are still
    // checked as named, and every other branch is a plain checkSelfPermission.
    if (context == null) return false
    return if (permission == Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED ||
      permission == Manifest.permission.READ_MEDIA_IMAGES ||
      permission == Manifest.permission.READ_MEDIA_AUDIO ||
      permission == Manifest.permission.READ_MEDIA_VIDEO
    ) {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        when (permission) {

          Manifest.permission.READ_MEDIA_IMAGES -> {
            ContextCompat.checkSelfPermission(
              context,
              Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
            ) == PackageManager.PERMISSION_GRANTED
          }

          else -> {
            ContextCompat.checkSelfPermission(
              context,
              permission
            ) == PackageManager.PERMISSION_GRANTED
          }
        }
      } else {
        ContextCompat.checkSelfPermission(
          context,
          permission
        ) == PackageManager.PERMISSION_GRANTED
      }
    } else {
      ContextCompat.checkSelfPermission(
        context,
        permission
      ) == PackageManager.PERMISSION_GRANTED
    }
  }


  // 检查是否是部分媒体访问权限
  @JvmStatic
  fun isLimitedMediaAccess(context: Context?): Boolean {
    if (context == null) return false
    // Full image or video access on API 33+ rules out limited access first, so true comes only on
    // API 34+ when neither is granted but READ_MEDIA_VISUAL_USER_SELECTED is.
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
      (ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_IMAGES) == PackageManager.PERMISSION_GRANTED ||
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VIDEO) == PackageManager.PERMISSION_GRANTED)
    ) {
      false
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
      ContextCompat.checkSelfPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) == PackageManager.PERMISSION_GRANTED
    ) {
      true
    } else {
      // 其余情况不属于部分访问，检查结果不影响返回值
      ContextCompat.checkSelfPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE)
      false
    }
  }

  /**
   * 检查是否具有任何存储相关权限。
   */
  @JvmStatic
  @SuppressLint("InlinedApi")
  fun hasAnyStoragePermission(context: Context?): Boolean {
    // Stops at the first held permission; on API 34+ the READ_MEDIA_IMAGES check is answered by
    // the user-selected permission through hasPermission.
    return hasPermission(context, Manifest.permission.READ_MEDIA_VIDEO) ||
      hasPermission(context, Manifest.permission.READ_MEDIA_IMAGES) ||
      hasPermission(context, Manifest.permission.READ_MEDIA_AUDIO) ||
      hasPermission(context, Manifest.permission.READ_EXTERNAL_STORAGE) ||
      hasPermission(context, Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
  }

  @JvmStatic
  fun isGranted(context: Context?, type: RequestType): Boolean {
    // Uses the same type-to-name mapping as request, so MEDIA on API 33+ yields an empty name and
    // false; ALL on API 33+ ignores the name and asks isAllFilesAccessGranted.
    val permission = getPermissionName(type)
    return if (context != null && permission.isNotEmpty()) {
      if (type == RequestType.ALL) {
        // 在 Android 13 (API 33) 及以上版本中检查所有文件访问权限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
          // 检查是否已经授予所有文件访问权限
          isAllFilesAccessGranted()
        } else {
          // 在低于 Android 13 的版本上，使用传统权限检查
          hasPermission(context, permission)
        }
      } else {
        hasPermission(context, permission)
      }
    } else {
      false
    }
  }

  /**
   * Only IMAGE, AUDIO, VIDEO and ALL get distinct permissions on API 33+; below that every type
   * maps to one storage permission.
   */
  enum class RequestType {
    IMAGE,
    VIDEO,
    AUDIO,
    MEDIA,
    ALL
  }

  /**
   * Every method defaults to doing nothing, so callers override only the outcomes they need;
   * onCancel is only called from the all-files dialog's cancel button.
   */
  abstract class PermissionResultCallback {
    open fun onGranted() {}
    open fun onPartialGranted() {}
    open fun onDenied() {}
    open fun onCancel() {}

    open fun onRationaleRequired() {}
  }

  @JvmStatic
  @RequiresApi(Build.VERSION_CODES.R)
  private fun requestAllFilesAccess(activity: Activity?, result: PermissionResultCallback) {
    // A null activity shows no dialog and runs no callback method.
    if (activity != null) {
      showManageStorageDialog(activity, result)
    }
  }

  /**
   * The passed callback is held by the button listeners and becomes the shared callback only when
   * OK is pressed; closing the dialog without a button calls nothing.
   */
  private fun showManageStorageDialog(context: Context, callback: PermissionResultCallback) {
    // 显示对话框并设置权限处理
    val dialog = AlertDialog.Builder(context)
      .setTitle(R.string.request_permission)
      .setMessage(R.string.request_file_sm_)
      .setPositiveButton(android.R.string.ok) { di, which -> onManageAllFilesClick(callback, di, which) }
      .setNegativeButton(android.R.string.cancel) { di, which -> onCancelClick(callback, di, which) }
      .create()

    dialog.show()
  }

  /**
   * Setting the shared callback right before launch makes the manage-storage handler report to
   * this request rather than an earlier one.
   */
  private fun onManageAllFilesClick(callback: PermissionResultCallback, di: DialogInterface, which: Int) {
    di.dismiss()
    this.callback = callback
    // 启动设置页面请求 MANAGE_EXTERNAL_STORAGE 权限
    val intent = Intent().apply {
      action = Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION
    }
    manageStorageLauncher?.launch(intent)
  }

  /**
   * Cancel reports straight to the caller's callback, not to the shared field.
   */
  private fun onCancelClick(callback: PermissionResultCallback, di: DialogInterface, which: Int) {
    di.dismiss()
    callback.onCancel()
  }

  @SuppressLint("InlinedApi")
  private fun getPermissionName(type: RequestType): String {
    return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
      when (type) {
        RequestType.IMAGE -> Manifest.permission.READ_MEDIA_IMAGES
        RequestType.AUDIO -> Manifest.permission.READ_MEDIA_AUDIO
        RequestType.VIDEO -> Manifest.permission.READ_MEDIA_VIDEO
        RequestType.ALL -> Manifest.permission.MANAGE_EXTERNAL_STORAGE
        else -> ""  // 返回空字符串表示不需要单独权限
      }
    } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
      Manifest.permission.READ_EXTERNAL_STORAGE
    } else {
      Manifest.permission.WRITE_EXTERNAL_STORAGE
    }
  }

  /**
   * True only on API 34+ with READ_MEDIA_VISUAL_USER_SELECTED granted; a null context gives false.
   */
  fun isPartialAccessGranted(context: Context?): Boolean {
    return context != null &&
      Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE &&
      ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED
      ) == PackageManager.PERMISSION_GRANTED
  }

  /**
   * message is a string resource id. OK opens app settings and cancel only dismisses; neither
   * calls the callback, and a null activity shows nothing.
   */
  @JvmStatic
  fun showRationaleDialog(
    context: AppCompatActivity?,
    message: Int
  ) {
    context?.let {
      AlertDialog.Builder(it)
        .setTitle(R.string.request_permission)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok) { di, which ->
          onSettingsClick(it, di, which)
        }
        .setNegativeButton(android.R.string.cancel) { di, which ->
          onDismiss(di, which)
        }.create().show()
    }
  }

  private fun onSettingsClick(context: AppCompatActivity, di: DialogInterface, which: Int) {
    di.dismiss()
    openAppSettings(context)
  }

  private fun onDismiss(di: DialogInterface, which: Int) {
    di.dismiss()
  }

  private fun onDismissClick(di: DialogInterface, which: Int) {
    di.dismiss()
  }
}
