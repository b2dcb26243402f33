// Stand-in for the phone's launcher and activity manager: Robolectric hosts the app here. It starts
// the server stub, points the app at it, launches the manifest's MAIN/LAUNCHER activity, starts each
// activity the app asks for, runs the main looper until the app settles, and prints each screen it
// reaches with the texts it shows. Run it as the README says (mvn test -Dtest=AppLauncher).
package com.pribetec.scanner2018.stub;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void launch() throws Exception {
        StubServer server = StubServer.start(Integer.getInteger("stub.port", 0), System.getProperty("stub.data"));
        System.setProperty(OakApiClient.BASE_URL_PROPERTY, server.baseUrl());
        System.out.println("Server stub: " + server.baseUrl());
        Application app = RuntimeEnvironment.getApplication();
        // The system creates the manifest's content providers; Robolectric leaves that to the host.
        // As on a phone, a missing image file decodes to null.
        Robolectric.setupContentProvider(PicassoProvider.class);
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        String email = System.getProperty("login.email");
        Activity current = null;
        Object dialog = null;
        CharSequence toast = null;
        long quietSince = System.currentTimeMillis();
        while (System.currentTimeMillis() - quietSince < 3000) {
            if (intent != null) {
                current = Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName())
                        .asSubclass(Activity.class), intent).setup().get();
                shadowOf(Looper.getMainLooper()).idle();
                System.out.println("\n== " + current.getClass().getSimpleName());
                print(current.getWindow().getDecorView());
                if (email != null && current.getClass().getSimpleName().equals("LoginActivity")) {
                    ((TextView) current.findViewById(id(app, "editText2"))).setText(email);
                    ((TextView) current.findViewById(id(app, "editText"))).setText(System.getProperty("login.password"));
                    System.out.println("(log in as " + email + ")");
                    current.findViewById(id(app, "button")).performClick();
                    email = null;
                }
                quietSince = System.currentTimeMillis();
            }
            Dialog latest = ShadowDialog.getLatestDialog();
            if (latest != null && latest != dialog && latest.isShowing()) {
                dialog = latest;
                System.out.println("-- dialog");
                print(latest.getWindow().getDecorView());
                quietSince = System.currentTimeMillis();
            }
            if (ShadowToast.getTextOfLatestToast() != null && ShadowToast.getTextOfLatestToast() != toast) {
                toast = ShadowToast.getTextOfLatestToast();
                System.out.println("-- toast: " + toast);
                quietSince = System.currentTimeMillis();
            }
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        System.out.println("\nSettled on " + (current == null ? "nothing" : current.getClass().getSimpleName()));
        server.stop();
    }

    private static int id(Application app, String name) {
        return app.getResources().getIdentifier(name, "id", app.getPackageName());
    }

    /** Prints the texts of the shown TextViews (buttons and fields included) under the view. */
    private static void print(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("   " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
