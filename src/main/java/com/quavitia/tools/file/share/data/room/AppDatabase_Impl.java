/*
 * Creates and checks the SQLite schema through RoomOpenHelper. createOpenHelper wraps a delegate
 * whose callbacks build, drop, migrate and validate the nine tables, and hands it to the
 * configured open-helper factory. The invalidation tracker watches the same nine table names that
 * clearAllTables empties, so observers hear of changes to any of them. Each DAO getter builds its
 * implementation once under this object's lock and then reuses it. Table names and column sets
 * must agree across createAllTables, dropAllTables, onValidateSchema, the tracker and
 * clearAllTables, or the database fails validation when it opens.
 */
package com.quavitia.tools.file.share.data.room;

import androidx.room.DatabaseConfiguration;
import androidx.room.InvalidationTracker;
import androidx.room.RoomOpenHelper;
import androidx.room.migration.AutoMigrationSpec;
import androidx.room.migration.Migration;
import androidx.room.util.DBUtil;
import androidx.room.util.TableInfo;
import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;

import com.quavitia.tools.file.share.data.room.dao.ContactDao;
import com.quavitia.tools.file.share.data.room.dao.ContactDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.DocumentDao;
import com.quavitia.tools.file.share.data.room.dao.DocumentDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.AudioDao;
import com.quavitia.tools.file.share.data.room.dao.AudioDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.ImageDao;
import com.quavitia.tools.file.share.data.room.dao.ImageDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.VideoDao;
import com.quavitia.tools.file.share.data.room.dao.VideoDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.ApkDao;
import com.quavitia.tools.file.share.data.room.dao.ApkDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.FolderDao;
import com.quavitia.tools.file.share.data.room.dao.FolderDao_Impl;
import com.quavitia.tools.file.share.data.room.dao.RecordDao;
import com.quavitia.tools.file.share.data.room.dao.RecordDao_Impl;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The Room database class of {@link AppDatabase} (version 3): the tables of its nine entities,
 * each item table indexed on record_id as its entities inherit, the invalidation tracker over
 * them, and one DAO of each kind. Written by hand in the form Room 2.4's compiler gives.
 */
@SuppressWarnings({"unchecked", "deprecation"})
public final class AppDatabase_Impl extends AppDatabase {
  // Each DAO field is volatile, so the unlocked null check in its getter sees a fully built object
  // once another thread has stored it; null means not yet built.
  private volatile ContactDao _contactDao;

  private volatile DocumentDao _documentDao;

  private volatile AudioDao _audioDao;

  private volatile ImageDao _imageDao;

  private volatile VideoDao _videoDao;

  private volatile ApkDao _apkDao;

  private volatile FolderDao _folderDao;

