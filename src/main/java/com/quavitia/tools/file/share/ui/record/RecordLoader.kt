/*
 * Turns stored transfer records into flat lists of RecordData for list screens, where section
 * header rows carry a title and a count, followed by that section's items. loadRecord picks a
 * builder by loader code. Video, image and audio lists are grouped by date in buildDateRecords.
 * Folder history merges documents, contacts and folders loaded in three concurrent jobs into one
 * map keyed by day. The APK list sorts each stored package into to-be-installed, update-available
 * and installed sections by comparing it with the installed packages.
 */
package com.quavitia.tools.file.share.ui.record

import android.annotation.SuppressLint
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import android.os.Environment
import com.quavitia.tools.file.share.R
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.ApkInfo.Companion.apkAddApk
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.TransferData
import com.quavitia.tools.file.share.data.room.DataHelper
import com.quavitia.tools.file.share.helper.accordPath
import com.quavitia.tools.file.share.helper.buildQ
import com.quavitia.tools.file.share.helper.correctionTimeToMax
import com.quavitia.tools.file.share.util.log.logV
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ConcurrentSkipListSet
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import net.fenvaro.android.xmlparser.application.AbstractApplication

object RecordLoader {

    /**
     * Loader codes accepted by loadRecord; any other value yields an empty list.
     */
    const val RECORD_FOLDER_LOADER = 0
    const val RECORD_VIDEO_LOADER = 1
    const val RECORD_APK_LOADER = 2
    const val RECORD_IMAGE_LOADER = 3
    const val RECORD_AUDIO_LOADER = 4
    
    /**
     * Shared by formatDate, which overwrites its time on every call.
     */
    private val calendar = Calendar.getInstance()
    private val monthNames = listOf(
        "", "Jan.", "Feb.", "Mar.", "Apr.", "May.", "Jun.",
        "Jul.", "Aug.", "Sept.", "Oct.", "Nov.", "Dec."
    )

    /**
     * Walks the list once and inserts a header row each time an item falls far enough before the
     * start of the current group. Each item is compared only with the time that opened its group,
     * so a newer item that follows an older one stays in the current group.
     */
    private fun <T : TransferData> buildDateRecords(datas: List<T>, type: Int): List<RecordData> {
        // An empty input gives no header at all.
        if (datas.isEmpty()) return arrayListOf()
        val recordDatas = ArrayList<RecordData>()
        val firstTime = datas.first().lastModified
        val dateFmt = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        // The first item opens the first group, and it never opens a second one, because x + 86400
        // < x is false.
        var recordData = RecordData(title = dateFmt.format(Date(correctionTimeToMax(firstTime))))
        var date = firstTime
        recordDatas.add(recordData)
        for (data in datas) {
            // Example: if the group opened at 1,000,000, an item at 900,000 gives 986,400 <
            // 1,000,000, so it starts a new header. An item at 950,000 gives 1,036,400, so it
            // joins the current group.
            if (data.lastModified + 24 * 3600 < date) {
                date = data.lastModified
                recordData = RecordData(title = dateFmt.format(Date(correctionTimeToMax(date))))
                recordDatas.add(recordData)
            }
            // The header keeps the count of the items added under it.
            recordData.count++
            recordDatas.add(RecordData(type, data = data))
        }
        return recordDatas
    }


