/*
 * Stores, updates, deletes and reads OakTicket rows in a Room SQLite database. Writes use an
 * insertion adapter, an update adapter matched by localId, a shared UPDATE matched by server id
 * and a shared DELETE, each inside a transaction. Reads of rows bind into a pooled RoomSQLiteQuery
 * and go through query, which maps rows to OakTicket. The two count methods go through count,
 * whose LiveData is computed again whenever the OakTicket table changes. Queries that take a
 * template-id list build their IN clause at call time, with one placeholder per id.
 */
package com.pribetec.scanner2018.Database.Dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityDeletionOrUpdateAdapter;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.pribetec.scanner2018.Database.Converters;
import com.pribetec.scanner2018.Entities.OakTicket;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class TicketDao_Impl implements TicketDao {
  private final RoomDatabase db;

  /**
   * Used by both insert overloads. The varargs and the List forms reach the same INSERT.
   */
  private final EntityInsertionAdapter insertionAdapterOfOakTicket;

  /**
   * Used by update(OakTicket). It rewrites every column of the row whose localId matches.
   */
  private final EntityDeletionOrUpdateAdapter updateAdapterOfOakTicket;

  /**
   * The UPDATE behind update(int id, ...). It touches seven columns of the row with that server
   * id.
   */
  private final SharedSQLiteStatement preparedStmtOfUpdate;

  private final SharedSQLiteStatement preparedStmtOfTruncate;

  public TicketDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfOakTicket = new EntityInsertionAdapter<OakTicket>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL instead of a localId of 0. The column order must stay the same
        // as in bindOakTicket.
        return "INSERT OR ABORT INTO `OakTicket`(`localId`,`id`,`event_id`,`ticket_template_id`,`first_name`,"
            + "`last_name`,`ean`,`cluster_ean`,`entrance_time`,`has_covid_symptoms`,`last_updated_on`,`status`) "
            + "VALUES (nullif(?, 0),?,?,?,?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakTicket value) {
        bindOakTicket(stmt, value);
      }
    };
    this.updateAdapterOfOakTicket = new EntityDeletionOrUpdateAdapter<OakTicket>(db) {
      @Override
      public String createQuery() {
        // The SET list uses the same twelve columns, in the same order as the insert, so
        // bindOakTicket can fill arguments 1 to 12 of both statements. The WHERE localId becomes
        // argument 13.
        return "UPDATE OR ABORT `OakTicket` SET `localId` = ?,`id` = ?,`event_id` = ?,`ticket_template_id` = ?,"
            + "`first_name` = ?,`last_name` = ?,`ean` = ?,`cluster_ean` = ?,`entrance_time` = ?,"
            + "`has_covid_symptoms` = ?,`last_updated_on` = ?,`status` = ? WHERE `localId` = ?";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakTicket value) {
        bindOakTicket(stmt, value);
        // Argument 13 is the WHERE localId. A ticket whose localId matches no row changes nothing.
        stmt.bindLong(13, value.getLocalId());
      }
    };
    this.preparedStmtOfUpdate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        // localId, event_id, ticket_template_id and cluster_ean are not in the SET list and keep
        // their stored values. The server id comes last, as argument 8.
        final String _query = "UPDATE OakTicket SET status = ?, entrance_time = ?, last_updated_on = ?, ean = ?, "
            + "first_name = ?, last_name = ?, has_covid_symptoms = ? WHERE id = ?";
        return _query;
      }
    };
    this.preparedStmtOfTruncate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM OakTicket";
        return _query;
      }
    };
  }

  /**
   * Binds the twelve columns in table order, as both the insert and the update list them.
   */
  private static void bindOakTicket(SupportSQLiteStatement stmt, OakTicket value) {
    stmt.bindLong(1, value.getLocalId());
    stmt.bindLong(2, value.getId());
    stmt.bindLong(3, value.getEventId());
    stmt.bindLong(4, value.getTicketTemplateId());
    if (value.getFirstName() == null) {
      stmt.bindNull(5);
    } else {
      stmt.bindString(5, value.getFirstName());
    }
    if (value.getLastName() == null) {
      stmt.bindNull(6);
    } else {
      stmt.bindString(6, value.getLastName());
    }
    if (value.getEan() == null) {
      stmt.bindNull(7);
    } else {
      stmt.bindString(7, value.getEan());
    }
    if (value.getCluster_ean() == null) {
      stmt.bindNull(8);
    } else {
      stmt.bindString(8, value.getCluster_ean());
    }
    final Long _tmp;
    // The entrance time is stored as a Long timestamp from Converters. A null result binds NULL.
    _tmp = Converters.dateToTimestamp(value.getEntranceTime());
    if (_tmp == null) {
      stmt.bindNull(9);
    } else {
      stmt.bindLong(9, _tmp);
    }
    if (value.getHasCovidSymptoms() == null) {
      stmt.bindNull(10);
    } else {
      stmt.bindString(10, value.getHasCovidSymptoms());
    }
    // last_updated_on is stored as REAL. Because getTicketsToSync compares it with 0, a ticket
    // bound with 0 here counts as not yet sent.
    stmt.bindDouble(11, value.getLastUpdatedOn());
    if (value.getStatus() == null) {
      stmt.bindNull(12);
    } else {
      stmt.bindString(12, value.getStatus());
    }
  }

  @Override
  public void insert(OakTicket... tickets) {
    db.beginTransaction();
    try {
      // The whole call runs in one transaction, so one failing ticket undoes every insert from the
      // same call.
      insertionAdapterOfOakTicket.insert(tickets);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void insert(List<OakTicket> tickets) {
    db.beginTransaction();
    try {
      insertionAdapterOfOakTicket.insert(tickets);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void update(OakTicket ticket) {
    db.beginTransaction();
    try {
      // handle runs the localId-matched UPDATE for this one ticket. The number of rows changed is
      // not returned.
      updateAdapterOfOakTicket.handle(ticket);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public int update(int id, String status, Date entranceTime, double lastUpdatedOn, String ean, String firstName, String lastName, String hasCovidSymptoms) {
    final SupportSQLiteStatement _stmt = preparedStmtOfUpdate.acquire();
    db.beginTransaction();
    try {
      // Arguments 1 to 7 follow the order of the SET list, and the id is bound last, at 8, to fill
      // the WHERE clause.
      int _argIndex = 1;
      if (status == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, status);
      }
      _argIndex = 2;
      final Long _tmp;
      _tmp = Converters.dateToTimestamp(entranceTime);
      if (_tmp == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindLong(_argIndex, _tmp);
      }
      _argIndex = 3;
      _stmt.bindDouble(_argIndex, lastUpdatedOn);
      _argIndex = 4;
      if (ean == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, ean);
      }
      _argIndex = 5;
      if (firstName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, firstName);
      }
      _argIndex = 6;
      if (lastName == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, lastName);
      }
      _argIndex = 7;
      if (hasCovidSymptoms == null) {
        _stmt.bindNull(_argIndex);
      } else {
        _stmt.bindString(_argIndex, hasCovidSymptoms);
      }
      _argIndex = 8;
      _stmt.bindLong(_argIndex, id);
      // executeUpdateDelete returns the number of rows changed: 1 for a stored server id, 0 when
      // no ticket has it.
      final int _result = _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
      return _result;
    } finally {
      db.endTransaction();
      // Released in finally, after endTransaction, so the shared statement goes back to the pool
      // even when the update throws.
      preparedStmtOfUpdate.release(_stmt);
    }
  }

  @Override
  public void truncate() {
    final SupportSQLiteStatement _stmt = preparedStmtOfTruncate.acquire();
    db.beginTransaction();
    try {
      // Deletes every ticket of every event in one statement.
      _stmt.executeUpdateDelete();
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
      preparedStmtOfTruncate.release(_stmt);
    }
  }

  @Override
  public List<OakTicket> getByEventId(int eventId) {
    final String _sql = "SELECT * FROM OakTicket WHERE event_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    return query(_statement);
  }

  @Override
  public List<OakTicket> getAllEventIdByStatus(int eventId, String status) {
    final String _sql = "SELECT * FROM OakTicket WHERE event_id = ? AND status = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 2);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    _argIndex = 2;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    return query(_statement);
  }

  @Override
  public List<OakTicket> getTicketsToSync(int eventId) {
    // A scan sets last_updated_on to 0; a sync stamps it again.
    final String _sql = "SELECT * FROM OakTicket WHERE event_id = ? AND last_updated_on = 0";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    return query(_statement);
  }

  @Override
  public int getHighestIdByEventId(int eventId) {
    // COALESCE turns the NULL that MAX gives over no rows into 0. For example, ids 4, 9 and 7 give
    // 9, and an event with no tickets gives 0.
    final String _sql = "SELECT COALESCE(MAX(id), 0) FROM OakTicket WHERE event_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    final Cursor _cursor = db.query(_statement);
    try {
      final int _result;
      // The else branch also returns 0 should the cursor come back with no row.
      if(_cursor.moveToFirst()) {
        _result = _cursor.getInt(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public double getHighestUpdatedOn() {
    // The same COALESCE pattern, over every ticket of every event, read as a double because
    // last_updated_on is REAL.
    final String _sql = "SELECT COALESCE(MAX(last_updated_on), 0) FROM OakTicket";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 0);
    final Cursor _cursor = db.query(_statement);
    try {
      final double _result;
      if(_cursor.moveToFirst()) {
        _result = _cursor.getDouble(0);
      } else {
        _result = 0;
      }
      return _result;
    } finally {
      _cursor.close();
      _statement.release();
    }
  }

  @Override
  public OakTicket getTicketByEan(String ean) {
    // A null ean binds NULL. Since "ean = NULL" is never true in SQL, that call returns null.
    // LIMIT 1 returns the first of several tickets sharing one ean.
    final String _sql = "SELECT * FROM OakTicket WHERE ean = ? LIMIT 1";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    if (ean == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, ean);
    }
    final List<OakTicket> _result = query(_statement);
    return _result.isEmpty() ? null : _result.get(0);
  }

  @Override
  public List<OakTicket> getTicketByClusterEan(String clusterEan, int eventId, List<Integer> templateIds) {
    // Builds the IN clause for the actual list. For templateIds [3, 5] it ends "IN (?,?)" and
    // takes 2 + 2 = 4 arguments: clusterEan at 1, eventId at 2, and the ids at 3 and 4.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM OakTicket WHERE cluster_ean = ? AND event_id = ? AND ticket_template_id IN (");
    final int _inputSize = templateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    if (clusterEan == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, clusterEan);
    }
    _argIndex = 2;
    _statement.bindLong(_argIndex, eventId);
    _argIndex = 3;
    // Each id binds at the next index. A null element binds NULL, and a NULL in an IN list never
    // makes the test true.
    for (Integer _item : templateIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return query(_statement);
  }

  @Override
  public LiveData<Integer> getTicketCountByEventIdAndValidList(int eventId, List<Integer> templateIds) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM OakTicket WHERE event_id = ? AND ticket_template_id IN (");
    final int _inputSize = templateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // Here eventId is the only fixed argument, so three template ids give 1 + 3 = 4 arguments,
    // with ids at 2, 3 and 4.
    final int _argCount = 1 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    _argIndex = 2;
    for (Integer _item : templateIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return count(_statement);
  }

  @Override
  public LiveData<Integer> getTicketCountByEventIdAndValidListAndStatus(int eventId, List<Integer> templateIds, String status) {
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT COUNT(*) FROM OakTicket WHERE event_id = ? AND ticket_template_id IN (");
    final int _inputSize = templateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    // The status test comes after the IN list, so its placeholder takes the last index.
    _stringBuilder.append(") AND status = ?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    _argIndex = 2;
    for (Integer _item : templateIds) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The status index is set from the list size. With two template ids it is 2 + 2 = 4.
    _argIndex = 2 + _inputSize;
    if (status == null) {
      _statement.bindNull(_argIndex);
    } else {
      _statement.bindString(_argIndex, status);
    }
    return count(_statement);
  }

  /**
   * A LiveData of the single count the statement selects. It is computed again whenever OakTicket
   * changes; the statement is released when the LiveData is collected.
   */
  private LiveData<Integer> count(final RoomSQLiteQuery _statement) {
    return new ComputableLiveData<Integer>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected Integer compute() {
        // The observer is created and registered on the first compute only. Its onInvalidated
        // calls invalidate, which makes the LiveData run compute again with the same bound
        // statement. The tracker holds it weakly, so it stays registered only while this object
        // keeps it in _observer.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("OakTicket") {
            @Override
            public void onInvalidated(Set<String> tables) {
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // The same statement is run on every recompute, so it is not released here but only in
        // finalize.
        final Cursor _cursor = db.query(_statement);
        try {
          final Integer _result;
          // When the cursor has no row, or the count column is NULL, the result is null rather
          // than 0.
          if(_cursor.moveToFirst()) {
            final Integer _tmp;
            if (_cursor.isNull(0)) {
              _tmp = null;
            } else {
              _tmp = _cursor.getInt(0);
            }
            _result = _tmp;
          } else {
            _result = null;
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        _statement.release();
      }
    }.getLiveData();
  }

  /**
   * Runs the bound statement and maps every row; the cursor is closed and the query released even
   * if mapping a row throws. The list is an ArrayList.
   */
  private List<OakTicket> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = db.query(_statement);
    try {
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfTicketTemplateId = _cursor.getColumnIndexOrThrow("ticket_template_id");
      final int _cursorIndexOfFirstName = _cursor.getColumnIndexOrThrow("first_name");
      final int _cursorIndexOfLastName = _cursor.getColumnIndexOrThrow("last_name");
      final int _cursorIndexOfEan = _cursor.getColumnIndexOrThrow("ean");
      final int _cursorIndexOfClusterEan = _cursor.getColumnIndexOrThrow("cluster_ean");
      final int _cursorIndexOfEntranceTime = _cursor.getColumnIndexOrThrow("entrance_time");
      final int _cursorIndexOfHasCovidSymptoms = _cursor.getColumnIndexOrThrow("has_covid_symptoms");
      final int _cursorIndexOfLastUpdatedOn = _cursor.getColumnIndexOrThrow("last_updated_on");
      final int _cursorIndexOfStatus = _cursor.getColumnIndexOrThrow("status");
      // The list is sized from getCount, so adding rows does not grow it.
      final List<OakTicket> _result = new ArrayList<OakTicket>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OakTicket _item;
        _item = new OakTicket();
        _item.setLocalId(_cursor.getInt(_cursorIndexOfLocalId));
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setEventId(_cursor.getInt(_cursorIndexOfEventId));
        _item.setTicketTemplateId(_cursor.getInt(_cursorIndexOfTicketTemplateId));
        _item.setFirstName(_cursor.getString(_cursorIndexOfFirstName));
        _item.setLastName(_cursor.getString(_cursorIndexOfLastName));
        _item.setEan(_cursor.getString(_cursorIndexOfEan));
        _item.setCluster_ean(_cursor.getString(_cursorIndexOfClusterEan));
        final Date _tmpEntranceTime;
        final Long _tmp;
        // isNull is checked first, so a NULL entrance_time reaches Converters.fromTimestamp as
        // null.
        if (_cursor.isNull(_cursorIndexOfEntranceTime)) {
          _tmp = null;
        } else {
          _tmp = _cursor.getLong(_cursorIndexOfEntranceTime);
        }
        _tmpEntranceTime = Converters.fromTimestamp(_tmp);
        _item.setEntranceTime(_tmpEntranceTime);
        _item.setHasCovidSymptoms(_cursor.getString(_cursorIndexOfHasCovidSymptoms));
        // Read as a double to match the REAL binding used for writes, so a synced stamp and 0
        // compare as written.
        _item.setLastUpdatedOn(_cursor.getDouble(_cursorIndexOfLastUpdatedOn));
        _item.setStatus(_cursor.getString(_cursorIndexOfStatus));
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
