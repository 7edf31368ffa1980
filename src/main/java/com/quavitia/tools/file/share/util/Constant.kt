/*
 * Shared keys and names for the camera permission request, the captured avatar JPEG, avatar
 * version preferences and the "/Share Files/" folder path. AVATAR_VERSION and AVATAR_VERSION_OTHER
 * hold the same string and so address the same key.
 */
package com.quavitia.tools.file.share.util

object Constant {
    // 相机请求code
    const val REQUEST_CAMERA_CODE_PERMISSIONS = 1000

    // 图片名称
    const val picName = "share_head.jpg"

    // 相机后所产生的图片类型
    const val SHOT_MIMI_TYPE = "image/jpeg"

    // 头像版本号
    const val AVATAR_VERSION = "avatar_version"

    // 个人信息 头像版本号
    const val AVATAR_CUSTOM = "avatar_custom"

    // 同步到本地
    const val AVATAR_VERSION_OTHER = "avatar_version"

    // directory
    const val DIR = "Share Files"
    //  /Share Files/
    const val RELATIVE_PATH = "/" + DIR + "/"
}
