/*
 * Defines how one kind of media row is projected and converted into T.
 */
package com.quavitia.tools.folder

import android.database.Cursor
import android.net.Uri

abstract class FolderFileProvider<T>{
    abstract fun getProjection(): Array<String>
    abstract fun change(cursor: Cursor, uri: Uri?): T?
}
