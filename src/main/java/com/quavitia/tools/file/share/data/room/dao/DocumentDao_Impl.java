/*
 * Stores and reads DocumentInfo rows in the `document` table through Room. The constructor builds
 * one insert adapter and one delete-by-id adapter over the shared RoomDatabase. insertDocument and
 * deleteDocument each run inside their own transaction. loadDocument and findDocument run read
 * queries through pooled RoomSQLiteQuery statements, and always close the cursor and release the
 * statement afterwards. One Converters instance turns the two Uri fields into strings on write and
 * back into Uris on read.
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

import com.quavitia.tools.file.share.data.DocumentInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class DocumentDao_Impl implements DocumentDao {
  // Shared database handle; every method checks transaction state on it before opening a
  // transaction or cursor.
  private final RoomDatabase db;

  // Built once and reused for every insert; the column order in its SQL fixes the bind indexes 1
  // to 17.
  private final EntityInsertionAdapter<DocumentInfo> insertionAdapterOfDocumentInfo;

  // Constructed here directly, so getRequiredConverters lists no converter that must be supplied
  // from outside.
  private final Converters converters = new Converters();

  // Deletes match on document_id alone, so only that field of each passed object is read.
  private final EntityDeletionOrUpdateAdapter<DocumentInfo> deletionAdapterOfDocumentInfo;

  public DocumentDao_Impl(RoomDatabase __db) {
    this.db = __db;
    this.insertionAdapterOfDocumentInfo = new EntityInsertionAdapter<DocumentInfo>(__db) {
      @Override
      public String createQuery() {
        // nullif turns a bound document id of 0 into NULL; any other id is inserted as given. OR
        // ABORT makes a constraint conflict throw instead of replacing or skipping the row.
        return "INSERT OR ABORT INTO `document` (`document_id`,`summary`,`iconId`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DocumentInfo value) {
        stmt.bindLong(1, value.getDocumentId());
        // Nullable strings and the boxed icon id need an explicit bindNull, while primitive fields
        // such as size and hash are bound directly.
        if (value.getSummary() == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, value.getSummary());
        }
        if (value.getIconId() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindLong(3, value.getIconId());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getMimeType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDisplayName());
        }
        stmt.bindLong(6, value.getSize());
        if (value.getPath() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPath());
        }
        stmt.bindLong(8, value.getHash());
        stmt.bindLong(9, value.getMediaId());
        stmt.bindLong(10, value.getLastModified());
        stmt.bindLong(11, value.getRecordId());
        // Both Uris are stored in string form, and a null string from the converter is bound as
        // SQL NULL.
        final String _tmp = converters.uri2string(value.getFileUri());
        if (_tmp == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, _tmp);
        }
        final String _tmp_1 = converters.uri2string(value.getMediaUri());
        if (_tmp_1 == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, _tmp_1);
        }
        // Stored as 1 or 0; loadDocument reads any non-zero value back as true.
        final int _tmp_2 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(14, _tmp_2);
        stmt.bindLong(15, value.getOrigin());
        stmt.bindLong(16, value.getStatus());
        stmt.bindLong(17, value.getTransferSize());
      }
    };
    this.deletionAdapterOfDocumentInfo = new EntityDeletionOrUpdateAdapter<DocumentInfo>(__db) {
      @Override
      public String createQuery() {
        return "DELETE FROM `document` WHERE `document_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, DocumentInfo value) {
        stmt.bindLong(1, value.getDocumentId());
      }
    };
  }

  @Override
  public long insertDocument(final DocumentInfo doc) {
    // Refuses to run while a suspending Room transaction is active, because this call blocks the
    // thread.
    db.assertNotSuspendingTransaction();
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the work back.
    db.beginTransaction();
    try {
      // Returns the SQLite row id of the newly inserted row.
      long _result = insertionAdapterOfDocumentInfo.insertAndReturnId(doc);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int deleteDocument(final DocumentInfo... docList) {
    db.assertNotSuspendingTransaction();
    db.beginTransaction();
    try {
      int _total = 0;
      // Runs the delete once per element and adds up the changed rows. For example, passing ids 3,
      // 3 and 9 when both exist gives 1 + 0 + 1 = 2, and an empty call returns 0.
      _total += deletionAdapterOfDocumentInfo.handleMultiple(docList);
      db.setTransactionSuccessful();
      return _total;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public List<DocumentInfo> loadDocument() {
    // Only rows with status -5 and origin 1 or 4 match. With no ORDER BY, the row order is
    // whatever SQLite returns.
    final String _sql = "SELECT * from document where status = -5 and origin in (1,4)";
    // Pooled statement with no arguments; it must be released in finally so that it returns to the
    // pool.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      // Each column index is looked up by name once, before the loop. A missing column throws
      // IllegalArgumentException rather than reading the wrong column.
      final int _cursorIndexOfDocumentId = CursorUtil.getColumnIndexOrThrow(_cursor, "document_id");
      final int _cursorIndexOfSummary = CursorUtil.getColumnIndexOrThrow(_cursor, "summary");
      final int _cursorIndexOfIconId = CursorUtil.getColumnIndexOrThrow(_cursor, "iconId");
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
      // Sized from the row count; no matching rows yields an empty list, never null.
      final List<DocumentInfo> _result = new ArrayList<DocumentInfo>(_cursor.getCount());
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
        final long _tmpHash;
        _tmpHash = _cursor.getLong(_cursorIndexOfHash);
        // Only these five columns go through the constructor. Every other column is applied
        // afterwards with a setter, so all 17 stored values end up on the item.
        final DocumentInfo _item = new DocumentInfo(_tmpMimeType,_tmpDisplayName,_tmpSize,_tmpPath,_tmpHash);
        final long _tmpDocumentId;
        _tmpDocumentId = _cursor.getLong(_cursorIndexOfDocumentId);
        _item.setDocumentId(_tmpDocumentId);
        final String _tmpSummary;
        if (_cursor.isNull(_cursorIndexOfSummary)) {
          _tmpSummary = null;
        } else {
          _tmpSummary = _cursor.getString(_cursorIndexOfSummary);
        }
        _item.setSummary(_tmpSummary);
        // Kept as a boxed Integer so that a stored NULL stays null instead of turning into 0.
        final Integer _tmpIconId;
        if (_cursor.isNull(_cursorIndexOfIconId)) {
          _tmpIconId = null;
        } else {
          _tmpIconId = _cursor.getInt(_cursorIndexOfIconId);
        }
        _item.setIconId(_tmpIconId);
        final long _tmpMediaId;
        _tmpMediaId = _cursor.getLong(_cursorIndexOfMediaId);
        _item.setMediaId(_tmpMediaId);
        final long _tmpLastModified;
        _tmpLastModified = _cursor.getLong(_cursorIndexOfLastModified);
        _item.setLastModified(_tmpLastModified);
        final long _tmpRecordId;
        _tmpRecordId = _cursor.getLong(_cursorIndexOfRecordId);
        _item.setRecordId(_tmpRecordId);
        final String _tmpFileUri;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmpFileUri = null;
        } else {
          _tmpFileUri = _cursor.getString(_cursorIndexOfFileUri);
        }
        // string2Uri receives null whenever the column is NULL.
        _item.setFileUri(converters.string2Uri(_tmpFileUri));
        final String _tmpMediaUri;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmpMediaUri = null;
        } else {
          _tmpMediaUri = _cursor.getString(_cursorIndexOfMediaUri);
        }
        _item.setMediaUri(converters.string2Uri(_tmpMediaUri));
        final boolean _tmpIsTemporary;
        final int _tmp;
        _tmp = _cursor.getInt(_cursorIndexOfIsTemporary);
        // Any non-zero stored value counts as true.
        _tmpIsTemporary = _tmp != 0;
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
      // Runs even when reading a row throws; after release, the pooled statement must not be
      // touched again.
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public boolean findDocument(final String mimeType, final String displayName, final long size) {
    // EXISTS returns a single row holding 0 or 1, and the inner limit 1 lets the scan stop at the
    // first match.
    final String _sql = "select EXISTS (SELECT * from document \n"
            + "        where mime_type = ? \n"
            + "            and display_name = ? \n"
            + "            and size = ? \n"
            + "        limit 1)";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 3);
    int _argIndex = 1;
    // In SQL, comparing with a bound NULL is never true. So a null mimeType or displayName always
    // yields false, even for rows that store NULL there.
    if (mimeType == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, mimeType);
    }
    _argIndex = 2;
    if (displayName == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, displayName);
    }
    _argIndex = 3;
    // Size must match exactly; together with mime type and display name, it forms the whole match
    // key.
    _statement.bindLong(_argIndex, size);
    db.assertNotSuspendingTransaction();
    final Cursor _cursor = DBUtil.query(db, _statement, false, null);
    try {
      final boolean _result;
      // EXISTS always produces a row, but a missing row would still fall back to false.
      if(_cursor.moveToFirst()) {
        final int _tmp;
        _tmp = _cursor.getInt(0);
        _result = _tmp != 0;
      } else {
        _result = false;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list, because the only converter used is created inside this class.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
