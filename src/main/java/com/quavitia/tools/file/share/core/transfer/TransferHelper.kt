/*
 * Declares the TransferHelper singleton object, which has no members.
 */
package com.quavitia.tools.file.share.core.transfer

object TransferHelper {
}
