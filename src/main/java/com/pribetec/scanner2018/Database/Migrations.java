/*
 * Defines the schema steps from version 1 to 7, each moving an existing file forward by one
 * version. Every step but the last adds columns to existing tables, and the last creates the
 * statistics table. AppDatabase registers all six steps, and each upgrade is then checked against
 * the full expected schema.
 */
package com.pribetec.scanner2018.Database;

import android.arch.persistence.db.SupportSQLiteDatabase;
import android.arch.persistence.room.migration.Migration;

public class Migrations {

    /**
     * An ALTER TABLE that fails here is not caught, so the exception escapes the migration and the
     * upgrade does not complete.
     */
    static final Migration _1_2 = new Migration(1, 2) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            database.execSQL("ALTER TABLE OakTicketTemplate  ADD COLUMN start_date INTEGER");
            database.execSQL("ALTER TABLE OakTicketTemplate  ADD COLUMN end_date INTEGER");
        }
    };

    static final Migration _2_3 = new Migration(2, 3) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            // From this step on, a failing statement is only printed and the migration carries on,
            // which leaves any missing column for the schema check that runs after the migrations.
            try {
                // A column declared DOUBLE gets REAL affinity in SQLite, the same affinity as the
                // REAL type used for last_updated_on in new files.
                database.execSQL("ALTER TABLE OakTicket  ADD COLUMN last_updated_on DOUBLE");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    static final Migration _3_4 = new Migration(3, 4) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                database.execSQL("ALTER TABLE OakTicket  ADD COLUMN cluster_ean TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    static final Migration _4_5 = new Migration(4, 5) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // SQLite only lets ADD COLUMN add a NOT NULL column if it has a non-null default;
                // DEFAULT 1 fills every existing user row with 1.
                database.execSQL("ALTER TABLE OakUser  ADD COLUMN `show_statistics_in_app` INTEGER NOT NULL DEFAULT 1");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };


    static final Migration _5_6 = new Migration(5, 6) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // Both statements share one try, so if the first throws, the second is skipped and
                // OakEvent gets no covid_check column.
                database.execSQL("ALTER TABLE OakTicket  ADD COLUMN has_covid_symptoms TEXT");
                database.execSQL("ALTER TABLE OakEvent  ADD COLUMN covid_check TEXT");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };

    static final Migration _6_7 = new Migration(6, 7) {
        @Override
        public void migrate(SupportSQLiteDatabase database) {
            try {
                // The table is created without IF NOT EXISTS, so if it already exists the
                // statement throws, and the catch below prints the error and moves on.
                database.execSQL("CREATE TABLE `OakTicketTemplateStatisticRow` (`localId` INTEGER NOT NULL, `event_id` INTEGER NOT NULL," +
                        "`ticket_template_id` INTEGER NOT NULL," +
                        "`used` INTEGER NOT NULL," +
                        "`open` INTEGER NOT NULL," +
                        "PRIMARY KEY(`localId`))");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
}
