/*
 * Empty Android view model tied to the application, carrying no state.
 */
package com.quavitia.tools.file.share.ui.show.viewModel

import android.app.Application
import androidx.lifecycle.AndroidViewModel

class ContactViewModel(ctx: Application) : AndroidViewModel(ctx)
