/*
 * Robolectric tests of the app's start and login paths. They cover the splash screen choosing
 * between the login and event overview screens, syncing used tickets both ways with the server,
 * the login form's handling of incomplete input and server failures, QR-code login, and the
 * logo-tap switch between API modes. Each test drives activities through helpers inherited from
 * AppTestCase. It then checks the next started activity, the stored user and tickets in the
 * database, and the server's ticket state. Several tests log in first and then clear the in-memory
 * logged-in user, so the splash has to rebuild it from what login stored.
 */
package com.pribetec.scanner2018;

import android.Manifest;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.pribetec.scanner2018.Activities.EventOverviewActivity;
import com.pribetec.scanner2018.Activities.LoginActivity;
import com.pribetec.scanner2018.Activities.LoginScanActivity;
import com.pribetec.scanner2018.Activities.SplashActivity;
import com.pribetec.scanner2018.Entities.OakUser;
import com.pribetec.scanner2018.OakApi.OakApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class StartAndLoginTest extends AppTestCase {

    @Test
    public void splashWithoutStoredUserOpensLogin() throws Exception {
        // With nothing stored from an earlier login, the splash is expected to start the login
        // screen next.
        start(SplashActivity.class, null);
        next(LoginActivity.class);
    }

    @Test
    public void splashValidatesStoredKeyAndSyncsUsedTicketsBothWays() throws Exception {
        // Logging in stores the user and its api key; finish() closes the overview that logIn
        // returned before the splash is started again.
        logIn("anna@example.com", "secret1").finish();
        // Kept so the assertion below can check that the splash reuses the stored key rather than
        // getting a new one.
        String apiKey = query(() -> db().getUserDao().getFirst()).getApiKey();
        for (String ean : new String[]{"2000000010017", "2000000010116"}) {
            markUsed(ean);
        }
        // A change made only on the server side, which the local check further down expects to
        // arrive in the database.
        server.markUsed(1005);
        // Clearing the in-memory user makes the splash take the user from the database and check
        // its key, as on a fresh start.
        TicketScannerApplication.setLoggedInUser(null);
        SplashActivity splash = start(SplashActivity.class, null);
        next(EventOverviewActivity.class);
        OakUser user = TicketScannerApplication.getLoggedInUser();
        assertEquals(apiKey, user.getApiKey());
        // Math.abs lets the difference be negative either way; only its size under 5000 is
        // checked.
        assertTrue(Math.abs(user.getServerTimeDifference()) < 5000);
        assertEquals(100, ((ProgressBar) splash.findViewById(R.id.splashProgressBar)).getProgress());
        // Both local scans must now show as used on the server side.
        assertEquals("used", server.ticket(1001).get("status").getAsString());
        assertEquals("used", server.ticket(1011).get("status").getAsString());
        assertEquals("used", query(() -> db().getTicketDao().getTicketByEan("2000000010055")).getStatus());
        assertEquals(10, query(() -> db().getTicketDao().getByEventId(101)).size());
        // a scan that the server fails to take is kept for the next sync
        markUsed("2000000010031");
        // With ticket/all failing, the newest scan cannot be uploaded, yet the splash must still
        // go on to the overview.
        server.fail("ticket/all");
        start(SplashActivity.class, null);
        next(EventOverviewActivity.class);
        // The failed upload must not drop the local used status.
        assertEquals("used", query(() -> db().getTicketDao().getTicketByEan("2000000010031")).getStatus());
    }

    @Test
    public void splashWithUnknownKeyOpensLoginAndWithoutServerOffersStoredData() throws Exception {
        logIn("anna@example.com", "secret1").finish();
        TicketScannerApplication.setLoggedInUser(null);
        // Once the server forgets every issued key, the stored key is unknown and the splash must
        // fall back to login.
        server.revokeKeys();
        start(SplashActivity.class, null);
        next(LoginActivity.class);
        // Now the key check itself fails, so the splash offers the offline dialog, and its
        // negative button continues with stored data.
        server.fail("user/validate-key");
        start(SplashActivity.class, null);
        dialog("U kunt wel scannen en na afloop de tickets synchroniseren.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(EventOverviewActivity.class);
        // With the server stopped and the client switched to production mode, the key check cannot
        // reach the test server; the same dialog must appear.
        server.stop();
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
        start(SplashActivity.class, null);
        dialog("U kunt wel scannen en na afloop de tickets synchroniseren.").getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        next(EventOverviewActivity.class);
        // The stored user is restored even though its key was never confirmed.
        assertEquals("anna@example.com", TicketScannerApplication.getLoggedInUser().getEmail());
    }

    @Test
    public void loginStoresOneUserAndShowsTheirEvents() throws Exception {
        // Logging in as a second account after the first must replace the stored user, not add
        // one, so the OakUser table keeps one row.
        logIn("anna@example.com", "secret1");
        EventOverviewActivity overview = logIn("bram@example.com", "secret2");
        assertEquals(1, rows("OakUser"));
        OakUser user = query(() -> db().getUserDao().getFirst());
        assertEquals("bram@example.com", user.getEmail());
        assertNotNull(user.getApiKey());
        assertNotNull(user.getServerTime());
        RecyclerView list = overview.findViewById(R.id.EventOverviewList);
        // The adapter is set later than the activity starts, so the test waits for it before
        // counting; the second account is expected to own exactly one event.
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getAdapter().getItemCount());
    }

    @Test
    public void loginFailuresGiveTheFieldsBack() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        TextView email = login.findViewById(R.id.editText2);
        TextView password = login.findViewById(R.id.editText);
        // Password without email: this attempt must not reach the server.
        password.setText("secret1");
        login.findViewById(R.id.button).performClick();
        email.setText("anna@example.com");
        // Email without password is also rejected before any request, leaving the fields enabled.
        password.setText("");
        login.findViewById(R.id.button).performClick();
        assertTrue(email.isEnabled());
        password.setText("wrong");
        login.findViewById(R.id.button).performClick();
        // A complete form disables the fields while its request runs.
        assertFalse(email.isEnabled());
        dialog(login.getString(R.string.login_error_unknown_account));
        // Only the third attempt reached user/login, which proves that the two incomplete forms
        // were stopped locally.
        assertEquals(1, server.calls("user/login"));
        assertTrue(email.isEnabled() && password.isEnabled() && login.findViewById(R.id.button).isEnabled());
        // Login succeeds, but fetching events fails, so the fields must come back after a
        // connection-error toast.
        server.fail("event/all");
        password.setText("secret1");
        login.findViewById(R.id.button).performClick();
        waitFor(() -> login.getString(R.string.error_connection_error_title).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(email.isEnabled());
        // Reset so the next wait sees a new toast and not this one.
        ShadowToast.reset();
        // With no reachable server at all, the same toast and re-enabled fields are expected.
        server.stop();
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
        login.findViewById(R.id.button).performClick();
        waitFor(() -> login.getString(R.string.error_connection_error_title).equals(ShadowToast.getTextOfLatestToast()));
        assertTrue(email.isEnabled());
    }

    @Test
    public void loginWithQrCode() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        scan(login, "IA-unknown");
        dialog(login.getString(R.string.login_error_invalid_qr));
        // After an unknown QR code, the QR button must be usable again.
        assertTrue(login.findViewById(R.id.button2).isEnabled());
        scan(login, "IA-anna-7f3c9b");
        next(EventOverviewActivity.class);
        assertEquals("anna@example.com", query(() -> db().getUserDao().getFirst()).getEmail());
    }

    /**
     * Walks the QR login path without a camera. It taps the QR button, grants the camera
     * permission and reads the scanner's private callback field by reflection. It feeds that
     * callback a QR result carrying the hash, then passes the scanner's result code and intent
     * back to the login screen with receiveResult.
     */
    private void scan(LoginActivity login, String hash) throws Exception {
        login.findViewById(R.id.button2).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        LoginScanActivity scan = next(LoginScanActivity.class);
        // Renaming or retyping the callback field in LoginScanActivity breaks this lookup at run
        // time, not at compile time.
        Field callback = LoginScanActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scan)).barcodeResult(new BarcodeResult(new Result(hash, null, null, BarcodeFormat.QR_CODE), null));
        shadowOf(login).receiveResult(scan.getIntent(), shadowOf(scan).getResultCode(), shadowOf(scan).getResultIntent());
    }

    @Test
    public void sevenLogoTapsToggleDevelopmentMode() throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        // Taps 1 to 6 expect production, taps 7 to 13 development, and tap 14 production again, so
        // each run of seven taps toggles the mode. The first tap's check also requires that the
        // test starts in production.
        for (int tap = 1; tap <= 14; tap++) {
            login.findViewById(R.id.imageView).performClick();
            assertEquals(tap >= 7 && tap < 14 ? OakApiClient.OakApiClientMode.DEVELOPMENT : OakApiClient.OakApiClientMode.PRODUCTION, OakApiClient.getMode());
            if (tap == 7) {
                assertEquals("Development mode", ShadowToast.getTextOfLatestToast());
            }
        }
        // After the 14th tap, the latest toast is the one announcing the switch back.
        assertEquals("Normal mode", ShadowToast.getTextOfLatestToast());
    }
}
