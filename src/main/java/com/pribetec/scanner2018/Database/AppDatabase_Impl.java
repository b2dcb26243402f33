/*
 * Implements the AppDatabase contract on Room's runtime by supplying the open helper that creates,
 * opens and checks the five tables, an invalidation tracker over those tables, a method that wipes
 * every row, and lazily built DAOs. When the file is opened, RoomOpenHelper calls createAllTables
 * for a new file, or runs the registered migrations and then validateMigration for an older one.
 * onOpen then stores the handle and starts invalidation tracking. The DAO getters share the
 * instance's lock, so each DAO is built once and shared by all threads.
 */
package com.pribetec.scanner2018.Database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.db.SupportSQLiteOpenHelper;
import android.arch.persistence.room.DatabaseConfiguration;
import android.arch.persistence.room.InvalidationTracker;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.RoomOpenHelper;
import android.arch.persistence.room.util.TableInfo;

import com.pribetec.scanner2018.Database.Dao.EventDao;
import com.pribetec.scanner2018.Database.Dao.EventDao_Impl;
import com.pribetec.scanner2018.Database.Dao.TicketDao;
import com.pribetec.scanner2018.Database.Dao.TicketDao_Impl;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateDao;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateDao_Impl;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateStatisticsDao;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateStatisticsDao_Impl;
import com.pribetec.scanner2018.Database.Dao.UserDao;
import com.pribetec.scanner2018.Database.Dao.UserDao_Impl;

import java.util.HashMap;
import java.util.HashSet;

public class AppDatabase_Impl extends AppDatabase {
  /**
   * Each DAO field starts null and is filled on the first call to its getter; volatile lets the
   * unlocked null check in the getter see a DAO that another thread published under the lock.
   */
  private volatile UserDao _userDao;

  private volatile EventDao _eventDao;

  private volatile TicketDao _ticketDao;

  private volatile TicketTemplateDao _ticketTemplateDao;

  private volatile TicketTemplateStatisticsDao _ticketTemplateStatisticsDao;

