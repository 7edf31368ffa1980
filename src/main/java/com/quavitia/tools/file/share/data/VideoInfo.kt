/*
 * Describes a video item as a row in the video table by adding a duration to the shared
 * TransferData fields. The duration is added both to the content values and to the JSON from the
 * superclass. create4Json reads those JSON keys, plus hash and duration, to rebuild an item.
 * VideoProvider turns cursor rows into items.
 */
package com.quavitia.tools.file.share.data

import android.content.ContentValues
import android.database.Cursor
import android.os.Build
import androidx.annotation.RequiresApi
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.quavitia.tools.file.share.data.provider.VideoProvider
import org.json.JSONObject

@Entity(tableName = "video", inheritSuperIndices = true)
class VideoInfo(
    mimeType: String,
    displayName: String,
    size: Long,
    path: String,
    duration: Long = 0
) :
    TransferData(mimeType, displayName, size, path) {

    @ColumnInfo(name = "video_id")
    @PrimaryKey(autoGenerate = true)
    var videoId: Long = 0

    var duration: Long = 0

    /**
     * The constructor parameter shadows the body property, so without this copy the duration would
     * stay 0.
     */
    init {
        this.duration = duration
    }

    override fun getContentValues(): ContentValues {
        val cv = super.getContentValues()
        cv.put("duration", duration)
        return cv
    }

    override fun toJson(): JSONObject {
        val json = super.toJson()
        json.put("duration", duration)
        return json
    }

    companion object {
        @RequiresApi(Build.VERSION_CODES.Q)
        val PROJECTION = VideoProvider.PROJECTION

        fun create4Cursor(it: Cursor): VideoInfo {
            return VideoProvider.instance.create4Cursor(it)
        }

        fun create4Json(json: JSONObject): TransferData {
            // getString and getLong throw JSONException if any key is missing.
            val vi = VideoInfo(
                json.getString("mimeType"),
                json.getString("displayName"),
                json.getLong("size"),
                json.getString("path")
            )
            vi.hash = json.getLong("hash")
            vi.duration = json.getLong("duration")
            return vi
        }


    }


}
