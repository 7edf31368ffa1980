/*
 * Image view that carries a nullable RemoteDevice alongside its image; the class itself never
 * reads the field.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.appcompat.widget.AppCompatImageView
import device.RemoteDevice
import kotlin.jvm.JvmOverloads

class RemoteImageView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    AppCompatImageView(context, attrs) {

    var remoteDevice: RemoteDevice? = null
}
