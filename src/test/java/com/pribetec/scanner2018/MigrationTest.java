/*
 * Checks that the Room database opens files written at schema versions 1 to 6 as version 7 and
 * keeps their rows. writeOldDatabase closes and clears the app's database singleton through
 * reflection, then uses plain SQLite to write the tables with the columns each earlier version
 * had, plus a few rows. The test reopens each file through AppDatabase.getInstance, reads the rows
 * back and writes to parts of the schema added later. At the end it restarts the app on the
 * upgraded file and lets it log in and sync.
 */
package com.pribetec.scanner2018;

import android.database.sqlite.SQLiteDatabase;

import com.pribetec.scanner2018.Database.AppDatabase;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;
import com.pribetec.scanner2018.Entities.OakUser;

import org.junit.Test;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;

import static org.junit.Assert.assertEquals;

public class MigrationTest extends AppTestCase {
    /**
     * Leading columns shared by every table: an autoincrement local key and the server id.
     */
    private static final String KEY = "localId INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL, id INTEGER NOT NULL, ";

    /**
     * Adds the columns only from the version that introduced them: since(4, 5, cols) gives an
     * empty string, and since(5, 5, cols) gives ", cols".
     */
    private static String since(int version, int added, String columns) {
        return version >= added ? ", " + columns : "";
    }

    /** Closes the app's database and leaves the file that an earlier app version wrote at that schema version. */
    private static void writeOldDatabase(int version) throws Exception {
        // Reflection reaches the private singleton and clears it, so the next getInstance opens
        // the newly written file.
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
        // The current file is deleted first so that openOrCreateDatabase starts from an empty
        // file.
        app().deleteDatabase("ticketscanner.db");
        File file = app().getDatabasePath("ticketscanner.db");
        // Creates the database directory in case it does not exist yet.
        file.getParentFile().mkdirs();
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(file, null);
        old.execSQL("CREATE TABLE OakUser (" + KEY + "email TEXT, first_name TEXT, last_name TEXT, api_key TEXT, `server-time` INTEGER, "
                + "`time-difference` INTEGER" + since(version, 5, "show_statistics_in_app INTEGER NOT NULL") + ")");
        old.execSQL("CREATE TABLE OakEvent (" + KEY + "hash TEXT, user_id INTEGER NOT NULL, name TEXT, description TEXT, start_date INTEGER, "
                + "end_date INTEGER, background_url TEXT, background_name TEXT, logo_url TEXT" + since(version, 6, "covid_check TEXT") + ")");
        old.execSQL("CREATE TABLE OakTicketTemplate (" + KEY + "event_id INTEGER NOT NULL, name TEXT, description TEXT, price REAL NOT NULL, "
                + "max_purchase INTEGER NOT NULL" + since(version, 2, "start_date INTEGER, end_date INTEGER") + ")");
        old.execSQL("CREATE TABLE OakTicket (" + KEY + "event_id INTEGER NOT NULL, ticket_template_id INTEGER NOT NULL, first_name TEXT, "
                + "last_name TEXT, ean TEXT, entrance_time INTEGER, status TEXT" + since(version, 3, "last_updated_on REAL")
                + since(version, 4, "cluster_ean TEXT") + since(version, 6, "has_covid_symptoms TEXT") + ")");
        // From version 5 the statistics flag is NOT NULL and must be given a value; before that
        // the column does not exist.
        old.execSQL("INSERT INTO OakUser (id, email" + (version >= 5 ? ", show_statistics_in_app) VALUES (1, 'anna@example.com', 0)"
                : ") VALUES (1, 'anna@example.com')"));
        old.execSQL("INSERT INTO OakEvent (id, user_id, name) VALUES (101, 1, 'Zomerfestival')");
        old.execSQL("INSERT INTO OakTicketTemplate (id, event_id, name, price, max_purchase) VALUES (201, 101, 'Zaterdag', 35, 10)");
        // One used ticket with an entrance time, to read back, and one open ticket, to update
        // after the upgrade.
        old.execSQL("INSERT INTO OakTicket (id, event_id, ticket_template_id, ean, entrance_time, status) "
                + "VALUES (1001, 101, 201, '2000000010017', 1000, 'used'), (1003, 101, 201, '2000000010031', NULL, 'open')");
        // This is the user_version that Room compares with 7 to pick the migrations it runs.
        old.setVersion(version);
        old.close();
    }

    @Test
    public void opensEveryEarlierVersionAtSevenKeepingItsRows() throws Exception {
        // The database created by the test setup is already at 7.
        assertEquals(7, db().getOpenHelper().getReadableDatabase().getVersion());
        for (int version = 1; version <= 6; version++) {
            writeOldDatabase(version);
            AppDatabase database = AppDatabase.getInstance(app());
            OakUser user = query(() -> database.getUserDao().getFirst());
            assertEquals("anna@example.com", user.getEmail());
            // Users from files before version 5 come out with statistics shown; from version 5 the
            // stored 0 is kept.
            assertEquals(version < 5, user.showStatistics());
            assertEquals("Zomerfestival", query(() -> database.getEventDao().getById(101)).getName());
            assertEquals("Zaterdag", query(() -> database.getTicketTemplateDao().getByEventId(101)).get(0).getName());
            OakTicket ticket = query(() -> database.getTicketDao().getTicketByEan("2000000010017"));
            assertEquals("used", ticket.getStatus());
            assertEquals(1000, ticket.getEntranceTime().getTime());
            assertEquals(2, query(() -> database.getTicketDao().getByEventId(101)).size());
            query(() -> {
                // Writes to the statistics table, which none of the written files has, and to
                // has_covid_symptoms, which only version 6 has, so the migrated schema must
                // provide both.
                database.getTicketTemplateStatisticsDao().insert(Collections.singletonList(new OakTicketTemplateStatisticRow()));
                database.getTicketDao().update(1003, "used", null, 0, "2000000010031", "Eva", "Smit", "no");
                return null;
            });
            assertEquals("no", query(() -> database.getTicketDao().getTicketByEan("2000000010031")).getHasCovidSymptoms());
            assertEquals(7, database.getOpenHelper().getReadableDatabase().getVersion());
        }
        // the app starts on the upgraded file, logs in and sends the ticket scanned before the upgrade
        app().onCreate();
        logIn("anna@example.com", "secret1");
        // The sync fills event 101 up to 10 tickets, and ticket 1001, scanned before the upgrade,
        // reaches the server as used.
        waitFor(() -> query(() -> db().getTicketDao().getByEventId(101)).size() == 10);
        assertEquals("used", server.ticket(1001).get("status").getAsString());
        assertEquals(3, query(() -> db().getEventDao().getAllByUserId(1)).size());
    }
}
