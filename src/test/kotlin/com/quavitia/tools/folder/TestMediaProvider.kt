/*
 * Serves media rows to the code under test through the content-provider interface, from one
 * in-memory SQLite table that every collection shares. insert fills in a missing name extension
 * and _data, stores the row, notifies observers and returns a URI ending in the new id. query and
 * update read that id back from the URI's last segment. query also narrows rows by the collection
 * named in the path and by the caller's own selection. openFile maps the same id to a file in the
 * cache dir, so a row's bytes are written and read under its id.
 */
package com.quavitia.tools.folder

import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Environment
import android.os.ParcelFileDescriptor
import android.webkit.MimeTypeMap
import java.io.File

/** A MediaStore stand-in for tests (authority "media"): one table of rows, each collection filtered by type. */
class TestMediaProvider : ContentProvider() {
    private lateinit var db: SQLiteDatabase

    override fun onCreate(): Boolean {
        // A null factory gives a memory-backed database, so each provider instance starts with no
        // rows.
        db = SQLiteDatabase.create(null)
        db.execSQL(
            "CREATE TABLE files (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, relative_path TEXT," +
                    " date_modified INTEGER, _display_name TEXT, mime_type TEXT, _size INTEGER, title TEXT," +
                    " duration INTEGER, album TEXT, album_id INTEGER, artist TEXT)"
        )
        return true
    }

    /**
     * The second path segment names the collection: for external/images/media it is "images",
     * giving the pattern "image/%". Any other segment, or none, gives null, and query then applies
     * no MIME filter.
     */
    private fun typeOf(uri: Uri): String? = when (uri.pathSegments.getOrNull(1)) {
        "images" -> "image/%"
        "video" -> "video/%"
        "audio" -> "audio/%"
        else -> null
    }

    override fun query(
        uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?
    ): Cursor {
        val where = mutableListOf<String>()
        val whereArgs = mutableListOf<String>()
        typeOf(uri)?.let { where += "mime_type like ?"; whereArgs += it }
        // More than three segments means the path ends in a row id: external/images/media/7 has
        // four, so the row with _id 7 is matched. Arguments are added in placeholder order (MIME
        // pattern, then id, then the caller's args), and the caller's args must come last to line
        // up with the ? marks in its selection.
        if (uri.pathSegments.size > 3) {
            where += "_id = ?"; whereArgs += uri.lastPathSegment!!
        }
        // Parentheses keep an "or" in the caller's selection from escaping the "and" join.
        if (!selection.isNullOrBlank()) where += "($selection)"
        args?.let { whereArgs += it }
        // With no conditions the where clause is null, so every row is returned; an empty sort
        // string also counts as no ordering.
        return db.query(
            "files", projection, where.joinToString(" and ").ifEmpty { null },
            whereArgs.toTypedArray(), null, null, sort?.ifEmpty { null }
        )
    }

    /**
     * As MediaStore does, a name lacking its MIME type's extension gets it (application/octet-stream
     * gets none), and _data follows the relative path when not given.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri {
        val row = ContentValues(values)
        val map = MimeTypeMap.getSingleton()
        val mime = row.getAsString("mime_type")
        var name = row.getAsString("_display_name")
        val ext = map.getExtensionFromMimeType(mime)
        // The extension is added only when the name's current suffix does not map back to this
        // MIME type. A name "photo" has the suffix "", which matches no type, so it gets ".<ext>".
        // A name already ending in that type's extension is kept as it is.
        if (ext != null && mime != "application/octet-stream" && map.getMimeTypeFromExtension(name.substringAfterLast('.', "")) != mime) {
            name += ".$ext"
        }
        row.put("_display_name", name)
        // The relative path is joined straight to the name, so it must end in "/": "Download/" and
        // "a.txt" give "<external dir>/Download/a.txt".
        if (!row.containsKey("_data")) row.put("_data", "${Environment.getExternalStorageDirectory()}/${row.getAsString("relative_path")}$name")
        val id = db.insert("files", null, row)
        // Observers registered on the collection URI learn of the new row.
        context!!.contentResolver.notifyChange(uri, null)
        return ContentUris.withAppendedId(uri, id)
    }

    /** Each row's bytes live in a file of the test's cache dir. */
    override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor {
        // The file is named after the URI's last segment, the row id, and the table is never
        // consulted, so any id opens or creates its own file.
        val file = File(context!!.cacheDir, "media_${uri.lastPathSegment}")
        return ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode(mode))
    }

    override fun getType(uri: Uri): String? = null
    override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
    /**
     * The selection and its args are ignored; only the id in the last segment picks the row.
     */
    override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) =
        db.update("files", values, "_id = ?", arrayOf(uri.lastPathSegment))
}
