/*
 * Activity that only inflates activity_document_view when created; its companion's openIt and
 * openItByOther take a context and a transfer item but have empty bodies.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.TransferData

class DocumentViewActivity : AppCompatActivity() {

    companion object {
        fun openIt(ctx: Context, data: TransferData) {


        }

        fun openItByOther(ctx: Context, data: TransferData) {

        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_document_view)

    }


}
