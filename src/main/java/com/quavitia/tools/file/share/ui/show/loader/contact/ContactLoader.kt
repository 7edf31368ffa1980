/*
 * Reads, writes and deletes device contacts through the Android contacts provider, using the
 * application's content resolver. loadContactList walks every Data row, merges rows that share a
 * contact id into one ContactInfo and fills its fields according to each row's mime type, also
 * adding ringtone and photo sizes. insertContact goes the other way: it creates a raw contact
 * first, then adds one Data row per phone, email, address, website and event, plus optional name,
 * organization and note rows keyed by the new raw contact id. deleteContact and updateRingtone act
 * on the contact id that loadContactList stores in mediaId and mediaUri.
 */
package com.quavitia.tools.file.share.ui.show.loader.contact

import android.annotation.SuppressLint
import android.content.ContentUris
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.provider.ContactsContract
import android.provider.MediaStore
import android.provider.Settings
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.helper.closeQuietly
import com.quavitia.tools.file.share.helper.getTypeForName
import com.quavitia.tools.file.share.helper.hasContacts
import com.quavitia.tools.file.share.util.log.logV
import java.io.File
import net.fenvaro.android.xmlparser.application.AbstractApplication

/**
 * Holds no state between calls; each method fetches the application and its content resolver
 * afresh.
 */
object ContactLoader {

    // Returns the string value of the column, or null when the cursor has no such column.
    private fun Cursor.getColumnValue(column: String): String? {
        val index = getColumnIndex(column)
        return if (index == -1) null else getString(index)
    }

