/*
 * Declares one callback to show or hide an animation on a selectable icon.
 */
package com.quavitia.tools.file.share.ui.show.fragment

import com.quavitia.tools.file.share.weight.SelectIconView

interface AnimationAction {

    fun dealAnimation(show: Boolean, view: SelectIconView?, transferData: Any?)

}