  private volatile RecordDao _recordDao;

  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // 3 is the schema version RoomOpenHelper compares with the file's version. A new file gets
    // createAllTables and then onCreate. An older file goes through onPreMigrate, the migrations
    // and onPostMigrate. With no migration path and destructive fallback allowed, dropAllTables
    // and then createAllTables run instead.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(3) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Every statement uses IF NOT EXISTS, so running over tables that already exist leaves
        // them and their rows in place. Column order follows the entity fields and need not match
        // onValidateSchema, which compares names as sets.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `user` (`name` TEXT NOT NULL, `icon` TEXT NOT NULL, `user_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL)");
        // Contact's own columns come first, then the fourteen columns shared with document, audio,
        // image, video, apk and folder, from mime_type to transfer_size. A change to a shared
        // column must be made in all seven tables here and in onValidateSchema.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `contact` (`contact_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `addresses` TEXT NOT NULL, `phoneNumbers` TEXT NOT NULL, `emails` TEXT NOT NULL, `event` TEXT NOT NULL, `websites` TEXT NOT NULL, `photoUri` TEXT NOT NULL, `givenName` TEXT, `familyName` TEXT, `companyName` TEXT, `companyTitle` TEXT, `note` TEXT, `ringtoneUri` TEXT, `contact_audio_name` TEXT NOT NULL, `contact_audio_type` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        // The index lets a query that filters by record_id use the index rather than scan the
        // table; each item table and folder gets the same index.
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_contact_record_id` ON `contact` (`record_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `document` (`document_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `summary` TEXT, `iconId` INTEGER, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_document_record_id` ON `document` (`record_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `audio` (`albumName` TEXT NOT NULL, `albumId` INTEGER NOT NULL, `artist` TEXT NOT NULL, `duration` INTEGER NOT NULL, `audio_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_audio_record_id` ON `audio` (`record_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `image` (`image_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_image_record_id` ON `image` (`record_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `video` (`duration` INTEGER NOT NULL, `video_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_video_record_id` ON `video` (`record_id`)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `apk` (`packageName` TEXT NOT NULL, `apk_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_apk_record_id` ON `apk` (`record_id`)");
        // The six id lists are TEXT NOT NULL, so each list is stored as a single string and an
        // empty list must still be written as a value, never as null.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `folder` (`folder_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `level` INTEGER NOT NULL, `folder_ids` TEXT NOT NULL, `image_ids` TEXT NOT NULL, `video_ids` TEXT NOT NULL, `audio_ids` TEXT NOT NULL, `document_ids` TEXT NOT NULL, `apk_ids` TEXT NOT NULL, `mime_type` TEXT NOT NULL, `display_name` TEXT NOT NULL, `size` INTEGER NOT NULL, `path` TEXT NOT NULL, `hash` INTEGER NOT NULL, `media_id` INTEGER NOT NULL, `last_modified` INTEGER NOT NULL, `record_id` INTEGER NOT NULL, `fileUri` TEXT, `mediaUri` TEXT, `is_temporary` INTEGER NOT NULL, `origin` INTEGER NOT NULL, `status` INTEGER NOT NULL, `transfer_size` INTEGER NOT NULL)");
        _db.execSQL("CREATE INDEX IF NOT EXISTS `index_folder_record_id` ON `folder` (`record_id`)");
        // record gets no record_id index because record_id is its INTEGER PRIMARY KEY, which
        // SQLite already indexes as the rowid.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `record` (`transfer_date` INTEGER NOT NULL, `action` INTEGER NOT NULL, `record_id` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `name` TEXT NOT NULL, `icon` TEXT NOT NULL, `user_id` INTEGER NOT NULL)");
        // room_master_table holds the identity hash; RoomOpenHelper reads it on open and refuses
        // the file when it differs from the hashes passed in below.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        // INSERT OR REPLACE on a fixed id keeps a single row, so running createAllTables again
        // overwrites the hash rather than adding a second row.
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, 'a1c2bc7278598273bcba5231a11d60b9')");
      }

      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        // Runs on destructive migration, and createAllTables follows it. Dropping every table
        // before notifying the callbacks lets the schema be rebuilt from empty. room_master_table
        // is kept, and its row is replaced on recreation.
        _db.execSQL("DROP TABLE IF EXISTS `user`");
        _db.execSQL("DROP TABLE IF EXISTS `contact`");
        _db.execSQL("DROP TABLE IF EXISTS `document`");
        _db.execSQL("DROP TABLE IF EXISTS `audio`");
        _db.execSQL("DROP TABLE IF EXISTS `image`");
        _db.execSQL("DROP TABLE IF EXISTS `video`");
        _db.execSQL("DROP TABLE IF EXISTS `apk`");
        _db.execSQL("DROP TABLE IF EXISTS `folder`");
        _db.execSQL("DROP TABLE IF EXISTS `record`");
        // mCallbacks may be unset when no callback was added, so each loop over it is guarded; the
        // size is read once before iterating.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onDestructiveMigration(_db);
          }
        }
      }

      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        // Runs only for a newly created file, after createAllTables, so callbacks see the schema
        // already in place.
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        // mDatabase and the invalidation tracker are set before the callbacks run, so a callback
        // that queries or observes in onOpen works on a tracked database.
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      @Override
      public void onPreMigrate(SupportSQLiteDatabase _db) {
        // This schema declares no FTS tables, so there are normally no such triggers to drop
        // before migrations run.
        DBUtil.dropFtsSyncTriggers(_db);
      }

      // Nothing is rebuilt after migrating, since there are no FTS triggers or views to recreate.
      @Override
      public void onPostMigrate(SupportSQLiteDatabase _db) {
      }

      /**
       * A table passes when it holds exactly the entity's columns.
       */
      @Override
      protected RoomOpenHelper.ValidationResult onValidateSchema(SupportSQLiteDatabase _db) {
        RoomOpenHelper.ValidationResult _result;
        // Tables are checked in creation order, and the first mismatch returns at once, so the
        // message names only that table. Example: if contact lacked ringtoneUri, user passes,
        // contact fails, and the later tables are never checked.
        _result = validateTable(_db, "user", "name", "icon", "user_id");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "contact", "contact_id", "addresses", "phoneNumbers", "emails", "event", "websites", "photoUri", "givenName", "familyName", "companyName", "companyTitle", "note", "ringtoneUri", "contact_audio_name", "contact_audio_type", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "document", "document_id", "summary", "iconId", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "audio", "albumName", "albumId", "artist", "duration", "audio_id", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "image", "image_id", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "video", "duration", "video_id", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "apk", "packageName", "apk_id", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "folder", "folder_id", "level", "folder_ids", "image_ids", "video_ids", "audio_ids", "document_ids", "apk_ids", "mime_type", "display_name", "size", "path", "hash", "media_id", "last_modified", "record_id", "fileUri", "mediaUri", "is_temporary", "origin", "status", "transfer_size");
        if (!_result.isValid) return _result;
        _result = validateTable(_db, "record", "transfer_date", "action", "record_id", "name", "icon", "user_id");
        if (!_result.isValid) return _result;
        // Reached only when all nine tables match.
        return new RoomOpenHelper.ValidationResult(true, null);
      }
    }, "a1c2bc7278598273bcba5231a11d60b9", "a1c2bc7278598273bcba5231a11d60b9");
    // The helper is named with configuration.name, so a null name gives an in-memory database and
    // the same name reopens the same file.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  // Only column names are compared, as sets, so order, types, nullability, defaults and indices
  // are not checked. For user, the columns user_id, name and icon in any order pass, but a fourth
  // column fails because the sets differ.
  private static RoomOpenHelper.ValidationResult validateTable(SupportSQLiteDatabase _db, String table, String... columns) {
    final Set<String> _expected = new HashSet<String>(Arrays.asList(columns));
    // TableInfo.read lists the table's actual columns; a table that does not exist yields no
    // columns and fails the comparison.
    final Set<String> _found = TableInfo.read(_db, table).columns.keySet();
    if (!_expected.equals(_found)) {
      // The message gives the table, the AppDatabase class name in parentheses, then the expected
      // and found sets on their own lines.
      return new RoomOpenHelper.ValidationResult(false, table + "(" + AppDatabase.class.getName() + ").\n"
              + " Expected columns:\n" + _expected + "\n"
              + " Found:\n" + _found);
    }
    return new RoomOpenHelper.ValidationResult(true, null);
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Both maps are empty because there are no FTS shadow tables and no views, so each named table
    // is tracked directly.
    final HashMap<String, String> _shadowTablesMap = new HashMap<String, String>(0);
    HashMap<String, Set<String>> _viewTables = new HashMap<String, Set<String>>(0);
    // Only these nine names can be observed; a new table must be added here too, or observing it
    // fails.
    return new InvalidationTracker(this, _shadowTablesMap, _viewTables, "user", "contact", "document", "audio", "image", "video", "apk", "folder", "record");
  }

  @Override
  public void clearAllTables() {
    // Unless main-thread queries are allowed, a call on the main thread throws here before
    // anything is deleted.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    try {
      // All nine DELETEs share one transaction, so either every table is emptied or, when one
      // fails, none is.
      super.beginTransaction();
      _db.execSQL("DELETE FROM `user`");
      _db.execSQL("DELETE FROM `contact`");
      _db.execSQL("DELETE FROM `document`");
      _db.execSQL("DELETE FROM `audio`");
      _db.execSQL("DELETE FROM `image`");
      _db.execSQL("DELETE FROM `video`");
      _db.execSQL("DELETE FROM `apk`");
      _db.execSQL("DELETE FROM `folder`");
      _db.execSQL("DELETE FROM `record`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block runs whether or not the deletes succeeded, so the checkpoint and VACUUM
      // follow even after a failure.
      super.endTransaction();
      // The FULL checkpoint writes the write-ahead log back into the database file before VACUUM
      // rebuilds it to release freed pages.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite refuses VACUUM inside a transaction, so it is skipped when an outer transaction is
      // still open, as when this call runs nested in one.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  @Override
  protected Map<Class<?>, List<Class<?>>> getRequiredTypeConverters() {
    // Each DAO interface maps to the converter classes its implementation reports, and Room checks
    // these against the converters given to the builder when it sets up.
    final HashMap<Class<?>, List<Class<?>>> _typeConvertersMap = new HashMap<Class<?>, List<Class<?>>>();
    _typeConvertersMap.put(ContactDao.class, ContactDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(DocumentDao.class, DocumentDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(AudioDao.class, AudioDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ImageDao.class, ImageDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(VideoDao.class, VideoDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(ApkDao.class, ApkDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(FolderDao.class, FolderDao_Impl.getRequiredConverters());
    _typeConvertersMap.put(RecordDao.class, RecordDao_Impl.getRequiredConverters());
    return _typeConvertersMap;
  }

  @Override
  public Set<Class<? extends AutoMigrationSpec>> getRequiredAutoMigrationSpecs() {
    // There are no auto-migration specs, and getAutoMigrations returns none either, so only
    // migrations added on the builder run.
    final HashSet<Class<? extends AutoMigrationSpec>> _autoMigrationSpecsSet = new HashSet<Class<? extends AutoMigrationSpec>>();
    return _autoMigrationSpecsSet;
  }

  @Override
  public List<Migration> getAutoMigrations(
      @androidx.annotation.NonNull Map<Class<? extends AutoMigrationSpec>, AutoMigrationSpec> autoMigrationSpecsMap) {
    return Arrays.asList();
  }

  // The common path reads the volatile field without locking, and only callers that find it null
  // take the lock.
  @Override
  public ContactDao contactDao() {
    if (_contactDao != null) {
      return _contactDao;
    } else {
      synchronized(this) {
        // Two threads can both see null outside the lock; without this second check, each would
        // build its own ContactDao_Impl.
        if(_contactDao == null) {
          _contactDao = new ContactDao_Impl(this);
        }
        return _contactDao;
      }
    }
  }

  // Same lazy pattern as contactDao: built on the first call, then shared by every thread.
  @Override
  public DocumentDao documentDao() {
    if (_documentDao != null) {
      return _documentDao;
    } else {
      synchronized(this) {
        if(_documentDao == null) {
          _documentDao = new DocumentDao_Impl(this);
        }
        return _documentDao;
      }
    }
  }

  // Built once under the lock; later calls return the stored AudioDao_Impl without locking.
  @Override
  public AudioDao audioDao() {
    if (_audioDao != null) {
      return _audioDao;
    } else {
      synchronized(this) {
        if(_audioDao == null) {
          _audioDao = new AudioDao_Impl(this);
        }
        return _audioDao;
      }
    }
  }

  // As with the other getters, the re-check inside synchronized keeps exactly one ImageDao_Impl.
  @Override
  public ImageDao imageDao() {
    if (_imageDao != null) {
      return _imageDao;
    } else {
      synchronized(this) {
        if(_imageDao == null) {
          _imageDao = new ImageDao_Impl(this);
        }
        return _imageDao;
      }
    }
  }

  // The first call builds VideoDao_Impl under the lock; later calls skip the lock entirely.
  @Override
  public VideoDao videoDao() {
    if (_videoDao != null) {
      return _videoDao;
    } else {
      synchronized(this) {
        if(_videoDao == null) {
          _videoDao = new VideoDao_Impl(this);
        }
        return _videoDao;
      }
    }
  }

  // Built lazily and once, so a database that never asks for apks never creates this DAO.
  @Override
  public ApkDao apkDao() {
    if (_apkDao != null) {
      return _apkDao;
    } else {
      synchronized(this) {
        if(_apkDao == null) {
          _apkDao = new ApkDao_Impl(this);
        }
        return _apkDao;
      }
    }
  }

  // The unlocked read works because _folderDao is volatile; the lock guards only the first build.
  @Override
  public FolderDao folderDao() {
    if (_folderDao != null) {
      return _folderDao;
    } else {
      synchronized(this) {
        if(_folderDao == null) {
          _folderDao = new FolderDao_Impl(this);
        }
        return _folderDao;
      }
    }
  }

  // Same double-checked build as the others; every caller receives the one RecordDao_Impl.
  @Override
  public RecordDao recordDao() {
    if (_recordDao != null) {
      return _recordDao;
    } else {
      synchronized(this) {
        if(_recordDao == null) {
          _recordDao = new RecordDao_Impl(this);
        }
        return _recordDao;
      }
    }
  }
}
