package com.quavitia.tools.file.share.ui.record

import android.os.Bundle
import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.room.DataHelper
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FolderChildRecordFragment : FolderRecordFragment() {

    var info: FolderInfo? = null

    override fun updateData() {
        val app = activity?.application ?: return
        lifecycleScope.launchWhenCreated {
            // A fragment restored after recreation has only the folder id from its arguments and
            // reads its folder again. With no folder found, nothing loads and the list keeps its
            // current contents.
            val folderInfo = info ?: withContext(Dispatchers.IO) {
                arguments?.let { DataHelper.getInstance(app).loadFolder4Id(it.getLong(KEY_FOLDER_ID)) }
            }?.also { info = it } ?: return@launchWhenCreated
            waiting()
            // The folder is read on the IO pool; the adapter is updated only after returning to
            // the main thread.
            val ans = withContext(Dispatchers.IO) {
                RecordLoader.loadFolderD(app, folderInfo)
            }
            val fs = verifyData(ans)
            adapter.setList(fs)
        }
    }

    companion object {
        private const val KEY_FOLDER_ID = "folderId"

        fun newFragment(folderInfo: FolderInfo): FolderChildRecordFragment {
            val fragment = FolderChildRecordFragment()
            fragment.info = folderInfo
            fragment.arguments = Bundle().apply { putLong(KEY_FOLDER_ID, folderInfo.folderId) }
            return fragment
        }

    }
}
