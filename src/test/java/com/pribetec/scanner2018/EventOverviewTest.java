/*
 * Covers the event overview after login: card texts, card backgrounds that are downloaded or read
 * from the app's private background directory, pull-to-refresh and its error dialogs, the
 * logged-in check on resume, and logout from the menu. cards measures and lays out the
 * RecyclerView by hand at a fixed size until it holds the expected number of children. background
 * finds a card's image view, and cacheFile names the file a background is stored in. Dialogs and
 * the next activity started are checked through helpers of the test base.
 */
package com.pribetec.scanner2018;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.pribetec.scanner2018.Activities.EventOverviewActivity;
import com.pribetec.scanner2018.Activities.LoginActivity;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.pribetec.scanner2018.stub.StubServer;

import org.junit.Test;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class EventOverviewTest extends AppTestCase {

    @Test
    public void cardsShowEventsWithTicketCountsAndDownloadedBackgrounds() throws Exception {
        // Three events for this user; their texts are checked in list order.
        RecyclerView list = cards(logIn("anna@example.com", "secret1"), 3);
        String[][] expected = {{"Zomerfestival", "04 July 2026", " 10 tickets"}, {"Bedrijfsborrel", "12 September 2026", " 3 tickets"},
                {"Lezing", "01 October 2026", " 0 tickets"}};
        for (int i = 0; i < 3; i++) {
            View card = list.getChildAt(i);
            assertEquals(expected[i][0], text(card, R.id.event_title));
            assertEquals(expected[i][1], text(card, R.id.event_date));
            assertEquals(expected[i][2], text(card, R.id.event_visitors));
            // The first card is checked separately below; the others show the bundled blurred
            // drawable.
            if (i > 0) {
                assertEquals(R.drawable.pribetec_bg_blur, shadowOf(background(card).getDrawable()).getCreatedFromResId());
            }
        }
        ImageView downloaded = background(list.getChildAt(0));
        // Idles the main looper in 100 ms steps so that delayed deliveries get to run.
        waitFor(() -> { // Picasso delivers in batches 200 ms apart on the clock
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return downloaded.getDrawable() != null;
        });
        Bitmap shown = ((BitmapDrawable) downloaded.getDrawable()).getBitmap();
        Bitmap cached = BitmapFactory.decodeFile(cacheFile("101_zomerfestival.png").getPath());
        // Expected side is the screen width times 0.9, rounded; both the bitmap on screen and the
        // cached file must be square at that size.
        int side = Math.round(app().getResources().getDisplayMetrics().widthPixels * 0.9f); // screen width, blur's 0.9
        assertEquals(side, shown.getWidth());
        assertEquals(side, shown.getHeight());
        assertEquals(side, cached.getWidth());
        assertEquals(side, cached.getHeight());
    }

    @Test
    public void lateDownloadLeavesRecycledCardAlone() throws Exception {
        RecyclerView list = cards(logIn("anna@example.com", "secret1"), 3);
        View card = list.getChildAt(0);
        // Holding the tag in a local keeps that object reachable until the end of the test.
        Object download = background(card).getTag(); // alive, as Picasso holds it only weakly
        // Zomerfestival's card is bound to Bedrijfsborrel before its background arrives
        list.getAdapter().onBindViewHolder(list.getChildViewHolder(card), 1);
        waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // The cache file appearing marks that the late download has finished.
            return cacheFile("101_zomerfestival.png").exists();
        });
        assertEquals("Bedrijfsborrel", text(card, R.id.event_title));
        assertEquals(R.drawable.pribetec_bg_blur, shadowOf(background(card).getDrawable()).getCreatedFromResId());
        assertNotNull(download);
    }

    @Test
    public void cardsHideTicketCountWithoutStatisticsAndUseCachedBackground() throws Exception {
        // A 5 by 5 PNG is written into the cache before login, and the card must show it instead
        // of fetching an image.
        try (FileOutputStream out = new FileOutputStream(cacheFile("104_theater.png"))) {
            Bitmap.createBitmap(5, 5, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // This user has one event and no statistics, so the ticket count view is gone.
        View card = cards(logIn("bram@example.com", "secret2"), 1).getChildAt(0);
        assertEquals("Theatervoorstelling", text(card, R.id.event_title));
        assertEquals(View.GONE, card.findViewById(R.id.event_visitors).getVisibility());
        assertEquals(5, ((BitmapDrawable) background(card).getDrawable()).getBitmap().getWidth());
        // No call to the image route means the cached file was used.
        assertEquals(0, server.calls("images/theater.png"));
    }

    @Test
    public void pullToRefreshReloadsAndReportsSyncErrors() throws Exception {
        EventOverviewActivity overview = logIn("anna@example.com", "secret1");
        // The adapter is kept to show that the refresh installs a new one.
        RecyclerView.Adapter<?> before = cards(overview, 3).getAdapter();
        SwipeRefreshLayout swipe = overview.findViewById(R.id.swipe_refresh_layout);
        refresh(overview, swipe);
        assertNotSame(before, cards(overview, 3).getAdapter());
        // Two calls: one after login and one from the refresh.
        assertEquals(2, server.calls("event/all"));
        // A failing event route shows the connection error dialog and leaves the 3 stored events
        // in place.
        server.fail("event/all");
        refresh(overview, swipe);
        dialog(overview.getString(R.string.error_connection_error_body)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3, rows("OakEvent"));
        // With the server stopped, the same connection error appears and the stored events stay.
        server.stop();
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
        refresh(overview, swipe);
        dialog(overview.getString(R.string.error_connection_error_body)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        assertEquals(3, rows("OakEvent"));
        // A new stub on a free port rejects the stored key, so the refresh reports a revoked key,
        // opens login and empties the user table.
        server = StubServer.start(0, null); // a fresh stub knows no key
        System.setProperty(OakApiClient.BASE_URL_PROPERTY, server.baseUrl());
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
        refresh(overview, swipe);
        dialog(overview.getString(R.string.error_revoked_api_key_body)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        assertEquals(0, rows("OakUser"));
    }

    private static void refresh(EventOverviewActivity overview, SwipeRefreshLayout swipe) throws Exception {
        // Set by hand before onRefresh so that the wait ends when the activity clears the flag
        // after its work.
        swipe.setRefreshing(true);
        overview.onRefresh();
        waitFor(() -> !swipe.isRefreshing());
    }

    @Test
    public void resumingWithoutLoggedInUserOpensLogin() throws Exception {
        EventOverviewActivity overview = logIn("bram@example.com", "secret2");
        // The user is cleared while the activity exists; resuming must then open login and finish
        // the overview.
        TicketScannerApplication.setLoggedInUser(null);
        InstrumentationRegistry.getInstrumentation().callActivityOnResume(overview);
        next(LoginActivity.class);
        assertTrue(overview.isFinishing());
    }

    @Test
    public void logoutFromMenuEmptiesTheTablesOnlyWhenApproved() throws Exception {
        EventOverviewActivity overview = logIn("anna@example.com", "secret1");
        String question = overview.getString(R.string.popup_logout_body);
        // The negative button leaves the user and the events stored and keeps the overview open.
        shadowOf(overview).clickMenuItem(R.id.action_user);
        dialog(question).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        assertEquals(1, rows("OakUser"));
        assertEquals(3, rows("OakEvent"));
        assertFalse(overview.isFinishing());
        shadowOf(overview).clickMenuItem(R.id.action_user);
        // Approving opens login and empties all four tables.
        dialog(question).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        next(LoginActivity.class);
        for (String table : new String[]{"OakUser", "OakEvent", "OakTicket", "OakTicketTemplate"}) {
            assertEquals(0, rows(table));
        }
    }

    private static RecyclerView cards(EventOverviewActivity overview, int count) throws Exception {
        RecyclerView list = overview.findViewById(R.id.EventOverviewList);
        waitFor(() -> {
            // A fixed 1080 by 4000 measure and layout lets the RecyclerView create its visible
            // children; it is repeated on every poll while the adapter fills.
            list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
            list.layout(0, 0, 1080, 4000);
            return list.getChildCount() == count;
        });
        return list;
    }

    private static ImageView background(View card) {
        return card.findViewById(R.id.card_backgroundimage);
    }

    private static File cacheFile(String name) {
        // The app's private directory named background, with files named after the event id and
        // image name.
        return new File(app().getDir("background", Context.MODE_PRIVATE), name);
    }
}
