/*
 * Stores and reads FolderInfo rows in the SQLite table `folder` through a Room database. The
 * constructor builds two reusable statement adapters, one to insert and one to delete. Both share
 * the RoomDatabase handle with the query methods, and one Converters instance turns Uri values
 * into text and back. insert and delete wrap each write in a transaction that commits only if the
 * statement finishes without throwing. The three queries each build a statement, copy the matching
 * rows column by column into new FolderInfo objects, and then close the cursor and release the
 * statement in a finally block. Every query keeps only rows whose status is -5, and query4Send
 * also keeps only level 0.
 */
package com.quavitia.tools.file.share.data.room.dao;

import android.database.Cursor;
import android.net.Uri;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.FolderInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Implements FolderDao with synchronous methods: each call does its database work on the calling
 * thread and returns only when that work is done or has thrown.
 */
public final class FolderDao_Impl implements FolderDao {
  /**
   * Shared database handle. Every method uses it to open transactions or run queries, and both
   * adapters are built against it in the constructor.
   */
  private final RoomDatabase __db;

  /**
   * Reusable insert statement for one FolderInfo. Its bind positions must match the column list in
   * its SQL text exactly, or values land in the wrong columns.
   */
  private final EntityInsertionAdapter<FolderInfo> __insertionAdapterOfFolderInfo;

  /**
   * Reusable delete statement that matches on folder_id alone. Every other field of the FolderInfo
   * passed in is ignored.
   */
  private final EntityDeletionOrUpdateAdapter<FolderInfo> __deletionAdapterOfFolderInfo;

  /**
   * One Converters instance used by every read and write to turn fileUri and mediaUri into text
   * and back.
   */
  private final Converters __converters = new Converters();

