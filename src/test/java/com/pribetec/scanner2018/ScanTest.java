/*
 * Drives ScanActivity with scanned codes and checks the header shown, the counters, popups, stored
 * tickets and the stub server's records. openScanner starts the activity for an event and a list
 * of ticked templates, after registering both sounds with the media player shadow. scan taps
 * clickToScan, hands the code to the activity's private barcode callback, and waits until
 * clickToScan is shown again. Some tests point the API client at a closed port so that background
 * sync cannot change the counters or tickets, and later point it back at the stub. counts reads
 * total, open and used in that order.
 */
package com.pribetec.scanner2018;

import android.Manifest;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.pribetec.scanner2018.Activities.ScanActivity;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.OakApi.OakApiClient;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowVibrator;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ScanTest extends AppTestCase {
    /**
     * The activity opened last by openScanner; the helpers below read its views.
     */
    private ScanActivity scanner;

    @Test
    public void scansOneTicketOfTickedTemplate() throws Exception {
        logIn("anna@example.com", "secret1");
        // The server clock a minute off, towards noon, so that the entrance time stays today.
        long difference = LocalTime.now().getHour() < 12 ? 60000 : -60000;
        TicketScannerApplication.getLoggedInUser().setServerTimeDifference(difference);
        // Offline, so that no background sync changes the counters or the stored ticket meanwhile.
        pointAppAt(closedPort());
        openScanner(101, 201);
        // The counters are total, open and used for template 201.
        waitFor(() -> counts().equals("6 5 1"));
        long before = System.currentTimeMillis();
        scan("2000000010017");
        long after = System.currentTimeMillis();
        assertTrue(shown(R.id.constraint_header_success));
        assertEquals("Carla Smit", text(R.id.HeaderNamePlate));
        assertEquals("Zaterdag", text(R.id.HeaderTemplateName));
        assertEquals("6 4 2", counts());
        OakTicket ticket = ticket("2000000010017");
        assertEquals("used", ticket.getStatus());
        // last_updated_on stays 0 while offline, which keeps the ticket among those to send.
        assertEquals(0, ticket.getLastUpdatedOn(), 0);
        long entrance = ticket.getEntranceTime().getTime() - difference;
        assertTrue(entrance >= before && entrance <= after);

        waitFor(() -> shown(R.id.constraint_header_neutral) && !shown(R.id.constraint_header_success));
        // The code is fed without a tap on clickToScan; no fail header may appear, so codes are
        // ignored until the tap.
        feed("2000000010017"); // no tap on clickToScan before it
        settle();
        assertFalse(shown(R.id.constraint_header_fail));
        scan("2000000010017");
        assertTrue(shown(R.id.constraint_header_fail) && shown(R.id.HeaderFailStatus));
        // Scanning a used ticket again shows its entrance time as today, formatted HH:mm.
        assertEquals("Today at " + new SimpleDateFormat("HH:mm").format(ticket.getEntranceTime()), text(R.id.HeaderFailDate));
        // A known ticket of a template that is not ticked gives the invalid-type text, and an
        // unknown code gives the unknown-ticket text.
        scan("2000000010086");
        assertEquals(app().getString(R.string.scan_header_invalid_ticket_type), text(R.id.headerFailUnknown));
        scan("2000000099999");
        assertEquals(app().getString(R.string.scan_header_unknown_ticket), text(R.id.headerFailUnknown));
    }

    @Test
    public void stopsScanByCovidAnswer() throws Exception {
        logIn("anna@example.com", "secret1");
        openScanner(101, 201, 202);
        scan("2000000010062"); // answered "yes"
        // A yes answer brings up the contact popup.
        assertEquals(app().getString(R.string.scan_popup_covid_contact), dialogMessage());
        // "invited", "unknown", no answer, and a cluster of "invited" tickets
        for (String code : new String[]{"2000000010048", "2000000010055", "2000000010079", "TC-1002"}) {
            scan(code);
            assertEquals(app().getString(R.string.scan_popup_covid_invited), dialogMessage());
        }
        // Each blocked scan is reported for event 101; comparing as a set and then checking the
        // size shows every code arrives exactly once.
        waitFor(() -> server.covidScans(101).size() >= 4);
        assertEquals(new HashSet<>(Arrays.asList("2000000010048", "2000000010055", "2000000010079", "TC-1002")),
                new HashSet<>(server.covidScans(101)));
        assertEquals(4, server.covidScans(101).size());
        // None of these tickets becomes used after the covid popups.
        for (String ean : new String[]{"2000000010062", "2000000010048", "2000000010055", "2000000010079", "2000000010093"}) {
            assertEquals("open", ticket(ean).getStatus());
        }
        // No success header was shown after the blocked scans.
        assertFalse(shown(R.id.constraint_header_success));
        scan("2000000010017"); // answered "no"
        assertEquals("Carla Smit", text(R.id.HeaderNamePlate));

        openScanner(102, 203); // no covid check: a ticket without an answer scans as usual
        scan("2000000010116");
        assertEquals("Mila de Jong", text(R.id.HeaderNamePlate));
        assertTrue(shown(R.id.constraint_header_success));
    }

    @Test
    public void scansClusterAtOnce() throws Exception {
        logIn("anna@example.com", "secret1");
        openScanner(101, 202); // of cluster TC-1001 only Eva's open ticket has this template
        scan("TC-1001");
        assertTrue(shown(R.id.constraint_header_success));
        assertEquals("Eva Smit", text(R.id.HeaderNamePlate));
        assertEquals("used", ticket("2000000010031").getStatus());
        assertEquals("open", ticket("2000000010017").getStatus());

        openScanner(101, 201, 202); // now Daan's and Eva's are used, Carla's is open
        scan("TC-1001");
        assertTrue(shown(R.id.constraint_header_success));
        // The whole popup text is compared, with template names on separate lines after each
        // message, so any change to the message layout breaks this check.
        assertEquals(app().getString(R.string.scan_popup_some_invalid_message_top) + " \nZaterdag \nZondag \n\n"
                + app().getString(R.string.scan_popup_some_invalid_message_second) + " \nZaterdag \n", dialogMessage());
        assertEquals("used", ticket("2000000010017").getStatus());
        // Every ticket of the cluster is used now, so the third scan fails.
        scan("TC-1001");
        assertTrue(shown(R.id.constraint_header_fail) && shown(R.id.HeaderFailStatus));
        scan("TC-9999");
        assertEquals(app().getString(R.string.scan_header_unknown_ticket), text(R.id.headerFailUnknown));
    }

    @Test
    public void showsStatisticsFromTicketsThenFromSync() throws Exception {
        logIn("anna@example.com", "secret1");
        pointAppAt(closedPort());
        openScanner(101, 201, 202);
        // While offline, the counts come from the local tickets of templates 201 and 202.
        waitFor(() -> counts().equals("10 8 2"));
        // Settles and checks again, so that a late update cannot have changed the offline counts.
        settle();
        assertEquals("10 8 2", counts());
        // Changed on the server while this scanner is offline; after reconnecting, the open count
        // must fall from 8 to 7 and the used count rise from 2 to 3.
        server.markUsed(1004); // at another door, while this one is offline
        pointAppAt(server.baseUrl());
        waitFor(() -> counts().equals("10 7 3"));

        View card = scanner.findViewById(R.id.cardView4);
        ImageView close = scanner.findViewById(R.id.close_stats);
        close.performClick();
        // After a second of animation the card is moved aside, the open button is shown and the
        // close icon is transparent; opening reverses all of this.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.getTranslationX() > 0 && shown(R.id.open_stats_card) && close.getAlpha() == 0);
        scanner.findViewById(R.id.open_stats_card).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(card.getTranslationX() == 0 && !shown(R.id.open_stats_card));
        // Alpha, image alpha and enabled state must all come back, or the close button would stay
        // unusable.
        assertTrue(close.getAlpha() == 1 && close.getImageAlpha() == 255 && close.isEnabled());
    }

    @Test
    public void menuTogglesSoundVibrationAndFlash() throws Exception {
        logIn("anna@example.com", "secret1");
        openScanner(101, 201);
        // Without the flash feature the button is hidden, so the scanner is reopened after the
        // feature is enabled.
        assertFalse(shown(R.id.menu_button_flash));
        shadowOf(app().getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openScanner(101, 201);
        View sound = scanner.findViewById(R.id.menu_button_sound);
        scanner.findViewById(R.id.main_menu_button).performClick();
        // Advances the clock past the menu animation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(sound.getAlpha() == 1 && sound.getTranslationY() < 0);

        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Records the shadow of each player created, which counts the sounds played.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        scan("2000000010017");
        assertEquals(R.raw.positive, players.get(0).getSourceResId());
        // A successful scan plays the positive sound and vibrates for 150 ms.
        assertEquals(150, shadowOf(vibrator).getMilliseconds());
        sound.performClick();
        scanner.findViewById(R.id.menu_button_vibrate).performClick();
        // Reset so that the next reading shows only what happens after vibration is turned off.
        ShadowVibrator.reset();
        scan("2000000010017");
        // With sound and vibration off, the second scan creates no further player and does not
        // vibrate.
        assertEquals(1, players.size());
        assertEquals(0, shadowOf(vibrator).getMilliseconds());

        List<Boolean> torch = new ArrayList<>();
        ((DecoratedBarcodeView) scanner.findViewById(R.id.barcode_scanner)).setTorchListener(new DecoratedBarcodeView.TorchListener() {
            public void onTorchOn() { torch.add(true); }
            public void onTorchOff() { torch.add(false); }
        });
        View flash = scanner.findViewById(R.id.menu_button_flash);
        flash.performClick();
        flash.performClick();
        assertEquals(Arrays.asList(true, false), torch);

        scanner.findViewById(R.id.main_menu_button).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Closing the menu hides the sound button again.
        assertEquals(0, sound.getAlpha(), 0);
    }

    private void openScanner(int eventId, Integer... templateIds) throws Exception {
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        // The media shadow needs info for each sound's resource URI before a player can use it:
        // here 100 ms long with no prepare delay.
        for (int sound : new int[]{R.raw.positive, R.raw.negative}) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://" + app().getPackageName() + "/" + sound),
                    new ShadowMediaPlayer.MediaInfo(100, 0));
        }
        Intent intent = new Intent(app(), ScanActivity.class);
        intent.putIntegerArrayListExtra("validList", new ArrayList<>(Arrays.asList(templateIds)));
        intent.putExtra("event", query(() -> db().getEventDao().getById(eventId)));
        scanner = start(ScanActivity.class, intent);
    }

    /** Hands the code to the app's barcode callback, as the camera's decoder would. */
    private void feed(String code) throws Exception {
        // Reflection reaches the private callback that the scanner view would call with a decoded
        // code.
        Field callback = ScanActivity.class.getDeclaredField("callback");
        callback.setAccessible(true);
        ((BarcodeCallback) callback.get(scanner)).barcodeResult(new BarcodeResult(new Result(code, null, null, BarcodeFormat.QR_CODE), null));
    }

    /** Taps clickToScan, lets the camera deliver the code and waits until the result is shown. */
    private void scan(String code) throws Exception {
        scanner.findViewById(R.id.clickToScan).performClick();
        feed(code);
        // clickToScan becomes visible again once the result is handled, which marks the end of one
        // scan.
        waitFor(() -> shown(R.id.clickToScan));
    }

    /** Gives background work that could still change the screen time to do so. */
    private static void settle() throws Exception {
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String closedPort() throws Exception {
        // Binding to port 0 gets a free port, and closing the socket right away leaves nothing
        // listening on it.
        ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort() + "/v2_2/";
    }

    private static void pointAppAt(String baseUrl) {
        System.setProperty(OakApiClient.BASE_URL_PROPERTY, baseUrl);
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
    }

    private static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static OakTicket ticket(String ean) throws Exception {
        return query(() -> db().getTicketDao().getTicketByEan(ean));
    }

    private String counts() {
        // Total, open and used, separated by spaces, e.g. "6 5 1".
        return text(R.id.ticketCountTotal) + " " + text(R.id.ticketCountOpen) + " " + text(R.id.ticketCountUsed);
    }

    private String text(int id) {
        return text(scanner, id);
    }

    private boolean shown(int id) {
        return scanner.findViewById(id).getVisibility() == View.VISIBLE;
    }
}
