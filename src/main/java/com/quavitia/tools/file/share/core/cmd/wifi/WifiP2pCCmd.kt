/*
 * Bare view model that adds no members to AndroidViewModel.
 */
package com.quavitia.tools.file.share.core.cmd.wifi

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class WifiP2pCCmd(ctx: Application) :
    AndroidViewModel(ctx)
