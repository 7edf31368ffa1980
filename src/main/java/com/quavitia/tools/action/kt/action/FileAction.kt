/*
 * Derives a MIME type from a string used as an extension or file name, and classifies MIME strings
 * with simple predicates. mimeType first looks the whole receiver up as a bare extension, then
 * falls back to a directory marker or to typeForName, which uses the text after the last dot. The
 * predicates compare exact values or search for a type prefix anywhere in the string.
 */
package com.quavitia.tools.action.kt.action

import android.webkit.MimeTypeMap

val String.mimeType: String
    get() {
        // The whole receiver is tried as an extension, so "mp3" resolves directly but "song.mp3"
        // does not.
        var temp: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(this)
        if (temp == null || temp.isEmpty()) {
            // For example, "photos" with no dot maps to the directory marker, while "song.MP3"
            // goes on to typeForName.
            return if (!this.contains("."))
                "vnd.android.document/directory" else
                typeForName
        }
        return temp
    }
val String.typeForName: String
    get() {
        // The last dot wins, so "a.tar.gz" is looked up as "gz"; "PIC.JPG" is lowercased to "jpg"
        // first.
        val idx = lastIndexOf('.')
        if (idx >= 0) {
            val substring = substring(idx + 1)
            val ext = substring.lowercase()
            val mime: String? = MimeTypeMap.getSingleton().getMimeTypeFromExtension(ext)
            if (mime != null) return mime
        }
        // Names without a dot or with an unmapped extension end here.
        return "application/octet-stream"
    }
val String.isMp3: Boolean
    get() = this == "audio/x-mpeg" || this == "audio/mpeg"
val String.isImage: Boolean
    get() = this.contains("image/")
val String.isPdf: Boolean
    get() = this == "application/pdf"
val String.isApk: Boolean
    get() = this == "application/vnd.android.package-archive"
val String.isDir: Boolean
    get() = this == "vnd.android.document/directory"
val String.isVideo: Boolean
    get() = this.contains("video/")
val String.isText: Boolean
    get() = this.contains("text/")
val String.isHtml: Boolean
    get() = this == "text/html"
val String.isZip: Boolean
    get() = this == "application/zip"
val String.isXml: Boolean
    get() = this == "text/xml"
val String.isDoc: Boolean
    get() = this == "application/msword"
            || this == "application/vnd.openxmlformats-officedocument.wordprocessingml.document"
            || this == "application/rtf"
            || this == "text/rtf"
val String.isXls: Boolean
    get() = (this == "application/vnd.ms-excel"
            || this == "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet"
            || this == "application/x-excel")
val String.isPPT: Boolean
    get() = (this == "application/vnd.ms-powerpoint"
            || this == "application/mspowerpoint"
            || this == "application/vnd.openxmlformats-officedocument.presentationml.presentation")
val String.isAudio: Boolean
    get() = this.contains("audio/")
/**
 * True for anything not video, image, audio or directory, including text, pdf and octet-stream.
 */
val String.isFile: Boolean
    get() = !this.isVideo&& !this.isImage&& !this.isAudio&& !this.isDir
