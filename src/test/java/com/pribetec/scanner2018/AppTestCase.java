package com.pribetec.scanner2018;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.view.View;
import android.widget.TextView;

import com.pribetec.scanner2018.Activities.EventOverviewActivity;
import com.pribetec.scanner2018.Activities.LoginActivity;
import com.pribetec.scanner2018.Database.AppDatabase;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.pribetec.scanner2018.stub.StubServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs the app under Robolectric against the server stub from stubs/, started anew for each test on
 * a loopback port, and resets what the app keeps in statics between tests.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected StubServer server;
    private final List<ActivityController<?>> controllers = new ArrayList<>();

    @Before
    public void startServer() {
        server = StubServer.start(0, null);
        System.setProperty(OakApiClient.BASE_URL_PROPERTY, server.baseUrl());
        OakApiClient.setMode(OakApiClient.OakApiClientMode.PRODUCTION);
        OakApiClient.lastSyncTimestamp = 0;
        // as on a phone: the manifest's content providers exist, and a missing file decodes to null
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
    }

    @After
    public void stopAll() throws Exception {
        for (ActivityController<?> c : controllers) {
            if (!c.get().isDestroyed()) {
                c.pause().stop().destroy();
            }
        }
        server.stop();
        TicketScannerApplication.setLoggedInUser(null);
        Field instance = AppDatabase.class.getDeclaredField("instance");
        instance.setAccessible(true);
        ((AppDatabase) instance.get(null)).close();
        instance.set(null, null);
    }

    protected static TicketScannerApplication app() {
        return (TicketScannerApplication) RuntimeEnvironment.getApplication();
    }

    protected static AppDatabase db() {
        return app().getDatabase();
    }

    /** Runs a database call off the main thread, where Room allows it, and returns its result. */
    protected static <T> T query(Callable<T> call) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        new Thread(task).start();
        return task.get();
    }

    /** Idles the main looper, letting background threads and the server work, until the condition holds. */
    protected static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** Starts an activity as the system would, with the given intent (null: a plain one). */
    protected <T extends Activity> T start(Class<T> type, Intent intent) {
        ActivityController<T> c = Robolectric.buildActivity(type, intent);
        controllers.add(c);
        return c.setup().get();
    }

    /** Waits until the app asks for an activity, checks that it is of the type, and starts it. */
    protected <T extends Activity> T next(Class<T> type) throws Exception {
        final Intent[] asked = new Intent[1];
        waitFor(() -> (asked[0] = shadowOf(app()).getNextStartedActivity()) != null);
        assertEquals(type.getName(), asked[0].getComponent().getClassName());
        return start(type, asked[0]);
    }

    /** Logs in through the login screen and returns the event overview that the app opens. */
    protected EventOverviewActivity logIn(String email, String password) throws Exception {
        LoginActivity login = start(LoginActivity.class, null);
        ((TextView) login.findViewById(R.id.editText2)).setText(email);
        ((TextView) login.findViewById(R.id.editText)).setText(password);
        login.findViewById(R.id.button).performClick();
        return next(EventOverviewActivity.class);
    }

    /** Waits until the latest dialog shows the message and returns it. */
    protected static AlertDialog dialog(String message) throws Exception {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing()
                && message.equals(((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString()));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The text of the TextView with the id under the view. */
    protected static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The text of the activity's TextView with the id. */
    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Marks the ticket used and not yet sent, as a scan on this phone does. */
    protected static void markUsed(String ean) throws Exception {
        query(() -> {
            OakTicket ticket = db().getTicketDao().getTicketByEan(ean);
            ticket.setStatus("used");
            ticket.setEntranceTime(new Date());
            ticket.setLastUpdatedOn(0);
            db().getTicketDao().update(ticket);
            return null;
        });
    }

    /** The number of rows in a table. */
    protected static int rows(String table) throws Exception {
        return query(() -> {
            try (Cursor cursor = db().query("SELECT COUNT(*) FROM " + table, null)) {
                cursor.moveToFirst();
                return cursor.getInt(0);
            }
        });
    }
}