    /**
     * Returns one ContactInfo per contact id, or an empty list when app.hasContacts() is false or
     * the query gives no cursor. A single query over every Data row, ordered by display name,
     * feeds a map keyed by contact id; since mutableMapOf keeps insertion order, the result
     * follows the order in which each contact first appears. Any exception inside the loop stops
     * reading, is printed, and the contacts gathered so far are still returned.
     */
    @SuppressLint("Recycle")
    fun loadContactList(): MutableList<ContactInfo> {
        val app = AbstractApplication.getApplication()
        if (!app.hasContacts()) return arrayListOf()
        // Each Data row carries only one kind of detail, so a contact is complete only after all
        // of its rows have been read.
        val contactMap = mutableMapOf<Long, ContactInfo>()
        app.contentResolver.query(
            ContactsContract.Data.CONTENT_URI,
            PROJECTION.toTypedArray(),
            null,
            null,
            ContactsContract.Contacts.DISPLAY_NAME
        )?.let { cursor ->
            try {
                if (cursor.moveToFirst()) {
                    do {
                        // The id is read as an Int and widened to Long; it is the key that merges
                        // all rows of one contact.
                        val contactId = cursor.getInt(cursor.getColumnIndex(ContactsContract.Data.CONTACT_ID)).toLong()
                        // A null name becomes an empty string, so ContactInfo always gets a
                        // non-null name.
                        val displayName = cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DISPLAY_NAME)) ?: ""
                        // getOrPut builds the ContactInfo only on a contact's first row; later
                        // rows reuse it. hash sets bit 54 on top of the id, e.g. id 5 gives 5 or
                        // 2^54 = 18014398509481989, and mediaUri is the Contacts URI with the id
                        // appended, which updateRingtone later parses back.
                        val contact = contactMap.getOrPut(contactId) {
                            ContactInfo(displayName).apply {
                                mediaId = contactId
                                hash = contactId or (1L shl 54)
                                mediaUri = ContentUris.withAppendedId(
                                    ContactsContract.Contacts.CONTENT_URI,
                                    contactId
                                )
                            }
                        }
                        // Rows may differ in display name; a later non-empty name replaces the
                        // first, while an empty one never clears it.
                        if (displayName.isNotEmpty()) {
                            contact.displayName = displayName
                        }
                        // The system default ringtone URI is skipped, and a value equal to the
                        // stored ringtoneUri is ignored, so the same ringtone repeated across a
                        // contact's rows adds its size only once.
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.CUSTOM_RINGTONE))?.let {
                            if (it != Settings.System.DEFAULT_RINGTONE_URI.toString() && it != contact.ringtoneUri) {
                                contact.ringtoneUri = it
                                // The ringtone URI is queried for name, mime type and size; a
                                // thrown exception is printed and becomes a null cursor, which,
                                // like a null query result, sends control to the file fallback
                                // below.
                                val ringtoneCursor = try {
                                app.contentResolver.query(
                                    Uri.parse(it),
                                    arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.SIZE),
                                    null,
                                    null,
                                    null
                                )
                                } catch (e: Exception) {
                                    e.printStackTrace()
                                    null
                                }
                                ringtoneCursor?.let { cursor ->
                                    try {
                                        // Only the first row is read; an empty cursor leaves name,
                                        // type and size untouched. finally closes the cursor
                                        // whether or not reading fails.
                                        if (cursor.moveToFirst()) {
                                            val displayName = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DISPLAY_NAME))
                                            val mimeType = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.MIME_TYPE))
                                            val size = cursor.getInt(cursor.getColumnIndex(MediaStore.MediaColumns.SIZE))

                                            // size is a running total per contact, so the ringtone
                                            // and the photo both add to it.
                                            contact.size += size
                                            contact.ringtoneName = displayName
                                            contact.ringtoneMimeType = mimeType
                                        }
                                    } catch (e: Exception) {
                                        e.printStackTrace()
                                    } finally {
                                        closeQuietly(cursor)
                                    }
                                } ?: run {
                                    // The fallback treats the URI path as a local file path: name
                                    // and mime type come from the file name, and File.length()
                                    // adds 0 when the file does not exist.
                                    Uri.parse(it).path?.let { path ->
                                        File(path).let { file ->
                                            contact.ringtoneName = file.name
                                            contact.ringtoneMimeType = file.name.getTypeForName()
                                            contact.size += file.length()
                                        }
                                    }
                                }
                            }
                        }

                        // The photo adds a fixed 66564 to size only when its URI differs from the
                        // one already stored, so repeated rows with the same photo count once;
                        // photoUri and fileUri always take the latest value.
                        cursor.getString(cursor.getColumnIndex(ContactsContract.Data.PHOTO_URI))?.let {
                            if (it != contact.photoUri) contact.size += 66564
                            contact.photoUri = it
                            contact.fileUri = Uri.parse(it)
                        }

                        // The generic DATA columns mean different things per mime type, so this
                        // branch picks which columns to read. return@let leaves only this row's
                        // handling and the do-while moves on to the next row; unknown mime types
                        // are ignored.
                        val mimeTypeIndex = cursor.getColumnIndex(ContactsContract.Data.MIMETYPE)
                        cursor.getString(mimeTypeIndex)?.let { mimeType ->
                            when (mimeType) {
                                ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE -> {
                                    // Website rows without a URL are skipped; each other one
                                    // appends, so a contact can hold several sites.
                                    val url = cursor.getColumnValue(ContactsContract.Data.DATA1) ?: return@let
                                    contact.websites.add(url)
                                }

                                ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE -> {
                                    // DATA1 holds the company and DATA4 the title; a later
                                    // organization row overwrites both, even with null.
                                    contact.companyName = cursor.getColumnValue(ContactsContract.Data.DATA1)
                                    contact.companyTitle = cursor.getColumnValue(ContactsContract.Data.DATA4)
                                }

                                ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE -> {
                                    // Phone rows need a number in DATA1; DATA2 is the phone type,
                                    // and LABEL is read only for TYPE_CUSTOM. Every phone row
                                    // appends, so a contact can hold several numbers.
                                    cursor.getString(cursor.getColumnIndex(ContactsContract.Data.DATA1))
                                        ?.let { phoneNumber ->
                                            val phoneType = cursor.getInt(
                                                cursor.getColumnIndex(ContactsContract.Data.DATA2)
                                            )
                                            contact.phoneNumbers.add(
                                                ContactInfo.PhoneNumber().apply {
                                                    number = phoneNumber
                                                    type = phoneType
                                                    normalizedNumber = cursor.getString(
                                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER)
                                                    )
                                                    if (type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                                                        label =
                                                            cursor.getString(
                                                                cursor.getColumnIndex(
                                                                    ContactsContract.CommonDataKinds.Phone.LABEL
                                                                )
                                                            )
                                                    }
                                                })
                                        }
                                }

                                // Postal rows without a formatted address are skipped; the
                                // structured parts may each be null and are copied as they are.
                                ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE -> {
                                    val address = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS)
                                        ?: return@let
                                    val addressType = cursor.getInt(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.StructuredPostal.TYPE)
                                    )
                                    val street = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.STREET)
                                    val city = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.CITY)
                                    val state = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.REGION)
                                    val postcode = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE)
                                    val country = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY)

                                    contact.addresses.add(
                                        ContactInfo.Address().apply {
                                            formattedAddress = address
                                            type = addressType
                                            this.street = street
                                            this.city = city
                                            this.region = state
                                            this.postcode = postcode
                                            this.country = country
                                            if (addressType == ContactsContract.CommonDataKinds.StructuredPostal.TYPE_CUSTOM) {
                                                label = cursor.getColumnValue(
                                                    ContactsContract.CommonDataKinds.StructuredPostal.LABEL
                                                )
                                            }
                                        }
                                    )
                                }

                                ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE -> {
                                    // Email rows need an address in DATA1; the type decides
                                    // whether LABEL is read.
                                    val email = cursor.getColumnValue(ContactsContract.CommonDataKinds.Email.DATA1)
                                        ?: return@let
                                    val emailType = cursor.getInt(
                                        cursor.getColumnIndex(ContactsContract.CommonDataKinds.Email.TYPE)
                                    )
                                    contact.emails.add(
                                        ContactInfo.Email().apply {
                                            address = email
                                            type = emailType
                                            if (type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                                                label = cursor.getColumnValue(
                                                    ContactsContract.CommonDataKinds.Email.LABEL
                                                )
                                            }
                                        }
                                    )
                                }

                                // Note, given name and family name are single values, so a later
                                // row of the same kind replaces an earlier one.
                                ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE -> {
                                    contact.note = cursor.getColumnValue(ContactsContract.CommonDataKinds.Note.NOTE)
                                }

                                ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE -> {
                                    contact.givenName = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME)
                                    contact.familyName = cursor.getColumnValue(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME)
                                }

                                ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE -> {
                                    // Event rows need a start date, kept as the provider's string;
                                    // TYPE and, for TYPE_CUSTOM, LABEL come from the same row.
                                    val ts = cursor.getColumnValue(ContactsContract.CommonDataKinds.Event.START_DATE)
                                        ?: return@let
                                    contact.event.add(
                                        ContactInfo.Event().apply {
                                            startDate = ts
                                            type = cursor.getInt(
                                                cursor.getColumnIndex(ContactsContract.CommonDataKinds.Event.TYPE)
                                            )
                                            if (type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                                                label = cursor.getColumnValue(
                                                    ContactsContract.CommonDataKinds.Event.LABEL
                                                )
                                            }
                                        }
                                    )
                                }
                            }
                        }
                    } while (cursor.moveToNext())
                }
            } catch (e: Exception) {
                // Any failure ends the scan of all remaining rows; finally closes the cursor
                // either way.
                e.printStackTrace()
            } finally {
                closeQuietly(cursor)
            }
        }
        // Copies the map values into a new list in first-seen order, so the caller can change the
        // list without touching the map.
        return contactMap.values.toMutableList()
    }


    /**
     * Creates a raw contact from info.getContentValues() and returns its URI, or null when
     * app.hasContacts() is false or that insert fails. The raw contact must exist first: its id,
     * parsed from the returned URI, goes into RAW_CONTACT_ID on every Data row written after it.
     * Only phone inserts have their result checked; the other Data insert results are not checked.
     */
    fun insertContact(info: ContactInfo): Uri? {
        val app = AbstractApplication.getApplication()
        if (!app.hasContacts()) return null
        val insertUri = app.contentResolver.insert(
            ContactsContract.RawContacts.CONTENT_URI, info.getContentValues()
        ) ?: run {
            logV("insertContact error")
            return null
        }
        val contactId = ContentUris.parseId(insertUri)
        logV("insertContact contactId = $contactId")
        // return@forEach acts as continue: a failed phone insert is logged and the loop goes on
        // with the next number.
        info.phoneNumbers.forEach {
            val uri = app.contentResolver.insert(
                ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                    put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE)
                    put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                    put(ContactsContract.CommonDataKinds.Phone.NUMBER, it.number)
                    // The normalized number is put only when present, and LABEL only for
                    // TYPE_CUSTOM.
                    it.normalizedNumber?.let { put(ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER, it) }
                    put(ContactsContract.CommonDataKinds.Phone.TYPE, it.type)
                    if (it.type == ContactsContract.CommonDataKinds.Phone.TYPE_CUSTOM) {
                        put(ContactsContract.CommonDataKinds.Phone.LABEL, it.label)
                    }
                }
            ) ?: run {
                logV("insertContact phone error , ${it.number}")
                return@forEach
            }
            logV("insertContact phone ${it.number}, $uri")
        }

        info.emails.forEach {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.CommonDataKinds.Email.ADDRESS, it.address)
                put(ContactsContract.CommonDataKinds.Email.TYPE, it.type)
                if (it.type == ContactsContract.CommonDataKinds.Email.TYPE_CUSTOM) {
                    put(ContactsContract.CommonDataKinds.Email.LABEL, it.label)
                }
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            })
        }

        // Each address field is put only when non-null; missing parts are left out of the row.
        info.addresses.forEach {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                it.formattedAddress?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.FORMATTED_ADDRESS, it) }
                it.type?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.TYPE, it) }
                it.street?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.STREET, it) }
                it.city?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.CITY, it) }
                it.region?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.REGION, it) }
                it.postcode?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.POSTCODE, it) }
                it.country?.let { put(ContactsContract.CommonDataKinds.StructuredPostal.COUNTRY, it) }
            })
        }

        info.websites.forEach {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.CommonDataKinds.Website.URL, it)
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            })
        }
        info.event.forEach {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.CommonDataKinds.Event.START_DATE, it.startDate)
                put(ContactsContract.CommonDataKinds.Event.TYPE, it.type)
                if (it.type == ContactsContract.CommonDataKinds.Event.TYPE_CUSTOM) {
                    put(ContactsContract.CommonDataKinds.Event.LABEL, it.label)
                }
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            })
        }
        // Name, organization and note each become one row, written only when at least one of their
        // fields is set.
        if (info.givenName != null || info.familyName != null) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                info.givenName?.let { put(ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME, it) }
                info.familyName?.let { put(ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME, it) }
            })
        }
        if (info.companyName != null || info.companyTitle != null) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
                info.companyTitle?.let { put(ContactsContract.CommonDataKinds.Organization.TITLE, it) }
                info.companyName?.let { put(ContactsContract.CommonDataKinds.Organization.COMPANY, it) }
            })
        }
        if (info.note != null) {
            app.contentResolver.insert(ContactsContract.Data.CONTENT_URI, ContentValues().apply {
                put(ContactsContract.CommonDataKinds.Note.NOTE, info.note)
                put(ContactsContract.Data.MIMETYPE, ContactsContract.CommonDataKinds.Note.CONTENT_ITEM_TYPE)
                put(ContactsContract.Data.RAW_CONTACT_ID, contactId)
            })
        }
        // This is the raw contact URI, so its id is a raw contact id, not the contact id that
        // loadContactList stores in mediaId.
        return insertUri
    }

    /**
     * Deletes by info.mediaId, which loadContactList sets to the contact id: first the Contacts
     * row with that _ID, then every Data row whose CONTACT_ID matches. The returned row counts are
     * ignored, so nothing reports when no row matches.
     */
    fun deleteContact(info: ContactInfo) {
        AbstractApplication.getApplication().contentResolver.delete(
            ContactsContract.Contacts.CONTENT_URI,
            "${ContactsContract.Contacts._ID} = ${info.mediaId}",
            null
        )
        AbstractApplication.getApplication().contentResolver.delete(
            ContactsContract.Data.CONTENT_URI,
            "${ContactsContract.Data.CONTACT_ID} = ${info.mediaId}",
            null
        )
    }

    /**
     * Does nothing when info.mediaUri is null. The id is the last path segment of mediaUri, e.g. a
     * URI ending in /42 gives 42. It first sets CUSTOM_RINGTONE on RawContacts rows whose
     * CONTACT_ID is that id; only when that touches no rows does it run the same update on Data
     * rows. i holds the row count of whichever update ran last and feeds the log lines.
     */
    fun updateRingtone(ringtoneUri: Uri, info: ContactInfo) {
        info.mediaUri?.let { fileUri ->
            val id = ContentUris.parseId(fileUri)
            var i: Int
            AbstractApplication.getApplication().contentResolver.update(
                ContactsContract.RawContacts.CONTENT_URI,
                ContentValues().apply {
                    put(ContactsContract.Data.CUSTOM_RINGTONE, ringtoneUri.toString())
                },
                ContactsContract.Data.CONTACT_ID + " = " + id,
                null
            ).also { i = it }.also {
                if (i <= 0) {
                    AbstractApplication.getApplication().contentResolver.update(
                        ContactsContract.Data.CONTENT_URI,
                        ContentValues().apply {
                            put(ContactsContract.Data.CUSTOM_RINGTONE, ringtoneUri.toString())
                        },
                        ContactsContract.Data.CONTACT_ID + " = " + id,
                        null
                    ).also { i = it }.also { ins ->
                        logV("contact Data.CONTENT_URI updateRingtone $ins,${ins > 0}")
                    }
                } else {
                    logV("contact RawContacts  updateRingtone $i,${i > 0}")
                }
            }
        }
    }

    fun updatePhotoUri() {

    }
}
