/*
 * Bundles one Record with every item attached to it, loaded by Room as a single result. For each
 * of the seven item tables, Room fills a list with the rows whose record_id equals the parent's
 * record_id column. A record with no items of a kind gets an empty list rather than null.
 */
package com.quavitia.tools.file.share.data

import androidx.room.Embedded
import androidx.room.Relation

data class RecordWithAll(
    @Embedded val record: Record,

    @Relation(entity = DocumentInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val files: MutableList<DocumentInfo>,

    @Relation(entity = ImageInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val image: MutableList<ImageInfo>,

    @Relation(entity = AudioInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val audio: MutableList<AudioInfo>,

    @Relation(entity = VideoInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val video: MutableList<VideoInfo>,

    @Relation(entity = ContactInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val contacts: MutableList<ContactInfo>,

    @Relation(entity = ApkInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val apk: MutableList<ApkInfo>,

    @Relation(entity = FolderInfo::class, parentColumn = "record_id", entityColumn = "record_id")
    val folder: MutableList<FolderInfo>
)
