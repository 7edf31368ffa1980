package com.quavitia.tools.file.share.ui.record

import androidx.lifecycle.lifecycleScope
import com.quavitia.tools.file.share.data.FolderInfo
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class FolderChildRecordFragment : FolderRecordFragment() {

    var info: FolderInfo? = null

    override fun updateData() {
        // With no folder set, nothing loads and the list keeps its current contents.
        val folderInfo = info ?: return
        val app = activity?.application ?: return
        lifecycleScope.launchWhenCreated {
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

        fun newFragment(folderInfo: FolderInfo): FolderChildRecordFragment {
            val fragment = FolderChildRecordFragment()
            fragment.info = folderInfo
            return fragment
        }

    }
}