    /**
     * Builds newest-first day sections from documents, contacts and folders, loaded in parallel on
     * the IO dispatcher.
     */
    private suspend fun loadFolderRecords(context: Context): List<RecordData> {
        val sortedMap = ConcurrentHashMap<String, HashMap<Int, MutableList<RecordData>>>()
        val dateSet = ConcurrentSkipListSet<String>()
        val list = ArrayList<RecordData>()
        val simpleFormat = SimpleDateFormat("yyyy-MM-dd", Locale.getDefault())
        val time = System.currentTimeMillis()
        val jobList = java.util.ArrayList<Job>()

        // The three jobs share sortedMap, dateSet and simpleFormat. The distinct type codes 4, 5
        // and 6 keep each job's lists in separate inner-map entries.
        jobList.add(GlobalScope.launch(Dispatchers.IO) {
            val documents = DataHelper.getInstance(context).loadDocument()
            sortedMap.putRecords(simpleFormat, dateSet, documents, 4)
            logV("RecordLoader loadDocument ITEM_DEFAULT_RECORD ${System.currentTimeMillis() - time}")
        })
        jobList.add(GlobalScope.launch(Dispatchers.IO) {
            val contacts = DataHelper.getInstance(context).loadContact()
            sortedMap.putRecords(simpleFormat, dateSet, contacts, 5)
            logV("RecordLoader loadContact ITEM_DEFAULT_RECORD ${System.currentTimeMillis() - time}")
        })
        jobList.add(GlobalScope.launch(Dispatchers.IO) {
            val folder = DataHelper.getInstance(context).loadFolder()
            sortedMap.putRecords(simpleFormat, dateSet, folder, 6)
            logV("RecordLoader loadFolderRecord loadFolder ${System.currentTimeMillis() - time}")
        })
        // All jobs must finish before the map is read, or days and items would be missing.
        jobList.forEach { it.join() }


        try {
            // yyyy-MM-dd strings sort lexically in date order, so descending order puts the latest
            // day first.
            dateSet.sortedDescending().forEach { date ->
                sortedMap[date]?.let { value ->
                    val record = RecordData(title = date)
                    list.add(record)
                    // The day header count sums the records of every type on that day.
                    value.forEach { (_, records) ->
                        record.count += records.size
                        list.addAll(records)
                    }
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return list
    }

    /**
     * Adds each element under its formatted day and then under type, and records each new day in
     * dateSet so the caller can order the days.
     */
    private fun <T : TransferData> ConcurrentHashMap<String, HashMap<Int, MutableList<RecordData>>>.putRecords(
        simpleDateFormat: SimpleDateFormat, dateSet: ConcurrentSkipListSet<String>,
        list: List<T>, type: Int
    ) {
        for (element in list) {
            // SimpleDateFormat holds mutable state, and concurrent jobs share this instance, so
            // formatting is serialized on it.
            val key = synchronized(simpleDateFormat) {
                simpleDateFormat.format(Date(correctionTimeToMax(element.lastModified)))
            }
            var map = this[key]
            // putIfAbsent ensures that jobs racing on the same day end up with one inner map; the
            // re-read picks up whichever map was stored.
            while (map == null) {
                this.putIfAbsent(key, hashMapOf())
                map = this[key]
                dateSet.add(key)
            }
            // The inner HashMap is locked for getOrPut. The add below runs unlocked, but in
            // loadFolderRecords each job passes a different type, so each list gets adds from one
            // job only.
            val item = synchronized(map) { map.getOrPut(type) { ArrayList() } }
            // type shr 2 maps 4, 5 and 6 all to 1, so every folder-history item gets item type 1.
            item.add(RecordData((type shr 2), data = element))
        }
    }

    /**
     * Runs synchronously on the caller's dispatcher; it does not switch to IO.
     */
    private fun loadVideoRecords(context: Context): List<RecordData> {
        return buildDateRecords(DataHelper.getInstance(context).loadVideoRecord(), RecordData.ITEM_VIDEO_RECORD)
    }

    // Groups the recorded APKs into to-be-installed, update-available and installed sections.
    @SuppressLint("QueryPermissionsNeeded")
    private suspend fun loadApkRecord(context: Context): List<RecordData> {
        // Without a PackageManager, no sections can be built.
        val pm = AbstractApplication.getApplication().packageManager ?: return ArrayList()

        // Maps each installed package name to its version code as a string. An entry that throws
        // is skipped.
        val installIdMap = withContext(Dispatchers.IO) {
            val result = hashMapOf<String, String>()
            // From Android N, this flag also lists packages that were uninstalled but whose data
            // was kept.
            val flag = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                PackageManager.GET_UNINSTALLED_PACKAGES
            } else {
                PackageManager.GET_META_DATA
            }
            for (info in pm.getInstalledPackages(flag)) {
                try {
                    // longVersionCode, available from Android P, combines the major and minor
                    // version; older releases only have the int code.
                    result[info.packageName] =
                        (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
                            info.longVersionCode
                        } else {
                            info.versionCode.toLong()
                        }).toString()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            result
        }

        val apkList = withContext(Dispatchers.IO) {
            DataHelper.getInstance(context).loadApkRecord()
        }

        val map = withContext(Dispatchers.IO) {
            // The linked map keeps the sections in insertion order: to be installed, update
            // available, installed.
            val result = linkedMapOf<String, MutableList<RecordData>>()
            val toBeInstalled = context.getString(R.string.to_be_installed_sm)
            val updateAvailable = context.getString(R.string.update_available_sm)
            val installed = context.getString(R.string.installed_sm)
            result[toBeInstalled] = ArrayList()
            result[updateAvailable] = ArrayList()
            result[installed] = ArrayList()
            for (apk in apkList) {
                // Records whose file is gone are left out of every section.
                val file = getApkFile(apk) ?: continue
                val packageInfo = pm.getPackageArchiveInfo(file.absolutePath, 1)
                // If the archive cannot be parsed, it is listed as to be installed.
                if (packageInfo == null) {
                    result[toBeInstalled]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                    continue
                }
                // The package name read from the archive replaces the stored one before the
                // installed lookup.
                apk.packageName = packageInfo.packageName
                val toVersionCode = try {
                    (if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                        packageInfo.longVersionCode
                    else
                        packageInfo.versionCode.toLong()).toString()
                } catch (e: Exception) {
                    result[toBeInstalled]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                    e.printStackTrace()
                    continue
                }

                if (toVersionCode.isEmpty()) {
                    result[toBeInstalled]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                    continue
                }

                if (installIdMap.containsKey(apk.packageName)) {
                    apk.installed = true

                    // Example: installed "5" and archive "7" gives an update; "7" and "7" gives
                    // installed. An unparsable installed code becomes Long.MIN_VALUE, which counts
                    // as an update.
                    if ((installIdMap[apk.packageName]?.toLongOrNull()
                            ?: Long.MIN_VALUE) < toVersionCode.toLong()
                    ) {
                        apk.isUpdate = true
                        result[updateAvailable]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                    } else {
                        result[installed]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                    }
                } else {
                    result[toBeInstalled]?.add(RecordData(RecordData.ITEM_DEFAULT_RECORD, data = apk))
                }
            }

            // Reasserts the flags on every installed entry, so isUpdate is false for it.
            result[installed]?.forEach {
                (it.data as? ApkInfo)?.apply {
                    this.installed = true
                    isUpdate = false
                }
            }
            result
        }

        val recordDatas = ArrayList<RecordData>()
        // Empty sections are dropped; each other section gets a title row holding its size.
        for (e in map) {
            if (e.value.isNotEmpty()) {
                "it.key :" + e.key
                recordDatas.add(RecordData(RecordData.ITEM_TITLE_RECORD, e.key, e.value.size))
                recordDatas.addAll(e.value)
            }
        }
        return recordDatas
    }

    /**
     * When buildQ() holds, the path is rebuilt under the external storage root from path and
     * displayName. Otherwise path is used as stored. Returns null when no file exists there.
     */
    internal fun getApkFile(it: ApkInfo): File? {
        val file = File(
            if (buildQ()) {
                "${Environment.getExternalStorageDirectory().absolutePath}/${it.path}/${it.displayName.apkAddApk()}".accordPath()
            } else {
                it.path
            }
        )
        return if (file.exists()) file else null
    }

    /**
     * Audio items use ITEM_DEFAULT_RECORD rather than a dedicated item type.
     */
    private fun loadAudioRecords(context: Context): List<RecordData> {
        return buildDateRecords(DataHelper.getInstance(context).loadAudioRecord(), RecordData.ITEM_DEFAULT_RECORD)
    }


    private fun loadImageRecords(context: Context): List<RecordData> {
        return buildDateRecords(DataHelper.getInstance(context).loadImageRecord(), RecordData.ITEM_IMAGE_RECORD)
    }

    /**
     * Produces text such as "Mar. 5,  <year>", with two spaces before the year.
     */
    private fun formatDate(time: Long): String {
        with(calendar) {
            val cTime = correctionTimeToMax(time)
            timeInMillis = cTime
            val year = get(Calendar.YEAR)
            val month = get(Calendar.MONTH)
            val day = get(Calendar.DAY_OF_MONTH)
            // Calendar.MONTH is zero-based while monthNames starts with an empty entry
            return "${monthNames[month + 1]} $day,  $year"
        }
    }

    /**
     * Empties every child collection, so a reload does not duplicate entries.
     */
    fun FolderInfo.folderClean(){
        childFolderSend.clear()
        imageListMedia.clear()
        videoListMedia.clear()
        audioListMedia.clear()
        apkListMedia.clear()
        documentListMedia.clear()
    }
    /**
     * Clears folderInfo, asks DataHelper to load its children, then lists whatever the six
     * collections hold, optionally under a title row.
     */
    suspend fun loadFolderD(
        context: Context, folderInfo: FolderInfo, addTitle: Boolean = true
    ): List<RecordData> {
        folderInfo.folderClean()
        val list = mutableListOf<RecordData>()
        DataHelper.getInstance(context).loadFolderRoot4Child(context, folderInfo)
        val newList = collectFolderItems(folderInfo).map {
            RecordData(RecordData.ITEM_DEFAULT_RECORD, data = it)
        }
        list.addAll(newList)
        if (addTitle) {
            // count is taken before the title is inserted: with 3 children it is 3, and the list
            // ends up with 4 rows.
            list.add(0, RecordData(RecordData.ITEM_TITLE_RECORD, folderInfo.displayName).apply { count = list.size })
        }
        return list
    }

    /**
     * Unlike loadFolderD, this neither clears nor reloads folderInfo and adds no title. It only
     * wraps the children already present.
     */
    fun loadFolderIsLoad(
        folderInfo: FolderInfo
    ): List<RecordData> {
        val list = mutableListOf<RecordData>()
        val newList = collectFolderItems(folderInfo).map {
            RecordData(RecordData.ITEM_DEFAULT_RECORD, data = it)
        }
        list.addAll(newList)
        return list
    }

    /**
     * Order: subfolders, then images, videos, audio, APKs and documents.
     */
    private fun collectFolderItems(folderInfo: FolderInfo): List<TransferData> {
        return ArrayList<TransferData>().apply {
            addAll(folderInfo.childFolderSend.values)
            addAll(folderInfo.imageListMedia.values)
            addAll(folderInfo.videoListMedia.values)
            addAll(folderInfo.audioListMedia.values)
            addAll(folderInfo.apkListMedia.values)
            addAll(folderInfo.documentListMedia.values)
        }
    }

    /**
     * Only the APK and folder loaders suspend or switch dispatchers; the others run on the
     * caller's context.
     */
    suspend fun loadRecord(context: Context, type: Int): List<RecordData> {
        return when (type) {
            RECORD_VIDEO_LOADER -> loadVideoRecords(context)
            RECORD_IMAGE_LOADER -> loadImageRecords(context)
            RECORD_APK_LOADER -> loadApkRecord(context)
            RECORD_AUDIO_LOADER -> loadAudioRecords(context)
            RECORD_FOLDER_LOADER -> loadFolderRecords(context)
            else -> arrayListOf()
        }
    }
}
