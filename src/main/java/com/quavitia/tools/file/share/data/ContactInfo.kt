/*
 * Represents a contact as a Room row in table contact and as a transferable item whose data is
 * carried in two forms. The scalar fields and collections are carried as JSON: toJson writes them,
 * with each collection stored by Gson as a string value, and create4Json rebuilds an instance from
 * that object through readCollections and getStringOrNull. The photo and ringtone bytes are
 * carried on a stream framed by TransferInterface signs. sendFile writes a start sign, an optional
 * ringtone frame, an optional image frame and an end sign, and receiveFile reads signs in a loop
 * until the end sign. receiveFile first inserts the contact through ContactLoader.insertContact,
 * because the resulting mediaUri is where the photo is written; if that insert fails, skipContact
 * consumes the frames so the stream is left after this contact.
 */
package com.quavitia.tools.file.share.data

import android.annotation.SuppressLint
import android.app.Application
import android.content.ContentValues
import android.content.Context
import android.net.Uri
import android.provider.ContactsContract
import androidx.annotation.Keep
import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.quavitia.tools.file.share.core.transfer.TransferInterface
import com.quavitia.tools.file.share.helper.DocumentSaveHelper
import com.quavitia.tools.file.share.helper.readByteArray
import com.quavitia.tools.file.share.helper.toByteArray
import com.quavitia.tools.file.share.helper.toInt
import com.quavitia.tools.file.share.ui.show.loader.contact.ContactLoader
import com.quavitia.tools.file.share.util.log.logV
import net.fenvaro.android.xmlparser.application.AbstractApplication
import org.json.JSONObject
import java.io.InputStream
import java.io.OutputStream
import java.lang.reflect.Type

