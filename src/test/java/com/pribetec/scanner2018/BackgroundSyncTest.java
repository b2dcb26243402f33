/*
 * Runs ScanActivity's background sync loop against the stub server and checks what the loop sends
 * and what it takes in. scanIntent opens the scanner, and the tests poll the local ticket table,
 * the screen and the server's call count for the sync route with waitFor until a state is reached.
 * Two tests check that the loop makes no more calls after the activity is destroyed or after the
 * server has rejected the key three rounds in a row. The other test calls
 * OakService.synchronizeTicketByDate directly with its own IOakDataSync and records which callback
 * fires.
 */
package com.pribetec.scanner2018;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.app.AlertDialog;

import com.pribetec.scanner2018.Activities.ScanActivity;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakUser;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakApi.OakApiClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class BackgroundSyncTest extends AppTestCase {
    /**
     * Route whose request count on the stub server shows how many sync rounds have run.
     */
    private static final String SYNC = "ticket/sync-by-date";

    /** Logs in as anna and builds the intent with which the ticket selection opens the scanner for event 101. */
    private Intent scanIntent() throws Exception {
        logIn("anna@example.com", "secret1");
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        Intent intent = new Intent(app(), ScanActivity.class);
        intent.putIntegerArrayListExtra("validList", new ArrayList<>(Arrays.asList(201, 202)));
        intent.putExtra("event", query(() -> db().getEventDao().getById(101)));
        return intent;
    }

    /**
     * Gives null when no ticket with that EAN is stored, so waits can test for rows that a sync
     * has not inserted yet.
     */
    private static String localStatus(String ean) throws Exception {
        OakTicket ticket = query(() -> db().getTicketDao().getTicketByEan(ean));
        return ticket == null ? null : ticket.getStatus();
    }

    /**
     * Tickets of event 101 that the DAO still lists as unsent; an empty list means every local
     * scan has reached the server.
     */
    private static List<OakTicket> toSync() throws Exception {
        return query(() -> db().getTicketDao().getTicketsToSync(101));
    }

    /**
     * The target is fixed from the current count before waiting, so count is the number of new
     * calls; with 4 calls so far and count 2, the wait ends at 6 or more.
     */
    private void waitForSyncCalls(int count) throws Exception {
        int target = server.calls(SYNC) + count;
        waitFor(() -> server.calls(SYNC) >= target);
    }

    @Test
    public void sendsScansAndTakesInServerChangesUntilDestroyed() throws Exception {
        Intent intent = scanIntent();
        // 1010 was sold after the last full sync; 1005 is missing here
        db().getOpenHelper().getWritableDatabase().execSQL("DELETE FROM OakTicket WHERE id IN (1005, 1010)");
        // Marked used locally before the scanner opens, so the first round has something to send.
        markUsed("2000000010017");
        ActivityController<ScanActivity> controller = Robolectric.buildActivity(ScanActivity.class, intent).setup();
        ScanActivity scanner = controller.get();
        // The first round is over once nothing is left to send.
        waitFor(() -> toSync().isEmpty());
        // a scan here after the first sync, and two scans at another door
        markUsed("2000000010031");
        // Changes made on the server side only; a later round has to pull them into the local
        // table.
        server.markUsed(1005);
        server.markUsed(1004);
        // The whole condition is polled as one, so every part must hold at the same moment: both
        // remote scans stored as used, the removed ticket back as open, nothing left to send, the
        // sync timestamp past the threshold and equal to the highest stored last_updated_on, and
        // the used counter updated on screen.
        waitFor(() -> "used".equals(localStatus("2000000010048")) && "used".equals(localStatus("2000000010055"))
                && "open".equals(localStatus("2000000010109")) && toSync().isEmpty()
                && OakApiClient.lastSyncTimestamp > 1600000300.75
                && OakApiClient.lastSyncTimestamp == query(() -> db().getTicketDao().getHighestUpdatedOn())
                && "6".equals(text(scanner, R.id.ticketCountUsed)));
        // Both local scans, the one made before opening and the one made after the first round,
        // reached the server.
        assertEquals("used", server.ticket(1001).get("status").getAsString());
        assertEquals("used", server.ticket(1003).get("status").getAsString());
        assertEquals("4", text(scanner, R.id.ticketCountOpen));
        assertEquals("10", text(scanner, R.id.ticketCountTotal));

        // the loop sleeps after this sync; once destroyed it sends no more
        int calls = server.calls(SYNC);
        controller.pause().stop().destroy();
        // Gives a loop that had kept running 5.5 seconds of real time to make another call.
        Thread.sleep(5500);
        assertEquals(calls, server.calls(SYNC));
    }

    @Test
    public void syncReportsDoneOnceStoredAndStampedAndReportsServerErrors() throws Exception {
        logIn("anna@example.com", "secret1");
        server.markUsed(1004);
        // Array so the anonymous callback can write into it; it ends up holding the sync timestamp
        // on success or the Error on failure.
        Object[] outcome = {null};
        IOakDataSync caller = new IOakDataSync() { // as ScanActivity's sync loop passes itself
            public void onDataSyncDone() {
                // The timestamp is read inside the callback, so the test proves it is already set
                // when done is reported.
                outcome[0] = OakApiClient.lastSyncTimestamp;
            }

            public void onError(IOakDataSync.Error error) {
                outcome[0] = error;
            }
        };
        Callable<Object> sync = () -> { // from a thread of its own, as the sync loop runs
            new OakService(app(), caller).synchronizeTicketByDate(101, null);
            return null;
        };
        // The callback may fire after this returns, so the outcome is polled below.
        query(sync);
        waitFor(() -> outcome[0] != null);
        // The reported timestamp must match the last_updated_on of the ticket changed on the
        // server, within 0.001.
        assertEquals(server.ticket(1004).get("last_updated_on").getAsDouble(), (double) outcome[0], 0.001);
        assertEquals("used", localStatus("2000000010048"));
        // With the sync route failing on the stub, the same call must report INTERNET_FAIL instead
        // of done.
        server.fail(SYNC);
        outcome[0] = null;
        query(sync);
        waitFor(() -> outcome[0] == IOakDataSync.Error.INTERNET_FAIL);
    }

    @Test
    public void thirdUnknownKeyInARowLogsOutAndClosesTheScanner() throws Exception {
        ScanActivity scanner = start(ScanActivity.class, scanIntent());
        // Waits for a first round so that the key swap below only affects later rounds.
        waitFor(() -> server.calls(SYNC) >= 1);
        OakUser user = TicketScannerApplication.getLoggedInUser();
        String key = user.getApiKey();
        // one unknown key, then a sync that succeeds again
        user.setApiKey("unknown");
        waitForSyncCalls(1);
        user.setApiKey(key);
        waitForSyncCalls(1);
        // From here every round is rejected, and the third rejection in a row logs out.
        server.revokeKeys();
        // Rounds so far plus the three rejected ones; no call may come after these.
        int calls = server.calls(SYNC) + 3;
        // Two new calls are awaited here; the third is confirmed by the logout and by the count
        // check.
        waitForSyncCalls(2);
        waitFor(() -> TicketScannerApplication.getLoggedInUser() == null);
        assertEquals(calls, server.calls(SYNC));
        // The logout shows a dialog, and its positive button closes the scanner.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Runs the work that the click posted, so the finishing state can be checked.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(scanner.isFinishing());
        // No more sync calls may come once the scanner has closed.
        Thread.sleep(5500);
        assertEquals(calls, server.calls(SYNC));
    }
}
