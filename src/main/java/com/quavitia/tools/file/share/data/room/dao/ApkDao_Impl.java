/*
 * Maps ApkInfo objects to rows of the apk table and back, using Room and SQLite statements. The
 * constructor builds two adapters over the given database. One binds all sixteen ApkInfo fields
 * into an insert statement, and the other binds only apk_id into a delete statement. insert and
 * delete each run their adapter inside a database transaction. query and query1 both select rows
 * whose status is -5 and turn each cursor row into a new ApkInfo with the same column-to-setter
 * mapping: query reads once and returns a list, while query1 returns LiveData that re-runs the
 * select when the apk table is invalidated.
 */
package com.quavitia.tools.file.share.data.room.dao;

import android.database.Cursor;

import androidx.lifecycle.LiveData;
import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.ApkInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ApkDao_Impl implements ApkDao {
    // Shared by the insert binder and both read loops, so each Uri is written with uri2string and
    // read back with string2Uri from the same instance.
    private final Converters converters = new Converters();

    // Holds the connection and transactions; every method goes through it, and both adapters are
    // tied to it in the constructor.
    private final RoomDatabase database;

    // Built once in the constructor; each insert call re-binds the sixteen placeholders of the
    // INSERT below.
    private final EntityInsertionAdapter<ApkInfo> insertAdapter;

    // Matches rows by apk_id alone, so the other fields of a passed ApkInfo do not affect which
    // row is removed.
    private final EntityDeletionOrUpdateAdapter<ApkInfo> deleteAdapter;

    public ApkDao_Impl(RoomDatabase database) {
        this.database = database;
        // The adapters are created after database is assigned because each one is bound to that
        // database for preparing and reusing its statement.
        this.insertAdapter = new EntityInsertionAdapter<ApkInfo>(database) {
            @Override
            public String createQuery() {
                // nullif(?, 0) turns an apk_id of 0 into NULL. If apk_id is the table's integer
                // primary key, SQLite then picks a new row id, so an ApkInfo with id 0 gets a
                // fresh key. OR ABORT makes a constraint conflict, such as a duplicate key, fail
                // the statement with an exception instead of replacing the row.
                return "INSERT OR ABORT INTO `apk` (`packageName`,`apk_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ApkInfo value) {
                // Placeholders are 1-based and follow the column order of the INSERT. For example,
                // display_name is the fourth column and is bound at index 4, so reordering one
                // side without the other stores values in the wrong columns. Null strings are
                // bound as SQL NULL because bindString does not accept null.
                if (value.getPackageName() == null) {
                    stmt.bindNull(1);
                } else {
                    stmt.bindString(1, value.getPackageName());
                }
                // The raw id is bound here; the nullif in the SQL handles the zero case.
                stmt.bindLong(2, value.getApkId());
                if (value.getMimeType() == null) {
                    stmt.bindNull(3);
                } else {
                    stmt.bindString(3, value.getMimeType());
                }
                if (value.getDisplayName() == null) {
                    stmt.bindNull(4);
                } else {
                    stmt.bindString(4, value.getDisplayName());
                }
                stmt.bindLong(5, value.getSize());
                if (value.getPath() == null) {
                    stmt.bindNull(6);
                } else {
                    stmt.bindString(6, value.getPath());
                }
                stmt.bindLong(7, value.getHash());
                stmt.bindLong(8, value.getMediaId());
                stmt.bindLong(9, value.getLastModified());
                stmt.bindLong(10, value.getRecordId());
                // Uri fields are converted to strings first; the converter's result is stored, or
                // NULL when it returns null.
                final String _tmp = converters.uri2string(value.getFileUri());
                if (_tmp == null) {
                    stmt.bindNull(11);
                } else {
                    stmt.bindString(11, _tmp);
                }
                final String _tmp_1 = converters.uri2string(value.getMediaUri());
                if (_tmp_1 == null) {
                    stmt.bindNull(12);
                } else {
                    stmt.bindString(12, _tmp_1);
                }
                // SQLite has no boolean type, so is_temporary is stored as 1 for true and 0 for
                // false.
                final int _tmp_2 = value.isTemporary() ? 1 : 0;
                stmt.bindLong(13, _tmp_2);
                stmt.bindLong(14, value.getOrigin());
                stmt.bindLong(15, value.getStatus());
                stmt.bindLong(16, value.getTransferSize());
            }
        };
        // Used only by delete; handleMultiple runs this statement once per entity.
        this.deleteAdapter = new EntityDeletionOrUpdateAdapter<ApkInfo>(database) {
            @Override
            public String createQuery() {
                return "DELETE FROM `apk` WHERE `apk_id` = ?";
            }

            @Override
            public void bind(SupportSQLiteStatement stmt, ApkInfo value) {
                // Only apk_id is bound, so an entity whose id is not in the table deletes nothing
                // and adds 0 to the count.
                stmt.bindLong(1, value.getApkId());
            }
        };
    }

    // Returns an empty list because the only converter used, Converters, is created directly by
    // this class rather than supplied by the database.
    public static List<Class<?>> getRequiredConverters() {
        return Collections.emptyList();
    }

    @Override
    public long insert(final ApkInfo info) {
        // Rejects a call made inside a suspending transaction before any transaction is opened
        // here.
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Returns the new row id. If binding or the insert throws, setTransactionSuccessful is
            // skipped and endTransaction rolls the insert back.
            long _result = insertAdapter.insertAndReturnId(info);
            database.setTransactionSuccessful();
            return _result;
        } finally {
            // Runs after both success and failure, so the transaction begun above is always
            // closed.
            database.endTransaction();
        }
    }

    @Override
    public List<ApkInfo> query() {
        // Only rows whose status is exactly -5 are returned; query1 repeats the same filter, so
        // both must change together.
        final String _sql = "SELECT * from apk where status = -5 ";
        // Zero arguments, because the query has no placeholders.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        database.assertNotSuspendingTransaction();
        // The false and null arguments ask for no cursor copy and no cancellation signal; the
        // query runs on the calling thread.
        final Cursor cursor = DBUtil.query(database, _statement, false, null);
        try {
            // Column positions are looked up by name once, before the loop, so SELECT * column
            // order does not matter. A missing column throws here rather than letting the loop
            // read the wrong field.
            final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
            final int _cursorIndexOfApkId = CursorUtil.getColumnIndexOrThrow(cursor, "apk_id");
            final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mime_type");
            final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "display_name");
            final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
            final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(cursor, "path");
            final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
            final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(cursor, "media_id");
            final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(cursor, "last_modified");
            final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(cursor, "record_id");
            final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(cursor, "fileUri");
            final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(cursor, "mediaUri");
            final int _cursorIndexOfTemporary = CursorUtil.getColumnIndexOrThrow(cursor, "is_temporary");
            final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
            final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
            final int _cursorIndexOfTransferSize = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_size");
            // Sized to the row count. With no matching rows the loop never runs and an empty list
            // is returned, never null.
            final List<ApkInfo> _result = new ArrayList<ApkInfo>(cursor.getCount());
            // Each row yields a fresh ApkInfo filled through its setters; strings are read only
            // when isNull is false, so a NULL stays null.
            while (cursor.moveToNext()) {
                final ApkInfo _item;
                _item = new ApkInfo();
                final String _tmpPackageName;
                if (cursor.isNull(_cursorIndexOfPackageName)) {
                    _tmpPackageName = null;
                } else {
                    _tmpPackageName = cursor.getString(_cursorIndexOfPackageName);
                }
                _item.setPackageName(_tmpPackageName);
                final long _tmpApkId;
                _tmpApkId = cursor.getLong(_cursorIndexOfApkId);
                _item.setApkId(_tmpApkId);
                final String _tmpMimeType;
                if (cursor.isNull(_cursorIndexOfMimeType)) {
                    _tmpMimeType = null;
                } else {
                    _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
                }
                _item.setMimeType(_tmpMimeType);
                final String _tmpDisplayName;
                if (cursor.isNull(_cursorIndexOfDisplayName)) {
                    _tmpDisplayName = null;
                } else {
                    _tmpDisplayName = cursor.getString(_cursorIndexOfDisplayName);
                }
                _item.setDisplayName(_tmpDisplayName);
                final long _tmpSize;
                _tmpSize = cursor.getLong(_cursorIndexOfSize);
                _item.setSize(_tmpSize);
                final String _tmpPath;
                if (cursor.isNull(_cursorIndexOfPath)) {
                    _tmpPath = null;
                } else {
                    _tmpPath = cursor.getString(_cursorIndexOfPath);
                }
                _item.setPath(_tmpPath);
                final long _tmpHash;
                _tmpHash = cursor.getLong(_cursorIndexOfHash);
                _item.setHash(_tmpHash);
                final long _tmpMediaId;
                _tmpMediaId = cursor.getLong(_cursorIndexOfMediaId);
                _item.setMediaId(_tmpMediaId);
                final long _tmpLastModified;
                _tmpLastModified = cursor.getLong(_cursorIndexOfLastModified);
                _item.setLastModified(_tmpLastModified);
                final long _tmpRecordId;
                _tmpRecordId = cursor.getLong(_cursorIndexOfRecordId);
                _item.setRecordId(_tmpRecordId);
                final String _tmp;
                if (cursor.isNull(_cursorIndexOfFileUri)) {
                    _tmp = null;
                } else {
                    _tmp = cursor.getString(_cursorIndexOfFileUri);
                }
                // The possibly null string is passed to the converter, and the Uri it yields is
                // set as is.
                _item.setFileUri(converters.string2Uri(_tmp));
                final String _tmp_1;
                if (cursor.isNull(_cursorIndexOfMediaUri)) {
                    _tmp_1 = null;
                } else {
                    _tmp_1 = cursor.getString(_cursorIndexOfMediaUri);
                }
                _item.setMediaUri(converters.string2Uri(_tmp_1));
                final boolean _tmpTemporary;
                final int _tmp_2;
                // Any non-zero stored value reads as true, so both 1 and 2 give temporary = true.
                _tmp_2 = cursor.getInt(_cursorIndexOfTemporary);
                _tmpTemporary = _tmp_2 != 0;
                _item.setTemporary(_tmpTemporary);
                final int _tmpOrigin;
                _tmpOrigin = cursor.getInt(_cursorIndexOfOrigin);
                _item.setOrigin(_tmpOrigin);
                final int _tmpStatus;
                _tmpStatus = cursor.getInt(_cursorIndexOfStatus);
                _item.setStatus(_tmpStatus);
                final long _tmpTransferSize;
                _tmpTransferSize = cursor.getLong(_cursorIndexOfTransferSize);
                _item.setTransferSize(_tmpTransferSize);
                _result.add(_item);
            }
            return _result;
        } finally {
            // The cursor is closed and the statement is returned to Room's query pool in every
            // case, including when a column lookup throws.
            cursor.close();
            _statement.release();
        }
    }

    @Override
    public LiveData<List<ApkInfo>> query1() {
        final String _sql = "SELECT * from apk where status = -5 ";
        // Acquired once and reused by every re-run of call below, so it is not released after each
        // run.
        final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
        // Observes only the apk table. A change to it invalidates the LiveData, which re-runs call
        // while it has active observers. The false argument means call is not wrapped in a
        // transaction.
        return database.getInvalidationTracker().createLiveData(new String[] {"apk"}, false, new Callable<List<ApkInfo>>() {
            @Override
            public List<ApkInfo> call() throws Exception {
                // Each run opens a fresh cursor over the shared statement.
                final Cursor cursor = DBUtil.query(database, _statement, false, null);
                try {
                    final int _cursorIndexOfPackageName = CursorUtil.getColumnIndexOrThrow(cursor, "packageName");
                    final int _cursorIndexOfApkId = CursorUtil.getColumnIndexOrThrow(cursor, "apk_id");
                    final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(cursor, "mime_type");
                    final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(cursor, "display_name");
                    final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(cursor, "size");
                    final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(cursor, "path");
                    final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(cursor, "hash");
                    final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(cursor, "media_id");
                    final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(cursor, "last_modified");
                    final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(cursor, "record_id");
                    final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(cursor, "fileUri");
                    final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(cursor, "mediaUri");
                    final int _cursorIndexOfTemporary = CursorUtil.getColumnIndexOrThrow(cursor, "is_temporary");
                    final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(cursor, "origin");
                    final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(cursor, "status");
                    final int _cursorIndexOfTransferSize = CursorUtil.getColumnIndexOrThrow(cursor, "transfer_size");
                    // Uses the same row mapping as query, so a change to one loop must be made in
                    // the other.
                    final List<ApkInfo> _result = new ArrayList<ApkInfo>(cursor.getCount());
                    while(cursor.moveToNext()) {
                        final ApkInfo _item;
                        _item = new ApkInfo();
                        final String _tmpPackageName;
                        if (cursor.isNull(_cursorIndexOfPackageName)) {
                            _tmpPackageName = null;
                        } else {
                            _tmpPackageName = cursor.getString(_cursorIndexOfPackageName);
                        }
                        _item.setPackageName(_tmpPackageName);
                        final long _tmpApkId;
                        _tmpApkId = cursor.getLong(_cursorIndexOfApkId);
                        _item.setApkId(_tmpApkId);
                        final String _tmpMimeType;
                        if (cursor.isNull(_cursorIndexOfMimeType)) {
                            _tmpMimeType = null;
                        } else {
                            _tmpMimeType = cursor.getString(_cursorIndexOfMimeType);
                        }
                        _item.setMimeType(_tmpMimeType);
                        final String _tmpDisplayName;
                        if (cursor.isNull(_cursorIndexOfDisplayName)) {
                            _tmpDisplayName = null;
                        } else {
                            _tmpDisplayName = cursor.getString(_cursorIndexOfDisplayName);
                        }
                        _item.setDisplayName(_tmpDisplayName);
                        final long _tmpSize;
                        _tmpSize = cursor.getLong(_cursorIndexOfSize);
                        _item.setSize(_tmpSize);
                        final String _tmpPath;
                        if (cursor.isNull(_cursorIndexOfPath)) {
                            _tmpPath = null;
                        } else {
                            _tmpPath = cursor.getString(_cursorIndexOfPath);
                        }
                        _item.setPath(_tmpPath);
                        final long _tmpHash;
                        _tmpHash = cursor.getLong(_cursorIndexOfHash);
                        _item.setHash(_tmpHash);
                        final long _tmpMediaId;
                        _tmpMediaId = cursor.getLong(_cursorIndexOfMediaId);
                        _item.setMediaId(_tmpMediaId);
                        final long _tmpLastModified;
                        _tmpLastModified = cursor.getLong(_cursorIndexOfLastModified);
                        _item.setLastModified(_tmpLastModified);
                        final long _tmpRecordId;
                        _tmpRecordId = cursor.getLong(_cursorIndexOfRecordId);
                        _item.setRecordId(_tmpRecordId);
                        final String _tmp;
                        if (cursor.isNull(_cursorIndexOfFileUri)) {
                            _tmp = null;
                        } else {
                            _tmp = cursor.getString(_cursorIndexOfFileUri);
                        }
                        _item.setFileUri(converters.string2Uri(_tmp));
                        final String _tmp_1;
                        if (cursor.isNull(_cursorIndexOfMediaUri)) {
                            _tmp_1 = null;
                        } else {
                            _tmp_1 = cursor.getString(_cursorIndexOfMediaUri);
                        }
                        _item.setMediaUri(converters.string2Uri(_tmp_1));
                        final boolean _tmpTemporary;
                        final int _tmp_2;
                        _tmp_2 = cursor.getInt(_cursorIndexOfTemporary);
                        _tmpTemporary = _tmp_2 != 0;
                        _item.setTemporary(_tmpTemporary);
                        final int _tmpOrigin;
                        _tmpOrigin = cursor.getInt(_cursorIndexOfOrigin);
                        _item.setOrigin(_tmpOrigin);
                        final int _tmpStatus;
                        _tmpStatus = cursor.getInt(_cursorIndexOfStatus);
                        _item.setStatus(_tmpStatus);
                        final long _tmpTransferSize;
                        _tmpTransferSize = cursor.getLong(_cursorIndexOfTransferSize);
                        _item.setTransferSize(_tmpTransferSize);
                        _result.add(_item);
                    }
                    return _result;
                } finally {
                    // Only the cursor is closed per run; the statement stays acquired for the next
                    // invalidation.
                    cursor.close();
                }
            }

            @Override
            public void finalize() {
                // Releases the shared statement only when this Callable is garbage collected,
                // which is after the LiveData holding it is no longer reachable.
                _statement.release();
            }
        });
    }

    @Override
    public int delete(final ApkInfo... infos) {
        // Stays 0 when infos is empty, since handleMultiple then runs no statement.
        int _total = 0;
        database.assertNotSuspendingTransaction();
        database.beginTransaction();
        try {
            // Adds up the rows removed for each entity. All deletions run in one transaction, so a
            // failure rolls back every deletion in the batch.
            _total +=deleteAdapter.handleMultiple(infos);
            database.setTransactionSuccessful();
            // Returned before the finally block runs endTransaction, which commits because the
            // transaction was marked successful.
            return _total;
        } finally {
            database.endTransaction();
        }
    }
}
