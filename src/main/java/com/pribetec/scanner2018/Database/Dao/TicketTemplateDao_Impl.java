/*
 * Inserts, deletes and reads OakTicketTemplate rows in a Room SQLite database. insert and truncate
 * run their prepared statements inside a transaction. getByEventId and getByTemplateIds bind their
 * arguments into a pooled RoomSQLiteQuery and pass it to query, which builds one OakTicketTemplate
 * per row and releases the query. Start and end dates pass through Converters as Long timestamps
 * in both directions.
 */
package com.pribetec.scanner2018.Database.Dao;

import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.SharedSQLiteStatement;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.pribetec.scanner2018.Database.Converters;
import com.pribetec.scanner2018.Entities.OakTicketTemplate;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@SuppressWarnings("unchecked")
public class TicketTemplateDao_Impl implements TicketTemplateDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapterOfOakTicketTemplate;

  private final SharedSQLiteStatement preparedStmtOfTruncate;

  public TicketTemplateDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfOakTicketTemplate = new EntityInsertionAdapter<OakTicketTemplate>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) stores NULL instead of a localId of 0. The nine columns must stay in the
        // same order as the bind indexes below.
        return "INSERT OR ABORT INTO `OakTicketTemplate`(`localId`,`id`,`event_id`,`name`,`description`,"
            + "`price`,`max_purchase`,`start_date`,`end_date`) VALUES (nullif(?, 0),?,?,?,?,?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakTicketTemplate value) {
        stmt.bindLong(1, value.getLocalId());
        stmt.bindLong(2, value.getId());
        stmt.bindLong(3, value.getEventId());
        if (value.getName() == null) {
          stmt.bindNull(4);
        } else {
          stmt.bindString(4, value.getName());
        }
        if (value.getDescription() == null) {
          stmt.bindNull(5);
        } else {
          stmt.bindString(5, value.getDescription());
        }
        // Price binds as REAL and maxPurchase as an integer. Neither has a null branch on this
        // path.
        stmt.bindDouble(6, value.getPrice());
        stmt.bindLong(7, value.getMaxPurchase());
        // Both dates go through Converters. A null result binds NULL, as with the event dates.
        final Long _tmp;
        _tmp = Converters.dateToTimestamp(value.getStartDate());
        if (_tmp == null) {
          stmt.bindNull(8);
        } else {
          stmt.bindLong(8, _tmp);
        }
        final Long _tmp_1;
        _tmp_1 = Converters.dateToTimestamp(value.getEndDate());
        if (_tmp_1 == null) {
          stmt.bindNull(9);
        } else {
          stmt.bindLong(9, _tmp_1);
        }
      }
    };
    this.preparedStmtOfTruncate = new SharedSQLiteStatement(db) {
      @Override
      public String createQuery() {
        final String _query = "DELETE FROM OakTicketTemplate";
        return _query;
      }
    };
  }

  @Override
  public void insert(OakTicketTemplate... templates) {
    // One transaction per call: if any template fails to insert, endTransaction rolls back every
    // template of the call.
    db.beginTransaction();
    try {
      insertionAdapterOfOakTicketTemplate.insert(templates);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public void truncate() {
    // The statement is acquired before the transaction and released in finally, even if the delete
    // throws.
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
  public List<OakTicketTemplate> getByEventId(int eventId) {
    final String _sql = "SELECT * FROM OakTicketTemplate WHERE event_id = ?";
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, 1);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    return query(_statement);
  }

  @Override
  public List<OakTicketTemplate> getByTemplateIds(List<Integer> ids) {
    // Builds one placeholder per id. For ids [2, 8, 8] the SQL ends "IN (?,?,?)" with 3 arguments,
    // and a template with id 8 is still returned once, because IN only tests membership.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    _stringBuilder.append("SELECT * FROM OakTicketTemplate WHERE id IN (");
    final int _inputSize = ids.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(")");
    final String _sql = _stringBuilder.toString();
    // No fixed argument comes before the ids, so the argument count equals the list size and
    // binding starts at index 1.
    final int _argCount = 0 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    for (Integer _item : ids) {
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    return query(_statement);
  }

  /**
   * Runs the bound statement and maps every row; the cursor is closed and the query released even
   * if mapping a row throws.
   */
  private List<OakTicketTemplate> query(RoomSQLiteQuery _statement) {
    final Cursor _cursor = db.query(_statement);
    try {
      // Columns are looked up by name once, before the loop. A missing column throws, and the
      // finally block still closes the cursor.
      final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
      final int _cursorIndexOfId = _cursor.getColumnIndexOrThrow("id");
      final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
      final int _cursorIndexOfName = _cursor.getColumnIndexOrThrow("name");
      final int _cursorIndexOfDescription = _cursor.getColumnIndexOrThrow("description");
      final int _cursorIndexOfPrice = _cursor.getColumnIndexOrThrow("price");
      final int _cursorIndexOfMaxPurchase = _cursor.getColumnIndexOrThrow("max_purchase");
      final int _cursorIndexOfStartDate = _cursor.getColumnIndexOrThrow("start_date");
      final int _cursorIndexOfEndDate = _cursor.getColumnIndexOrThrow("end_date");
      final List<OakTicketTemplate> _result = new ArrayList<OakTicketTemplate>(_cursor.getCount());
      while(_cursor.moveToNext()) {
        final OakTicketTemplate _item;
        _item = new OakTicketTemplate();
        _item.setLocalId(_cursor.getInt(_cursorIndexOfLocalId));
        _item.setId(_cursor.getInt(_cursorIndexOfId));
        _item.setEventId(_cursor.getInt(_cursorIndexOfEventId));
        _item.setName(_cursor.getString(_cursorIndexOfName));
        _item.setDescription(_cursor.getString(_cursorIndexOfDescription));
        // Price is read back with getDouble, to match the REAL binding in the insert.
        _item.setPrice(_cursor.getDouble(_cursorIndexOfPrice));
        _item.setMaxPurchase(_cursor.getInt(_cursorIndexOfMaxPurchase));
        final Date _tmpStartDate;
        final Long _tmp;
        // isNull is checked first, so a NULL date reaches Converters.fromTimestamp as null.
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
