package com.quavitia.tools.file.share.core.transfer.msg

import androidx.annotation.IntDef

/**
 * The message type codes that MsgReader reads and the ActionMsg classes pass.
 */
@IntDef(1, 2, 16, 17, 18, 20, 32, 33, 34, 49, 80, 81)
@Retention(AnnotationRetention.SOURCE)
@Target(AnnotationTarget.VALUE_PARAMETER, AnnotationTarget.PROPERTY, AnnotationTarget.FIELD)
annotation class MsgPost
