/*
 * Stores, deletes and reads video records in the `video` table, mirroring the image DAO apart from
 * the extra `duration` column and the `video_id` key. The constructor builds the insertion and
 * deletion adapters; `insert` and `delete` each run inside one transaction. `query` returns rows
 * whose status is -5, newest `last_modified` first, rebuilding each `VideoInfo` with Uri columns
 * passed through a shared `Converters`.
 */
package com.quavitia.tools.file.share.data.room.dao;

import android.database.Cursor;

import androidx.room.EntityDeletionOrUpdateAdapter;
import androidx.room.EntityInsertionAdapter;
import androidx.room.RoomDatabase;
import androidx.room.RoomSQLiteQuery;
import androidx.room.util.CursorUtil;
import androidx.room.util.DBUtil;
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.VideoInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings("unchecked")
public final class VideoDao_Impl implements VideoDao {
  private final RoomDatabase __db;

  private final EntityInsertionAdapter<VideoInfo> __insertionAdapterOfVideoInfo;

  /**
   * Shared by insert binding and `query` so both Uri columns are converted the same way on the way
   * in and the way out.
   */
  private final Converters __converters = new Converters();

  private final EntityDeletionOrUpdateAdapter<VideoInfo> __deletionAdapterOfVideoInfo;

  public VideoDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfVideoInfo = new EntityInsertionAdapter<VideoInfo>(__db) {
      @Override
      public String createQuery() {
        // Here `duration` is the first column and the id is the second, so `nullif(?, 0)` sits on
        // parameter 2. An id of 0 is written as NULL, and a constraint violation throws under OR
        // ABORT.
        return "INSERT OR ABORT INTO `video` (`duration`,`video_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoInfo value) {
        // Bind indexes are one higher than in the image insert from the id onward, because
        // `duration` takes index 1. They must keep matching the column list above.
        stmt.bindLong(1, value.getDuration());
        stmt.bindLong(2, value.getVideoId());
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
        // A null converted Uri text is bound as SQL NULL.
        final String _tmp = __converters.uri2string(value.getFileUri());
        if (_tmp == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, _tmp);
        }
        final String _tmp_1 = __converters.uri2string(value.getMediaUri());
        if (_tmp_1 == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp_1);
        }
        // Stored as 1 or 0; `query` treats any nonzero value as true.
        final int _tmp_2 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(13, _tmp_2);
        stmt.bindLong(14, value.getOrigin());
        stmt.bindLong(15, value.getStatus());
        stmt.bindLong(16, value.getTransferSize());
      }
    };
    this.__deletionAdapterOfVideoInfo = new EntityDeletionOrUpdateAdapter<VideoInfo>(__db) {
      @Override
      public String createQuery() {
        // Deletes by `video_id` only; the other fields of the passed object are ignored.
        return "DELETE FROM `video` WHERE `video_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, VideoInfo value) {
        stmt.bindLong(1, value.getVideoId());
      }
    };
  }

  @Override
  public long insert(final VideoInfo info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // If the insert throws, the transaction is never marked successful, so `endTransaction`
      // rolls it back.
      long _result = __insertionAdapterOfVideoInfo.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final VideoInfo... info) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Deletes each object in turn inside the same transaction and returns the total number of
      // rows removed.
      int _total = __deletionAdapterOfVideoInfo.handleMultiple(info);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<VideoInfo> query() {
    final String _sql = "SELECT * from video where status = -5 order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // No parameters are bound; the pooled statement is released in the `finally` block below
    // together with the cursor.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Indexes are resolved by column name once per query, and an absent column throws before any
      // row is read.
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfVideoId = CursorUtil.getColumnIndexOrThrow(_cursor, "video_id");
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
      final List<VideoInfo> _result = new ArrayList<VideoInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final VideoInfo _item;
        final long _tmpDuration;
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
        // The constructor takes mime type, name, size, path and duration. Unlike the image DAO,
        // `hash` is not a constructor argument and is set below through its setter.
        _item = new VideoInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpDuration);
        _item.setVideoId(_cursor.getLong(_cursorIndexOfVideoId));
        final long _tmpHash;
        _tmpHash = _cursor.getLong(_cursorIndexOfHash);
        _item.setHash(_tmpHash);
        _item.setMediaId(_cursor.getLong(_cursorIndexOfMediaId));
        _item.setLastModified(_cursor.getLong(_cursorIndexOfLastModified));
        _item.setRecordId(_cursor.getLong(_cursorIndexOfRecordId));
        final String _tmp;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfFileUri);
        }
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
        // Any nonzero stored value reads back as true.
        _tmpIsTemporary = _tmp_2 != 0;
        _item.setTemporary(_tmpIsTemporary);
        _item.setOrigin(_cursor.getInt(_cursorIndexOfOrigin));
        _item.setStatus(_cursor.getInt(_cursorIndexOfStatus));
        _item.setTransferSize(_cursor.getLong(_cursorIndexOfTransferSize));
        _result.add(_item);
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  /**
   * Empty because the `Converters` instance is created in this class instead of being supplied
   * from outside.
   */
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
