/*
 * A serializable contract that exposes only whether an item is selected.
 */
package com.quavitia.tools.file.share.ui.record

import java.io.Serializable

interface SelectStatus : Serializable {
    val isSelect: Boolean
}
