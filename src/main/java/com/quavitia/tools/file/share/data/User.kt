/*
 * Stores a user as a Room row in the user table with a generated id, and draws the user's icon
 * into an ImageView.
 */
package com.quavitia.tools.file.share.data

import android.widget.ImageView
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.Ignore
import androidx.room.PrimaryKey
import com.bumptech.glide.Glide
import com.quavitia.tools.file.share.helper.HeadIconH
import java.io.Serializable

@Entity(tableName = "user", foreignKeys = arrayOf(), indices = arrayOf())
data class User(val name: String, val icon: String = "default") : Serializable {

    /**
     * Stays 0 until the user is inserted, and then Room assigns the id because autoGenerate is
     * set.
     */
    @ColumnInfo(name = "user_id")
    @PrimaryKey(autoGenerate = true)
    var userId: Int = 0

    /**
     * Ignored fields are not columns, so they are never stored and keep their initial values after
     * loading.
     */
    @Ignore
    val mac = ""

    @Ignore
    val ip = ""

    fun showIcon(iv: ImageView) {
        // Built-in head icons resolve to a resource; anything else is loaded as an image source
        val headIcon = HeadIconH.getHead(icon)
        if (headIcon != null) {
            iv.setImageResource(headIcon)
        } else {
            Glide.with(iv).load(icon).into(iv)
        }
    }

}