  /**
   * Builds both adapters once, so each insert or delete reuses the same SQL text instead of
   * rebuilding it on every call.
   */
  public FolderDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfFolderInfo = new EntityInsertionAdapter<FolderInfo>(__db) {
      @Override
      public String createQuery() {
        // INSERT OR ABORT makes a constraint conflict throw instead of writing the row. nullif(?,
        // 0) stores a folder id of 0 as NULL, while any other id, such as 42, is written as 42.
        return "INSERT OR ABORT INTO `folder` (`folder_id`,`level`,`folder_ids`,`image_ids`,`video_ids`,`audio_ids`,`document_ids`,`apk_ids`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FolderInfo value) {
        // Placeholders are numbered from 1 and follow the column list, so 1 is folder_id and 22 is
        // transfer_size. Adding a column means changing both the SQL and every index after the new
        // one.
        stmt.bindLong(1, value.getFolderId());
        stmt.bindLong(2, value.getLevel());
        // A nullable text field gets an explicit bindNull because bindString does not accept a
        // null String. The same check repeats for positions 3 to 10 and for 12.
        if (value.getFolderIds() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getFolderIds());
        }
        if (value.getImageIds() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getImageIds());
        }
        if (value.getVideoIds() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getVideoIds());
        }
        if (value.getAudioIds() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getAudioIds());
        }
        if (value.getDocumentIds() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDocumentIds());
        }
        if (value.getApkIds() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getApkIds());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getMimeType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getDisplayName());
        }
        // Numeric fields are bound with no null check, so a value is always written, 0 included.
        stmt.bindLong(11, value.getSize());
        if (value.getPath() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getPath());
        }
        stmt.bindLong(13, value.getHash());
        stmt.bindLong(14, value.getMediaId());
        stmt.bindLong(15, value.getLastModified());
        stmt.bindLong(16, value.getRecordId());
        // The Uri is first turned into text by the converter. If the converter returns null, the
        // column is written as NULL, not as a string.
        final String _tmp = __converters.uri2string(value.getFileUri());
        if (_tmp == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, _tmp);
        }
        final String _tmp_1 = __converters.uri2string(value.getMediaUri());
        if (_tmp_1 == null) {
          stmt.bindNull(18);
        } else {
          stmt.bindString(18, _tmp_1);
        }
        // The boolean is stored as 1 or 0 because SQLite has no boolean type. The queries turn it
        // back by treating any non-zero value as true.
        final int _tmp_2 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(19, _tmp_2);
        stmt.bindLong(20, value.getOrigin());
        stmt.bindLong(21, value.getStatus());
        stmt.bindLong(22, value.getTransferSize());
      }
    };
    // Delete adapter whose single placeholder takes the entity's folder id.
    this.__deletionAdapterOfFolderInfo = new EntityDeletionOrUpdateAdapter<FolderInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `folder` WHERE `folder_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, FolderInfo value) {
        // Only the key is bound, so two FolderInfo objects with the same folder id target the same
        // row, and the second one then deletes nothing.
        stmt.bindLong(1, value.getFolderId());
      }
    };
  }

  /**
   * Reports that no converters need to be supplied from outside, because the Converters field is
   * constructed directly in this class.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }

  @Override
  public long insert(final FolderInfo info) {
    __db.assertNotSuspendingTransaction();
    // The transaction begins before the write so that a failure part way through leaves nothing
    // behind.
    __db.beginTransaction();
    try {
      final long _result = __insertionAdapterOfFolderInfo.insertAndReturnId(info);
      // Marked successful only after the insert returns. If it throws, this line is skipped and
      // endTransaction rolls back.
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Runs on every path, committing or rolling back, so the transaction never stays open after
      // the method exits.
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final FolderInfo... info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // handleMultiple runs the delete once per argument and sums the affected-row counts. For
      // example, deleting existing ids 5 and 7 and a missing id 9 returns 2. If any delete throws,
      // the whole batch rolls back.
      final int _total = __deletionAdapterOfFolderInfo.handleMultiple(info);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<FolderInfo> query4FolderId(final List<Integer> ids) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The status filter is part of the fixed SQL text, so ids of rows with any other status are
    // silently left out of the result.
    _stringBuilder.append("SELECT * from folder where status = -5 and folder_id in (");
    final int _inputSize = ids.size();
    // Adds one comma-separated placeholder per id, so three ids give "in (?,?,?)". An empty list
    // gives "in ()", which SQLite accepts and which matches no row.
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // The argument count must equal the number of placeholders, or binding past the end fails.
    final int _argCount = 0 + _inputSize;
    // Takes a statement object from Room's pool. It must be handed back with release in the
    // finally block below.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    // Binding starts at 1 because SQLite placeholders are 1-based. The loop walks ids in the same
    // order the placeholders were added.
    int _argIndex = 1;
    for (Integer _item : ids) {
      // A null id is bound as NULL, which never matches in an IN test, so it adds no rows. A
      // repeated id still returns its row only once, because IN tests membership.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex++;
    }
    // Room check that must pass before the database is touched from this blocking call.
    __db.assertNotSuspendingTransaction();
    // Runs the query and returns a cursor over the matching rows. The cursor must be closed, which
    // the finally block does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Column positions are looked up by name once per query, not once per row. A column that is
      // not in the result throws here, before any row is read.
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfFolderIds = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_ids");
      final int _cursorIndexOfImageIds = CursorUtil.getColumnIndexOrThrow(_cursor, "image_ids");
      final int _cursorIndexOfVideoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "video_ids");
      final int _cursorIndexOfAudioIds = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_ids");
      final int _cursorIndexOfDocumentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "document_ids");
      final int _cursorIndexOfApkIds = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_ids");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
      final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUri");
      final int _cursorIndexOfIsTemporary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_temporary");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTransferSize = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_size");
      // Sizes the list to the row count so that adding rows does not cause it to grow.
      final List<FolderInfo> _result = new ArrayList<FolderInfo>(_cursor.getCount());
      // moveToNext starts before the first row, so an empty result skips the loop and returns an
      // empty list, never null.
      while (_cursor.moveToNext()) {
        final FolderInfo _item_1;
        _item_1 = new FolderInfo();
        final long _tmpFolderId;
        // Each row becomes a new FolderInfo filled through setters, so the returned objects keep
        // no link to the cursor after it is closed.
        _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
        _item_1.setFolderId(_tmpFolderId);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item_1.setLevel(_tmpLevel);
        final String _tmpFolderIds;
        // Each text column is checked with isNull first, so a SQL NULL comes back as a Java null
        // instead of going through getString.
        if (_cursor.isNull(_cursorIndexOfFolderIds)) {
          _tmpFolderIds = null;
        } else {
          _tmpFolderIds = _cursor.getString(_cursorIndexOfFolderIds);
        }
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
        // Numeric columns are read straight into primitives with no null check, matching how the
        // insert always binds them.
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
        // The stored text, or null for a NULL column, goes through string2Uri. What a null input
        // becomes is decided by Converters.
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
        // Any non-zero stored value reads as true, so 1, or any other non-zero number, becomes
        // true.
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
        _result.add(_item_1);
      }
      // The SQL has no ORDER BY, so callers must not rely on the rows following the order of the
      // ids passed in.
      return _result;
    } finally {
      // Closes the cursor and returns the statement to the pool on every path, including when a
      // column lookup throws. The statement must not be used after release.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FolderInfo> queryAll() {
    // Sorts by last_modified from largest to smallest, so rows with values 100, 300 and 200 come
    // back as 300, 200, 100. Rows with equal values have no set order between them.
    final String _sql = "SELECT * from folder where status = -5  order by last_modified desc";
    // The query has no placeholders, so the statement is taken from the pool with zero arguments
    // and nothing is bound.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Same read path as query4FolderId: one cursor, closed in the finally block below.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Positions are resolved by name, so the column order of SELECT * in the table does not
      // affect the mapping.
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfFolderIds = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_ids");
      final int _cursorIndexOfImageIds = CursorUtil.getColumnIndexOrThrow(_cursor, "image_ids");
      final int _cursorIndexOfVideoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "video_ids");
      final int _cursorIndexOfAudioIds = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_ids");
      final int _cursorIndexOfDocumentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "document_ids");
      final int _cursorIndexOfApkIds = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_ids");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
      final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUri");
      final int _cursorIndexOfIsTemporary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_temporary");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTransferSize = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_size");
      // Pre-sized to the row count reported by the cursor.
      final List<FolderInfo> _result = new ArrayList<FolderInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FolderInfo _item;
        _item = new FolderInfo();
        final long _tmpFolderId;
        _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
        _item.setFolderId(_tmpFolderId);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item.setLevel(_tmpLevel);
        final String _tmpFolderIds;
        if (_cursor.isNull(_cursorIndexOfFolderIds)) {
          _tmpFolderIds = null;
        } else {
          _tmpFolderIds = _cursor.getString(_cursorIndexOfFolderIds);
        }
        _item.setFolderIds(_tmpFolderIds);
        final String _tmpImageIds;
        if (_cursor.isNull(_cursorIndexOfImageIds)) {
          _tmpImageIds = null;
        } else {
          _tmpImageIds = _cursor.getString(_cursorIndexOfImageIds);
        }
        _item.setImageIds(_tmpImageIds);
        final String _tmpVideoIds;
        if (_cursor.isNull(_cursorIndexOfVideoIds)) {
          _tmpVideoIds = null;
        } else {
          _tmpVideoIds = _cursor.getString(_cursorIndexOfVideoIds);
        }
        _item.setVideoIds(_tmpVideoIds);
        final String _tmpAudioIds;
        if (_cursor.isNull(_cursorIndexOfAudioIds)) {
          _tmpAudioIds = null;
        } else {
          _tmpAudioIds = _cursor.getString(_cursorIndexOfAudioIds);
        }
        _item.setAudioIds(_tmpAudioIds);
        final String _tmpDocumentIds;
        if (_cursor.isNull(_cursorIndexOfDocumentIds)) {
          _tmpDocumentIds = null;
        } else {
          _tmpDocumentIds = _cursor.getString(_cursorIndexOfDocumentIds);
        }
        _item.setDocumentIds(_tmpDocumentIds);
        final String _tmpApkIds;
        if (_cursor.isNull(_cursorIndexOfApkIds)) {
          _tmpApkIds = null;
        } else {
          _tmpApkIds = _cursor.getString(_cursorIndexOfApkIds);
        }
        _item.setApkIds(_tmpApkIds);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _item.setMimeType(_tmpMimeType);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        _item.setDisplayName(_tmpDisplayName);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _item.setPath(_tmpPath);
        final long _tmpHash;
        _tmpHash = _cursor.getLong(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmp;
        // A NULL fileUri column reaches string2Uri as null, the same as in the other queries.
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFileUri);
        }
        final Uri _tmpFileUri;
        _tmpFileUri = __converters.string2Uri(_tmp);
        _item.setFileUri(_tmpFileUri);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
        }
        final Uri _tmpMediaUri;
        _tmpMediaUri = __converters.string2Uri(_tmp_1);
        _item.setMediaUri(_tmpMediaUri);
        final boolean _tmpIsTemporary;
        final int _tmp_2;
        // The is_temporary column is read as an int and turned into a boolean, with 0 as false and
        // anything else as true.
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
        _tmpIsTemporary = _tmp_2 != 0;
        _item.setTemporary(_tmpIsTemporary);
        final int _tmpOrigin;
        _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
        _item.setOrigin(_tmpOrigin);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTransferSize;
        _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
        _item.setTransferSize(_tmpTransferSize);
        _result.add(_item);
      }
      // The list keeps the cursor's order, which is the descending last_modified order from the
      // SQL.
      return _result;
    } finally {
      // Closing the cursor and releasing the statement happen even if mapping a row throws, so the
      // pooled statement is always returned.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<FolderInfo> query4Send() {
    // Both conditions must hold for a row to be returned. The sort is the same largest-first
    // last_modified order as queryAll.
    final String _sql = "SELECT * from folder where level = 0 and status = -5 order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the fixed query with no bound arguments. The cursor must be closed, which the finally
    // block does.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Columns are again looked up by name before the loop, so a missing column fails the whole
      // call, not a single row.
      final int _cursorIndexOfFolderId = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_id");
      final int _cursorIndexOfLevel = CursorUtil.getColumnIndexOrThrow(_cursor, "level");
      final int _cursorIndexOfFolderIds = CursorUtil.getColumnIndexOrThrow(_cursor, "folder_ids");
      final int _cursorIndexOfImageIds = CursorUtil.getColumnIndexOrThrow(_cursor, "image_ids");
      final int _cursorIndexOfVideoIds = CursorUtil.getColumnIndexOrThrow(_cursor, "video_ids");
      final int _cursorIndexOfAudioIds = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_ids");
      final int _cursorIndexOfDocumentIds = CursorUtil.getColumnIndexOrThrow(_cursor, "document_ids");
      final int _cursorIndexOfApkIds = CursorUtil.getColumnIndexOrThrow(_cursor, "apk_ids");
      final int _cursorIndexOfMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "mime_type");
      final int _cursorIndexOfDisplayName = CursorUtil.getColumnIndexOrThrow(_cursor, "display_name");
      final int _cursorIndexOfSize = CursorUtil.getColumnIndexOrThrow(_cursor, "size");
      final int _cursorIndexOfPath = CursorUtil.getColumnIndexOrThrow(_cursor, "path");
      final int _cursorIndexOfHash = CursorUtil.getColumnIndexOrThrow(_cursor, "hash");
      final int _cursorIndexOfMediaId = CursorUtil.getColumnIndexOrThrow(_cursor, "media_id");
      final int _cursorIndexOfLastModified = CursorUtil.getColumnIndexOrThrow(_cursor, "last_modified");
      final int _cursorIndexOfRecordId = CursorUtil.getColumnIndexOrThrow(_cursor, "record_id");
      final int _cursorIndexOfFileUri = CursorUtil.getColumnIndexOrThrow(_cursor, "fileUri");
      final int _cursorIndexOfMediaUri = CursorUtil.getColumnIndexOrThrow(_cursor, "mediaUri");
      final int _cursorIndexOfIsTemporary = CursorUtil.getColumnIndexOrThrow(_cursor, "is_temporary");
      final int _cursorIndexOfOrigin = CursorUtil.getColumnIndexOrThrow(_cursor, "origin");
      final int _cursorIndexOfStatus = CursorUtil.getColumnIndexOrThrow(_cursor, "status");
      final int _cursorIndexOfTransferSize = CursorUtil.getColumnIndexOrThrow(_cursor, "transfer_size");
      // Pre-sized from the cursor count. An empty result yields an empty list, never null.
      final List<FolderInfo> _result = new ArrayList<FolderInfo>(_cursor.getCount());
      while (_cursor.moveToNext()) {
        final FolderInfo _item;
        _item = new FolderInfo();
        final long _tmpFolderId;
        _tmpFolderId = _cursor.getLong(_cursorIndexOfFolderId);
        _item.setFolderId(_tmpFolderId);
        final int _tmpLevel;
        _tmpLevel = _cursor.getInt(_cursorIndexOfLevel);
        _item.setLevel(_tmpLevel);
        final String _tmpFolderIds;
        if (_cursor.isNull(_cursorIndexOfFolderIds)) {
          _tmpFolderIds = null;
        } else {
          _tmpFolderIds = _cursor.getString(_cursorIndexOfFolderIds);
        }
        _item.setFolderIds(_tmpFolderIds);
        final String _tmpImageIds;
        if (_cursor.isNull(_cursorIndexOfImageIds)) {
          _tmpImageIds = null;
        } else {
          _tmpImageIds = _cursor.getString(_cursorIndexOfImageIds);
        }
        _item.setImageIds(_tmpImageIds);
        final String _tmpVideoIds;
        if (_cursor.isNull(_cursorIndexOfVideoIds)) {
          _tmpVideoIds = null;
        } else {
          _tmpVideoIds = _cursor.getString(_cursorIndexOfVideoIds);
        }
        _item.setVideoIds(_tmpVideoIds);
        final String _tmpAudioIds;
        if (_cursor.isNull(_cursorIndexOfAudioIds)) {
          _tmpAudioIds = null;
        } else {
          _tmpAudioIds = _cursor.getString(_cursorIndexOfAudioIds);
        }
        _item.setAudioIds(_tmpAudioIds);
        final String _tmpDocumentIds;
        if (_cursor.isNull(_cursorIndexOfDocumentIds)) {
          _tmpDocumentIds = null;
        } else {
          _tmpDocumentIds = _cursor.getString(_cursorIndexOfDocumentIds);
        }
        _item.setDocumentIds(_tmpDocumentIds);
        final String _tmpApkIds;
        if (_cursor.isNull(_cursorIndexOfApkIds)) {
          _tmpApkIds = null;
        } else {
          _tmpApkIds = _cursor.getString(_cursorIndexOfApkIds);
        }
        _item.setApkIds(_tmpApkIds);
        final String _tmpMimeType;
        if (_cursor.isNull(_cursorIndexOfMimeType)) {
          _tmpMimeType = null;
        } else {
          _tmpMimeType = _cursor.getString(_cursorIndexOfMimeType);
        }
        _item.setMimeType(_tmpMimeType);
        final String _tmpDisplayName;
        if (_cursor.isNull(_cursorIndexOfDisplayName)) {
          _tmpDisplayName = null;
        } else {
          _tmpDisplayName = _cursor.getString(_cursorIndexOfDisplayName);
        }
        _item.setDisplayName(_tmpDisplayName);
        final long _tmpSize;
        _tmpSize = _cursor.getLong(_cursorIndexOfSize);
        _item.setSize(_tmpSize);
        final String _tmpPath;
        if (_cursor.isNull(_cursorIndexOfPath)) {
          _tmpPath = null;
        } else {
          _tmpPath = _cursor.getString(_cursorIndexOfPath);
        }
        _item.setPath(_tmpPath);
        final long _tmpHash;
        _tmpHash = _cursor.getLong(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFileUri);
        }
        final Uri _tmpFileUri;
        // fileUri and mediaUri both go through the shared Converters instance, the same one the
        // insert adapter uses to write them.
        _tmpFileUri = __converters.string2Uri(_tmp);
        _item.setFileUri(_tmpFileUri);
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
        }
        final Uri _tmpMediaUri;
        _tmpMediaUri = __converters.string2Uri(_tmp_1);
        _item.setMediaUri(_tmpMediaUri);
        final boolean _tmpIsTemporary;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
        // Reads back the 1 or 0 written by insert, treating any non-zero value as true.
        _tmpIsTemporary = _tmp_2 != 0;
        _item.setTemporary(_tmpIsTemporary);
        final int _tmpOrigin;
        _tmpOrigin = _cursor.getInt(_cursorIndexOfOrigin);
        _item.setOrigin(_tmpOrigin);
        final int _tmpStatus;
        _tmpStatus = _cursor.getInt(_cursorIndexOfStatus);
        _item.setStatus(_tmpStatus);
        final long _tmpTransferSize;
        _tmpTransferSize = _cursor.getLong(_cursorIndexOfTransferSize);
        _item.setTransferSize(_tmpTransferSize);
        _result.add(_item);
      }
      // Rows are returned in the SQL's descending last_modified order.
      return _result;
    } finally {
      // Cleanup runs on every path, so neither the cursor nor the pooled statement outlives this
      // call.
      _cursor.close();
      _statement.release();
    }
  }
}
