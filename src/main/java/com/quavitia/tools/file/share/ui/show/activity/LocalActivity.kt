/*
 * Hosts the picker fragment and routes activity results. onCreate adds LocalFragment once, passing
 * "from" with a default of 1. onActivityResult first forwards every result through the whole
 * fragment tree. Then, for the Folder page's document chooser, it turns each returned Uri into a
 * DocumentInfo, adds it to SelectHelper and asks LocalFragment to refresh its selection bar.
 */
package com.quavitia.tools.file.share.ui.show.activity

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import androidx.fragment.app.Fragment
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.findFirst
import com.quavitia.tools.file.share.ui.BaseManageActivity
import com.quavitia.tools.file.share.ui.SelectHelper
import com.quavitia.tools.file.share.ui.show.fragment.LocalFragment
import com.quavitia.tools.file.share.ui.show.fragment.sub.FolderSubFilesFragment

/**
 * Host of the local file picker: it holds one LocalFragment under LocalFragment.TAG, which the
 * pages find by tag. "from" picks what Send does (1 the send flow, 2 the transfer screen).
 */
class LocalActivity : BaseManageActivity() {

    companion object {
        fun startActivity(context: Context, from: Int) {
            context.startActivity(Intent(context, LocalActivity::class.java).putExtra("from", from))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setWhiteBgAndBlackTextStatusBar()
        setContentView(R.layout.activity_local)
        // After a re-creation the fragment manager already holds the restored fragment.
        if (supportFragmentManager.findFragmentByTag(LocalFragment.TAG) == null) {
            supportFragmentManager.beginTransaction().add(
                R.id.fl_local_container,
                LocalFragment.newFragment(intent.getIntExtra("from", 1)),
                LocalFragment.TAG
            ).commit()
        }
    }

    /**
     * The file chooser of the Folder page is started from this activity (FILE_SELECTOR_CODE), so
     * its picks land here: each picked document is added to the selection and the bottom bar is
     * refreshed. The result is then handed to every page, whose onActivityResult reloads it.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Every result is handed on whatever its request code, so each page must filter by code
        // itself.
        handOn(supportFragmentManager.fragments, requestCode, resultCode, data)
        if (requestCode == FolderSubFilesFragment.FILE_SELECTOR_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val uris = ArrayList<Uri>()
            // A multiple pick fills clipData with one Uri per item, while a single pick may set
            // only data, so both are read; items without a Uri are skipped.
            val clipData = data.clipData
            if (clipData != null) {
                for (i in 0 until clipData.itemCount) {
                    clipData.getItemAt(i).uri?.let { uris.add(it) }
                }
            } else {
                data.data?.let { uris.add(it) }
            }
            for (uri in uris) {
                // Each Uri is queried on its own and a null DocumentInfo adds nothing, so three
                // picks with one unreadable give two selected items.
                documentInfo(uri)?.let { SelectHelper.addWaitInfo(it) }
            }
            (supportFragmentManager.findFragmentByTag(LocalFragment.TAG) as? LocalFragment)?.notifySelectedInfo()
        }
    }

    /**
     * Walks the fragment tree depth first: each added fragment gets the result, then its children
     * do, at any depth. Fragments that are not added are skipped, and so are their children.
     */
    private fun handOn(fragments: List<Fragment>, requestCode: Int, resultCode: Int, data: Intent?) {
        for (fragment in fragments) {
            if (fragment.isAdded) {
                fragment.onActivityResult(requestCode, resultCode, data)
                handOn(fragment.childFragmentManager.fragments, requestCode, resultCode, data)
            }
        }
    }

    /**
     * Builds the DocumentInfo from the query's first row; a null cursor or any exception during
     * the query gives null.
     */
    private fun documentInfo(uri: Uri): DocumentInfo? = try {
        // findFirst closes the cursor.
        contentResolver.query(uri, DocumentInfo.PROJECTION, null, null, null)?.findFirst {
            // fileUri is set from the picked Uri, not read from the row.
            DocumentInfo.createDocumentInfo4Document(this).also { it.fileUri = uri }
        }
    } catch (e: Exception) {
        e.printStackTrace()
        null
    }
}
