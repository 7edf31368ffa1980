/*
 * Stores, deletes and reads image records in the `image` table through the Room database it is
 * given. The constructor builds one insertion adapter and one deletion adapter; `insert` and
 * `delete` wrap them in a transaction. The two `query` overloads read rows whose status is -5,
 * newest `last_modified` first, and turn each cursor row back into an `ImageInfo`. The Uri columns
 * pass through a shared `Converters` instance in both directions.
 */
package com.quavitia.tools.file.share.data.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.room.util.StringUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.ImageInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class ImageDao_Impl implements ImageDao {
  /**
   * Every statement runs against this database. Both adapters are built on it, so their writes
   * join the transactions opened in `insert` and `delete`.
   */
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<ImageInfo> __insertionAdapterOfImageInfo;

  /**
   * Used by the insert binding and by both queries to turn the file and media Uri values into
   * column text and back.
   */
  private final Converters __converters = new Converters();

  private final EntityDeletionOrUpdateAdapter<ImageInfo> __deletionAdapterOfImageInfo;

  public ImageDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    // Built once and reused for every insert, so the SQL text and the bind order below stay fixed
    // for the life of this object.
    this.__insertionAdapterOfImageInfo = new EntityInsertionAdapter<ImageInfo>(__db) {
      @Override
      public String createQuery() {
        // `nullif(?, 0)` writes an image id of 0 as NULL instead of 0. With OR ABORT, a constraint
        // violation throws and undoes only this statement.
        return "INSERT OR ABORT INTO `image` (`image_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageInfo value) {
        // Bind indexes follow the column order in the INSERT text, and `image_id` is parameter 1.
        // Adding or moving a column means renumbering every bind after it.
        stmt.bindLong(1, value.getImageId());
        if (value.getMimeType() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getMimeType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getDisplayName());
        }
        stmt.bindLong(4, value.getSize());
        if (value.getPath() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getPath());
        }
        stmt.bindLong(6, value.getHash());
        stmt.bindLong(7, value.getMediaId());
        stmt.bindLong(8, value.getLastModified());
        stmt.bindLong(9, value.getRecordId());
        // When the converted Uri text is null, the column gets SQL NULL instead of a string.
        final String _tmp = __converters.uri2string(value.getFileUri());
        if (_tmp == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, _tmp);
        }
        final String _tmp_1 = __converters.uri2string(value.getMediaUri());
        if (_tmp_1 == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp_1);
        }
        // The boolean is stored as an integer, 1 for true and 0 for false. The queries read any
        // nonzero value back as true.
        final int _tmp_2 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(12, _tmp_2);
        stmt.bindLong(13, value.getOrigin());
        stmt.bindLong(14, value.getStatus());
        stmt.bindLong(15, value.getTransferSize());
      }
    };
    // Matches rows by `image_id` alone, so only the id of each passed object matters for deletion.
    this.__deletionAdapterOfImageInfo = new EntityDeletionOrUpdateAdapter<ImageInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `image` WHERE `image_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ImageInfo value) {
        stmt.bindLong(1, value.getImageId());
      }
    };
  }

  @Override
  public long insert(final ImageInfo info) {
    // Fails fast if called from inside a suspending Room transaction, then opens a blocking
    // transaction for the single insert.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id reported for the inserted row. If the insert throws,
      // `setTransactionSuccessful` is skipped and `endTransaction` rolls the work back.
      long _result = __insertionAdapterOfImageInfo.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ImageInfo... info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Runs the DELETE once per passed object and adds up the affected-row counts. For example,
      // three objects whose ids match two rows give 2. All deletes share one transaction, so a
      // failure partway undoes the earlier ones.
      int _total = __deletionAdapterOfImageInfo.handleMultiple(info);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ImageInfo> query() {
    // Fixed SQL with no parameters, so the pooled statement is acquired with an argument count of
    // 0.
    final String _sql = "SELECT * from image where status = -5  order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // Runs the query directly on the database, passing no cancellation signal, and keeps the
    // returned cursor as is.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop. A missing column throws
      // right here instead of failing row by row.
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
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
      // The list is sized to the cursor's row count up front. An empty result gives an empty list,
      // never null.
      final List<ImageInfo> _result = new ArrayList<ImageInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ImageInfo _item;
        final String _tmpMimeType;
        // Each text column is checked with `isNull` first, so a NULL cell becomes a Java null
        // instead of going through `getString`.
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
        // The constructor takes mime type, name, size, path and hash. Every other column is
        // applied afterwards through setters.
        _item = new ImageInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpHash);
        _item.setImageId(_cursor.getLong(_cursorIndexOfImageId));
        _item.setMediaId(_cursor.getLong(_cursorIndexOfMediaId));
        _item.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        _item.setRecordId(_cursor.getLong(_cursorIndexOfRecordId));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFileUri);
        }
        // The stored text, which may be null, is turned back into a Uri by the same converter
        // instance used when binding.
        _item.setFileUri(__converters.string2Uri(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
        }
        _item.setMediaUri(__converters.string2Uri(_tmp_1));
        final boolean _tmpIsTemporary;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
        _tmpIsTemporary = _tmp_2 != 0;
        _item.setTemporary(_tmpIsTemporary);
        _item.setOrigin(_cursor.getInt(_cursorIndexOfOrigin));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setTransferSize(_cursor.getLong(_cursorIndexOfTransferSize));
        _result.add(_item);
      }
      return _result;
    } finally {
      // Runs on success and on exceptions: the cursor is closed and the statement is released back
      // to Room's pool, so none of them is used after this point.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<ImageInfo> query(final int... mediaId) {
    final StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // The IN list is built at call time because the number of placeholders depends on how many ids
    // are passed.
    _stringBuilder.append("SELECT * from image where status = -5 and media_id in (");
    final int _inputSize = mediaId.length;
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") order by last_modified desc");
    final String _sql = _stringBuilder.toString();
    // Needs one argument per id. For example, ids {3, 7} produce `in (?,?)` and an argument count
    // of 2. An empty array adds no placeholders and binds nothing.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    // Binding starts at index 1, so ids {3, 7} land at positions 1 and 2. Each int is widened to
    // long when bound.
    for (int _item : mediaId) {
      _statement.bindLong(_argIndex, _item);
      _argIndex ++;
    }
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfImageId = CursorUtil.getColumnIndexOrThrow(_cursor, "image_id");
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
      final List<ImageInfo> _result = new ArrayList<ImageInfo>(_cursor.getCount());
      // Rows are turned into objects exactly as in the no-argument `query`; only the SQL and the
      // bound ids differ.
      while(_cursor.moveToNext()) {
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
        _item_1 = new ImageInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpHash);
        _item_1.setImageId(_cursor.getLong(_cursorIndexOfImageId));
        _item_1.setMediaId(_cursor.getLong(_cursorIndexOfMediaId));
        _item_1.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        _item_1.setRecordId(_cursor.getLong(_cursorIndexOfRecordId));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFileUri);
        }
        _item_1.setFileUri(__converters.string2Uri(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfMediaUri);
        }
        _item_1.setMediaUri(__converters.string2Uri(_tmp_1));
        final boolean _tmpIsTemporary;
        final int _tmp_2;
        _tmp_2 = _cursor.getInt(_cursorIndexOfIsTemporary);
        _tmpIsTemporary = _tmp_2 != 0;
        _item_1.setTemporary(_tmpIsTemporary);
        _item_1.setOrigin(_cursor.getInt(_cursorIndexOfOrigin));
        _item_1.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item_1.setTransferSize(_cursor.getLong(_cursorIndexOfTransferSize));
        _result.add(_item_1);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Returns an empty list because this class creates its own `Converters` instead of receiving one
   * from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
