/*
 * Defines the app's Room database over nine entity tables, with DAO accessors for eight of them,
 * and hands out one lazily built instance. getInstance uses double-checked locking on the
 * companion object, so concurrent first calls build the database only once. Every later call
 * returns the same object whatever context it is given. Column types Room cannot store natively go
 * through Converters.
 */
package com.quavitia.tools.file.share.data.room

import android.annotation.SuppressLint
import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.TypeConverters
import androidx.sqlite.db.SupportSQLiteDatabase
import com.quavitia.tools.file.share.data.ApkInfo
import com.quavitia.tools.file.share.data.AudioInfo
import com.quavitia.tools.file.share.data.ContactInfo
import com.quavitia.tools.file.share.data.DocumentInfo
import com.quavitia.tools.file.share.data.FolderInfo
import com.quavitia.tools.file.share.data.ImageInfo
import com.quavitia.tools.file.share.data.Record
import com.quavitia.tools.file.share.data.User
import com.quavitia.tools.file.share.data.VideoInfo
import com.quavitia.tools.file.share.data.room.dao.ApkDao
import com.quavitia.tools.file.share.data.room.dao.AudioDao
import com.quavitia.tools.file.share.data.room.dao.ContactDao
import com.quavitia.tools.file.share.data.room.dao.DocumentDao
import com.quavitia.tools.file.share.data.room.dao.FolderDao
import com.quavitia.tools.file.share.data.room.dao.ImageDao
import com.quavitia.tools.file.share.data.room.dao.RecordDao
import com.quavitia.tools.file.share.data.room.dao.VideoDao
import com.quavitia.tools.file.share.helper.buildDebug
import com.quavitia.tools.file.share.helper.hasStorage
import com.quavitia.tools.file.share.util.log.logV

@Database(
    entities = [
        User::class,
        ContactInfo::class,
        DocumentInfo::class,
        AudioInfo::class,
        ImageInfo::class,
        VideoInfo::class,
        ApkInfo::class,
        FolderInfo::class,
        Record::class,
    ],
    version = 3,
    exportSchema = false
)
@TypeConverters(Converters::class)
abstract class AppDatabase : RoomDatabase() {

    abstract fun contactDao(): ContactDao
    abstract fun documentDao(): DocumentDao
    abstract fun audioDao(): AudioDao
    abstract fun imageDao(): ImageDao
    abstract fun videoDao(): VideoDao
    abstract fun apkDao(): ApkDao
    abstract fun folderDao(): FolderDao
    abstract fun recordDao(): RecordDao


    companion object {

        private const val databaseName = "share-ma-db"

        @Volatile
        private var database: AppDatabase? = null

        private fun buildDatabase(context: Context): AppDatabase {
            return Room.databaseBuilder(context, AppDatabase::class.java, databaseName)
                .fallbackToDestructiveMigrationFrom(1, 2)
                .addCallback(object : Callback() {
                    @SuppressLint("Recycle")
                    override fun onCreate(db: SupportSQLiteDatabase) {
                        super.onCreate(db)
                        logV("AppDatabase onCreate ${buildDebug() && hasStorage(context)}")
                    }
                }).build()
        }

        fun getInstance(context: Context): AppDatabase {
            if (database == null) {
                synchronized(this) {
                    if (database == null) {
                        database = buildDatabase(context)
                    }
                }
            }
            return database!!
        }
    }
}
