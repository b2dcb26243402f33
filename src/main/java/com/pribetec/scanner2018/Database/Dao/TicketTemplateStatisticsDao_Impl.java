/*
 * Keeps the statistic rows behind TicketTemplateStatisticsDao: one call writes a batch of rows
 * inside a single transaction, and the other builds a live query over the same table. Inserts go
 * through an EntityInsertionAdapter that binds each row's fields in column order. The query builds
 * its SQL at call time with one placeholder per template id, binds the event id, the ids and the
 * limit, and wraps the statement in a ComputableLiveData. On its first compute that object
 * registers a table observer, so a later insert into OakTicketTemplateStatisticRow makes it run
 * the same statement again and publish a new list.
 */
package com.pribetec.scanner2018.Database.Dao;

import android.arch.lifecycle.ComputableLiveData;
import android.arch.lifecycle.LiveData;
import android.arch.persistence.db.SupportSQLiteStatement;
import android.arch.persistence.room.EntityInsertionAdapter;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomSQLiteQuery;
import android.arch.persistence.room.util.StringUtil;
import android.database.Cursor;

import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

@SuppressWarnings("unchecked")
public class TicketTemplateStatisticsDao_Impl implements TicketTemplateStatisticsDao {
  private final RoomDatabase db;

  private final EntityInsertionAdapter insertionAdapterOfOakTicketTemplateStatisticRow;

  public TicketTemplateStatisticsDao_Impl(RoomDatabase db) {
    this.db = db;
    this.insertionAdapterOfOakTicketTemplateStatisticRow = new EntityInsertionAdapter<OakTicketTemplateStatisticRow>(db) {
      @Override
      public String createQuery() {
        // nullif(?, 0) binds a localId of 0 as NULL, so a row not yet stored never carries 0 as
        // its key; OR ABORT makes a conflicting row fail the statement with an exception.
        return "INSERT OR ABORT INTO `OakTicketTemplateStatisticRow`(`localId`,`event_id`,`ticket_template_id`,"
            + "`used`,`open`) VALUES (nullif(?, 0),?,?,?,?)";
      }

      @Override
      public void bind(SupportSQLiteStatement stmt, OakTicketTemplateStatisticRow value) {
        // The bind indexes 1 to 5 must follow the column order of the INSERT above; a change to
        // either needs the same change to the other.
        stmt.bindLong(1, value.getLocalId());
        stmt.bindLong(2, value.getEventId());
        stmt.bindLong(3, value.getTicketTemplateId());
        stmt.bindLong(4, value.getUsed());
        stmt.bindLong(5, value.getOpen());
      }
    };
  }

  @Override
  public void insert(List<OakTicketTemplateStatisticRow> rows) {
    // If any row fails, the exception skips setTransactionSuccessful and endTransaction rolls back
    // the whole batch, so either every row of the list is stored or none is.
    db.beginTransaction();
    try {
      insertionAdapterOfOakTicketTemplateStatisticRow.insert(rows);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
  }

  @Override
  public LiveData<List<OakTicketTemplateStatisticRow>> getByEventIdAndTemplateIds(int eventId, List<Integer> templateIds, int count) {
    // Every sync appends a row per template, so the newest rows are the current ones.
    StringBuilder _stringBuilder = StringUtil.newStringBuilder();
    // Example: templateIds [3, 7] and count 5 give "... IN (?,?) ORDER BY localId DESC LIMIT ?"
    // with four arguments: event id at 1, the ids at 2 and 3, and 5 at 4.
    _stringBuilder.append("SELECT * FROM OakTicketTemplateStatisticRow WHERE event_id = ? AND ticket_template_id IN (");
    final int _inputSize = templateIds.size();
    StringUtil.appendPlaceholders(_stringBuilder, _inputSize);
    _stringBuilder.append(") ORDER BY localId DESC LIMIT ?");
    final String _sql = _stringBuilder.toString();
    final int _argCount = 2 + _inputSize;
    final RoomSQLiteQuery _statement = RoomSQLiteQuery.acquire(_sql, _argCount);
    int _argIndex = 1;
    _statement.bindLong(_argIndex, eventId);
    _argIndex = 2;
    for (Integer _item : templateIds) {
      // A null element binds SQL NULL, which never matches in an IN list, so it selects no rows.
      if (_item == null) {
        _statement.bindNull(_argIndex);
      } else {
        _statement.bindLong(_argIndex, _item);
      }
      _argIndex ++;
    }
    // The limit always goes in the last slot, 2 + size, which is where the loop above stopped.
    _argIndex = 2 + _inputSize;
    _statement.bindLong(_argIndex, count);
    return new ComputableLiveData<List<OakTicketTemplateStatisticRow>>() {
      private InvalidationTracker.Observer _observer;

      @Override
      protected List<OakTicketTemplateStatisticRow> compute() {
        // The observer is created on the first compute only and kept in this field. The tracker
        // holds it weakly, so the observer lives as long as this ComputableLiveData does.
        if (_observer == null) {
          _observer = new InvalidationTracker.Observer("OakTicketTemplateStatisticRow") {
            @Override
            public void onInvalidated(Set<String> tables) {
              // Any change to the table marks the data stale and runs compute again, which re-runs
              // the same bound statement.
              invalidate();
            }
          };
          db.getInvalidationTracker().addWeakObserver(_observer);
        }
        // Columns are found by name, so the order of SELECT * does not matter to the mapping
        // below.
        final Cursor _cursor = db.query(_statement);
        try {
          final int _cursorIndexOfLocalId = _cursor.getColumnIndexOrThrow("localId");
          final int _cursorIndexOfEventId = _cursor.getColumnIndexOrThrow("event_id");
          final int _cursorIndexOfTicketTemplateId = _cursor.getColumnIndexOrThrow("ticket_template_id");
          final int _cursorIndexOfUsed = _cursor.getColumnIndexOrThrow("used");
          final int _cursorIndexOfOpen = _cursor.getColumnIndexOrThrow("open");
          final List<OakTicketTemplateStatisticRow> _result = new ArrayList<OakTicketTemplateStatisticRow>(_cursor.getCount());
          while(_cursor.moveToNext()) {
            final OakTicketTemplateStatisticRow _item;
            _item = new OakTicketTemplateStatisticRow();
            _item.setLocalId(_cursor.getInt(_cursorIndexOfLocalId));
            _item.setEventId(_cursor.getInt(_cursorIndexOfEventId));
            _item.setTicketTemplateId(_cursor.getInt(_cursorIndexOfTicketTemplateId));
            _item.setUsed(_cursor.getInt(_cursorIndexOfUsed));
            _item.setOpen(_cursor.getInt(_cursorIndexOfOpen));
            _result.add(_item);
          }
          return _result;
        } finally {
          _cursor.close();
        }
      }

      @Override
      protected void finalize() {
        // The statement stays bound for every recompute, so it can go back to RoomSQLiteQuery's
        // pool only once this object is finalized.
        _statement.release();
      }
    }.getLiveData();
  }
}
