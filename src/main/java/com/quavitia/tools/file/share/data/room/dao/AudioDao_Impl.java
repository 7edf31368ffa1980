/*
 * Maps AudioInfo objects to and from the `audio` table of a Room database. The constructor builds
 * two statement adapters on the same RoomDatabase: one writes all nineteen columns and one deletes
 * by audio_id. insert and delete run those adapters inside their own transaction. The two read
 * methods run a fixed SELECT, find each column's position by name, and build one AudioInfo per
 * row. A single Converters instance turns the Uri fields into strings and back, and is_temporary
 * is stored as 0 or 1.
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

import com.quavitia.tools.file.share.data.AudioInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class AudioDao_Impl implements AudioDao {
  // Shared by both adapters and every query; all transactions and cursors in this class come from
  // it.
  private final RoomDatabase __db;

  // Built once in the constructor, so the insert SQL below is produced from createQuery rather
  // than rebuilt on each insert call.
  private final EntityInsertionAdapter<AudioInfo> __insertionAdapterOfAudioInfo;

  // Used in both directions: uri2string when binding fileUri and mediaUri, string2Uri when reading
  // them back, so both paths must agree on the text form.
  private final Converters __converters = new Converters();

  // Despite the adapter type, only a delete statement is defined here; no update query exists in
  // this class.
  private final EntityDeletionOrUpdateAdapter<AudioInfo> __deletionAdapterOfAudioInfo;

  public AudioDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfAudioInfo = new EntityInsertionAdapter<AudioInfo>(__db) {
      @Override
      public String createQuery() {
        // The column list fixes the bind positions used below: position n in this list is
        // placeholder n, so adding or reordering a column means changing both. The audio_id
        // placeholder is wrapped in nullif(?, 0), so an AudioInfo whose id is 0 stores NULL there;
        // for an integer primary key SQLite then assigns a fresh row id. OR ABORT makes a
        // constraint clash fail the statement with an exception instead of replacing the existing
        // row.
        return "INSERT OR ABORT INTO `audio` (`albumName`,`albumId`,`artist`,`duration`,`audio_id`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (?,?,?,?,nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioInfo value) {
        // Reference-typed fields go through a null check because bindString needs a non-null
        // value; a null field becomes SQL NULL.
        if (value.getAlbumName() == null) {
          stmt.bindNull(1);
        } else {
          stmt.bindString(1, value.getAlbumName());
        }
        // Primitive fields are bound directly and can never be NULL; a default 0 is written as 0.
        stmt.bindLong(2, value.getAlbumId());
        if (value.getArtist() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getArtist());
        }
        stmt.bindLong(4, value.getDuration());
        // A 0 here is turned into NULL by the nullif in the SQL, which is how a new row gets its
        // key.
        stmt.bindLong(5, value.getAudioId());
        if (value.getMimeType() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getMimeType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getDisplayName());
        }
        stmt.bindLong(8, value.getSize());
        if (value.getPath() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getPath());
        }
        stmt.bindLong(10, value.getHash());
        stmt.bindLong(11, value.getMediaId());
        stmt.bindLong(12, value.getLastModified());
        stmt.bindLong(13, value.getRecordId());
        // The Uri is turned into text first; if the converter returns null, the column gets NULL
        // rather than a string.
        final String _tmp = __converters.uri2string(value.getFileUri());
        if (_tmp == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, _tmp);
        }
        final String _tmp_1 = __converters.uri2string(value.getMediaUri());
        if (_tmp_1 == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, _tmp_1);
        }
        // SQLite has no boolean type, so true is written as 1 and false as 0; the readers treat
        // any non-zero value as true.
        final int _tmp_2 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(16, _tmp_2);
        stmt.bindLong(17, value.getOrigin());
        stmt.bindLong(18, value.getStatus());
        stmt.bindLong(19, value.getTransferSize());
      }
    };
    this.__deletionAdapterOfAudioInfo = new EntityDeletionOrUpdateAdapter<AudioInfo>(__db) {
      @Override
      public String createQuery() {
        // Rows are matched by audio_id alone, so every other field of the passed AudioInfo is
        // ignored when deleting.
        return "DELETE FROM `audio` WHERE `audio_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, AudioInfo value) {
        // Binds only the key; an object still holding id 0 matches no stored row whose id was
        // assigned by the nullif insert.
        stmt.bindLong(1, value.getAudioId());
      }
    };
  }

  @Override
  public long insert(final AudioInfo info) {
    // Room check that this blocking call is not made from inside a coroutine-based transaction.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the new SQLite row id. If the insert aborts, the exception skips
      // setTransactionSuccessful, and endTransaction in the finally block rolls the work back.
      final long _result = __insertionAdapterOfAudioInfo.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final AudioInfo... audio) {
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      int _total = 0;
      // handleMultiple runs the delete once per element and sums the affected-row counts. For
      // example, three objects of which two exist in the table return 2; an empty array returns 0.
      _total += __deletionAdapterOfAudioInfo.handleMultiple(audio);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<AudioInfo> loadAudio() {
    // Returns every stored row, newest last_modified first. The RoomSQLiteQuery is taken from a
    // pool with 0 bind arguments.
    final String _sql = "SELECT * from audio order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The two boolean and null arguments mean the query is not cancellable and does not wrap the
    // cursor in a copying window.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Positions are looked up by name once, before the loop, so the code does not depend on the
      // column order of SELECT *. A missing column throws here instead of misreading data later.
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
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
      // Sized to the row count so the list does not grow while filling.
      final List<AudioInfo> _result = new ArrayList<AudioInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        // The constructor takes only mime type, display name, size and path. Every other column is
        // applied afterwards through setters, so a field added to the table needs its own setter
        // call below or it keeps the constructor's default.
        final AudioInfo _item = new AudioInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath);
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        _item.setAlbumName(_tmpAlbumName);
        final int _tmpAlbumId;
        // albumId and duration are read as int, not long, so stored values outside the int range
        // do not survive the round trip.
        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpArtist;
        if (_cursor.isNull(_cursorIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        }
        _item.setArtist(_tmpArtist);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpAudioId;
        _tmpAudioId = _cursor.getLong(_cursorIndexOfAudioId);
        _item.setAudioId(_tmpAudioId);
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
        // A NULL column reaches the converter as null; what string2Uri returns for it decides what
        // setFileUri receives.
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
        // Any non-zero value counts as true, matching the 1/0 written by the insert adapter.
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
      return _result;
    } finally {
      // The cursor is closed before the statement goes back to the pool, and the finally block
      // runs even when a column lookup throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public List<AudioInfo> loadAudioReceive() {
    // Same mapping as loadAudio, but only rows whose status equals -5 are returned, still newest
    // last_modified first. Changing the row mapping means editing both methods, since neither
    // calls the other.
    final String _sql = "SELECT * from audio where status = -5 order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      final int _cursorIndexOfAlbumName = CursorUtil.getColumnIndexOrThrow(_cursor, "albumName");
      final int _cursorIndexOfAlbumId = CursorUtil.getColumnIndexOrThrow(_cursor, "albumId");
      final int _cursorIndexOfArtist = CursorUtil.getColumnIndexOrThrow(_cursor, "artist");
      final int _cursorIndexOfDuration = CursorUtil.getColumnIndexOrThrow(_cursor, "duration");
      final int _cursorIndexOfAudioId = CursorUtil.getColumnIndexOrThrow(_cursor, "audio_id");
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
      // An empty result yields an empty list, never null.
      final List<AudioInfo> _result = new ArrayList<AudioInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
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
        // As in loadAudio, only four fields pass through the constructor and the rest are set one
        // by one afterwards.
        final AudioInfo _item = new AudioInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath);
        final String _tmpAlbumName;
        if (_cursor.isNull(_cursorIndexOfAlbumName)) {
          _tmpAlbumName = null;
        } else {
          _tmpAlbumName = _cursor.getString(_cursorIndexOfAlbumName);
        }
        _item.setAlbumName(_tmpAlbumName);
        final int _tmpAlbumId;
        _tmpAlbumId = _cursor.getInt(_cursorIndexOfAlbumId);
        _item.setAlbumId(_tmpAlbumId);
        final String _tmpArtist;
        if (_cursor.isNull(_cursorIndexOfArtist)) {
          _tmpArtist = null;
        } else {
          _tmpArtist = _cursor.getString(_cursorIndexOfArtist);
        }
        _item.setArtist(_tmpArtist);
        final int _tmpDuration;
        _tmpDuration = _cursor.getInt(_cursorIndexOfDuration);
        _item.setDuration(_tmpDuration);
        final long _tmpAudioId;
        _tmpAudioId = _cursor.getLong(_cursorIndexOfAudioId);
        _item.setAudioId(_tmpAudioId);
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
        // Uses the same Converters instance as the insert side, so the text written by uri2string
        // is what string2Uri reads back here.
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
        // Any non-zero value counts as true, the same rule as in loadAudio.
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
      return _result;
    } finally {
      // Closing the cursor and releasing the pooled statement both happen here, even if mapping a
      // row throws.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, so no converter has to be supplied from outside; the Converters used
  // here is created in the field above.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