  /**
   * Room calls this when the database is first needed; it wraps the schema logic below in a
   * RoomOpenHelper and hands it to the configured SQLite helper factory.
   */
  @Override
  protected SupportSQLiteOpenHelper createOpenHelper(DatabaseConfiguration configuration) {
    // The 7 is the schema version: a file stored at a lower version is upgraded through the
    // migrations registered in AppDatabase, and the two strings after the delegate are compared
    // with the hash kept in room_master_table when the file is opened.
    final SupportSQLiteOpenHelper.Callback _openCallback = new RoomOpenHelper(configuration, new RoomOpenHelper.Delegate(7) {
      @Override
      public void createAllTables(SupportSQLiteDatabase _db) {
        // Column order and types here must stay in step with the migrations, because an upgraded
        // file is checked against the same column set in validateMigration.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OakUser` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `email` TEXT, `first_name` TEXT, `last_name` TEXT, `api_key` TEXT, `server-time` INTEGER, `time-difference` INTEGER, `show_statistics_in_app` INTEGER NOT NULL)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OakEvent` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `hash` TEXT, `user_id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `start_date` INTEGER, `end_date` INTEGER, `background_url` TEXT, `background_name` TEXT, `logo_url` TEXT, `covid_check` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OakTicketTemplate` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `event_id` INTEGER NOT NULL, `name` TEXT, `description` TEXT, `price` REAL NOT NULL, `max_purchase` INTEGER NOT NULL, `start_date` INTEGER, `end_date` INTEGER)");
        // last_updated_on is REAL and holds a floating-point value, while entrance_time is INTEGER
        // like the other time columns.
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OakTicket` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `id` INTEGER NOT NULL, `event_id` INTEGER NOT NULL, `ticket_template_id` INTEGER NOT NULL, `first_name` TEXT, `last_name` TEXT, `ean` TEXT, `cluster_ean` TEXT, `entrance_time` INTEGER, `has_covid_symptoms` TEXT, `last_updated_on` REAL, `status` TEXT)");
        _db.execSQL("CREATE TABLE IF NOT EXISTS `OakTicketTemplateStatisticRow` (`localId` INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, `event_id` INTEGER NOT NULL, `ticket_template_id` INTEGER NOT NULL, `used` INTEGER NOT NULL, `open` INTEGER NOT NULL)");
        // room_master_table holds one row, with id 42, carrying the schema hash that
        // RoomOpenHelper checks on each later open; INSERT OR REPLACE keeps it at a single row.
        _db.execSQL("CREATE TABLE IF NOT EXISTS room_master_table (id INTEGER PRIMARY KEY,identity_hash TEXT)");
        _db.execSQL("INSERT OR REPLACE INTO room_master_table (id,identity_hash) VALUES(42, \"db8ab0d0b4d282f08d2e1c0d0c708a50\")");
      }

      // Drops only the five entity tables; room_master_table is left in place.
      @Override
      public void dropAllTables(SupportSQLiteDatabase _db) {
        _db.execSQL("DROP TABLE IF EXISTS `OakUser`");
        _db.execSQL("DROP TABLE IF EXISTS `OakEvent`");
        _db.execSQL("DROP TABLE IF EXISTS `OakTicketTemplate`");
        _db.execSQL("DROP TABLE IF EXISTS `OakTicket`");
        _db.execSQL("DROP TABLE IF EXISTS `OakTicketTemplateStatisticRow`");
      }

      // Runs once, after createAllTables, on a brand-new file, and forwards the event to every
      // callback registered on the builder; with none registered, mCallbacks can be null, hence
      // the check.
      @Override
      protected void onCreate(SupportSQLiteDatabase _db) {
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onCreate(_db);
          }
        }
      }

      // mDatabase must be set before the invalidation tracker is initialised, since the tracker
      // works through the open database; user callbacks come last so they see a fully working
      // database.
      @Override
      public void onOpen(SupportSQLiteDatabase _db) {
        mDatabase = _db;
        internalInitInvalidationTracker(_db);
        if (mCallbacks != null) {
          for (int _i = 0, _size = mCallbacks.size(); _i < _size; _i++) {
            mCallbacks.get(_i).onOpen(_db);
          }
        }
      }

      // Runs after migrations on an upgraded file and compares each table as it exists on disk
      // with the expected shape; any difference throws, so the database fails to open instead of
      // running with a wrong schema.
      @Override
      protected void validateMigration(SupportSQLiteDatabase _db) {
        final HashMap<String, TableInfo.Column> _columnsOakUser = new HashMap<String, TableInfo.Column>(9);
        // TableInfo.Column takes name, type, not-null flag and primary-key position: localId is
        // the first and only key column (1), and every other column has 0 because it is not part
        // of the key.
        _columnsOakUser.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1));
        _columnsOakUser.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsOakUser.put("email", new TableInfo.Column("email", "TEXT", false, 0));
        _columnsOakUser.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0));
        _columnsOakUser.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
        _columnsOakUser.put("api_key", new TableInfo.Column("api_key", "TEXT", false, 0));
        _columnsOakUser.put("server-time", new TableInfo.Column("server-time", "INTEGER", false, 0));
        _columnsOakUser.put("time-difference", new TableInfo.Column("time-difference", "INTEGER", false, 0));
        _columnsOakUser.put("show_statistics_in_app", new TableInfo.Column("show_statistics_in_app", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOakUser = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOakUser = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOakUser = new TableInfo("OakUser", _columnsOakUser, _foreignKeysOakUser, _indicesOakUser);
        // TableInfo.read loads the live columns, foreign keys and indices of the named table, and
        // equals compares them with the expected set built above; no table has foreign keys or
        // indices, so both expected sets stay empty.
        final TableInfo _existingOakUser = TableInfo.read(_db, "OakUser");
        if (! _infoOakUser.equals(_existingOakUser)) {
          throw new IllegalStateException("Migration didn't properly handle OakUser(com.pribetec.scanner2018.Entities.OakUser).\n"
                  + " Expected:\n" + _infoOakUser + "\n"
                  + " Found:\n" + _existingOakUser);
        }
        // OakEvent expects 12 columns; covid_check must already exist, which the 5 to 6 migration
        // provides.
        final HashMap<String, TableInfo.Column> _columnsOakEvent = new HashMap<String, TableInfo.Column>(12);
        _columnsOakEvent.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1));
        _columnsOakEvent.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsOakEvent.put("hash", new TableInfo.Column("hash", "TEXT", false, 0));
        _columnsOakEvent.put("user_id", new TableInfo.Column("user_id", "INTEGER", true, 0));
        _columnsOakEvent.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsOakEvent.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsOakEvent.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0));
        _columnsOakEvent.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
        _columnsOakEvent.put("background_url", new TableInfo.Column("background_url", "TEXT", false, 0));
        _columnsOakEvent.put("background_name", new TableInfo.Column("background_name", "TEXT", false, 0));
        _columnsOakEvent.put("logo_url", new TableInfo.Column("logo_url", "TEXT", false, 0));
        _columnsOakEvent.put("covid_check", new TableInfo.Column("covid_check", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOakEvent = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOakEvent = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOakEvent = new TableInfo("OakEvent", _columnsOakEvent, _foreignKeysOakEvent, _indicesOakEvent);
        final TableInfo _existingOakEvent = TableInfo.read(_db, "OakEvent");
        if (! _infoOakEvent.equals(_existingOakEvent)) {
          throw new IllegalStateException("Migration didn't properly handle OakEvent(com.pribetec.scanner2018.Entities.OakEvent).\n"
                  + " Expected:\n" + _infoOakEvent + "\n"
                  + " Found:\n" + _existingOakEvent);
        }
        // The start_date and end_date columns of OakTicketTemplate come from the 1 to 2 migration
        // on older files.
        final HashMap<String, TableInfo.Column> _columnsOakTicketTemplate = new HashMap<String, TableInfo.Column>(9);
        _columnsOakTicketTemplate.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1));
        _columnsOakTicketTemplate.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsOakTicketTemplate.put("event_id", new TableInfo.Column("event_id", "INTEGER", true, 0));
        _columnsOakTicketTemplate.put("name", new TableInfo.Column("name", "TEXT", false, 0));
        _columnsOakTicketTemplate.put("description", new TableInfo.Column("description", "TEXT", false, 0));
        _columnsOakTicketTemplate.put("price", new TableInfo.Column("price", "REAL", true, 0));
        _columnsOakTicketTemplate.put("max_purchase", new TableInfo.Column("max_purchase", "INTEGER", true, 0));
        _columnsOakTicketTemplate.put("start_date", new TableInfo.Column("start_date", "INTEGER", false, 0));
        _columnsOakTicketTemplate.put("end_date", new TableInfo.Column("end_date", "INTEGER", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOakTicketTemplate = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOakTicketTemplate = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOakTicketTemplate = new TableInfo("OakTicketTemplate", _columnsOakTicketTemplate, _foreignKeysOakTicketTemplate, _indicesOakTicketTemplate);
        final TableInfo _existingOakTicketTemplate = TableInfo.read(_db, "OakTicketTemplate");
        if (! _infoOakTicketTemplate.equals(_existingOakTicketTemplate)) {
          throw new IllegalStateException("Migration didn't properly handle OakTicketTemplate(com.pribetec.scanner2018.Entities.OakTicketTemplate).\n"
                  + " Expected:\n" + _infoOakTicketTemplate + "\n"
                  + " Found:\n" + _existingOakTicketTemplate);
        }
        // Besides the base columns, OakTicket must hold cluster_ean, last_updated_on and
        // has_covid_symptoms, each added by one of the migrations.
        final HashMap<String, TableInfo.Column> _columnsOakTicket = new HashMap<String, TableInfo.Column>(12);
        _columnsOakTicket.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1));
        _columnsOakTicket.put("id", new TableInfo.Column("id", "INTEGER", true, 0));
        _columnsOakTicket.put("event_id", new TableInfo.Column("event_id", "INTEGER", true, 0));
        _columnsOakTicket.put("ticket_template_id", new TableInfo.Column("ticket_template_id", "INTEGER", true, 0));
        _columnsOakTicket.put("first_name", new TableInfo.Column("first_name", "TEXT", false, 0));
        _columnsOakTicket.put("last_name", new TableInfo.Column("last_name", "TEXT", false, 0));
        _columnsOakTicket.put("ean", new TableInfo.Column("ean", "TEXT", false, 0));
        _columnsOakTicket.put("cluster_ean", new TableInfo.Column("cluster_ean", "TEXT", false, 0));
        _columnsOakTicket.put("entrance_time", new TableInfo.Column("entrance_time", "INTEGER", false, 0));
        _columnsOakTicket.put("has_covid_symptoms", new TableInfo.Column("has_covid_symptoms", "TEXT", false, 0));
        _columnsOakTicket.put("last_updated_on", new TableInfo.Column("last_updated_on", "REAL", false, 0));
        _columnsOakTicket.put("status", new TableInfo.Column("status", "TEXT", false, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOakTicket = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOakTicket = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOakTicket = new TableInfo("OakTicket", _columnsOakTicket, _foreignKeysOakTicket, _indicesOakTicket);
        final TableInfo _existingOakTicket = TableInfo.read(_db, "OakTicket");
        if (! _infoOakTicket.equals(_existingOakTicket)) {
          throw new IllegalStateException("Migration didn't properly handle OakTicket(com.pribetec.scanner2018.Entities.OakTicket).\n"
                  + " Expected:\n" + _infoOakTicket + "\n"
                  + " Found:\n" + _existingOakTicket);
        }
        // This table only appears in files upgraded through the 6 to 7 migration, which creates it
        // from scratch, so a file missing it fails here.
        final HashMap<String, TableInfo.Column> _columnsOakTicketTemplateStatisticRow = new HashMap<String, TableInfo.Column>(5);
        _columnsOakTicketTemplateStatisticRow.put("localId", new TableInfo.Column("localId", "INTEGER", true, 1));
        _columnsOakTicketTemplateStatisticRow.put("event_id", new TableInfo.Column("event_id", "INTEGER", true, 0));
        _columnsOakTicketTemplateStatisticRow.put("ticket_template_id", new TableInfo.Column("ticket_template_id", "INTEGER", true, 0));
        _columnsOakTicketTemplateStatisticRow.put("used", new TableInfo.Column("used", "INTEGER", true, 0));
        _columnsOakTicketTemplateStatisticRow.put("open", new TableInfo.Column("open", "INTEGER", true, 0));
        final HashSet<TableInfo.ForeignKey> _foreignKeysOakTicketTemplateStatisticRow = new HashSet<TableInfo.ForeignKey>(0);
        final HashSet<TableInfo.Index> _indicesOakTicketTemplateStatisticRow = new HashSet<TableInfo.Index>(0);
        final TableInfo _infoOakTicketTemplateStatisticRow = new TableInfo("OakTicketTemplateStatisticRow", _columnsOakTicketTemplateStatisticRow, _foreignKeysOakTicketTemplateStatisticRow, _indicesOakTicketTemplateStatisticRow);
        final TableInfo _existingOakTicketTemplateStatisticRow = TableInfo.read(_db, "OakTicketTemplateStatisticRow");
        if (! _infoOakTicketTemplateStatisticRow.equals(_existingOakTicketTemplateStatisticRow)) {
          throw new IllegalStateException("Migration didn't properly handle OakTicketTemplateStatisticRow(com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow).\n"
                  + " Expected:\n" + _infoOakTicketTemplateStatisticRow + "\n"
                  + " Found:\n" + _existingOakTicketTemplateStatisticRow);
        }
      }
    }, "db8ab0d0b4d282f08d2e1c0d0c708a50", "6b95ec3c59e450e9b7900776445640fa");
    // The helper uses the database name and context from Room's configuration; only the callback
    // is specific to this schema.
    final SupportSQLiteOpenHelper.Configuration _sqliteConfig = SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
        .name(configuration.name)
        .callback(_openCallback)
        .build();
    // The factory in the configuration decides which SQLite helper backs Room.
    final SupportSQLiteOpenHelper _helper = configuration.sqliteOpenHelperFactory.create(_sqliteConfig);
    return _helper;
  }

  @Override
  protected InvalidationTracker createInvalidationTracker() {
    // Listing all five tables lets observers of any of them be told when writes change that table.
    return new InvalidationTracker(this, "OakUser","OakEvent","OakTicketTemplate","OakTicket","OakTicketTemplateStatisticRow");
  }

  /**
   * Empties every table but keeps the schema, so the app can go on using the database afterwards.
   */
  @Override
  public void clearAllTables() {
    // Throws when called on the main thread unless the builder allowed main-thread queries,
    // because the deletes and VACUUM can block.
    super.assertNotMainThread();
    final SupportSQLiteDatabase _db = super.getOpenHelper().getWritableDatabase();
    // Deleting inside one transaction means that, if one DELETE fails, the rows deleted before it
    // come back on endTransaction.
    try {
      super.beginTransaction();
      _db.execSQL("DELETE FROM `OakUser`");
      _db.execSQL("DELETE FROM `OakEvent`");
      _db.execSQL("DELETE FROM `OakTicketTemplate`");
      _db.execSQL("DELETE FROM `OakTicket`");
      _db.execSQL("DELETE FROM `OakTicketTemplateStatisticRow`");
      super.setTransactionSuccessful();
    } finally {
      // The finally block still ends the transaction and compacts the file even when a DELETE
      // throws.
      super.endTransaction();
      // The FULL checkpoint copies the write-ahead log back into the main file, so VACUUM then
      // rebuilds a file that already holds every change; the returned cursor is closed at once
      // because only the side effect matters.
      _db.query("PRAGMA wal_checkpoint(FULL)").close();
      // SQLite does not allow VACUUM inside a transaction, so it is skipped when the caller has an
      // outer transaction still open.
      if (!_db.inTransaction()) {
        _db.execSQL("VACUUM");
      }
    }
  }

  /**
   * Double-checked locking: the fast path reads the volatile field without the lock, and only a
   * null result takes the instance lock and checks again. Two threads that both see null therefore
   * still create a single UserDao_Impl.
   */
  @Override
  public UserDao getUserDao() {
    if (_userDao != null) {
      return _userDao;
    } else {
      synchronized(this) {
        if(_userDao == null) {
          _userDao = new UserDao_Impl(this);
        }
        return _userDao;
      }
    }
  }

  @Override
  public EventDao getEventDao() {
    if (_eventDao != null) {
      return _eventDao;
    } else {
      synchronized(this) {
        if(_eventDao == null) {
          _eventDao = new EventDao_Impl(this);
        }
        return _eventDao;
      }
    }
  }

  @Override
  public TicketDao getTicketDao() {
    if (_ticketDao != null) {
      return _ticketDao;
    } else {
      synchronized(this) {
        if(_ticketDao == null) {
          _ticketDao = new TicketDao_Impl(this);
        }
        return _ticketDao;
      }
    }
  }

  @Override
  public TicketTemplateDao getTicketTemplateDao() {
    if (_ticketTemplateDao != null) {
      return _ticketTemplateDao;
    } else {
      synchronized(this) {
        if(_ticketTemplateDao == null) {
          _ticketTemplateDao = new TicketTemplateDao_Impl(this);
        }
        return _ticketTemplateDao;
      }
    }
  }

  @Override
  public TicketTemplateStatisticsDao getTicketTemplateStatisticsDao() {
    if (_ticketTemplateStatisticsDao != null) {
      return _ticketTemplateStatisticsDao;
    } else {
      synchronized(this) {
        if(_ticketTemplateStatisticsDao == null) {
          _ticketTemplateStatisticsDao = new TicketTemplateStatisticsDao_Impl(this);
        }
        return _ticketTemplateStatisticsDao;
      }
    }
  }
}
