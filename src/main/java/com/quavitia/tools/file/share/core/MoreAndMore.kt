/*
 * Singleton holding one shared map from string keys to TransferInterface instances.
 */
package com.quavitia.tools.file.share.core

import com.quavitia.tools.file.share.core.transfer.TransferInterface

object MoreAndMore {
    val map: HashMap<String, TransferInterface> = hashMapOf()
}
