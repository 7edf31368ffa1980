/*
 * Plain RecyclerView with no added behaviour, constructible from code or XML via JvmOverloads.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.RecyclerView
import kotlin.jvm.JvmOverloads

class PanelRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    RecyclerView(context, attrs) {


}
