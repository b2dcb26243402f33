/*
 * Application subclass that opens the app database on start and holds the logged-in user in a
 * static field shared by the whole process. OakService reads both through getDatabase and
 * getLoggedInUser. logout clears the user at once and empties the user, event, ticket and template
 * tables in a background task.
 */
package com.pribetec.scanner2018;

import android.app.Application;
import android.content.res.Configuration;
import android.os.AsyncTask;

import com.pribetec.scanner2018.Database.AppDatabase;
import com.pribetec.scanner2018.Entities.OakUser;

public class TicketScannerApplication extends Application {
    /**
     * Static, so getDatabase returns the same instance from any application object; it is null
     * until onCreate runs.
     */
    private static AppDatabase appDatabase;
    private static OakUser loggedInUser;
    public void onCreate(){
        super.onCreate();
        appDatabase = AppDatabase.getInstance(this.getApplicationContext());
    }

    public void onConfigurationChanged(Configuration newConfig){
        super.onConfigurationChanged(newConfig);
    }

    public AppDatabase getDatabase(){
        return appDatabase;
    }

    public static void setLoggedInUser(OakUser user){
        loggedInUser = user;
    }

    /**
     * Reflects only the in-memory user, not whether a user row is stored.
     */
    public static boolean isUserLoggedIn(){
        return loggedInUser != null;
    }

    public static OakUser getLoggedInUser(){
        return loggedInUser;
    }

    public void onLowMemory(){
        super.onLowMemory();
    }

    public void logout(){
        new Logout().execute(1);
        // The user is cleared right away, while the tables may still be emptying in the
        // background.
        TicketScannerApplication.setLoggedInUser(null);
    }

    private class Logout extends AsyncTask<Object, Integer, Object>{
        protected Object doInBackground(Object... values){
            getDatabase().getUserDao().truncate();
            getDatabase().getEventDao().truncate();
            getDatabase().getTicketDao().truncate();
            getDatabase().getTicketTemplateDao().truncate();
            // Clears the user again from the background thread after the tables are emptied.
            setLoggedInUser(null);
            return null;
        }

        protected void onPostExecute(Object result){

        }
    }
}
