/*
 * Gives Room conversions for column types it cannot store directly. Contact detail sets go to and
 * from JSON through one shared Gson, media id lists become comma-separated text, and Uris become
 * their string form. Readers rebuild the JSON into a fresh mutable set using the element Type held
 * by ContactInfo, so duplicate entries collapse into one.
 */
package com.quavitia.tools.file.share.data.room

import android.net.Uri
import androidx.room.TypeConverter
import com.google.gson.Gson
import com.quavitia.tools.file.share.data.ContactInfo
import java.lang.reflect.Type

class Converters {

    @TypeConverter
    fun address4jsonInContact(emails: Set<ContactInfo.Address>): String {
        return gson.toJson(emails)
    }

    @TypeConverter
    fun email4jsonInContact(emails: Set<ContactInfo.Email>): String {
        return gson.toJson(emails)
    }

    @TypeConverter
    fun event4jsonInContact(emails: Set<ContactInfo.Event>): String {
        return gson.toJson(emails)
    }

    @TypeConverter
    fun json4addressInContact(json: String): Set<ContactInfo.Address> {
        val set = mutableSetOf<ContactInfo.Address>()
        val type: Type = ContactInfo.addressType
        // Gson needs the Type object because the set's element type is erased at runtime.
        set.addAll(gson.fromJson(json, type))

        return set
    }

    @TypeConverter
    fun json4emailInContact(json: String): Set<ContactInfo.Email> {
        val set = mutableSetOf<ContactInfo.Email>()
        val type: Type = ContactInfo.emailType
        set.addAll(gson.fromJson(json, type))

        return set
    }

    @TypeConverter
    fun json4eventInContact(json: String): Set<ContactInfo.Event> {
        val set = mutableSetOf<ContactInfo.Event>()
        val type: Type = ContactInfo.eventType
        set.addAll(gson.fromJson(json, type))

        return set
    }

    @TypeConverter
    fun json4phoneNumberInContact(json: String): Set<ContactInfo.PhoneNumber> {
        val set = mutableSetOf<ContactInfo.PhoneNumber>()
        val type: Type = ContactInfo.phoneNumberType
        set.addAll(gson.fromJson(json, type))

        return set
    }

    @TypeConverter
    fun json4websiteInContact(json: String): Set<String> {
        val set = mutableSetOf<String>()
        val type: Type = ContactInfo.websiteType
        set.addAll(gson.fromJson(json, type))

        return set
    }

    @TypeConverter
    fun mediaId2ListString(list: List<Int>?): String {
        // A null list is stored as the empty string, so it reads back as an empty list, not null.
        if (list == null) return ""

        var set = ""
        // Ids are joined in order with commas, so [3, 7, 9] becomes "3,7,9"; an empty list also
        // gives "".
        list.forEach {
            if (set == "") {
                set = it.toString()
            } else {
                set = "$set,$it"
            }
        }
        return set
    }

    @TypeConverter
    fun phoneNumber4jsonInContact(emails: Set<ContactInfo.PhoneNumber>): String {
        return gson.toJson(emails)
    }

    @TypeConverter
    fun string2ListMediaId(s: String?): List<Int>? {
        if (s == null) {
            return null
        }
        // an empty list is stored as ""
        if (s.isEmpty()) {
            return emptyList()
        }

        // Reverses the join, so "3,7,9" gives [3, 7, 9]; any piece that is not an integer throws
        // NumberFormatException.
        return s.split(",").map { it.toInt() }
    }

    @TypeConverter
    fun string2Uri(s: String?): Uri? {
        if (s == null) {
            return null
        }

        return Uri.parse(s)
    }

    @TypeConverter
    fun uri2string(uri: Uri?): String? {
        if (uri == null) {
            return null
        }

        return uri.toString()
    }

    @TypeConverter
    fun website4jsonInContact(emails: Set<String>): String {
        return gson.toJson(emails)
    }

    companion object {
        /**
         * One Gson instance is shared by every converter call.
         */
        val gson = Gson()
    }
}
