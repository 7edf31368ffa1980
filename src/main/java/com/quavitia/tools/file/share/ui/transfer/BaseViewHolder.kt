/*
 * A RecyclerView view holder that finds child views of its item by id, caches them, and binds
 * text, images, colors, tags and visibility through them. Every setter goes through getView and
 * uses a safe call, so an id that is absent from the item turns the setter into a no-op.
 */
package com.quavitia.tools.file.share.ui.transfer

import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.text.util.Linkify
import android.util.SparseArray
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.annotation.ColorInt
import androidx.annotation.ColorRes
import androidx.annotation.DrawableRes
import androidx.annotation.IdRes
import androidx.annotation.StringRes
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

class BaseViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    /**
     * Keyed by view id and kept for the life of the holder, so rebinding does not search the view
     * tree again.
     */
    private val views: SparseArray<View> = SparseArray()

    /**
     * A lookup that finds nothing stores null, which reads back the same as a missing entry, so
     * such ids are searched again on every call.
     */
    fun <T : View?> getView(@IdRes id: Int): T? {
        var view = views[id]
        if (null == view) {
            view = itemView.findViewById(id)
            views.put(id, view)
        }
        return view as T?
    }

    fun linkify(@IdRes id: Int) {
        getView<TextView?>(id)?.let {
            Linkify.addLinks(it, Linkify.ALL)
        }
    }

    fun setBackgroundColor(@IdRes id: Int, @ColorInt color: Int) {
        getView<View?>(id)?.setBackgroundColor(color)
    }

    fun setBackgroundRes(@IdRes id: Int, @DrawableRes drawableRes: Int) {
        getView<View?>(id)?.setBackgroundResource(drawableRes)
    }

    /**
     * Hides with GONE, which frees the view's layout space; setVisible uses INVISIBLE, which keeps
     * it.
     */
    fun setGone(@IdRes id: Int, visible: Boolean) {
        getView<View?>(id)?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    fun setImageBitmap(@IdRes id: Int, bitmap: Bitmap) {
        getView<ImageView?>(id)?.setImageBitmap(bitmap)
    }

    fun setImageDrawable(@IdRes id: Int, drawable: Drawable) {
        getView<ImageView?>(id)?.setImageDrawable(drawable)
    }

    fun setImageResource(@IdRes id: Int, @DrawableRes drawableRes: Int) {
        getView<ImageView?>(id)?.setImageResource(drawableRes)
    }

    fun setTag(@IdRes id: Int, tag: Any) {
        getView<View?>(id)?.tag = tag
    }

    fun setText(@IdRes id: Int, value: CharSequence) {
        getView<TextView?>(id)?.text = value
    }

    fun setTextColor(@IdRes id: Int, @ColorInt color: Int) {
        getView<TextView?>(id)?.setTextColor(color)
    }

    fun setTextColorId(@IdRes id: Int, @ColorRes colorRes: Int) {
        getView<TextView?>(id)?.let {
            // The color is resolved with the application context rather than the activity context.
            it.setTextColor(ContextCompat.getColor(it.context.applicationContext, colorRes))
        }
    }

    fun setVisible(@IdRes id: Int, visible: Boolean) {
        getView<View?>(id)?.visibility = if (visible) View.VISIBLE else View.INVISIBLE
    }

    /**
     * Android throws IllegalArgumentException if key is not an id from the app's resources.
     */
    fun setTag(@IdRes id: Int, key: Int, tag: Any) {
        getView<View?>(id)?.setTag(key, tag)
    }

    /**
     * An Int argument selects this overload, which treats the value as a string resource and not
     * as text.
     */
    fun setText(@IdRes id: Int, @StringRes stringRes: Int) {
        getView<TextView?>(id)?.setText(stringRes)
    }
}