@Entity(
    tableName = "contact", foreignKeys = [], indices = [], inheritSuperIndices = true
)
class ContactInfo(name: String) : TransferData(
    "contact/*", name, 0L, ContactsContract.AUTHORITY_URI.toString()
) {
    /**
     * Builds an instance with an empty name; the remaining fields are filled in afterwards by
     * assignment.
     */
    constructor() : this("")


    companion object {
        // Default for ringtoneName, kept when the incoming JSON has no ringtoneName key.
        const val UNKNOWN_EM_ = "unknown"
        // Gson needs these TypeToken types to rebuild generic lists; with a plain List class the
        // element type would be lost, and entries would come back as maps instead of Address,
        // PhoneNumber, Email, Event or String.
        val addressType: Type = object : TypeToken<List<Address>>() {}.type
        val phoneNumberType: Type = object : TypeToken<List<PhoneNumber>>() {}.type
        val emailType: Type = object : TypeToken<List<Email>>() {}.type
        val eventType: Type = object : TypeToken<List<Event>>() {}.type
        val websiteType: Type = object : TypeToken<List<String>>() {}.type
        // Returns null instead of throwing when the key is missing. org.json getString throws for
        // an absent key, and toJson leaves out null fields because JSONObject.put with a null
        // value removes the mapping.
        private fun getStringOrNull(obj: JSONObject, key: String) = try {
            obj.getString(key)
        } catch (e: Exception) {
            logV(e.message.toString())
            null
        }

        // Each collection arrives as a JSON array encoded inside a string value, as toJson writes
        // it, so the string is fetched with getString and then parsed by Gson; an absent key
        // leaves that set unchanged. Address, PhoneNumber, Email and Event declare no equals, so
        // entries with equal contents are not merged; only websites, being strings, are
        // deduplicated.
        private fun readCollections(info: ContactInfo, obj: JSONObject) {
            val gson = Gson()
            if (obj.has("addresses")) {
                logV("initContact4Gson addresses = ${obj.getString("addresses")}")
                info.addresses.addAll(
                    gson.fromJson(
                        obj.getString("addresses"), addressType
                    )
                )
            }

            if (obj.has("phoneNumbers")) {
                logV("initContact4Gson phoneNumbers = ${obj.getString("phoneNumbers")}")
                info.phoneNumbers.addAll(
                    gson.fromJson(
                        obj.getString("phoneNumbers"), phoneNumberType
                    )
                )
            }

            if (obj.has("emails")) {
                info.emails.addAll(
                    gson.fromJson(
                        obj.getString("emails"), emailType
                    )
                )
            }

            if (obj.has("event")) {
                info.event.addAll(
                    gson.fromJson(
                        obj.getString("event"), eventType
                    )
                )
            }

            if (obj.has("websites")) {
                info.websites.addAll(
                    gson.fromJson(
                        obj.getString("websites"), websiteType
                    )
                )
            }

        }

        // Rebuilds a contact from the JSON that toJson produces. displayName is required, and
        // getString throws JSONException when it is missing. size is overwritten only when
        // present, photoUri falls back to an empty string, and ringtoneName keeps UNKNOWN_EM_ when
        // absent. ringtoneMimeType and contactId are not read, so they keep audio/mp3 and 0.
        fun create4Json(obj: JSONObject): ContactInfo {
            val info = ContactInfo(obj.getString("displayName"))
            readCollections(info, obj)
            if (obj.has("size")) info.size = obj.getLong("size")
            info.photoUri = getStringOrNull(obj, "photoUri") ?: ""
            info.givenName = getStringOrNull(obj, "givenName")
            info.familyName = getStringOrNull(obj, "familyName")
            info.companyName = getStringOrNull(obj, "companyName")
            info.companyTitle = getStringOrNull(obj, "companyTitle")
            info.note = getStringOrNull(obj, "note")
            info.ringtoneUri = getStringOrNull(obj, "ringtoneUri")

            if (obj.has("ringtoneName")) {
                info.ringtoneName = obj.getString("ringtoneName")
            }
            return info
        }
    }

    /**
     * Consumes this contact's frames without storing them. Start and end signs are only logged,
     * and each ringtone or image start sign has its payload consumed by skipTransferData. Any
     * other sign is ignored and reading goes on. The loop returns only after SIGN_CONTACT_END, so
     * the stream is left positioned after the contact.
     */
    private fun skipContact(stream: InputStream) {
        logV("skipContact ")
        while (true) {
            when (toInt(stream.readByteArray(TransferInterface.temp4))) {
                TransferInterface.SIGN_CONTACT_START -> {
                    logV("SIGN_CONTACT_START")
                }

                TransferInterface.SIGN_CONTACT_END_RINGTONE -> {
                    logV("SIGN_CONTACT_END_RINGTONE")
                }

                TransferInterface.SIGN_CONTACT_START_RINGTONE -> {
                    logV("skipContact RINGTONE")
                    skipTransferData(stream)
                }

                TransferInterface.SIGN_CONTACT_END_IMAGE -> {
                    logV("SIGN_CONTACT_END_IMAGE")
                }

                TransferInterface.SIGN_CONTACT_START_IMAGE -> {
                    logV("skipContact IMAGE")
                    skipTransferData(stream)

                }

                TransferInterface.SIGN_CONTACT_END -> {
                    logV("skipContact END")
                    break
                }
            }
        }
    }

    @Keep
    class Address {
        /** 街道  */
        @Keep
        var street: String? = null

        /** 城市 */
        @Keep
        var city: String? = null

        /** 地区, 例如省份等  */
        @Keep
        var region: String? = null

        /** 邮政编码  */
        @Keep
        var postcode: String? = null

        /** 国家  */
        @Keep
        var country: String? = null

        /** 地质原, 适合人阅读  */
        @Keep
        var formattedAddress: String? = null

        /** 地址类型  */
        @Keep
        var type: Int? = null

        /** 地址的customType.注:仅当type被指定为TYPE_CUSTOM生效  */
        @Keep
        var label: String? = null
    }

    /**
     * Phone number entry, serialized through phoneNumberType; transformPhone reads only number.
     */
    @Keep
    class PhoneNumber {
        /** 电话号码  */
        @Keep
        var number: String? = null

        /** Phone type  */
        @Keep
        var type: Int? = null

        /** 电话标签.注:仅当type被指定为TYPE_CUSTOM生效  */
        @Keep
        var label: String? = null


        /** 规范化号码, 规范化号码可能为空不存在  */
        @Keep
        var normalizedNumber: String? = null
    }

    /**
     * Email entry, serialized through emailType.
     */
    @Keep
    class Email {


        /** 电邮地址  */
        @Keep
        var address: String? = null

        /** 电邮类型  */
        @Keep
        var type: Int? = null

        /** 地址的customType.注:仅当type被指定为TYPE_CUSTOM生效  */
        @Keep
        var label: String? = null
    }

    /**
     * Event entry, serialized through eventType; startDate is kept as a string exactly as
     * received.
     */
    @Keep
    class Event {
        /** 事件开始日期 */
        @Keep
        var startDate: String? = null

        /** 事件类型  */
        @Keep
        var type: Int? = null

        /** 事件的customType.注:仅当type被指定为TYPE_CUSTOM生效  */
        @Keep
        var label: String? = null
    }


    /** 联系人具有的地址信息(可选) */
    var addresses: MutableSet<Address> = mutableSetOf();


    /** 名  */
    var givenName: String? = null

    /** 姓  */
    var familyName: String? = null

    /** 公司  */
    var companyName: String? = null

    /** 职位  */
    var companyTitle: String? = null

    /** 联系人id  */
    @PrimaryKey(autoGenerate = true)
    @ColumnInfo(name = "contact_id")
    var contactId: Long = 0

    /** 联系人具有的号码信息(可选)  */
    var phoneNumbers: MutableSet<PhoneNumber> = mutableSetOf();

    /** 联系人具有的邮件信息(可选)  */
    var emails: MutableSet<Email> = mutableSetOf();

    /** 联系人具有的事件信息(可选)  */
    var event: MutableSet<Event> = mutableSetOf();

    /** 网址,每个联系人具有多个网址.URL无类型  */
    var websites: MutableSet<String> = mutableSetOf();


    /** 备注  */
    var note: String? = null

    /**
     * Empty means no photo: getThumbnail and sendFile both skip the photo in that case.
     * receiveFile sets it to the display_photo URI under mediaUri.
     */
    var photoUri: String = "";


    /**
     * String form of a content URI that sendFile opens to stream the ringtone; null means no
     * ringtone frame is sent.
     */
    var ringtoneUri: String? = null

    /**
     * File name used by receiveFile when it creates the ringtone audio file.
     */
    @ColumnInfo(name = "contact_audio_name")
    var ringtoneName: String = UNKNOWN_EM_

    /**
     * MIME type passed with ringtoneName when the ringtone file is created. toJson does not
     * include it, so an instance built by create4Json keeps audio/mp3.
     */
    @ColumnInfo(name = "contact_audio_type")
    var ringtoneMimeType: String = "audio/mp3"


    /**
     * Carries only the display name, under the ContactsContract.Data.DISPLAY_NAME key.
     */
    override fun getContentValues(): ContentValues {
        val values = ContentValues()
        values.put(ContactsContract.Data.DISPLAY_NAME, displayName)
        values.remove("mime_type")
        return values
    }

    /**
     * Reads the photo bytes from the photo sub-path of mediaUri, not from photoUri, which here
     * only signals that a photo exists. Returns null when photoUri is empty, when the query gives
     * no cursor or no row, or when any exception is thrown.
     */
    @SuppressLint("Recycle")
    override fun getThumbnail(ctx: Application): ByteArray? {
        if (photoUri.isNotEmpty()) {
            try {
                val uri = Uri.withAppendedPath(mediaUri, "photo") ?: return null
                ctx.contentResolver.query(
                    uri,
                    arrayOf(ContactsContract.CommonDataKinds.Photo.PHOTO),
                    null,
                    null,
                    null
                )?.use { cursor ->
                    if (cursor.moveToFirst()) {
                        // 获取头像二进制数据
                        val photoData =
                            cursor.getBlob(cursor.getColumnIndex(ContactsContract.CommonDataKinds.Photo.PHOTO))
                        if (photoData != null) {
                            logV("ContactInfo getThumbnail ${photoData},${photoData.size}")
                        } else {
                            logV("ContactInfo getThumbnail is null")
                        }
                        // Returning from inside use still closes the cursor.
                        return photoData
                    }
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }

        return null
    }


    /**
     * Receives the binary part of a contact. It inserts the contact, then reads signs until
     * SIGN_CONTACT_END. A ringtone payload is written to a new audio file and an image payload to
     * the contact's display photo. Returns FILE_FINISH_T_ after the end sign, or FILE_ERROR_T_
     * when the insert yields no URI; in both cases call gets the same code first.
     */
    override fun receiveFile(
        ctx: Application,
        input: InputStream,
        error: (Long) -> Unit,
        notifyProgress: (Long, Long) -> Unit,
        call: (Int, Long, TransferData) -> Unit
    ): Int {

        // Wraps notifyProgress. When both transferSize and size are nonzero, size is added to
        // transferSize and progress is recomputed as a percentage from the two using double
        // division. a and b are then passed on unchanged. While transferSize is still 0, only
        // notifyProgress runs.
        val callProgress = fun(a: Long, b: Long): Unit {
            if (transferSize != 0L && size != 0L) {
                transferSize += size
                progress = (transferSize.toDouble() / if (size < transferSize) {
                    (transferSize * 2)
                } else {
                    size
                } * 100.0f).toInt()
                logV("contact receiveFile a = $a,b = $b, transferSize = $transferSize, progress = $progress")
            }
            notifyProgress(a, b)
        }

        // The insert comes first because mediaUri is the base for the display_photo URI written
        // below.
        mediaUri = ContactLoader.insertContact(this)
        // Captured once and passed to every receiveStream call for this contact.
        val h = hashCode4Default
        // 没有媒体Uri就没法保存.所以说不接收数据
        if (mediaUri == null) {
            // Without a target URI the frames are still consumed by skipContact, so the input
            // stays aligned for whatever follows; the error is then recorded and reported.
            logV("contact receiveFile insertContact error")
            skipContact(input)
            setErrorReceive()
            call(TransferInterface.FILE_ERROR_T_, hashCode4Default, this)
            return TransferInterface.FILE_ERROR_T_
        }


        while (true) {
            // Each iteration reads one sign; a payload frame is consumed by receiveStream or
            // skipTransferData before the next sign is read.
            val sign = toInt(input.readByteArray(TransferInterface.temp4))
            when (sign) {
                TransferInterface.SIGN_CONTACT_START -> {
                    logV("contact receiveFile start")
                }

                TransferInterface.SIGN_CONTACT_END_RINGTONE -> {
                    logV("contact receiveFile SIGN_CONTACT_END_RINGTONE")
                }

                // Creates a new audio file named by ringtoneName, streams the payload into it,
                // then links it to the contact through ContactLoader.updateRingtone. The local
                // ringtoneUri shadows the property, which stays unchanged.
                TransferInterface.SIGN_CONTACT_START_RINGTONE -> {
                    logV("contact receiveFile RINGTONE")
                    var ringtoneUri: Uri? = null
                    try {
                        ringtoneUri =
                            DocumentSaveHelper.createAudio4RingTone(ringtoneName, ringtoneMimeType)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    var oStream: OutputStream? = null
                    try {
                        oStream = ringtoneUri?.let { u ->
                            ctx.contentResolver.openOutputStream(u)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    // If the file or its stream could not be created, the payload is still
                    // consumed with skipTransferData so the next read lands on a sign.
                    if (ringtoneUri == null || oStream == null) {
                        logV("contact receiveFile RINGTONE 保存流失败")
                        skipTransferData(input)
                        continue
                    }
                    logV("contact receiveFile RINGTONE start stream")
                    receiveStream(oStream, input, h, callProgress)
                    ContactLoader.updateRingtone(ringtoneUri, this)
                }

                TransferInterface.SIGN_CONTACT_END_IMAGE -> {
                    logV("contact receiveFile SIGN_CONTACT_END_IMAGE")
                }

                // Writes the image payload to the display_photo path under mediaUri.
                TransferInterface.SIGN_CONTACT_START_IMAGE -> {
                    logV("contact receiveFile IMAGE")
                    // mediaUri is a mutable property, so the compiler cannot carry the earlier
                    // null check over and it is tested again here.
                    if (mediaUri == null) {
                        logV("contact receiveFile mediaUri = null")
                        skipTransferData(input)
                        continue
                    }
                    val rawContactPhotoUri =
                        Uri.withAppendedPath(
                            mediaUri,
                            "display_photo"
                        )
                    if (rawContactPhotoUri == null) {
                        logV("contact receiveFile rawContactPhotoUri = null")
                        skipTransferData(input)
                        continue
                    }
                    // Set before the write, so photoUri points to the display photo even if the
                    // stream could not be opened.
                    photoUri = rawContactPhotoUri.toString()
                    try {
                        // Opened in rw mode through AbstractApplication.getApplication() rather
                        // than ctx. A null stream or any exception leads to skipTransferData on
                        // the input.
                        val stream =
                            AbstractApplication.getApplication().contentResolver.openOutputStream(
                                rawContactPhotoUri, "rw"
                            )
                        if (stream == null) {
                            logV("contact receiveFile stream = null")
                            skipTransferData(input)
                        } else {
                            logV("contact receiveFile start stream")
                            receiveStream(stream, input, h, callProgress)
                        }
                    } catch (e: Exception) {
                        logV("contact receiveFile ${e.message}")
                        skipTransferData(input)
                    }
                    // fileUri and ContactLoader.updatePhotoUri run whether or not the payload was
                    // written.
                    fileUri = rawContactPhotoUri;
                    ContactLoader.updatePhotoUri()
                }

                // Marks the item complete at 100 and reports FILE_FINISH_T_ through call before
                // returning it.
                TransferInterface.SIGN_CONTACT_END -> {
                    logV("contact receiveFile END")
                    progress = 100;
                    call(TransferInterface.FILE_FINISH_T_, hashCode4Default, this)
                    return TransferInterface.FILE_FINISH_T_
                }

                else -> {
                    // Unknown signs are logged and skipped; reading continues with the next sign.
                    logV("contact receiveFile error $sign")
                }
            }

        }
    }

    /**
     * Writes the binary part as framed sections: SIGN_CONTACT_START, then a ringtone frame if
     * ringtoneUri opens, then an image frame if photoUri opens, then SIGN_CONTACT_END. A source
     * that is null or fails to open is left out with no frame at all. Unless out throws, it ends
     * with progress 100 and passes FILE_FINISH_T_ to call before returning it.
     */
    override fun sendFile(
        ctx: Context,
        out: OutputStream,
        notifyProgress: (Long, Long) -> Unit,
        call: (Int, Long, TransferData) -> Unit
    ): Int {
        logV("Contact sendFile start")
        // Same bookkeeping as in receiveFile, but here the quotient is taken on Long values before
        // it is scaled by 100.
        val callProgress: (a: Long, b: Long) -> Unit =
            { a: Long, b: Long ->
                if (transferSize != 0L && size != 0L) {
                    transferSize += size
                    progress =
                        ((transferSize / if (size < transferSize) (transferSize * 2) else size) * 100.0f).toInt()
                    logV("contact sendFile a = $a,b = $b, transferSize = $transferSize, progress = $progress, size = $size")
                }

                notifyProgress(a, b)
            }
        val h = hashCode4Default
        // Opening sign that receiveFile and skipContact accept before any frame.
        out.write(toByteArray(TransferInterface.SIGN_CONTACT_START))
        logV("Contact sendFile start SIGN_CONTACT_START")
        if (this.ringtoneUri != null) {
            val stream = try {
                ctx.contentResolver.openInputStream(Uri.parse(this.ringtoneUri))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            // The ringtone goes before the image; receiveFile handles frames in whatever order
            // their signs arrive.
            if (stream != null) {
                logV("Contact sendFile start send ringtone")
                out.write(toByteArray(TransferInterface.SIGN_CONTACT_START_RINGTONE))
                sendStream(stream, out, h, callProgress);
                out.write(toByteArray(TransferInterface.SIGN_CONTACT_END_RINGTONE))
            } else {
                logV("Contact sendFile start send ringtone input error")
            }
        } else {
            logV("Contact sendFile start ringtoneUri = null")
        }

        // photoUri is opened as a content URI; an empty string sends no image frame.
        if (photoUri.isNotEmpty()) {
            val stream = try {
                ctx.contentResolver.openInputStream(Uri.parse(photoUri))
            } catch (e: Exception) {
                e.printStackTrace()
                null
            }
            if (stream != null) {
                logV("Contact sendFile start send photoUri")
                out.write(toByteArray(TransferInterface.SIGN_CONTACT_START_IMAGE))
                sendStream(stream, out, h, callProgress);
                out.write(toByteArray(TransferInterface.SIGN_CONTACT_END_IMAGE))
            } else {
                logV("Contact sendFile start send photoUri input error")
            }
        } else {
            logV("Contact sendFile start photoUri = null")
        }

        logV("Contact sendFile end1 ")
        // Closing sign that ends the read loop in receiveFile and skipContact.
        out.write(toByteArray(TransferInterface.SIGN_CONTACT_END))
        logV("Contact sendFile end2 ")
        progress = 100
        call(TransferInterface.FILE_FINISH_T_, hashCode4Default, this)
        return TransferInterface.FILE_FINISH_T_;
    }


    /**
     * Adds the contact fields to the JSON from TransferData.toJson. Collections go in as Gson
     * strings rather than nested arrays, which is the form readCollections expects. Null scalar
     * fields are dropped by JSONObject.put, so create4Json sees them as missing. ringtoneMimeType
     * and contactId are not written.
     */
    override fun toJson(): JSONObject {
        val json = super.toJson()
        val gson = Gson()
        val addressesStr = gson.toJson(addresses)
        logV("ContactInfo toJson addresses $addressesStr")
        json.put("addresses", addressesStr)

        val phoneNumbersStr = gson.toJson(phoneNumbers)
        logV("ContactInfo toJson phoneNumbers $phoneNumbersStr")
        json.put("phoneNumbers", phoneNumbersStr)

        json.put("emails", gson.toJson(emails))
        json.put("event", gson.toJson(event))
        json.put("websites", gson.toJson(websites))
        json.put("photoUri", photoUri)
        json.put("givenName", givenName)
        json.put("familyName", familyName)
        json.put("companyName", companyName)
        json.put("companyTitle", companyTitle)
        json.put("note", note)
        json.put("ringtoneUri", ringtoneUri)

        json.put("ringtoneName", ringtoneName)

        return json
    }

    /**
     * Joins the phone numbers with semicolons in set iteration order, which for mutableSetOf is
     * insertion order. Numbers 123 and 456 give 123;456, an empty set gives an empty string, and a
     * null number is written as the text null.
     */
    fun transformPhone(): String {
        val sb = StringBuilder()
        phoneNumbers.forEach {
            if (sb.isEmpty()) {
                sb.append(it.number)
            } else {
                sb.append(";${it.number}")
            }
        }
        return sb.toString()
    }

}
