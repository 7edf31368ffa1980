/*
 * Shows a single button that opens the system document picker for any MIME type, then turns the
 * picked document into a DocumentInfo and queues it with SelectHelper.addWaitInfo. Control goes
 * from a button click to openDocumentPicker, then to the picker's result in onActivityResult, and
 * finally to documentUri, which takes lasting read permission and reads the document's columns.
 */
package com.quavitia.tools.file.share.ui.show.select

import android.annotation.SuppressLint
import android.app.Activity
import android.content.ContentResolver
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.LinearLayout
import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.helper.findFirst
import com.quavitia.tools.file.share.ui.SelectHelper

@Deprecated("不需要这样适配")
class DirectorySelectionActivity : AppCompatActivity() {

    var b: Button? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val linear = LinearLayout(this)
        b = Button(this).apply {
            text = "跳转选择文件"
            setOnClickListener {
                openDocumentPicker(this@DirectorySelectionActivity, it)
            }
        }
        linear.addView(b)
        setContentView(linear)
    }


    @SuppressLint("Recycle")
    fun documentUri(contentResolver: ContentResolver, docUri: Uri): DocumentInfo? {
        // Keeps read access to the picked URI after this activity finishes, so the queued document
        // can still be read later.
        contentResolver.takePersistableUriPermission(docUri, Intent.FLAG_GRANT_READ_URI_PERMISSION)
        var finalResult: DocumentInfo? = null
        contentResolver.query(
            docUri,
            DocumentInfo.PROJECTION,
            null,
            null,
            null
        )?.findFirst {
            // The lambda's receiver is passed to createDocumentInfo4Document. If the query returns
            // null or findFirst never runs the lambda, finalResult stays null and nothing is
            // queued.
            finalResult = DocumentInfo.createDocumentInfo4Document(this).also { info ->
                info.fileUri = docUri
            }
            finalResult?.fileUri = docUri
        }
        return finalResult
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, intent: Intent?) {
        super.onActivityResult(requestCode, resultCode, intent)
        // Results for other request codes and cancelled picks are ignored.
        if (requestCode == OPEN_DOCUMENT_REQUEST_CODE && resultCode == Activity.RESULT_OK) {
            intent?.data?.let { uri ->
                documentUri(contentResolver, uri)?.let {
                    SelectHelper.addWaitInfo(it)
                }
            }
        }
    }

    companion object {
        const val OPEN_DOCUMENT_REQUEST_CODE = 0x01

        private fun openDocumentPicker(activity: DirectorySelectionActivity, view: View) {
            try {
                val intent = Intent(Intent.ACTION_OPEN_DOCUMENT)
                intent.type = "*/*"
                // CATEGORY_OPENABLE limits the picker to documents that can be opened as a stream.
                intent.addCategory(Intent.CATEGORY_OPENABLE)
                activity.startActivityForResult(intent, OPEN_DOCUMENT_REQUEST_CODE)
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }
}
