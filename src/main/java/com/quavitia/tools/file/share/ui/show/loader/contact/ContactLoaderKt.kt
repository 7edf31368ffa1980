/*
 * Defines the fixed set of columns that ContactLoader.loadContactList passes as its projection
 * when it reads the contacts Data table.
 */
package com.quavitia.tools.file.share.ui.show.loader.contact

import android.provider.ContactsContract
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal

/**
 * A HashSet drops names shared by several constants: Email.DATA1 and Phone.NUMBER are both data1,
 * and the Email, Phone, Event and postal TYPE constants are all data2. Its iteration order is not
 * fixed, so readers must find columns by name with getColumnIndex, never by position.
 */
val PROJECTION = hashSetOf(
    ContactsContract.Data.MIMETYPE,
    ContactsContract.Data.CONTACT_ID,
    ContactsContract.Contacts.DISPLAY_NAME,
    ContactsContract.Data.CUSTOM_RINGTONE,
    ContactsContract.CommonDataKinds.Email.TYPE,
    ContactsContract.CommonDataKinds.Email.LABEL,
    ContactsContract.CommonDataKinds.Email.DATA1,
    ContactsContract.CommonDataKinds.Phone.TYPE,
    ContactsContract.CommonDataKinds.Phone.LABEL,
    ContactsContract.CommonDataKinds.Phone.NORMALIZED_NUMBER,
    ContactsContract.CommonDataKinds.Phone.NUMBER,
    ContactsContract.CommonDataKinds.Event.TYPE,
    ContactsContract.CommonDataKinds.Event.LABEL,
    ContactsContract.Contacts.PHOTO_URI,
    ContactsContract.CommonDataKinds.Event.START_DATE,
    ContactsContract.CommonDataKinds.StructuredName.GIVEN_NAME,
    ContactsContract.CommonDataKinds.StructuredName.FAMILY_NAME,
    ContactsContract.CommonDataKinds.StructuredName.DISPLAY_NAME,
    ContactsContract.CommonDataKinds.Organization.TITLE,
    ContactsContract.CommonDataKinds.Organization.COMPANY,
    ContactsContract.CommonDataKinds.Note.NOTE,
    StructuredPostal.FORMATTED_ADDRESS,
    StructuredPostal.TYPE,
    StructuredPostal.STREET,
    StructuredPostal.CITY,
    StructuredPostal.REGION,
    StructuredPostal.POSTCODE,
    StructuredPostal.COUNTRY,
    StructuredPostal.LABEL,
    ContactsContract.CommonDataKinds.Phone.PHOTO_ID,
    ContactsContract.CommonDataKinds.Phone.PHOTO_FILE_ID,
    ContactsContract.CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI
)
