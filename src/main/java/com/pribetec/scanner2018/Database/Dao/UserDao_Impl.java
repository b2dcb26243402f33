/*
 * Stores and reads OakUser rows in an SQLite table through a Room database. The constructor builds
 * three reusable statements: insert, delete by localId and delete all rows. Each write method runs
 * its statement inside its own transaction. Nullable fields are bound as SQL NULL, the server time
 * passes through Converters to a Long timestamp and the statistics flag is stored as 1 or 0;
 * getFirst reverses these mappings when it reads a row back. The constructor must run before any
 * method, since every method uses the statements it prepares.
 */
package com.pribetec.scanner2018.Database.Dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pribetec.scanner2018.Database.Converters;
import com.pribetec.scanner2018.Entities.OakUser;

import java.util.Date;

@SuppressWarnings("unchecked")
public class UserDao_Impl implements UserDao {
  /**
   * Database that owns the connection, the transactions and the statement pools used by every
   * method.
   */
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapterOfOakUser;

  private final EntityDeletionOrUpdateAdapter deletionAdapterOfOakUser;

  private final SharedSQLiteStatement preparedStmtOfTruncate;

  public UserDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfOakUser = new EntityInsertionAdapter<OakUser>(db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a conflicting row, such as a duplicate key, fail the statement with an
        // exception instead of replacing the existing row. nullif turns a localId of 0 into NULL,
        // so an object whose local id was never set does not write 0 into that column.
        return "INSERT OR ABORT INTO `OakUser`(`localId`,`id`,`email`,`first_name`,`last_name`,`api_"
            + "key`,`server-time`,`time-difference`,`show_statistics_in_app`) VALUES (nullif(?, 0)"
            + ",?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakUser value) {
        // Positions 1 to 9 match the column list in createQuery; changing one without the other
        // shifts every value into the wrong column.
        stmt.bindLong(1, value.getLocalId());
        stmt.bindLong(2, value.getId());
        if (value.getEmail() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getEmail());
        }
        if (value.getFirstName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getFirstName());
        }
        if (value.getLastName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getLastName());
        }
        if (value.getApiKey() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getApiKey());
        }
        final Long _tmp;
        // Converters turns the Date into a Long; when that gives null, the column gets NULL rather
        // than a number.
        _tmp = Converters.dateToTimestamp(value.getServerTime());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        if (value.getServerTimeDifference() == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, value.getServerTimeDifference());
        }
        final int _tmp_1;
        // SQLite has no boolean type, so true is stored as 1 and false as 0.
        _tmp_1 = value.showStatistics() ? 1 : 0;
        stmt.bindLong(9, _tmp_1);
      }
    };
    this.deletionAdapterOfOakUser = new EntityDeletionOrUpdateAdapter<OakUser>(db) {
      @Override
      public String createQuery() {
        // Only localId identifies the row to delete; the other fields of the passed object play no
        // part.
        return "DELETE FROM `OakUser` WHERE `localId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakUser value) {
        stmt.bindLong(1, value.getLocalId());
      }
    };
    // Shared statement for truncate, compiled once and handed out through acquire and release.
    this.preparedStmtOfTruncate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM OakUser";
        return _query;
      }
    };
  }

  @Override
  public long insert(OakUser user) {
    // If the insert throws, setTransactionSuccessful is skipped and endTransaction in finally
    // rolls the insert back; on success the row id from insertAndReturnId is returned.
    db.beginTransaction();
    try {
      long _result = insertionAdapterOfOakUser.insertAndReturnId(user);
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void delete(OakUser user) {
    db.beginTransaction();
    try {
      // Deletes the row whose localId matches; when no row matches, the DELETE simply affects zero
      // rows.
      deletionAdapterOfOakUser.handle(user);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void truncate() {
    final SupportSQLiteStatement _stmt = preparedStmtOfTruncate.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      // The statement goes back to the shared pool only after the transaction ends, and this is
      // done in finally so it is released even when the delete fails.
      preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public OakUser getFirst() {
    // Despite the method name, the query sorts by localId descending, so it returns the user with
    // the highest localId: with rows 3 and 7 present, it returns row 7.
    final String _sql = "SELECT * FROM OakUser ORDER BY localId DESC LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      // Each index lookup throws if the result lacks that column, so a renamed column fails here
      // before any row is read.
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEmail = _cursor.getColumnIndexOrThrow("email");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("first_name");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("last_name");
      final int _cursorIndexOfApiKey = _cursor.getColumnIndexOrThrow("api_key");
      final int _cursorIndexOfServerTime = _cursor.getColumnIndexOrThrow("server-time");
      final int _cursorIndexOfServerTimeDifference = _cursor.getColumnIndexOrThrow("time-difference");
      final int _cursorIndexOfShowStatistics = _cursor.getColumnIndexOrThrow("show_statistics_in_app");
      final OakUser _result;
      // An empty table leaves the cursor with no first row, and the method returns null.
      if(_cursor.moveToFirst()) {
        _result = new OakUser();
        final int _tmpLocalId;
        _tmpLocalId = _cursor.getInt(_cursorIndexOfLocalId);
        _result.setLocalId(_tmpLocalId);
        final int _tmpId;
        _tmpId = _cursor.getInt(_cursorIndexOfId);
        _result.setId(_tmpId);
        final String _tmpEmail;
        _tmpEmail = _cursor.getString(_cursorIndexOfEmail);
        _result.setEmail(_tmpEmail);
        final String _tmpFirstName;
        _tmpFirstName = _cursor.getString(_cursorIndexOfFirstName);
        _result.setFirstName(_tmpFirstName);
        final String _tmpLastName;
        _tmpLastName = _cursor.getString(_cursorIndexOfLastName);
        _result.setLastName(_tmpLastName);
        final String _tmpApiKey;
        _tmpApiKey = _cursor.getString(_cursorIndexOfApiKey);
        _result.setApiKey(_tmpApiKey);
        final Date _tmpServerTime;
        final Long _tmp;
        // isNull is checked first because getLong on a NULL column gives 0, which would become a
        // real timestamp instead of null.
        if (_cursor.isNull(_cursorIndexOfServerTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfServerTime);
        }
        _tmpServerTime = Converters.fromTimestamp(_tmp);
        _result.setServerTime(_tmpServerTime);
        final Long _tmpServerTimeDifference;
        if (_cursor.isNull(_cursorIndexOfServerTimeDifference)) {
          _tmpServerTimeDifference = null;
        } else {
          _tmpServerTimeDifference = _cursor.getLong(_cursorIndexOfServerTimeDifference);
        }
        _result.setServerTimeDifference(_tmpServerTimeDifference);
        final boolean _tmpShowStatistics;
        final int _tmp_1;
        _tmp_1 = _cursor.getInt(_cursorIndexOfShowStatistics);
        // Any nonzero value reads as true, so both 1 and 2 give true and only 0 gives false.
        _tmpShowStatistics = _tmp_1 != 0;
        _result.setShowStatistics(_tmpShowStatistics);
      } else {
        _result = null;
      }
      return _result;
    } finally {
      // The cursor and the query object are freed in finally, so they are closed even if a column
      // lookup throws.
      _cursor.close();
      _statement.release();
    }
  }
}
