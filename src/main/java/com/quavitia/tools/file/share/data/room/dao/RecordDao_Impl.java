/*
 * Stores transfer records and the file entries attached to them in a SQLite database through Room,
 * and reads them back. insertRecord writes one record row and returns its row id; the optional
 * user is flattened into the name, icon and user_id columns. Each delete method removes the rows
 * of one table that match a record id, reusing one prepared statement per table. loadAllRecord
 * returns LiveData that re-reads all records whenever any of eight tables changes: it scans the
 * record rows, passes their ids to seven relationship fetchers that fill per-record lists from the
 * child tables, and then pairs each record with its lists. isHas reports whether a record id is
 * present.
 */
package com.quavitia.tools.file.share.data.room.dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.collection.LongSparseArray;
import androidx.lifecycle.LiveData;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.SharedSQLiteStatement;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.ApkInfo;
import com.quavitia.tools.file.share.data.AudioInfo;
import com.quavitia.tools.file.share.data.ContactInfo;
import com.quavitia.tools.file.share.data.DocumentInfo;
import com.quavitia.tools.file.share.data.FolderInfo;
import com.quavitia.tools.file.share.data.ImageInfo;
import com.quavitia.tools.file.share.data.Record;
import com.quavitia.tools.file.share.data.RecordWithAll;
import com.quavitia.tools.file.share.data.User;
import com.quavitia.tools.file.share.data.VideoInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Implements RecordDao against one RoomDatabase. Write methods open a transaction and commit it
 * only after the statement succeeds. The read path builds RecordWithAll objects by combining the
 * record table with seven child tables, all joined on record_id.
 */
@SuppressWarnings("unchecked")
public final class RecordDao_Impl implements RecordDao {
  /**
   * Database handle shared by every statement and query in this class. Transactions begun on it
   * nest, so a method that calls others inside its own transaction decides the final commit.
   */
  private final RoomDatabase __db;

  /**
   * Adapter that binds a Record into the INSERT statement defined in the constructor. insertRecord
   * is its only user here.
   */
  private final EntityInsertionAdapter<Record> __insertionAdapterOfRecord;

  /**
   * A single Converters instance, shared by all seven fetch helpers. It turns stored strings back
   * into Uri values and, for contacts, into the structured list fields.
   */
  private final Converters __converters = new Converters();

  /**
   * Holder for the compiled "delete from record" statement. A SharedSQLiteStatement hands out one
   * reusable statement through acquire, and that statement must go back through release after each
   * use, which every delete method does in its finally block.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteRecord;

  /**
   * Same acquire/bind/release pattern as the record delete, but for the image table keyed by
   * record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteImageRecord;

  /**
   * Reusable delete statement for the video table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteVideoRecord;

  /**
   * Reusable delete statement for the audio table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteAudioRecord;

  /**
   * Reusable delete statement for the apk table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteApkRecord;

  /**
   * Reusable delete statement for the folder table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteFolderRecord;

  /**
   * Reusable delete statement for the document table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteDocumentRecord;

  /**
   * Reusable delete statement for the contact table, keyed by record_id.
   */
  private final SharedSQLiteStatement __preparedStmtOfDeleteContactRecord;

