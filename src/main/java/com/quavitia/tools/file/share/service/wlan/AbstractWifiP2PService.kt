/*
 * Common base for the Wi-Fi P2P transfer services; it adds nothing to BaseTransferService.
 */
package com.quavitia.tools.file.share.service.wlan

import com.quavitia.tools.file.share.service.BaseTransferService

abstract class AbstractWifiP2PService : BaseTransferService()
