/*
 * Stores ContactInfo entities in the `contact` table of a Room database and reads them back. The
 * constructor builds two statement adapters over the shared database: one binds all 29 columns of
 * an entity into an INSERT, the other binds only `contact_id` into a DELETE. insert and delete
 * each run their adapter inside a transaction that is committed only if the statement completes,
 * while loadContact runs a fixed SELECT and rebuilds one ContactInfo per cursor row. One
 * Converters instance turns list fields and Uris into strings on the way in and back on the way
 * out, so each write conversion must have a matching read conversion.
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
import androidx.sqlite.db.SupportSQLiteStatement;

import com.quavitia.tools.file.share.data.ContactInfo;
import com.quavitia.tools.file.share.data.room.Converters;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

@SuppressWarnings({"unchecked", "deprecation"})
public final class ContactDao_Impl implements ContactDao {
  // Shared by the insert binding and by loadContact, so the string a writer method produces for a
  // column is exactly what the matching reader method later receives from the cursor.
  private final Converters __converters = new Converters();

  private final RoomDatabase __db;

  // Holds the INSERT text and the binding logic; the adapter prepares the statement against __db
  // and reuses it on later inserts.
  private final EntityInsertionAdapter<ContactInfo> __insertionAdapterOfContactInfo;

  // Deletes by primary key only, so any ContactInfo carrying the right contact id removes its row
  // whatever its other fields hold.
  private final EntityDeletionOrUpdateAdapter<ContactInfo> __deletionAdapterOfContactInfo;

  // The adapters take the same database instance as the DAO, so their statements run inside the
  // transactions that insert and delete open on __db.
  public ContactDao_Impl(RoomDatabase __db) {
    this.__db = __db;
    this.__insertionAdapterOfContactInfo = new EntityInsertionAdapter<ContactInfo>(__db) {
      @Override
      public String createQuery() {
        // The 29 column names and the 29 placeholders are matched by position, and bind below
        // fills them by 1-based index; adding or reordering a column means changing both.
        // nullif(?, 0) stores NULL instead of 0 in contact_id, so an entity whose id is still 0
        // does not write a literal 0 key. OR ABORT makes a constraint conflict, such as an
        // existing contact_id, throw instead of replacing the row.
        return "INSERT OR ABORT INTO `contact` (`contact_id`,`addresses`,`phoneNumbers`,`emails`,`event`,`websites`,`photoUri`,`givenName`,`familyName`,`companyName`,`companyTitle`,`note`,`ringtoneUri`,`contact_audio_name`,`contact_audio_type`,`mime_type`,`display_name`,`size`,`path`,`hash`,`media_id`,`last_modified`,`record_id`,`fileUri`,`mediaUri`,`is_temporary`,`origin`,`status`,`transfer_size`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactInfo value) {
        // Bound as a plain long; the nullif in the SQL, not this call, is what turns an id of 0
        // into NULL.
        stmt.bindLong(1, value.getContactId());
        final String _tmp;
        // The list-style fields go through Converters; if a writer method returns null the column
        // is bound as SQL NULL rather than as a string.
        _tmp = __converters.address4jsonInContact(value.getAddresses());
        if (_tmp == null) {
          stmt.bindNull(2);
        } else {
          stmt.bindString(2, _tmp);
        }
        final String _tmp_1;
        _tmp_1 = __converters.phoneNumber4jsonInContact(value.getPhoneNumbers());
        if (_tmp_1 == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, _tmp_1);
        }
        final String _tmp_2;
        _tmp_2 = __converters.email4jsonInContact(value.getEmails());
        if (_tmp_2 == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, _tmp_2);
        }
        final String _tmp_3;
        _tmp_3 = __converters.event4jsonInContact(value.getEvent());
        if (_tmp_3 == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, _tmp_3);
        }
        final String _tmp_4;
        _tmp_4 = __converters.website4jsonInContact(value.getWebsites());
        if (_tmp_4 == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, _tmp_4);
        }
        // Plain string fields are bound directly, with null mapped to SQL NULL so that loadContact
        // can restore it as null.
        if (value.getPhotoUri() == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindString(7, value.getPhotoUri());
        }
        if (value.getGivenName() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindString(8, value.getGivenName());
        }
        if (value.getFamilyName() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getFamilyName());
        }
        if (value.getCompanyName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getCompanyName());
        }
        if (value.getCompanyTitle() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getCompanyTitle());
        }
        if (value.getNote() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getNote());
        }
        if (value.getRingtoneUri() == null) {
          stmt.bindNull(13);
        } else {
          stmt.bindString(13, value.getRingtoneUri());
        }
        // The getter names differ from the column names here: ringtoneName fills placeholder 14
        // (`contact_audio_name`) and ringtoneMimeType fills 15 (`contact_audio_type`).
        if (value.getRingtoneName() == null) {
          stmt.bindNull(14);
        } else {
          stmt.bindString(14, value.getRingtoneName());
        }
        if (value.getRingtoneMimeType() == null) {
          stmt.bindNull(15);
        } else {
          stmt.bindString(15, value.getRingtoneMimeType());
        }
        if (value.getMimeType() == null) {
          stmt.bindNull(16);
        } else {
          stmt.bindString(16, value.getMimeType());
        }
        if (value.getDisplayName() == null) {
          stmt.bindNull(17);
        } else {
          stmt.bindString(17, value.getDisplayName());
        }
        // Primitive fields have no null branch; they are always bound with their numeric value,
        // including 0.
        stmt.bindLong(18, value.getSize());
        if (value.getPath() == null) {
          stmt.bindNull(19);
        } else {
          stmt.bindString(19, value.getPath());
        }
        stmt.bindLong(20, value.getHash());
        stmt.bindLong(21, value.getMediaId());
        stmt.bindLong(22, value.getLastModified());
        stmt.bindLong(23, value.getRecordId());
        final String _tmp_5;
        // Both Uri fields use uri2string, and loadContact reverses it with string2Uri; a null
        // result is stored as NULL.
        _tmp_5 = __converters.uri2string(value.getFileUri());
        if (_tmp_5 == null) {
          stmt.bindNull(24);
        } else {
          stmt.bindString(24, _tmp_5);
        }
        final String _tmp_6;
        _tmp_6 = __converters.uri2string(value.getMediaUri());
        if (_tmp_6 == null) {
          stmt.bindNull(25);
        } else {
          stmt.bindString(25, _tmp_6);
        }
        final int _tmp_7;
        // The boolean is stored as 1 or 0; loadContact treats any nonzero value as true.
        _tmp_7 = value.isTemporary() ? 1 : 0;
        stmt.bindLong(26, _tmp_7);
        stmt.bindLong(27, value.getOrigin());
        stmt.bindLong(28, value.getStatus());
        stmt.bindLong(29, value.getTransferSize());
      }
    };
    this.__deletionAdapterOfContactInfo = new EntityDeletionOrUpdateAdapter<ContactInfo>(__db) {
      @Override
      public String createQuery() {
        // Only the first placeholder is used, and bind fills it with the entity's contact id; a
        // row that matches nothing simply changes 0 rows.
        return "DELETE FROM `contact` WHERE `contact_id` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, ContactInfo value) {
        stmt.bindLong(1, value.getContactId());
      }
    };
  }

  @Override
  public long insert(final ContactInfo info) {
    // Room raises an error here if the call comes from inside a suspending transaction, where a
    // blocking transaction on this thread is not allowed.
    __db.assertNotSuspendingTransaction();
    __db.beginTransaction();
    try {
      // Returns the row id of the new row. If the insert throws, setTransactionSuccessful is
      // skipped and the finally block rolls the transaction back.
      final long _result = __insertionAdapterOfContactInfo.insertAndReturnId(info);
      __db.setTransactionSuccessful();
      return _result;
    } finally {
      // Commits only if setTransactionSuccessful ran, so a failed insert leaves the table
      // unchanged.
      __db.endTransaction();
    }
  }

  @Override
  public int delete(final ContactInfo... info) {
    __db.assertNotSuspendingTransaction();
    int _total = 0;
    __db.beginTransaction();
    try {
      // Runs the DELETE once per entity and adds up the rows each run changed; for example, three
      // entities of which two exist give 2, and an empty argument list gives 0. All deletions
      // share one transaction, so an exception undoes the earlier ones as well.
      _total +=__deletionAdapterOfContactInfo.handleMultiple(info);
      __db.setTransactionSuccessful();
      return _total;
    } finally {
      __db.endTransaction();
    }
  }

  @Override
  public List<ContactInfo> loadContact() {
    // The filter keeps only rows whose status is -5, and the newest last_modified comes first; the
    // query has no arguments, hence the 0 passed to acquire.
    final String _sql = "SELECT * from contact where status = -5 order by last_modified desc";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    __db.assertNotSuspendingTransaction();
    // The cursor is not copied into memory and no cancellation signal is given, so it must stay
    // open until all rows are read and is closed in the finally block.
    final Cursor _cursor = DBUtil.query(__db, _statement, false, null);
    try {
      // Each index is looked up once by column name before the loop; if a column is missing from
      // the result the lookup throws at once instead of reading the wrong column in every row.
      final int _cursorIndexOfContactId = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_id");
      final int _cursorIndexOfAddresses = CursorUtil.getColumnIndexOrThrow(_cursor, "addresses");
      final int _cursorIndexOfPhoneNumbers = CursorUtil.getColumnIndexOrThrow(_cursor, "phoneNumbers");
      final int _cursorIndexOfEmails = CursorUtil.getColumnIndexOrThrow(_cursor, "emails");
      final int _cursorIndexOfEvent = CursorUtil.getColumnIndexOrThrow(_cursor, "event");
      final int _cursorIndexOfWebsites = CursorUtil.getColumnIndexOrThrow(_cursor, "websites");
      final int _cursorIndexOfPhotoUri = CursorUtil.getColumnIndexOrThrow(_cursor, "photoUri");
      final int _cursorIndexOfGivenName = CursorUtil.getColumnIndexOrThrow(_cursor, "givenName");
      final int _cursorIndexOfFamilyName = CursorUtil.getColumnIndexOrThrow(_cursor, "familyName");
      final int _cursorIndexOfCompanyName = CursorUtil.getColumnIndexOrThrow(_cursor, "companyName");
      final int _cursorIndexOfCompanyTitle = CursorUtil.getColumnIndexOrThrow(_cursor, "companyTitle");
      final int _cursorIndexOfNote = CursorUtil.getColumnIndexOrThrow(_cursor, "note");
      final int _cursorIndexOfRingtoneUri = CursorUtil.getColumnIndexOrThrow(_cursor, "ringtoneUri");
      final int _cursorIndexOfRingtoneName = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_audio_name");
      final int _cursorIndexOfRingtoneMimeType = CursorUtil.getColumnIndexOrThrow(_cursor, "contact_audio_type");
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
      // The list is sized to the row count up front; with no matching rows the loop never runs and
      // an empty list is returned.
      final List<ContactInfo> _result = new ArrayList<ContactInfo>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final ContactInfo _item;
        _item = new ContactInfo();
        final long _tmpContactId;
        _tmpContactId = _cursor.getLong(_cursorIndexOfContactId);
        _item.setContactId(_tmpContactId);
        final String _tmp;
        // Null columns are passed to the JSON readers as null, so each json4… method must accept
        // null input.
        if (_cursor.isNull(_cursorIndexOfAddresses)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getString(_cursorIndexOfAddresses);
        }
        _item.setAddresses(__converters.json4addressInContact(_tmp));
        final String _tmp_1;
        if (_cursor.isNull(_cursorIndexOfPhoneNumbers)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getString(_cursorIndexOfPhoneNumbers);
        }
        _item.setPhoneNumbers(__converters.json4phoneNumberInContact(_tmp_1));
        final String _tmp_2;
        if (_cursor.isNull(_cursorIndexOfEmails)) {
          _tmp_2 = null;
        } else {
          _tmp_2 = _cursor.getString(_cursorIndexOfEmails);
        }
        _item.setEmails(__converters.json4emailInContact(_tmp_2));
        final String _tmp_3;
        if (_cursor.isNull(_cursorIndexOfEvent)) {
          _tmp_3 = null;
        } else {
          _tmp_3 = _cursor.getString(_cursorIndexOfEvent);
        }
        _item.setEvent(__converters.json4eventInContact(_tmp_3));
        final String _tmp_4;
        if (_cursor.isNull(_cursorIndexOfWebsites)) {
          _tmp_4 = null;
        } else {
          _tmp_4 = _cursor.getString(_cursorIndexOfWebsites);
        }
        _item.setWebsites(__converters.json4websiteInContact(_tmp_4));
        final String _tmpPhotoUri;
        if (_cursor.isNull(_cursorIndexOfPhotoUri)) {
          _tmpPhotoUri = null;
        } else {
          _tmpPhotoUri = _cursor.getString(_cursorIndexOfPhotoUri);
        }
        _item.setPhotoUri(_tmpPhotoUri);
        final String _tmpGivenName;
        if (_cursor.isNull(_cursorIndexOfGivenName)) {
          _tmpGivenName = null;
        } else {
          _tmpGivenName = _cursor.getString(_cursorIndexOfGivenName);
        }
        _item.setGivenName(_tmpGivenName);
        final String _tmpFamilyName;
        if (_cursor.isNull(_cursorIndexOfFamilyName)) {
          _tmpFamilyName = null;
        } else {
          _tmpFamilyName = _cursor.getString(_cursorIndexOfFamilyName);
        }
        _item.setFamilyName(_tmpFamilyName);
        final String _tmpCompanyName;
        if (_cursor.isNull(_cursorIndexOfCompanyName)) {
          _tmpCompanyName = null;
        } else {
          _tmpCompanyName = _cursor.getString(_cursorIndexOfCompanyName);
        }
        _item.setCompanyName(_tmpCompanyName);
        final String _tmpCompanyTitle;
        if (_cursor.isNull(_cursorIndexOfCompanyTitle)) {
          _tmpCompanyTitle = null;
        } else {
          _tmpCompanyTitle = _cursor.getString(_cursorIndexOfCompanyTitle);
        }
        _item.setCompanyTitle(_tmpCompanyTitle);
        final String _tmpNote;
        if (_cursor.isNull(_cursorIndexOfNote)) {
          _tmpNote = null;
        } else {
          _tmpNote = _cursor.getString(_cursorIndexOfNote);
        }
        _item.setNote(_tmpNote);
        final String _tmpRingtoneUri;
        if (_cursor.isNull(_cursorIndexOfRingtoneUri)) {
          _tmpRingtoneUri = null;
        } else {
          _tmpRingtoneUri = _cursor.getString(_cursorIndexOfRingtoneUri);
        }
        _item.setRingtoneUri(_tmpRingtoneUri);
        final String _tmpRingtoneName;
        if (_cursor.isNull(_cursorIndexOfRingtoneName)) {
          _tmpRingtoneName = null;
        } else {
          _tmpRingtoneName = _cursor.getString(_cursorIndexOfRingtoneName);
        }
        _item.setRingtoneName(_tmpRingtoneName);
        final String _tmpRingtoneMimeType;
        if (_cursor.isNull(_cursorIndexOfRingtoneMimeType)) {
          _tmpRingtoneMimeType = null;
        } else {
          _tmpRingtoneMimeType = _cursor.getString(_cursorIndexOfRingtoneMimeType);
        }
        _item.setRingtoneMimeType(_tmpRingtoneMimeType);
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
        final String _tmp_5;
        if (_cursor.isNull(_cursorIndexOfFileUri)) {
          _tmp_5 = null;
        } else {
          _tmp_5 = _cursor.getString(_cursorIndexOfFileUri);
        }
        final Uri _tmpFileUri;
        // string2Uri receives null for a NULL column, mirroring uri2string on the write side.
        _tmpFileUri = __converters.string2Uri(_tmp_5);
        _item.setFileUri(_tmpFileUri);
        final String _tmp_6;
        if (_cursor.isNull(_cursorIndexOfMediaUri)) {
          _tmp_6 = null;
        } else {
          _tmp_6 = _cursor.getString(_cursorIndexOfMediaUri);
        }
        final Uri _tmpMediaUri;
        _tmpMediaUri = __converters.string2Uri(_tmp_6);
        _item.setMediaUri(_tmpMediaUri);
        final boolean _tmpIsTemporary;
        final int _tmp_7;
        _tmp_7 = _cursor.getInt(_cursorIndexOfIsTemporary);
        // Any nonzero value reads back as true; for example, a stored 1 gives true and a stored 0
        // gives false.
        _tmpIsTemporary = _tmp_7 != 0;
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
      // Closing the cursor and then releasing the statement back to Room's query pool happens even
      // if mapping a row throws, so neither is leaked.
      _cursor.close();
      _statement.release();
    }
  }

  // Returns an empty list: this class creates its own Converters, so the database needs to supply
  // no converter instances for it.
  public static List<Class<?>> getRequiredConverters() {
    return Collections.emptyList();
  }
}
