package com.pribetec.scanner2018.Activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;

import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakService;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;

import java.util.List;

/**
 * Lists the logged-in user's events from the local database. A swipe triggers a full server sync,
 * and when the sync finishes the list is reloaded from the database.
 */
public class EventOverviewActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener, IOakDataSync {

    private RecyclerView lv;
    private SwipeRefreshLayout refreshLayout;

    /**
     * @brief   Creates the EventOverviewActivity which handles the event overview
     * @param   savedInstanceState
     **/
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before any content is set, so this call has to stay
        // ahead of setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setRequestedOrientation (ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_event_overview);

        Toolbar mToolbar = findViewById(R.id.my_toolbar);
        mToolbar.setTitle(R.string.eventoverview_title);
        mToolbar.setTitleTextColor(Color.WHITE);
        setSupportActionBar(mToolbar);
        mToolbar.setBackgroundColor(ContextCompat.getColor(this, R.color.colorPrimaryDark));
        refreshLayout = findViewById(R.id.swipe_refresh_layout);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setColorSchemeResources(R.color.colorPrimaryDark, android.R.color.holo_orange_dark);

        this.setTitle(R.string.eventoverview_title);

        lv=findViewById(R.id.EventOverviewList);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(this);
        lv.setLayoutManager(mLayoutManager);
        // The database read runs in the background, so the list stays empty until the task
        // delivers its result.
        this.populateList();
    }

    /**
     * Wrapper start to real asynctask
     */
    private void populateList(){
        // The argument is never read by doInBackground; it only satisfies the execute signature.
        new FetchEventsAsyncTask().execute(1);
    }

    /**
     * Creates the options menu
     * @param menu
     */

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_event_overview, menu);
        return true;
    }

    /**
     * Handles any action listener from the menu
     * @param item
     */

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == R.id.action_user) {
            AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);

            // set title
            alertDialogBuilder.setTitle(R.string.popup_logout_title);
            // set dialog message
            alertDialogBuilder
                    .setMessage(R.string.popup_logout_body)
                    .setPositiveButton(R.string.popup_logout_approve,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            // Logout clears every downloaded table before the login screen opens.
                            new Logout().execute(0);
                        }
                    })
                    .setNegativeButton(R.string.popup_logout_cancel,new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            dialog.dismiss();
                        }
                    });

            // create alert dialog
            AlertDialog alertDialog = alertDialogBuilder.create();

            // show it
            alertDialog.show();

            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Finalizes the logout of the user and takes him to the login screen
     */
    private void finalizeLogout()
    {
        startActivity(new Intent(this, LoginActivity.class));
        finish();
    }

    @Override
    public void onRefresh() {
        // A null progress bar is passed here. The swipe spinner is stopped in fillListWithEvents
        // after a successful sync, or in onError after a failed one.
        new OakService((TicketScannerApplication)this.getApplication(), this).SyncAll(null);
    }

    @Override
    public void onDataSyncDone() {
        populateList();
    }

    @Override
    public void onError(Error error) {
        // With a revoked key, both the OK button and cancelling the dialog log the user out, so
        // there is no way to dismiss it and keep working.
        if(error == Error.INVALID_API_KEY){
            AlertDialog.Builder builder = new AlertDialog.Builder(this);

            // 2. Chain together various setter methods to set the dialog characteristics
            builder.setTitle(R.string.error_revoked_api_key).setMessage(R.string.error_revoked_api_key_body);
            builder.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int id) {
                    new Logout().execute(0);
                }
            });
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    new Logout().execute(0);
                }
            });

            // 3. Get the AlertDialog from create()
            final AlertDialog dialog = builder.create();
            // A tap outside cancels the dialog, which fires the cancel listener and logs out.
            dialog.setCanceledOnTouchOutside(true);
            dialog.show();
        }
        else if(error == Error.INTERNET_FAIL){
            final AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setTitle(R.string.error_connection_error_title);
            builder.setMessage(R.string.error_connection_error_body);
            builder.setPositiveButton(R.string.error_connection_error_ok, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {

                }
            });
            builder.create().show();
        }
        // The spinner is stopped for every error, including ones that show no dialog.
        refreshLayout.setRefreshing(false);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Resuming without a logged-in user sends the app back to the login screen and finishes
        // this activity.
        if(!TicketScannerApplication.isUserLoggedIn()){
            finalizeLogout();
        }
    }

    /**
     * Fills the event list with events from the parameter list
     * @param events
     */
    private void fillListWithEvents(List<OakEvent> events){
        EventOverviewListAdapter adapter = new EventOverviewListAdapter(events, this);
        // Each reload builds a new adapter and a new layout manager, replacing the ones set in
        // onCreate.
        lv.setLayoutManager(new LinearLayoutManager(this));
        lv.setAdapter(adapter);
        lv.setClickable(true);
        // This ends the swipe refresh once a sync has been reloaded into the list.
        refreshLayout.setRefreshing(false);
    }

    /**
     * Truncates the user, event, ticket and ticket template tables off the main thread.
     * onPostExecute then runs on the main thread and opens the login screen.
     */
    private class Logout extends AsyncTask<Object, Integer, Object>{

        /**
         * Removes all content that is downloaded when a user logs out
         * @param objects
         */

        @Override
        protected Object doInBackground(Object... objects) {
            TicketScannerApplication application = (TicketScannerApplication)getApplication();
            application.getDatabase().getUserDao().truncate();
            application.getDatabase().getEventDao().truncate();
            application.getDatabase().getTicketDao().truncate();
            application.getDatabase().getTicketTemplateDao().truncate();
            return null;
        }

        @Override
        protected void onPostExecute(Object result) {
            // This runs only after all four truncations have returned.
            EventOverviewActivity.this.finalizeLogout();
        }
    }

    /**
     * Fetches all events and its tickets from the DB
     */
    private class FetchEventsAsyncTask extends AsyncTask<Integer, Integer, List<OakEvent>> {

        /**
         * Fetches all events and its tickets from the DB
         * @param integers
         * @return List of all Events
         */

        @Override
        protected List<OakEvent> doInBackground(Integer... integers) {
            TicketScannerApplication application = (TicketScannerApplication)getApplication();
            // This requires a logged-in user, because getLoggedInUser().getId() is dereferenced
            // here.
            List<OakEvent> events = application.getDatabase().getEventDao().getAllByUserId(TicketScannerApplication.getLoggedInUser().getId());
            for(OakEvent event: events){
                // One ticket query runs per event. The tickets are attached so the adapter can
                // show a ticket count for each card.
                event.setTickets(application.getDatabase().getTicketDao().getByEventId(event.getId()));
            }
            return events;
        }

        @Override
        protected void onPostExecute(List<OakEvent> events) {
            fillListWithEvents(events);
        }
    }
}
