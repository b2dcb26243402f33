/*
 * Inserts, deletes and reads OakEvent rows in a Room SQLite database. The constructor prepares one
 * insertion adapter and one shared DELETE statement, and insert and truncate run them inside a
 * transaction. The two reads bind their argument into a pooled RoomSQLiteQuery and pass it to
 * query, which builds one OakEvent per row and releases the query. Start and end dates pass
 * through Converters as Long timestamps in both directions.
 */
package com.pribetec.scanner2018.Database.Dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.database.Cursor;

import com.pribetec.scanner2018.Database.Converters;
import com.pribetec.scanner2018.Entities.OakEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class EventDao_Impl implements EventDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapterOfOakEvent;

  private final SharedSQLiteStatement preparedStmtOfTruncate;

  public EventDao_Impl(RoomDatabase db) {
    this.db = db;
    // The column list in createQuery must stay in the same order as bind's indexes 1 to 12.
    // nullif(?, 0) stores NULL instead of a localId of 0, so an entity whose localId was never set
    // does not insert the literal 0.
    this.insertionAdapterOfOakEvent = new EntityInsertionAdapter<OakEvent>(db) {
      @Override
      public String createQuery() {
        // OR ABORT makes a constraint conflict, such as a duplicate key, throw and undo the
        // current statement.
        return "INSERT OR ABORT INTO `OakEvent`(`localId`,`id`,`hash`,`user_id`,`name`,`description`,"
            + "`start_date`,`end_date`,`background_url`,`background_name`,`logo_url`,`covid_check`) "
            + "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakEvent value) {
        stmt.bindLong(1, value.getLocalId());
        stmt.bindLong(2, value.getId());
        if (value.getHash() == null) {
          stmt.bindNull(3);
        } else {
          stmt.bindString(3, value.getHash());
        }
        stmt.bindLong(4, value.getUserId());
        if (value.getName() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(6);
        } else {
          stmt.bindString(6, value.getDescription());
        }
        // Dates are stored as Long timestamps from Converters. A null result, for example from a
        // null date, binds NULL.
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(7);
        } else {
          stmt.bindLong(7, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = Converters.dateToTimestamp(value.getEndDate());
        if (_tmp_1 == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp_1);
        }
        // Each nullable String column binds NULL explicitly, because bindString is not used for
        // null values here.
        if (value.getBackgroundUrl() == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindString(9, value.getBackgroundUrl());
        }
        if (value.getBackgroundName() == null) {
          stmt.bindNull(10);
        } else {
          stmt.bindString(10, value.getBackgroundName());
        }
        if (value.getLogoUrl() == null) {
          stmt.bindNull(11);
        } else {
          stmt.bindString(11, value.getLogoUrl());
        }
        if (value.getCovidCheck() == null) {
          stmt.bindNull(12);
        } else {
          stmt.bindString(12, value.getCovidCheck());
        }
      }
    };
    // The DELETE is compiled once and shared: truncate borrows it with acquire and hands it back
    // with release.
    this.preparedStmtOfTruncate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM OakEvent";
        return _query;
      }
    };
  }

  @Override
  public void insert(OakEvent... events) {
    // Every event of the call goes into one transaction. If, say, the second of three inserts
    // conflicts, setTransactionSuccessful is skipped, and endTransaction rolls back the first
    // insert as well.
    db.beginTransaction();
    try {
      insertionAdapterOfOakEvent.insert(events);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void truncate() {
    // The statement is acquired before the transaction and released in finally, so it goes back to
    // the pool even when the delete throws.
    final SupportSQLiteStatement _stmt = preparedStmtOfTruncate.acquire();
    db.beginTransaction();
    try {
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public List<OakEvent> getAllByUserId(int userId) {
    final String _sql = "SELECT * FROM OakEvent WHERE user_id = ?";
    // Takes a pooled query sized for one argument. query releases it after reading.
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, userId);
    return query(_statement);
  }

  @Override
  public OakEvent getById(int id) {
    final String _sql = "SELECT * FROM OakEvent WHERE id = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, id);
    final List<OakEvent> _result = query(_statement);
    // LIMIT 1 keeps the list to at most one row, so this returns that row, or null when no event
    // has the id.
    return _result.isEmpty() ? null : _result.get(0);
  }

  /**
   * Runs the bound statement and maps every row; the cursor is closed and the query released even
   * if mapping a row throws.
   */
  private List<OakEvent> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = db.query(_statement);
    try {
      // Columns are looked up by name once, before the loop. Looking up a missing column throws,
      // and the finally block still closes the cursor.
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfHash = _cursor.getColumnIndexOrThrow("hash");
      final int _cursorIndexOfUserId = _cursor.getColumnIndexOrThrow("user_id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
      final int _cursorIndexOfBackgroundUrl = _cursor.getColumnIndexOrThrow("background_url");
      final int _cursorIndexOfBackgroundName = _cursor.getColumnIndexOrThrow("background_name");
      final int _cursorIndexOfLogoUrl = _cursor.getColumnIndexOrThrow("logo_url");
      final int _cursorIndexOfCovidCheck = _cursor.getColumnIndexOrThrow("covid_check");
      // Sizing the list from getCount avoids growing it while rows are added.
      final List<OakEvent> _result = new ArrayList<OakEvent>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OakEvent _item;
        _item = new OakEvent();
        _item.setLocalId(_cursor.getInt(_cursorIndexOfLocalId));
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setHash(_cursor.getString(_cursorIndexOfHash));
        _item.setUserId(_cursor.getInt(_cursorIndexOfUserId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
        final Date _tmpStartDate;
        final Long _tmp;
        // isNull is checked first, so a NULL start_date reaches Converters.fromTimestamp as null
        // rather than as a number.
        if (_cursor.isNull(_cursorIndexOfStartDate)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfStartDate);
        }
        _tmpStartDate = Converters.fromTimestamp(_tmp);
        _item.setStartDate(_tmpStartDate);
        final Date _tmpEndDate;
        final Long _tmp_1;
        if (_cursor.isNull(_cursorIndexOfEndDate)) {
          _tmp_1 = null;
        } else {
          _tmp_1 = _cursor.getLong(_cursorIndexOfEndDate);
        }
        _tmpEndDate = Converters.fromTimestamp(_tmp_1);
        _item.setEndDate(_tmpEndDate);
        _item.setBackgroundUrl(_cursor.getString(_cursorIndexOfBackgroundUrl));
        _item.setBackgroundName(_cursor.getString(_cursorIndexOfBackgroundName));
        _item.setLogoUrl(_cursor.getString(_cursorIndexOfLogoUrl));
        _item.setCovidCheck(_cursor.getString(_cursorIndexOfCovidCheck));
        _result.add(_item);
      }
      return _result;
    } finally {
      // The cursor is closed before the query goes back to the pool with release.
      _cursor.close();
      _statement.release();
    }
  }
}
