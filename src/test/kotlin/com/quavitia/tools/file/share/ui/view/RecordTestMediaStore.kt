/*
 * Fake MediaStore provider kept in an in-memory SQLite table. add inserts rows with fixed size,
 * path and duration. query builds one WHERE clause by joining with AND: the filter taken from the
 * URI's collection segment, an id filter from a numeric last segment, and the caller's own
 * selection. Writes through the provider are ignored. Tests must call install before the code
 * under test queries MediaStore.
 */
package com.quavitia.tools.file.share.ui.view

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.provider.MediaStore
import com.quavitia.tools.file.share.waitFor
import org.robolectric.Robolectric

/**
 * A MediaStore for tests: one in-memory table of files, answered for the video, audio, image and
 * files collections (each limited to its MIME family) and for single items by id. Columns a
 * query asks for that the table lacks come back as null.
 */
class RecordTestMediaStore : ContentProvider() {
    /**
     * SQLiteDatabase.create(null) opens a database held only in memory, so each provider instance
     * starts empty.
     */
    private lateinit var db: SQLiteDatabase
    /**
     * The columns the table really has. query uses this list both as the default projection and to
     * spot columns it must fake as NULL.
     */
    private val columns = listOf(
        "_id", "_display_name", "title", "_size", "date_modified", "mime_type", "_data",
        "relative_path", "duration"
    )

    override fun onCreate(): Boolean {
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "create table files (_id integer primary key, _display_name text, title text, " +
                "_size integer, date_modified integer, mime_type text, _data text, relative_path text, duration integer)"
        )
        return true
    }

    /**
     * Derived values, for add(9, "sunset.jpg", ...): title "sunset", date_modified 1_700_000_009
     * and _data "/storage/emulated/0/Download/sunset.jpg". Inserting an id that already exists
     * fails on the primary key, and insert signals the failure through its return value without
     * throwing.
     */
    fun add(id: Long, name: String, mimeType: String) {
        db.insert("files", null, ContentValues().apply {
            put("_id", id)
            put("_display_name", name)
            put("title", name.substringBeforeLast('.'))
            put("_size", 1024)
            put("date_modified", 1_700_000_000L + id)
            put("mime_type", mimeType)
            put("_data", "/storage/emulated/0/Download/$name")
            put("relative_path", "Download/")
            put("duration", 1000)
        })
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, selectionArgs: Array<String>?,
        sortOrder: String?
    ): Cursor {
        val where = mutableListOf<String>()
        when (uri.pathSegments.getOrNull(1)) {
            "video" -> where += "mime_type like 'video/%'"
            "audio" -> where += "mime_type like 'audio/%'"
            "images" -> where += "mime_type like 'image/%'"
        }
        // Only a numeric last segment adds an id filter. In the example above, 9 gives "_id = 9",
        // while a collection URI ending in "media" adds nothing.
        uri.lastPathSegment?.toLongOrNull()?.let { where += "_id = $it" }
        // The caller's selection is wrapped in parentheses so that an OR inside it cannot escape
        // the ANDs around it.
        selection?.let { where += "($it)" }
        // Projected columns the table lacks are replaced by "NULL AS name". For example, a
        // projection of _id and width becomes _id and "NULL AS width", so the cursor still has
        // every requested column.
        val cols = (projection ?: columns.toTypedArray()).map { if (it in columns) it else "NULL AS $it" }
        // An empty list is turned into a null WHERE clause, which returns every row.
        return db.query(
            "files", cols.toTypedArray(), where.joinToString(" and ").ifEmpty { null },
            selectionArgs, null, null, sortOrder
        )
    }

    /**
     * Writes through the provider do nothing here: insert returns null, and delete and update
     * report 0 rows. Rows only enter through add.
     */
    override fun getType(uri: Uri): String? = null
    override fun insert(uri: Uri, values: ContentValues?): Uri? = null
    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0
    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?) = 0

    companion object {
        /**
         * Registered under MediaStore.AUTHORITY, so every MediaStore URI the contentResolver gets
         * in this test is answered by the returned instance.
         */
        fun install(): RecordTestMediaStore =
            Robolectric.setupContentProvider(RecordTestMediaStore::class.java, MediaStore.AUTHORITY)

        /** Runs the main looper, letting IO work finish, until done() holds. */
        fun idleUntil(done: () -> Boolean): Boolean = waitFor("the screen's state") { done() }
    }
}
