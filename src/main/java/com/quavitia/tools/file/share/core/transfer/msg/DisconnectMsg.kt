/*
 * An ActionMsg with no fields of its own; it passes type code 16.
 */
package com.quavitia.tools.file.share.core.transfer.msg

class DisconnectMsg : ActionMsg(16)