  /**
   * Only wires up the adapter and the eight statement holders. Each holder supplies its SQL text
   * through createQuery when a statement is needed, so building this object runs no SQL.
   */
  public RecordDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // The anonymous adapter pairs the INSERT text with a bind method. Their placeholder numbering
    // must stay in step: positions 1 to 6 here match the six columns listed in the INSERT.
    this.__insertionAdapterOfRecord = new EntityInsertionAdapter<Record>(__db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) turns a bound record id of 0 into NULL, so a Record created with id 0 gets
        // its key from the database rather than storing 0. A non-zero id is written as given: 0
        // becomes NULL, and 17 stays 17. OR ABORT makes a constraint conflict, such as a duplicate
        // key, fail the statement, which insertRecord lets propagate out of its transaction.
        return "INSERT OR ABORT INTO `record` (`transfer_date`,`action`,`record_id`,`name`,`icon`,`user_id`) VALUES (?,?,nullif(?, 0),?,?,?)";
      }

      // Fills the six placeholders from one Record. The User object is spread across columns 4 to
      // 6 instead of being stored as one value.
      @Override
      public void bind(SupportSQLiteStatement stmt, Record value) {
        // The transfer date and the action are primitives, so they are bound directly with no null
        // check.
        stmt.bindLong(1, value.getTransferDate());
        stmt.bindLong(2, value.getAction());
        // Always bound. The nullif in the SQL decides whether this value or a database-chosen key
        // ends up in record_id.
        stmt.bindLong(3, value.getRecordId());
        final User _tmpUser = value.getUser();
        // A null user writes NULL into all three user columns. loadAllRecord relies on exactly
        // that pattern to rebuild a null User, so binding a default instead would make a missing
        // user come back as a non-null User.
        if (_tmpUser != null) {
          // Name and icon are nullable strings and are checked one by one, so a user with a name
          // but no icon keeps NULL in the icon column.
          if (_tmpUser.getName() == null) {
            stmt.bindNull(4);
          } else {
            stmt.bindString(4, _tmpUser.getName());
          }
          if (_tmpUser.getIcon() == null) {
            stmt.bindNull(5);
          } else {
            stmt.bindString(5, _tmpUser.getIcon());
          }
          // The user id is a primitive and is bound even when the name and icon are null. Such a
          // user therefore still has a non-null user_id column and is read back as a non-null
          // User.
          stmt.bindLong(6, _tmpUser.getUserId());
        } else {
          stmt.bindNull(4);
          stmt.bindNull(5);
          stmt.bindNull(6);
        }
      }
    };
    // Removes only the record row. Rows in the seven child tables are not touched by this
    // statement; they have their own delete statements below.
    this.__preparedStmtOfDeleteRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE  from record where record_id = ?";
        return _query;
      }
    };
    // Deletes every image row that belongs to one record id.
    this.__preparedStmtOfDeleteImageRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from image where record_id = ?";
        return _query;
      }
    };
    // Deletes every video row that belongs to one record id.
    this.__preparedStmtOfDeleteVideoRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE from video where record_id = ?";
        return _query;
      }
    };
    // Deletes every audio row that belongs to one record id.
    this.__preparedStmtOfDeleteAudioRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM audio WHERE record_id = ?";
        return _query;
      }
    };
    // Deletes every apk row that belongs to one record id.
    this.__preparedStmtOfDeleteApkRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM apk WHERE record_id = ?";
        return _query;
      }
    };
    // Deletes every folder row that belongs to one record id.
    this.__preparedStmtOfDeleteFolderRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM folder WHERE record_id = ?";
        return _query;
      }
    };
    // Deletes every document row that belongs to one record id.
    this.__preparedStmtOfDeleteDocumentRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM document WHERE record_id = ?";
        return _query;
      }
    };
    // Deletes every contact row that belongs to one record id.
    this.__preparedStmtOfDeleteContactRecord = new SharedSQLiteStatement(__db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM contact WHERE record_id = ?";
        return _query;
      }
    };
  }

  /**
   * Inserts one record inside its own transaction and returns the row id that insertAndReturnId
   * reports. If the insert throws, setTransactionSuccessful is skipped and endTransaction rolls
   * the change back.
   */
  @Override
  public long insertRecord(final Record info) {
    // Guards against running this blocking write on a thread that is inside a coroutine-based
    // transaction of the same database.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // The id returned here is the row id the database assigned. That is how a caller learns the
      // key of a record that was inserted with id 0.
      long _result = __insertionAdapterOfRecord.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Runs the interface's default deleteRecord body inside one transaction. Any writes that body
   * makes through this DAO nest inside it, so they commit together or all roll back if one throws.
   */
  @Override
  public void deleteRecord(final Record r) {
    __db.beginTransaction();
    try {
      // Passes this instance so the default body can call the other DAO methods on the same object
      // and database.
      RecordDao.DefaultImpls.deleteRecord(RecordDao_Impl.this, r);
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
    }
  }

  /**
   * Deletes the record row with the given id and returns how many rows were removed, which is 0
   * when no record has that id.
   */
  @Override
  public int deleteRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    // The statement is acquired and bound before the transaction starts, and it is released only
    // in the finally block after the transaction has ended.
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteRecord.acquire();
    int _argIndex = 1;
    // The int id is widened to a long for binding. Placeholder 1 is the only argument of this
    // statement.
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // executeUpdateDelete returns the number of rows changed, which this overload passes back to
      // the caller.
      final int _result = _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
      // Releasing in finally returns the shared statement to its holder even when
      // executeUpdateDelete throws. Without it, later acquire calls could not reuse the statement.
      __preparedStmtOfDeleteRecord.release(_stmt);
    }
  }

  /**
   * Deletes the image rows of one record in a transaction. The affected-row count is discarded, so
   * a record with no images returns normally.
   */
  @Override
  public void deleteImageRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteImageRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // The number of deleted rows is ignored here, unlike in deleteRecord(int).
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Returned to the holder after endTransaction, whatever the outcome of the delete.
      __preparedStmtOfDeleteImageRecord.release(_stmt);
    }
  }

  /**
   * Deletes the video rows of one record with the same acquire, bind, transaction and release
   * order as the image delete.
   */
  @Override
  public void deleteVideoRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteVideoRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // Zero matching rows is not an error here; the method simply commits an empty change.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Release happens in finally so a failed delete still frees the shared statement.
      __preparedStmtOfDeleteVideoRecord.release(_stmt);
    }
  }

  /**
   * Deletes the audio rows of one record; the row count is not reported.
   */
  @Override
  public void deleteAudioRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteAudioRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // Runs inside the transaction opened just above, which commits only if this line returns
      // normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Frees the shared audio statement for the next caller.
      __preparedStmtOfDeleteAudioRecord.release(_stmt);
    }
  }

  /**
   * Deletes the apk rows of one record; the row count is not reported.
   */
  @Override
  public void deleteApkRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteApkRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // A constraint failure here throws, skips setTransactionSuccessful, and rolls back.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Frees the shared apk statement even after a failure.
      __preparedStmtOfDeleteApkRecord.release(_stmt);
    }
  }

  /**
   * Deletes the folder rows of one record; the row count is not reported.
   */
  @Override
  public void deleteFolderRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteFolderRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // Only rows whose record_id equals the bound id are removed; folder rows of other records
      // stay.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Frees the shared folder statement even after a failure.
      __preparedStmtOfDeleteFolderRecord.release(_stmt);
    }
  }

  /**
   * Deletes the document rows of one record; the row count is not reported.
   */
  @Override
  public void deleteDocumentRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteDocumentRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // Commits through the setTransactionSuccessful call on the next line only if this returns
      // normally.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Frees the shared document statement even after a failure.
      __preparedStmtOfDeleteDocumentRecord.release(_stmt);
    }
  }

  /**
   * Deletes the contact rows of one record; the row count is not reported.
   */
  @Override
  public void deleteContactRecord(final int recordId) {
    __db.assertNotSuspendingTransaction();
    final SupportSQLiteStatement _stmt = __preparedStmtOfDeleteContactRecord.acquire();
    int _argIndex = 1;
    _stmt.bindLong(_argIndex, recordId);
    __db.beginTransaction();
    try {
      // Removes every contact row tied to the record id, however many there are.
      _stmt.executeUpdateDelete();
      __db.setTransactionSuccessful();
    } finally {
      __db.endTransaction();
      // Frees the shared contact statement even after a failure.
      __preparedStmtOfDeleteContactRecord.release(_stmt);
    }
  }

  /**
   * Returns LiveData whose callable rebuilds the full list of records with their attachments each
   * time one of the observed tables changes. Results come newest first by transfer_date.
   */
  @Override
  public LiveData<List<RecordWithAll>> loadAllRecord() {
    // The descending order on transfer_date is the only ordering in the result. The second cursor
    // pass keeps it because it walks the rows in cursor order.
    final String _sql = "SELECT * from record ORDER BY transfer_date DESC";
    // This query takes no arguments. It is acquired once for the LiveData and released in finalize
    // below, not after each run, because the callable may run many times.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    // The array lists every table whose changes re-trigger the callable, covering both the record
    // table and all seven child tables, so a new attachment refreshes the list. The true flag
    // makes each run happen inside a transaction.
    return __db.getInvalidationTracker().createLiveData(new String[]{"document","image","audio","video","contact","apk","folder","record"}, true, new Callable<List<RecordWithAll>>() {
      @Override
      public List<RecordWithAll> call() throws Exception {
        // Wrapping both cursor passes and the seven fetches in one transaction keeps the child
        // lists consistent with the record rows that were read. Otherwise a write between the
        // reads could attach rows to records that were no longer returned.
        __db.beginTransaction();
        try {
          final Cursor _cursor = DBUtil.query(__db, _statement, true, null);
          try {
            // These lookups throw if a column is missing, unlike the fetch helpers, which return
            // quietly when record_id is absent.
            final int _cursorIndexOfTransferDate = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_date");
            final int _cursorIndexOfAction = CursorUtil.getColumnIndexOrThrow(_cursor, "action");
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
            final int _cursorIndexOfName = CursorUtil.getColumnIndexOrThrow(_cursor, "name");
            final int _cursorIndexOfIcon = CursorUtil.getColumnIndexOrThrow(_cursor, "icon");
            final int _cursorIndexOfUserId = CursorUtil.getColumnIndexOrThrow(_cursor, "user_id");
            // One map per child table, keyed by record id. After the first pass each key holds an
            // empty list that the matching fetch helper appends to.
            final LongSparseArray<ArrayList<DocumentInfo>> _collectionDocumentInfos = new LongSparseArray<ArrayList<DocumentInfo>>();
            final LongSparseArray<ArrayList<ImageInfo>> _collectionImageInfos = new LongSparseArray<ArrayList<ImageInfo>>();
            final LongSparseArray<ArrayList<AudioInfo>> _collectionAudioInfos = new LongSparseArray<ArrayList<AudioInfo>>();
            final LongSparseArray<ArrayList<VideoInfo>> _collectionVideoInfos = new LongSparseArray<ArrayList<VideoInfo>>();
            final LongSparseArray<ArrayList<ContactInfo>> _collectionContactInfos = new LongSparseArray<ArrayList<ContactInfo>>();
            final LongSparseArray<ArrayList<ApkInfo>> _collectionApkInfos = new LongSparseArray<ArrayList<ApkInfo>>();
            final LongSparseArray<ArrayList<FolderInfo>> _collectionFolderInfos = new LongSparseArray<ArrayList<FolderInfo>>();
            // The first pass only gathers record ids. Each id gets an empty list in all seven
            // maps, so a record with no attachments still ends up with seven empty lists instead
            // of missing entries.
            while (_cursor.moveToNext()) {
              final long _tmpKey = _cursor.getLong(_cursorIndexOfRecordId);
              // The null check keeps one list per id if the same id appears more than once, so
              // such rows share one list.
              if (_collectionDocumentInfos.get(_tmpKey) == null) {
                _collectionDocumentInfos.put(_tmpKey, new ArrayList<DocumentInfo>());
              }
              final long _tmpKey_1 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionImageInfos.get(_tmpKey_1) == null) {
                _collectionImageInfos.put(_tmpKey_1, new ArrayList<ImageInfo>());
              }
              final long _tmpKey_2 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionAudioInfos.get(_tmpKey_2) == null) {
                _collectionAudioInfos.put(_tmpKey_2, new ArrayList<AudioInfo>());
              }
              final long _tmpKey_3 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionVideoInfos.get(_tmpKey_3) == null) {
                _collectionVideoInfos.put(_tmpKey_3, new ArrayList<VideoInfo>());
              }
              final long _tmpKey_4 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionContactInfos.get(_tmpKey_4) == null) {
                _collectionContactInfos.put(_tmpKey_4, new ArrayList<ContactInfo>());
              }
              final long _tmpKey_5 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionApkInfos.get(_tmpKey_5) == null) {
                _collectionApkInfos.put(_tmpKey_5, new ArrayList<ApkInfo>());
              }
              final long _tmpKey_6 = _cursor.getLong(_cursorIndexOfRecordId);
              if (_collectionFolderInfos.get(_tmpKey_6) == null) {
                _collectionFolderInfos.put(_tmpKey_6, new ArrayList<FolderInfo>());
              }
            }
            // Rewinds to before the first row. The first loop left the cursor past the last row,
            // and without this the second while loop would not run at all.
            _cursor.moveToPosition(-1);
            // Each helper fills only its own map, so their order does not matter for the result.
            // All seven run in the transaction opened above.
            __fetchRelationshipdocumentAscomQuavitiaToolsFileShareDataDocumentInfo(_collectionDocumentInfos);
            __fetchRelationshipimageAscomQuavitiaToolsFileShareDataImageInfo(_collectionImageInfos);
            __fetchRelationshipaudioAscomQuavitiaToolsFileShareDataAudioInfo(_collectionAudioInfos);
            __fetchRelationshipvideoAscomQuavitiaToolsFileShareDataVideoInfo(_collectionVideoInfos);
            __fetchRelationshipcontactAscomQuavitiaToolsFileShareDataContactInfo(_collectionContactInfos);
            __fetchRelationshipapkAscomQuavitiaToolsFileShareDataApkInfo(_collectionApkInfos);
            __fetchRelationshipfolderAscomQuavitiaToolsFileShareDataFolderInfo(_collectionFolderInfos);
            // Sized to the row count, because the second pass adds exactly one RecordWithAll per
            // cursor row.
            final List<RecordWithAll> _result = new ArrayList<RecordWithAll>(_cursor.getCount());
            while (_cursor.moveToNext()) {
              final RecordWithAll _item;
              final Record _tmpRecord;
              // The Record becomes null only when all six record columns are NULL. A row with any
              // non-null column, for example only transfer_date set, still produces a Record.
              if (! (_cursor.isNull(_cursorIndexOfTransferDate) && _cursor.isNull(_cursorIndexOfAction) && _cursor.isNull(_cursorIndexOfRecordId) && _cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfIcon) && _cursor.isNull(_cursorIndexOfUserId))) {
                final long _tmpTransferDate;
                _tmpTransferDate = _cursor.getLong(_cursorIndexOfTransferDate);
                final int _tmpAction;
                _tmpAction = _cursor.getInt(_cursorIndexOfAction);
                final User _tmpUser;
                // Mirrors the insert side: the User is null only when name, icon and user_id are
                // all NULL, which is what bind writes for a null user.
                if (! (_cursor.isNull(_cursorIndexOfName) && _cursor.isNull(_cursorIndexOfIcon) && _cursor.isNull(_cursorIndexOfUserId))) {
                  final String _tmpName;
                  if (_cursor.isNull(_cursorIndexOfName)) {
                    _tmpName = null;
                  } else {
                    _tmpName = _cursor.getString(_cursorIndexOfName);
                  }
                  final String _tmpIcon;
                  if (_cursor.isNull(_cursorIndexOfIcon)) {
                    _tmpIcon = null;
                  } else {
                    _tmpIcon = _cursor.getString(_cursorIndexOfIcon);
                  }
                  // The constructor takes only the name and icon, so the user id is applied
                  // through a setter on the next line.
                  _tmpUser = new User(_tmpName,_tmpIcon);
                  _tmpUser.setUserId(_cursor.getInt(_cursorIndexOfUserId));
                }  else  {
                  _tmpUser = null;
                }
                // The Record constructor takes the date, action and user; its id is set afterwards
                // from record_id.
                _tmpRecord = new Record(_tmpTransferDate,_tmpAction,_tmpUser);
                _tmpRecord.setRecordId(_cursor.getInt(_cursorIndexOfRecordId));
              }  else  {
                _tmpRecord = null;
              }
              // The lists are looked up by the record id of the current row. The fallback to a new
              // empty list keeps every RecordWithAll field non-null.
              ArrayList<DocumentInfo> _tmpDocumentsCollection = _collectionDocumentInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpDocumentsCollection == null) {
                _tmpDocumentsCollection = new ArrayList<DocumentInfo>();
              }
              ArrayList<ImageInfo> _tmpImagesCollection = _collectionImageInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpImagesCollection == null) {
                _tmpImagesCollection = new ArrayList<ImageInfo>();
              }
              ArrayList<AudioInfo> _tmpAudiosCollection = _collectionAudioInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpAudiosCollection == null) {
                _tmpAudiosCollection = new ArrayList<AudioInfo>();
              }
              ArrayList<VideoInfo> _tmpVideosCollection = _collectionVideoInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpVideosCollection == null) {
                _tmpVideosCollection = new ArrayList<VideoInfo>();
              }
              ArrayList<ContactInfo> _tmpContactsCollection = _collectionContactInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpContactsCollection == null) {
                _tmpContactsCollection = new ArrayList<ContactInfo>();
              }
              ArrayList<ApkInfo> _tmpApksCollection = _collectionApkInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpApksCollection == null) {
                _tmpApksCollection = new ArrayList<ApkInfo>();
              }
              ArrayList<FolderInfo> _tmpFoldersCollection = _collectionFolderInfos.get(_cursor.getLong(_cursorIndexOfRecordId));
              if (_tmpFoldersCollection == null) {
                _tmpFoldersCollection = new ArrayList<FolderInfo>();
              }
              // The argument order is documents, images, audios, videos, contacts, apks, folders.
              // It must match the RecordWithAll constructor, because every list is a plain
              // ArrayList and a swap would still compile.
              _item = new RecordWithAll(_tmpRecord,_tmpDocumentsCollection,_tmpImagesCollection,_tmpAudiosCollection,_tmpVideosCollection,_tmpContactsCollection,_tmpApksCollection,_tmpFoldersCollection);
              _result.add(_item);
            }
            // Marks this read transaction successful so that endTransaction commits it instead of
            // treating it as failed.
            __db.setTransactionSuccessful();
            return _result;
          } finally {
            // Closes the cursor before the transaction ends, on both the normal and the
            // exceptional path.
            _cursor.close();
          }
        } finally {
          __db.endTransaction();
        }
      }

      // Releases the shared query only when the callable object itself is finalized, because the
      // same statement serves every re-run of call.
      @Override
      public void finalize() {
        _statement.release();
      }
    });
  }

  /**
   * Reports whether any record row has the given id. EXISTS yields exactly one row holding 1 or 0,
   * so the result is read from column 0 of the first row.
   */
  @Override
  public boolean isHas(final int recordId) {
    final String _sql = "SELECT EXISTS(SELECT 1 from record where record_id = ? LIMIT 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    // Placeholder 1 receives the id; the query has no other arguments.
    _statement.bindLong(_argIndex, recordId);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final boolean _result;
      // An empty cursor is treated as "not present". A value of 0 means absent, and any non-zero
      // value means present.
      if (_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      // Closing the cursor and releasing the statement both happen in finally, so an exception
      // while reading still frees them.
      _statement.release();
    }
  }

  /**
   * Returns an empty list of converter classes. The Converters instance used here is created
   * directly in the field above.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  /**
   * Appends to each list in _map the document rows whose record_id equals that list's key. The
   * map's keys stay as they are; only its value lists grow, and rows are added in the order the
   * cursor returns them, because the query has no ORDER BY.
   */
  private void __fetchRelationshipdocumentAscomQuavitiaToolsFileShareDataDocumentInfo(
      final LongSparseArray<ArrayList<DocumentInfo>> _map) {
    // With no keys there is nothing to look up, so no query is run and every list stays as it was.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Example with a limit of 999 and 2,500 keys: the loop makes recursive calls with 999, 999
      // and then 502 keys. Each call holds at most the limit, so it takes the single-query path
      // below.
      LongSparseArray<ArrayList<DocumentInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<DocumentInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk map holds the same list objects as _map, not copies, so rows added during the
        // recursive call land in the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipdocumentAscomQuavitiaToolsFileShareDataDocumentInfo(_tmpInnerMap);
          // A fresh map per chunk stops keys that were already queried from being bound again in
          // the next chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<DocumentInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Flushes the last partial chunk, the 502 keys in the example above. It is skipped when the
      // key count is an exact multiple of the limit.
      if (_tmpIndex > 0) {
        __fetchRelationshipdocumentAscomQuavitiaToolsFileShareDataDocumentInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The column order in this SELECT fixes the numeric indexes assigned below, so adding or
    // moving a column means renumbering them.
    _stringBuilder.append("SELECT `document_id`,`summary`,`iconId`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `document` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // Appends one placeholder per key, so three keys give "?,?,?" inside the IN list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The number of arguments equals the number of keys, because the statement has no other
    // placeholders.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Keys are bound from index 1 in the map's own order, which for LongSparseArray is ascending
    // by key.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    // The query runs on the caller's thread. When called from loadAllRecord, it runs inside that
    // method's transaction.
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If record_id is missing from the result, the method returns with all lists untouched; the
      // finally block still closes the cursor.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The fixed positions 0 to 16 mirror the SELECT list above. They are used instead of name
      // lookups, and they break silently if the two fall out of step.
      final int _cursorIndexOfDocumentId = 0;
      final int _cursorIndexOfSummary = 1;
      final int _cursorIndexOfIconId = 2;
      final int _cursorIndexOfMimeType = 3;
      final int _cursorIndexOfDisplayName = 4;
      final int _cursorIndexOfSize = 5;
      final int _cursorIndexOfPath = 6;
      final int _cursorIndexOfHash = 7;
      final int _cursorIndexOfMediaId = 8;
      final int _cursorIndexOfLastModified = 9;
      final int _cursorIndexOfRecordId = 10;
      final int _cursorIndexOfFileUri = 11;
      final int _cursorIndexOfMediaUri = 12;
      final int _cursorIndexOfIsTemporary = 13;
      final int _cursorIndexOfOrigin = 14;
      final int _cursorIndexOfStatus = 15;
      final int _cursorIndexOfTransferSize = 16;
      // Each row is routed to the list of its own record id, so rows for several records can
      // arrive interleaved in any order.
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // A row whose key has no list in the map is skipped rather than added to a new list.
        final ArrayList<DocumentInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final DocumentInfo _item_1;
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          // The constructor takes the mime type, display name, size, path and hash. Every other
          // stored field is applied afterwards through setters.
          _item_1 = new DocumentInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpHash);
          final long _tmpDocumentId;
          _tmpDocumentId = _cursor.getLong(_cursorIndexOfDocumentId);
          _item_1.setDocumentId(_tmpDocumentId);
          final String _tmpSummary;
          if (_cursor.isNull(_cursorIndexOfSummary)) {
            _tmpSummary = null;
          } else {
            _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
          }
          _item_1.setSummary(_tmpSummary);
          final Integer _tmpIconId;
          if (_cursor.isNull(_cursorIndexOfIconId)) {
            _tmpIconId = null;
          } else {
            // The icon id is kept as a nullable Integer, so a NULL column stays null rather than
            // becoming 0 as the long columns would.
            _tmpIconId = _cursor.getInt(_cursorIndexOfIconId);
          }
          _item_1.setIconId(_tmpIconId);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // URIs are stored as text and turned back into Uri objects through the shared Converters
          // instance.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // The flag is stored as an integer: 0 reads as false, and any non-zero value such as 1
          // reads as true.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Appending to the shared list is what makes the row visible in the RecordWithAll built
          // later in loadAllRecord.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on every exit, including the early return when record_id is missing.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the image rows whose record_id equals its key, using the same
   * chunking, single IN query and per-row routing as the document helper.
   */
  private void __fetchRelationshipimageAscomQuavitiaToolsFileShareDataImageInfo(
      final LongSparseArray<ArrayList<ImageInfo>> _map) {
    // An empty map means no query and no change to any list.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunk map sized to the parameter limit. For example, 1,000 keys with a limit of 999 give
      // one call with 999 keys and one with 1 key.
      LongSparseArray<ArrayList<ImageInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<ImageInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The list objects are shared with _map, so results of the recursive call reach the
        // caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipimageAscomQuavitiaToolsFileShareDataImageInfo(_tmpInnerMap);
          // Starting a new map keeps each key in exactly one chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<ImageInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the leftover keys that did not fill a whole chunk.
      if (_tmpIndex > 0) {
        __fetchRelationshipimageAscomQuavitiaToolsFileShareDataImageInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The SELECT order fixes the indexes 0 to 14 assigned below.
    _stringBuilder.append("SELECT `image_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `image` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key in the IN list.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds keys in ascending order, starting at index 1.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If record_id is absent, the method returns without touching any list.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions follow the SELECT list above and must change with it.
      final int _cursorIndexOfImageId = 0;
      final int _cursorIndexOfMimeType = 1;
      final int _cursorIndexOfDisplayName = 2;
      final int _cursorIndexOfSize = 3;
      final int _cursorIndexOfPath = 4;
      final int _cursorIndexOfHash = 5;
      final int _cursorIndexOfMediaId = 6;
      final int _cursorIndexOfLastModified = 7;
      final int _cursorIndexOfRecordId = 8;
      final int _cursorIndexOfFileUri = 9;
      final int _cursorIndexOfMediaUri = 10;
      final int _cursorIndexOfIsTemporary = 11;
      final int _cursorIndexOfOrigin = 12;
      final int _cursorIndexOfStatus = 13;
      final int _cursorIndexOfTransferSize = 14;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Looks up the target list by the row's record id; rows without a list are skipped.
        final ArrayList<ImageInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ImageInfo _item_1;
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          // The constructor takes the mime type, name, size, path and hash; the image id and the
          // remaining fields follow through setters.
          _item_1 = new ImageInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpHash);
          final long _tmpImageId;
          _tmpImageId = _cursor.getLong(_cursorIndexOfImageId);
          _item_1.setImageId(_tmpImageId);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored string becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the image to the list shared with loadAllRecord's map.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the audio rows whose record_id equals its key. Chunking and
   * routing are the same as in the other relationship helpers.
   */
  private void __fetchRelationshipaudioAscomQuavitiaToolsFileShareDataAudioInfo(
      final LongSparseArray<ArrayList<AudioInfo>> _map) {
    // No keys means no query.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Splits an oversized key set into chunks no larger than the bind parameter limit, each
      // handled by a recursive call.
      LongSparseArray<ArrayList<AudioInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<AudioInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Shares list objects with _map, so rows found by the recursive call reach the caller.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipaudioAscomQuavitiaToolsFileShareDataAudioInfo(_tmpInnerMap);
          // A new map for the next chunk, so keys are not queried twice.
          _tmpInnerMap = new LongSparseArray<ArrayList<AudioInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Handles the final partial chunk, if one remains.
      if (_tmpIndex > 0) {
        __fetchRelationshipaudioAscomQuavitiaToolsFileShareDataAudioInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The 19 selected columns fix the indexes 0 to 18 below; the album and artist fields come
    // first.
    _stringBuilder.append("SELECT `albumName`,`albumId`,`artist`,`duration`,`audio_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `audio` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // Writes one placeholder per key.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds each key to its placeholder in ascending key order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Returns early, leaving the lists unchanged, if the result has no record_id column.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions mirror the SELECT order, album name first and transfer size last.
      final int _cursorIndexOfAlbumName = 0;
      final int _cursorIndexOfAlbumId = 1;
      final int _cursorIndexOfArtist = 2;
      final int _cursorIndexOfDuration = 3;
      final int _cursorIndexOfAudioId = 4;
      final int _cursorIndexOfMimeType = 5;
      final int _cursorIndexOfDisplayName = 6;
      final int _cursorIndexOfSize = 7;
      final int _cursorIndexOfPath = 8;
      final int _cursorIndexOfHash = 9;
      final int _cursorIndexOfMediaId = 10;
      final int _cursorIndexOfLastModified = 11;
      final int _cursorIndexOfRecordId = 12;
      final int _cursorIndexOfFileUri = 13;
      final int _cursorIndexOfMediaUri = 14;
      final int _cursorIndexOfIsTemporary = 15;
      final int _cursorIndexOfOrigin = 16;
      final int _cursorIndexOfStatus = 17;
      final int _cursorIndexOfTransferSize = 18;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Finds the list for this row's record id and skips the row if there is none.
        final ArrayList<AudioInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final AudioInfo _item_1;
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          // The constructor takes only the mime type, name, size and path. Unlike the document and
          // image constructors, the hash is applied later through setHash.
          _item_1 = new AudioInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath);
          final String _tmpAlbumName;
          if (_cursor.isNull(_cursorIndexOfAlbumName)) {
            _tmpAlbumName = null;
          } else {
            _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
          }
          _item_1.setAlbumName(_tmpAlbumName);
          final int _tmpAlbumId;
          // The album id and duration are read as ints. A NULL in either column is not kept as
          // null, because the fields are primitive.
          _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
          _item_1.setAlbumId(_tmpAlbumId);
          final String _tmpArtist;
          if (_cursor.isNull(_cursorIndexOfArtist)) {
            _tmpArtist = null;
          } else {
            _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
          }
          _item_1.setArtist(_tmpArtist);
          final int _tmpDuration;
          _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
          _item_1.setDuration(_tmpDuration);
          final long _tmpAudioId;
          _tmpAudioId = _cursor.getLong(_cursorIndexOfAudioId);
          _item_1.setAudioId(_tmpAudioId);
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          // The hash is set here because the four-argument constructor does not take it.
          _item_1.setHash(_tmpHash);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored string becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the audio entry to the shared per-record list.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the video rows whose record_id equals its key. Chunking and
   * routing are the same as in the other relationship helpers.
   */
  private void __fetchRelationshipvideoAscomQuavitiaToolsFileShareDataVideoInfo(
      final LongSparseArray<ArrayList<VideoInfo>> _map) {
    // An empty map skips the query entirely.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunk map for key sets larger than the bind parameter limit.
      LongSparseArray<ArrayList<VideoInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<VideoInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Shares list objects with _map, so the recursive call fills the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipvideoAscomQuavitiaToolsFileShareDataVideoInfo(_tmpInnerMap);
          // A new map starts the next chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<VideoInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Queries the remaining keys that did not fill a whole chunk.
      if (_tmpIndex > 0) {
        __fetchRelationshipvideoAscomQuavitiaToolsFileShareDataVideoInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Duration is the first selected column, which is why the indexes below start with it at 0.
    _stringBuilder.append("SELECT `duration`,`video_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `video` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per record id.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds the ids in ascending order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without a record_id column, the method leaves all lists untouched.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions follow the SELECT order and must be renumbered if it changes.
      final int _cursorIndexOfDuration = 0;
      final int _cursorIndexOfVideoId = 1;
      final int _cursorIndexOfMimeType = 2;
      final int _cursorIndexOfDisplayName = 3;
      final int _cursorIndexOfSize = 4;
      final int _cursorIndexOfPath = 5;
      final int _cursorIndexOfHash = 6;
      final int _cursorIndexOfMediaId = 7;
      final int _cursorIndexOfLastModified = 8;
      final int _cursorIndexOfRecordId = 9;
      final int _cursorIndexOfFileUri = 10;
      final int _cursorIndexOfMediaUri = 11;
      final int _cursorIndexOfIsTemporary = 12;
      final int _cursorIndexOfOrigin = 13;
      final int _cursorIndexOfStatus = 14;
      final int _cursorIndexOfTransferSize = 15;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Routes the row to its record's list; rows whose key has no list are skipped.
        final ArrayList<VideoInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final VideoInfo _item_1;
          final long _tmpDuration;
          // Duration is read before construction because the constructor takes it as its last
          // argument.
          _tmpDuration = _cursor.getLong(_cursorIndexOfDuration);
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          // The constructor takes the mime type, name, size, path and duration; the hash and ids
          // are set afterwards.
          _item_1 = new VideoInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpDuration);
          final long _tmpVideoId;
          _tmpVideoId = _cursor.getLong(_cursorIndexOfVideoId);
          _item_1.setVideoId(_tmpVideoId);
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          _item_1.setHash(_tmpHash);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored string becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the video entry to the shared per-record list.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the contact rows whose record_id equals its key. Five columns are
   * decoded through Converters instead of being copied as plain strings.
   */
  private void __fetchRelationshipcontactAscomQuavitiaToolsFileShareDataContactInfo(
      final LongSparseArray<ArrayList<ContactInfo>> _map) {
    // With no keys, no query is built.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Splits large key sets so that no single query binds more keys than the limit.
      LongSparseArray<ArrayList<ContactInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<ContactInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // The chunk shares list objects with _map, so results propagate to the caller.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipcontactAscomQuavitiaToolsFileShareDataContactInfo(_tmpInnerMap);
          // A fresh chunk map after each full chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<ContactInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Queries the leftover keys.
      if (_tmpIndex > 0) {
        __fetchRelationshipcontactAscomQuavitiaToolsFileShareDataContactInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The 29 selected columns fix the indexes 0 to 28. The columns contact_audio_name and
    // contact_audio_type sit at positions 13 and 14 and are read below as the ringtone name and
    // ringtone mime type.
    _stringBuilder.append("SELECT `contact_id`,`addresses`,`phoneNumbers`,`emails`,`event`,`websites`,`photoUri`,`givenName`,`familyName`,`companyName`,`companyTitle`,`note`,`ringtoneUri`,`contact_audio_name`,`contact_audio_type`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `contact` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // Writes one placeholder per key.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds each record id in ascending order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // If record_id is absent, the method returns and leaves every list unchanged.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      final int _cursorIndexOfContactId = 0;
      final int _cursorIndexOfAddresses = 1;
      final int _cursorIndexOfPhoneNumbers = 2;
      final int _cursorIndexOfEmails = 3;
      final int _cursorIndexOfEvent = 4;
      final int _cursorIndexOfWebsites = 5;
      final int _cursorIndexOfPhotoUri = 6;
      final int _cursorIndexOfGivenName = 7;
      final int _cursorIndexOfFamilyName = 8;
      final int _cursorIndexOfCompanyName = 9;
      final int _cursorIndexOfCompanyTitle = 10;
      final int _cursorIndexOfNote = 11;
      final int _cursorIndexOfRingtoneUri = 12;
      // Position 13 is the contact_audio_name column, which fills the ringtone name field.
      final int _cursorIndexOfRingtoneName = 13;
      final int _cursorIndexOfRingtoneMimeType = 14;
      final int _cursorIndexOfMimeType = 15;
      final int _cursorIndexOfDisplayName = 16;
      final int _cursorIndexOfSize = 17;
      final int _cursorIndexOfPath = 18;
      final int _cursorIndexOfHash = 19;
      final int _cursorIndexOfMediaId = 20;
      final int _cursorIndexOfLastModified = 21;
      final int _cursorIndexOfRecordId = 22;
      final int _cursorIndexOfFileUri = 23;
      final int _cursorIndexOfMediaUri = 24;
      final int _cursorIndexOfIsTemporary = 25;
      final int _cursorIndexOfOrigin = 26;
      final int _cursorIndexOfStatus = 27;
      final int _cursorIndexOfTransferSize = 28;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Looks up the destination list for this row's record id; rows without a list are skipped.
        final ArrayList<ContactInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ContactInfo _item_1;
          // ContactInfo is built with no arguments, and every field, including the common file
          // fields, is applied through setters.
          _item_1 = new ContactInfo();
          final long _tmpContactId;
          _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
          _item_1.setContactId(_tmpContactId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfAddresses)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfAddresses);
          }
          // The addresses text is decoded by the Converters method json4addressInContact before
          // being set. The phone, email, event and website columns below each use their own
          // converter method in the same way.
          _item_1.setAddresses(__converters.json4addressInContact(_tmp));
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
          }
          _item_1.setPhoneNumbers(__converters.json4phoneNumberInContact(_tmp_1));
          final String _tmp_2;
          if (_cursor.isNull(_cursorIndexOfEmails)) {
            _tmp_2 = null;
          } else {
            _tmp_2 = _cursor.getString(_cursorIndexOfEmails);
          }
          _item_1.setEmails(__converters.json4emailInContact(_tmp_2));
          final String _tmp_3;
          if (_cursor.isNull(_cursorIndexOfEvent)) {
            _tmp_3 = null;
          } else {
            _tmp_3 = _cursor.getString(_cursorIndexOfEvent);
          }
          _item_1.setEvent(__converters.json4eventInContact(_tmp_3));
          final String _tmp_4;
          if (_cursor.isNull(_cursorIndexOfWebsites)) {
            _tmp_4 = null;
          } else {
            _tmp_4 = _cursor.getString(_cursorIndexOfWebsites);
          }
          _item_1.setWebsites(__converters.json4websiteInContact(_tmp_4));
          final String _tmpPhotoUri;
          if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
            _tmpPhotoUri = null;
          } else {
            _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
          }
          // The photo URI stays a plain string, unlike the fileUri and mediaUri columns, which are
          // converted to Uri.
          _item_1.setPhotoUri(_tmpPhotoUri);
          final String _tmpGivenName;
          if (_cursor.isNull(_cursorIndexOfGivenName)) {
            _tmpGivenName = null;
          } else {
            _tmpGivenName = _cursor.getString(_cursorIndexOfGivenName);
          }
          _item_1.setGivenName(_tmpGivenName);
          final String _tmpFamilyName;
          if (_cursor.isNull(_cursorIndexOfFamilyName)) {
            _tmpFamilyName = null;
          } else {
            _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
          }
          _item_1.setFamilyName(_tmpFamilyName);
          final String _tmpCompanyName;
          if (_cursor.isNull(_cursorIndexOfCompanyName)) {
            _tmpCompanyName = null;
          } else {
            _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
          }
          _item_1.setCompanyName(_tmpCompanyName);
          final String _tmpCompanyTitle;
          if (_cursor.isNull(_cursorIndexOfCompanyTitle)) {
            _tmpCompanyTitle = null;
          } else {
            _tmpCompanyTitle = _cursor.getString(_cursorIndexOfCompanyTitle);
          }
          _item_1.setCompanyTitle(_tmpCompanyTitle);
          final String _tmpNote;
          if (_cursor.isNull(_cursorIndexOfNote)) {
            _tmpNote = null;
          } else {
            _tmpNote = _cursor.getString(_cursorIndexOfNote);
          }
          _item_1.setNote(_tmpNote);
          final String _tmpRingtoneUri;
          if (_cursor.isNull(_cursorIndexOfRingtoneUri)) {
            _tmpRingtoneUri = null;
          } else {
            _tmpRingtoneUri = _cursor.getString(_cursorIndexOfRingtoneUri);
          }
          _item_1.setRingtoneUri(_tmpRingtoneUri);
          final String _tmpRingtoneName;
          if (_cursor.isNull(_cursorIndexOfRingtoneName)) {
            _tmpRingtoneName = null;
          } else {
            _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
          }
          // The contact_audio_name column feeds the ringtone name.
          _item_1.setRingtoneName(_tmpRingtoneName);
          final String _tmpRingtoneMimeType;
          if (_cursor.isNull(_cursorIndexOfRingtoneMimeType)) {
            _tmpRingtoneMimeType = null;
          } else {
            _tmpRingtoneMimeType = _cursor.getString(_cursorIndexOfRingtoneMimeType);
          }
          // The contact_audio_type column feeds the ringtone mime type.
          _item_1.setRingtoneMimeType(_tmpRingtoneMimeType);
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          _item_1.setMimeType(_tmpMimeType);
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          _item_1.setDisplayName(_tmpDisplayName);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item_1.setSize(_tmpSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          _item_1.setPath(_tmpPath);
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          _item_1.setHash(_tmpHash);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp_5;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp_5 = null;
          } else {
            _tmp_5 = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored file URI text becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp_5);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_6;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_6 = null;
          } else {
            _tmp_6 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_6);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_7;
          _tmp_7 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_7 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the contact to the shared per-record list.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the apk rows whose record_id equals its key, following the same
   * chunking and routing as the other relationship helpers.
   */
  private void __fetchRelationshipapkAscomQuavitiaToolsFileShareDataApkInfo(
      final LongSparseArray<ArrayList<ApkInfo>> _map) {
    // An empty map means there is nothing to query.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunk map used only when the key count exceeds the bind parameter limit.
      LongSparseArray<ArrayList<ApkInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<ApkInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Shares list objects with _map, so rows found by the recursive call reach the caller.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipapkAscomQuavitiaToolsFileShareDataApkInfo(_tmpInnerMap);
          // A new map for the next chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<ApkInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Sends the final partial chunk.
      if (_tmpIndex > 0) {
        __fetchRelationshipapkAscomQuavitiaToolsFileShareDataApkInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The package name is the first selected column, so positions 0 to 15 below start with it.
    _stringBuilder.append("SELECT `packageName`,`apk_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `apk` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds ids in ascending order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Returns with no changes if the result lacks record_id.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions mirror the SELECT list and must move with it.
      final int _cursorIndexOfPackageName = 0;
      final int _cursorIndexOfApkId = 1;
      final int _cursorIndexOfMimeType = 2;
      final int _cursorIndexOfDisplayName = 3;
      final int _cursorIndexOfSize = 4;
      final int _cursorIndexOfPath = 5;
      final int _cursorIndexOfHash = 6;
      final int _cursorIndexOfMediaId = 7;
      final int _cursorIndexOfLastModified = 8;
      final int _cursorIndexOfRecordId = 9;
      final int _cursorIndexOfFileUri = 10;
      final int _cursorIndexOfMediaUri = 11;
      final int _cursorIndexOfIsTemporary = 12;
      final int _cursorIndexOfOrigin = 13;
      final int _cursorIndexOfStatus = 14;
      final int _cursorIndexOfTransferSize = 15;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Finds this row's list by record id; unmatched rows are skipped.
        final ArrayList<ApkInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final ApkInfo _item_1;
          // ApkInfo is built with no arguments, and every field is applied through setters,
          // including the package name.
          _item_1 = new ApkInfo();
          final String _tmpPackageName;
          if (_cursor.isNull(_cursorIndexOfPackageName)) {
            _tmpPackageName = null;
          } else {
            _tmpPackageName = _cursor.getString(_cursorIndexOfPackageName);
          }
          _item_1.setPackageName(_tmpPackageName);
          final long _tmpApkId;
          _tmpApkId = _cursor.getLong(_cursorIndexOfApkId);
          _item_1.setApkId(_tmpApkId);
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          _item_1.setMimeType(_tmpMimeType);
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          _item_1.setDisplayName(_tmpDisplayName);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item_1.setSize(_tmpSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          _item_1.setPath(_tmpPath);
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          _item_1.setHash(_tmpHash);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored string becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the apk entry to the shared per-record list.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths.
      _cursor.close();
    }
  }

  /**
   * Appends to each list in _map the folder rows whose record_id equals its key. The per-type id
   * columns are copied as raw strings and not decoded here.
   */
  private void __fetchRelationshipfolderAscomQuavitiaToolsFileShareDataFolderInfo(
      final LongSparseArray<ArrayList<FolderInfo>> _map) {
    // No keys means no query.
    if (_map.isEmpty()) {
      return;
    }
    // Too many keys for one statement: query in chunks of the bind parameter limit
    if (_map.size() > RoomDatabase.MAX_BIND_PARAMETER_CNT) {
      // Chunk map used when the key count exceeds the bind parameter limit.
      LongSparseArray<ArrayList<FolderInfo>> _tmpInnerMap = new LongSparseArray<ArrayList<FolderInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
      int _tmpIndex = 0;
      int _mapIndex = 0;
      final int _limit = _map.size();
      while (_mapIndex < _limit) {
        // Shares list objects with _map, so the recursive call fills the caller's lists.
        _tmpInnerMap.put(_map.keyAt(_mapIndex), _map.valueAt(_mapIndex));
        _mapIndex++;
        _tmpIndex++;
        if (_tmpIndex == RoomDatabase.MAX_BIND_PARAMETER_CNT) {
          __fetchRelationshipfolderAscomQuavitiaToolsFileShareDataFolderInfo(_tmpInnerMap);
          // A fresh map keeps each key in a single chunk.
          _tmpInnerMap = new LongSparseArray<ArrayList<FolderInfo>>(RoomDatabase.MAX_BIND_PARAMETER_CNT);
          _tmpIndex = 0;
        }
      }
      // Queries the remaining keys.
      if (_tmpIndex > 0) {
        __fetchRelationshipfolderAscomQuavitiaToolsFileShareDataFolderInfo(_tmpInnerMap);
      }
      return;
    }
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The 22 selected columns fix the indexes 0 to 21. The folder-specific columns, level and the
    // six id columns, come first.
    _stringBuilder.append("SELECT `folder_id`,`level`,`folder_ids`,`image_ids`,`video_ids`,`audio_ids`,`document_ids`,`apk_ids`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size` FROM `folder` WHERE `record_id` IN (");
    final int _inputSize = _map.size();
    // One placeholder per key.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _stmt = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binds ids in ascending order.
    for (int i = 0; i < _map.size(); i++) {
      long _item = _map.keyAt(i);
      _stmt.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    final Cursor _cursor = DBUtil.query(__db, _stmt, false, null);
    try {
      // Without record_id in the result, the method leaves all lists unchanged.
      final int _itemKeyIndex = CursorUtil.getColumnIndex(_cursor, "record_id");
      if (_itemKeyIndex == -1) {
        return;
      }
      // The positions follow the SELECT order and must be renumbered together with it.
      final int _cursorIndexOfFolderId = 0;
      final int _cursorIndexOfLevel = 1;
      final int _cursorIndexOfFolderIds = 2;
      final int _cursorIndexOfImageIds = 3;
      final int _cursorIndexOfVideoIds = 4;
      final int _cursorIndexOfAudioIds = 5;
      final int _cursorIndexOfDocumentIds = 6;
      final int _cursorIndexOfApkIds = 7;
      final int _cursorIndexOfMimeType = 8;
      final int _cursorIndexOfDisplayName = 9;
      final int _cursorIndexOfSize = 10;
      final int _cursorIndexOfPath = 11;
      final int _cursorIndexOfHash = 12;
      final int _cursorIndexOfMediaId = 13;
      final int _cursorIndexOfLastModified = 14;
      final int _cursorIndexOfRecordId = 15;
      final int _cursorIndexOfFileUri = 16;
      final int _cursorIndexOfMediaUri = 17;
      final int _cursorIndexOfIsTemporary = 18;
      final int _cursorIndexOfOrigin = 19;
      final int _cursorIndexOfStatus = 20;
      final int _cursorIndexOfTransferSize = 21;
      while (_cursor.moveToNext()) {
        final long _tmpKey;
        _tmpKey = _cursor.getLong(_itemKeyIndex);
        // Routes the row to its record's list and skips it if there is none.
        final ArrayList<FolderInfo> _tmpRelation = _map.get(_tmpKey);
        if (_tmpRelation != null) {
          final FolderInfo _item_1;
          // FolderInfo is built with no arguments, and every field is applied through setters.
          _item_1 = new FolderInfo();
          final long _tmpFolderId;
          _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
          _item_1.setFolderId(_tmpFolderId);
          final int _tmpLevel;
          _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
          // The level is read as an int, so a NULL column yields the cursor's numeric value rather
          // than null.
          _item_1.setLevel(_tmpLevel);
          final String _tmpFolderIds;
          if (_cursor.isNull(_cursorIndexOfFolderIds)) {
            _tmpFolderIds = null;
          } else {
            _tmpFolderIds = _cursor.getString(_cursorIndexOfFolderIds);
          }
          // The folder id list is kept exactly as stored; the image, video, audio, document and
          // apk id columns below are handled the same way.
          _item_1.setFolderIds(_tmpFolderIds);
          final String _tmpImageIds;
          if (_cursor.isNull(_cursorIndexOfImageIds)) {
            _tmpImageIds = null;
          } else {
            _tmpImageIds = _cursor.getString(_cursorIndexOfImageIds);
          }
          _item_1.setImageIds(_tmpImageIds);
          final String _tmpVideoIds;
          if (_cursor.isNull(_cursorIndexOfVideoIds)) {
            _tmpVideoIds = null;
          } else {
            _tmpVideoIds = _cursor.getString(_cursorIndexOfVideoIds);
          }
          _item_1.setVideoIds(_tmpVideoIds);
          final String _tmpAudioIds;
          if (_cursor.isNull(_cursorIndexOfAudioIds)) {
            _tmpAudioIds = null;
          } else {
            _tmpAudioIds = _cursor.getString(_cursorIndexOfAudioIds);
          }
          _item_1.setAudioIds(_tmpAudioIds);
          final String _tmpDocumentIds;
          if (_cursor.isNull(_cursorIndexOfDocumentIds)) {
            _tmpDocumentIds = null;
          } else {
            _tmpDocumentIds = _cursor.getString(_cursorIndexOfDocumentIds);
          }
          _item_1.setDocumentIds(_tmpDocumentIds);
          final String _tmpApkIds;
          if (_cursor.isNull(_cursorIndexOfApkIds)) {
            _tmpApkIds = null;
          } else {
            _tmpApkIds = _cursor.getString(_cursorIndexOfApkIds);
          }
          _item_1.setApkIds(_tmpApkIds);
          final String _tmpMimeType;
          if (_cursor.isNull(_cursorIndexOfMimeType)) {
            _tmpMimeType = null;
          } else {
            _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
          }
          _item_1.setMimeType(_tmpMimeType);
          final String _tmpDisplayName;
          if (_cursor.isNull(_cursorIndexOfDisplayName)) {
            _tmpDisplayName = null;
          } else {
            _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
          }
          _item_1.setDisplayName(_tmpDisplayName);
          final long _tmpSize;
          _tmpSize = _cursor.getLong(_cursorIndexOfSize);
          _item_1.setSize(_tmpSize);
          final String _tmpPath;
          if (_cursor.isNull(_cursorIndexOfPath)) {
            _tmpPath = null;
          } else {
            _tmpPath = _cursor.getString(_cursorIndexOfPath);
          }
          _item_1.setPath(_tmpPath);
          final long _tmpHash;
          _tmpHash = _cursor.getLong(_cursorIndexOfHash);
          _item_1.setHash(_tmpHash);
          final long _tmpMediaId;
          _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
          _item_1.setMediaId(_tmpMediaId);
          final long _tmpLastModified;
          _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
          _item_1.setLastModified(_tmpLastModified);
          final long _tmpRecordId;
          _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
          _item_1.setRecordId(_tmpRecordId);
          final String _tmp;
          if (_cursor.isNull(_cursorIndexOfFileUri)) {
            _tmp = null;
          } else {
            _tmp = _cursor.getString(_cursorIndexOfFileUri);
          }
          final Uri _tmpFileUri;
          // The stored string becomes a Uri through Converters.
          _tmpFileUri = __converters.string2Uri(_tmp);
          _item_1.setFileUri(_tmpFileUri);
          final String _tmp_1;
          if (_cursor.isNull(_cursorIndexOfMediaUri)) {
            _tmp_1 = null;
          } else {
            _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
          }
          final Uri _tmpMediaUri;
          _tmpMediaUri = __converters.string2Uri(_tmp_1);
          _item_1.setMediaUri(_tmpMediaUri);
          final boolean _tmpIsTemporary;
          final int _tmp_2;
          _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
          // Any non-zero stored value means temporary.
          _tmpIsTemporary = _tmp_2 != 0;
          _item_1.setTemporary(_tmpIsTemporary);
          final int _tmpOrigin;
          _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
          _item_1.setOrigin(_tmpOrigin);
          final int _tmpStatus;
          _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
          _item_1.setStatus(_tmpStatus);
          final long _tmpTransferSize;
          _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
          _item_1.setTransferSize(_tmpTransferSize);
          // Adds the folder to the shared per-record list that loadAllRecord passes into
          // RecordWithAll.
          _tmpRelation.add(_item_1);
        }
      }
    } finally {
      // Closes the cursor on all paths, including the early return when record_id is missing.
      _cursor.close();
    }
  }
}
