/*
 * Holds the app's single Room database over the file named by DB_NAME, with one abstract DAO
 * getter per table group that Room implements. Callers go through getInstance, which builds the
 * database on first use with migrations from version 1 up to 7 and then keeps returning that same
 * object.
 */
package com.pribetec.scanner2018.Database;

import android.arch.persistence.room.Room;
import android.arch.persistence.room.RoomDatabase;
import android.arch.persistence.room.TypeConverters;
import android.content.Context;

import com.pribetec.scanner2018.Database.Dao.EventDao;
import com.pribetec.scanner2018.Database.Dao.TicketDao;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateDao;
import com.pribetec.scanner2018.Database.Dao.TicketTemplateStatisticsDao;
import com.pribetec.scanner2018.Database.Dao.UserDao;

@TypeConverters({Converters.class})
public abstract class AppDatabase extends RoomDatabase {

    public abstract UserDao getUserDao();

    public abstract EventDao getEventDao();

    public abstract TicketDao getTicketDao();

    public abstract TicketTemplateDao getTicketTemplateDao();

    public abstract TicketTemplateStatisticsDao getTicketTemplateStatisticsDao();

    private static volatile AppDatabase instance;

    private static AppDatabase create(final Context context) {
        // Each added migration covers one version step, and Room chains them so a file at any
        // version from 1 to 6 can reach the current one; a new schema version needs its step added
        // here too.
        return Room.databaseBuilder(
                context,
                AppDatabase.class,
                DB_NAME)
                .addMigrations(Migrations._1_2)
                .addMigrations(Migrations._2_3)
                .addMigrations(Migrations._3_4)
                .addMigrations(Migrations._4_5)
                .addMigrations(Migrations._5_6)
                .addMigrations(Migrations._6_7)
                .build();
    }

    // The synchronized method and the volatile field make concurrent first calls build only one
    // database; the context passed on any later call is not used.
    public static synchronized AppDatabase getInstance(Context context) {
        if ( instance == null ) {
            instance = create(context);
        }
        return instance;
    }

    private static final String DB_NAME = "ticketscanner.db";
}
