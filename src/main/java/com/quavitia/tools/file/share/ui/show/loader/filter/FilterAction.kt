/*
 * Holds SQL WHERE fragments that are passed as the selection argument to MediaStore queries,
 * matching rows by the mime_type, _data and _display_name columns. Each fragment is wrapped in
 * parentheses so it can be combined with others by OR or AND. Most fragments are compile-time
 * constants. PACKAGE_SELECTION is a plain val because it embeds APK_SELECTION, which buildQ()
 * fixes once when the object is first initialised. toSelectLikeEndSQL builds a similar OR chain of
 * prefix matches at runtime.
 */
package com.quavitia.tools.file.share.ui.show.loader.filter

import com.quavitia.tools.file.share.helper.buildQ

object FilterAction {

    /**
     * Matches any text or application MIME type, plus any row whose path ends in .apk whatever its
     * MIME type.
     */
    const val FILE_SELECTION = """( 
            (mime_type like "text/%") or
            (mime_type like "application/%") or
            (_data like '%.apk') 
        )"""

    /**
     * Covers the same MIME families as FILE_SELECTION but without the .apk path match.
     */
    const val DOC_SELECTION = """( 
                (mime_type like 'application/%') or 
                (mime_type like 'text/%') 
            )"""

    /**
     * Exact matches for legacy and OpenXML Word, Excel and PowerPoint types, plus RTF, HTML and
     * XML.
     */
    const val DOCUMENT_SELECTION = """( 
            (mime_type = 'application/msword') or 
            (mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document') or
            (mime_type = 'application/vnd.ms-excel') or (mime_type = 'application/x-excel') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet') or
            (mime_type = 'application/vnd.ms-powerpoint') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.presentationml.presentation') or
            (mime_type = 'application/rtf') or
            (mime_type = 'text/html') or
            (mime_type = 'text/xml')
        )"""

    /**
     * PDF and plain text are both treated as e-books here.
     */
    const val E_BOOK_SELECTION =
        """(
            (mime_type = 'application/pdf') or
            (mime_type = 'text/plain') 
        )"""

    const val ZIP_SELECTION =
        """(
            (mime_type = 'application/zip') 
        )"""

    /**
     * Written-out union of ZIP_SELECTION, E_BOOK_SELECTION and DOCUMENT_SELECTION, so a change to
     * any of those must be repeated here by hand.
     */
    const val SEARCH_SELECTION = """ (
        (
            (mime_type = 'application/zip') 
        ) OR (
            (mime_type = 'application/pdf') or
            (mime_type = 'text/plain') 
        ) OR ( 
            (mime_type = 'application/msword') or 
            (mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document') or
            (mime_type = 'application/vnd.ms-excel') or (mime_type = 'application/x-excel') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet') or
            (mime_type = 'application/vnd.ms-powerpoint') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.presentationml.presentation') or
            (mime_type = 'application/rtf') or
            (mime_type = 'text/html') or
            (mime_type = 'text/xml')
        )
        )
    """

    /**
     * Range form of FILE_SELECTION. The character '0' sorts right after '/', so the range keeps
     * exactly the strings that start with the prefix. For example, 'text/plain' is >= 'text/' and
     * < 'text0' and matches. 'textual' is >= 'text/' but not < 'text0', because 'u' sorts after
     * '0', so it does not match.
     */
    const val FILE_SELECTION2 = """( 
            (mime_type >= "text/" and mime_type < "text0") or
            (mime_type >= "application/" and mime_type < "application0") or
            (_data like '%.apk') 
        )"""

    /**
     * With buildQ() true, only _display_name is tested for the .apk suffix; otherwise the _data
     * path is tested as well.
     */
    private val APK_SELECTION =
        if (buildQ()) """(_display_name LIKE '%.apk')""" else """(_data LIKE '%.apk') or (_display_name LIKE '%.apk')"""
    /**
     * The package-archive MIME type catches APK rows whose name or path lacks the .apk suffix.
     */
    val PACKAGE_SELECTION =
        """(
             $APK_SELECTION or
            (mime_type = 'application/vnd.android.package-archive')
        )"""

    /**
     * The same exact types as SEARCH_SELECTION in one flat list, except that text/html is left
     * out.
     */
    const val FILE_SEARCH = """
        ( 
            (mime_type = 'application/msword') or 
            (mime_type = 'application/vnd.openxmlformats-officedocument.wordprocessingml.document') or
            (mime_type = 'application/vnd.ms-excel') or (mime_type = 'application/x-excel') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.spreadsheetml.sheet') or
            (mime_type = 'application/vnd.ms-powerpoint') or
            (mime_type = 'application/vnd.openxmlformats-officedocument.presentationml.presentation') or
            (mime_type = 'application/rtf') or
            (mime_type = 'text/xml') or
            (mime_type = 'application/pdf') or
            (mime_type = 'text/plain') or
            (mime_type = 'application/zip') 
        )
    """

    /**
     * 通配符多选查询 sql
     */
    fun toSelectLikeEndSQL(fieldName: String, vararg type: String): String {
        return buildString {
            var index = 0
            type.forEach {
                // The post-increment makes only the first type skip the " or " separator. For
                // example, fieldName "mime_type" with "text/" and "image/" gives " mime_type like
                // 'text/%'  or  mime_type like 'image/%' ". Passing no types gives an empty
                // string.
                if (index++ > 0) append(" or ")
                append(" $fieldName like '$it%' ")
            }
        }
    }

}
