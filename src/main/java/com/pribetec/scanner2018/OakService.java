/*
 * Keeps the local ticket database in step with the ticket server, using Retrofit calls and
 * AsyncTask jobs. SyncAll pushes each event's used tickets; once every push reply has arrived
 * without a failure, fetchNewData downloads all events, clears the local tables and inserts
 * events, templates and tickets. synchronizeTicketByDate instead exchanges only the changed
 * tickets of one event. Both paths end in finalizeDataSync, which reads the newest local update
 * time into OakApiClient.lastSyncTimestamp and then calls the caller's onDataSyncDone. Failures go
 * to the caller's onError instead.
 */
package com.pribetec.scanner2018;

import android.os.AsyncTask;
import android.os.Build;
import android.widget.ProgressBar;

import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakTicketTemplate;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;
import com.pribetec.scanner2018.Entities.OakUser;
import com.pribetec.scanner2018.Interfaces.IOakDataSync;
import com.pribetec.scanner2018.OakApi.Interface.ApiEventWebInterface;
import com.pribetec.scanner2018.OakApi.Interface.ApiTicketWebInterface;
import com.pribetec.scanner2018.OakApi.NetworkResponse.EventResponse;
import com.pribetec.scanner2018.OakApi.NetworkResponse.SyncTicketsByDate;
import com.pribetec.scanner2018.OakApi.NetworkResponse.SyncTicketsResponse;
import com.pribetec.scanner2018.OakApi.OakApiClient;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class OakService {
    /**
     * Supplies the database whose DAOs every task in this class uses.
     */
    private TicketScannerApplication tsa;
    /**
     * Gets onDataSyncDone or onError from Retrofit callbacks and onPostExecute methods, both of
     * which run on Android's main thread.
     */
    private IOakDataSync caller;
    /**
     * Set only by SyncAll; addProgressPercentage does nothing while it is null.
     */
    private ProgressBar progressBar;
    /**
     * Counts the insert tasks of the current full fetch that are still running. Each fetchNewData
     * replaces it with a new counter, and the task that brings it to zero calls finalizeDataSync.
     */
    private AtomicInteger taskCounter;

    private static final String TAG = "OakService";
    public OakService(TicketScannerApplication tsa,IOakDataSync caller){
        this.tsa = tsa;
        this.caller = caller;
    }

    /**
     * Pushes the used tickets of every event to the server, then fetches all event data anew
     */
    public void SyncAll(ProgressBar progressBar){
        // Kept for the whole sync so that push replies and insert tasks can add to it.
        this.progressBar = progressBar;
        // A logged-in user is required, since the task reads the user's id and API key without a
        // null check.
        new PushTicketsData().execute(TicketScannerApplication.getLoggedInUser());
    }

    /**
     * Adds total to the bar's current value. From Android N on, the two-argument setProgress
     * animates the change.
     */
    private void addProgressPercentage(int total){
        if (progressBar == null){
            return;
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            progressBar.setProgress(progressBar.getProgress()+total,true);
        } else{
            progressBar.setProgress(progressBar.getProgress()+total);
        }
    }

    /**
     * Runs on a background thread only to read the events and enqueue one push per event. It
     * returns true at once, before any reply arrives, and nothing reads that result.
     */
    private class PushTicketsData extends AsyncTask<OakUser,Integer,Boolean> {
        protected Boolean doInBackground(OakUser... users){
            // Only the events of the given user are pushed.
            List<OakEvent> eventList = tsa.getDatabase().getEventDao().getAllByUserId(users[0].getId());
                // Iterate
                final AtomicInteger syncTaskCounter = new AtomicInteger();
                // One count per event; each reply, success or failure, takes one off.
                syncTaskCounter.set(eventList.size());
                // Set by any push that fails, so the fetch never replaces tickets the server did
                // not take.
                final AtomicBoolean pushFailed = new AtomicBoolean();

                // With no local events nothing is pushed, so the fetch starts straight away from
                // this background thread.
                if (eventList.size() > 0) {
                    for (OakEvent event : eventList) {
                        // Get all tickets with status 'used'
                        List<OakTicket> eventTicketsUsed = tsa.getDatabase().getTicketDao().getAllEventIdByStatus(event.getId(), "used");

                        // Call to server - that posts Used tickets
                        ApiTicketWebInterface service = OakApiClient.getClient().create(ApiTicketWebInterface.class);

                        // Dates in the JSON body use the same pattern as in
                        // synchronizeTicketByDate.
                        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
                        // The used tickets go as one JSON string per event; an empty list is sent
                        // as an empty JSON array.
                        Call<SyncTicketsResponse> syncCall = service.syncTickets(users[0].getApiKey(), event.getId(), gson.toJson(eventTicketsUsed));
                        syncCall.enqueue(new Callback<SyncTicketsResponse>() {
                            @Override
                            public void onResponse(Call<SyncTicketsResponse> call, Response<SyncTicketsResponse> response) {
                                // Each answered push adds 5 to the progress bar.
                                addProgressPercentage(5);
                                // A reply whose HTTP status is outside 200-299 counts as a failed
                                // push.
                                if (!response.isSuccessful()) {
                                    pushFailed.set(true);
                                }
                                // The last reply to arrive starts the fetch, whichever event it
                                // belongs to, unless a push failed.
                                if (syncTaskCounter.decrementAndGet() < 1) {
                                    if (pushFailed.get()) {
                                        caller.onError(IOakDataSync.Error.INTERNET_FAIL);
                                    } else {
                                        fetchNewData();
                                    }
                                }
                            }

                            @Override
                            public void onFailure(Call<SyncTicketsResponse> call, Throwable t) {
                                // Any failed push skips the fetch; the last reply to arrive gives
                                // the caller INTERNET_FAIL.
                                pushFailed.set(true);
                                // Unlike onResponse, this path adds no progress.
                                if (syncTaskCounter.decrementAndGet() < 1) {
                                    caller.onError(IOakDataSync.Error.INTERNET_FAIL);
                                }
                            }
                        });
                    }
                } else{
                    fetchNewData();
                }
            return true;
        }
    }

    /**
     * Downloads every event, with its templates and tickets, for the logged-in user's API key, and
     * replaces the local copies. It is reached only after a push round with no failure, or when
     * there were no events to push.
     */
    private void fetchNewData(){
        // Get All Events
        ApiEventWebInterface service = OakApiClient.getClient().create(ApiEventWebInterface.class);

        Call<EventResponse> eventCall = service.getAllEventDetails(TicketScannerApplication.getLoggedInUser().getApiKey());
        eventCall.enqueue(new Callback<EventResponse>() {
            @Override
            public void onResponse(Call<EventResponse> call, Response<EventResponse> response) {
                // A missing response or an HTTP error means INTERNET_FAIL. An HTTP success whose
                // status flag is false is reported as INVALID_API_KEY.
                if(response != null && response.isSuccessful()) {
                    if (response.body().isStatus()) {
                        // Only a valid reply clears local events, tickets and templates, in a
                        // background task that runs before the inserts, so the fetched data
                        // replaces them.
                        new TruncateTables().execute(1);
                        if (response.body().getEvents() != null) {
                            // Example: 3 events give 100/3 = 33 per event. The two insert tasks of
                            // each event get 16 each, so the inserts add 96 in total. With an
                            // empty list, the division is skipped and the share is 0.
                            int percentagePerEvent = response.body().getEvents().size() > 0 ? 100/response.body().getEvents().size() : 0;
                            // Example: 3 events give 1 + 3 + 3 = 7 tasks. An empty list gives 1,
                            // so the events insert alone finishes the sync.
                            int totalTasks = (1+(response.body().getEvents().size()))+response.body().getEvents().size();
                            // Total tasks
                            // One (Insert Events), plus per event: (Insert Templates)+(Insert tickets)
                            taskCounter = new AtomicInteger();
                            // A new counter per fetch, so the count of a previous fetch does not
                            // carry over.
                            taskCounter.set(totalTasks);

                            // Create list
                            OakEvent[] events = response.body().getEvents().toArray(new OakEvent[0]);
                            new InsertEventsAsyncTask().execute(events);
                            for (OakEvent oe : response.body().getEvents()) {
                                // Save Event templates
                                OakTicketTemplate[] ote = new OakTicketTemplate[oe.getTemplates().size()];
                                ote = oe.getTemplates().toArray(ote);
                                // Each event's share of the bar is halved between its two insert
                                // tasks; the remainder of the integer division is lost.
                                new InsertTemplatesAsyncTask(percentagePerEvent / 2).execute(ote);

                                // Save Event tickets
                                OakTicket[] ots = new OakTicket[oe.getTickets().size()];
                                ots = oe.getTickets().toArray(ots);
                                new InsertTicketsAsyncTask(percentagePerEvent / 2).execute(ots);
                            }

                        } else{
                            // Nothing is inserted here, but the truncate above is already queued,
                            // so the local tables end up empty before the timestamp is read.
                            finalizeDataSync();
                        }
                    } else{
                        // Invalid api response
                        caller.onError(IOakDataSync.Error.INVALID_API_KEY);
                    }
                } else{
                    caller.onError(IOakDataSync.Error.INTERNET_FAIL);
                }
            }

            @Override
            public void onFailure(Call<EventResponse> call, Throwable t) {
                t.printStackTrace();
                // Without the event data the sync cannot proceed
                caller.onError(IOakDataSync.Error.INTERNET_FAIL);
            }
        });
    }

    /**
     * Synchronizes the tickets of one event changed since the last sync
     */
    public void synchronizeTicketByDate(int eventId, Date lastDate){
        if(lastDate == null){
            lastDate = TicketScannerApplication.getLoggedInUser().getServerTime();
        }

        ApiTicketWebInterface service = OakApiClient.getClient().create(ApiTicketWebInterface.class);
        // Get created and updated tickets from (host) server
        // First: we gather the data that needs update and add then in BULK
        final List<OakTicket> ticketsToSync = tsa.getDatabase().getTicketDao().getTicketsToSync(eventId);
        // The highest local ticket id of the event is sent along with the changed tickets.
        int lastEanTicketNumber = tsa.getDatabase().getTicketDao().getHighestIdByEventId(eventId);
        Gson gson = new GsonBuilder().setDateFormat("yyyy-MM-dd HH:mm:ss").create();
        SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

        // The request carries the API key, the event id, the current
        // OakApiClient.lastSyncTimestamp, the changed tickets as JSON and that highest id. The
        // reply brings statistics, new tickets and updated tickets.
        Call<SyncTicketsByDate> syncTicketsByDateCall = service.syncTicketsByDate(TicketScannerApplication.getLoggedInUser().getApiKey(),eventId,OakApiClient.lastSyncTimestamp,gson.toJson(ticketsToSync),lastEanTicketNumber);
        syncTicketsByDateCall.enqueue(new Callback<SyncTicketsByDate>() {
            @Override
            public void onResponse(Call<SyncTicketsByDate> call, Response<SyncTicketsByDate> response) {
                if (response != null && response.isSuccessful()) {
                    // Only an error value of "invalid_key" stops the sync before anything is
                    // stored; any other error value falls through to the store steps.
                    if (response.body().getError() != null &&  response.body().getError().equals("invalid_key")) {
                        // Invalid API key
                        caller.onError(IOakDataSync.Error.INVALID_API_KEY);
                    } else {
                        // Save Stats
                        if(response.body().getStatistics().size() > 0) {
                            // Each store step is a separate background task; they run in
                            // order, before finalizeDataSync's timestamp task.
                            new InsertTemplateStatsAsyncTask().execute(response.body().getStatistics());
                        }
                        // Save new tickets
                        if(response.body().getNewTicketsSize() > 0) {
                            new SimpleInsertTicketsAsyncTask().execute(response.body().getNewTickets());
                        }

                        // Update existing tickets
                        if(response.body().getUpdateTicketsSize() > 0) {
                            // Updated tickets that have no local row are inserted by that task
                            // instead.
                            new SimpleUpdateTicketsAsyncTask().execute(response.body().getUpdateTickets());
                        }

                        // Stamp the sent local tickets with the last sync timestamp
                        new UpdateSyncedTickets().execute(ticketsToSync);
                        // Finish: Get and set timestamp

                        finalizeDataSync();
                    }
                } else {
                    // A missing response and an HTTP error status are both reported as
                    // INTERNET_FAIL.
                    caller.onError(IOakDataSync.Error.INTERNET_FAIL);
                }
            }

            @Override
            public void onFailure(Call<SyncTicketsByDate> call, Throwable t) {
                caller.onError(IOakDataSync.Error.INTERNET_FAIL);
            }
        });
    }

    /* After all data synced
     */
    private void finalizeDataSync(){
        // The timestamp is read in the background, after the store tasks queued before it;
        // onDataSyncDone follows once lastSyncTimestamp is set.
        new GetLastSyncDateAsyncTask().execute(0);
    }

    /**
     * Empties the events, tickets and templates; the parameter is ignored. Template statistics and
     * users are left as they are.
     */
    public class TruncateTables extends AsyncTask<Object, Integer, Object> {
        protected  Object doInBackground(Object... integers){
            tsa.getDatabase().getEventDao().truncate();
            tsa.getDatabase().getTicketDao().truncate();
            tsa.getDatabase().getTicketTemplateDao().truncate();
            return null;
        }
    }

    /**
     * Exists only for the timestamp read; onPostExecute ignores the returned 1.
     */
    private class GetLastSyncDateAsyncTask extends AsyncTask<Integer,Integer,Long> {
        protected Long doInBackground(Integer... args){
            // Read the latest update timestamp of the local tickets
            OakApiClient.lastSyncTimestamp = tsa.getDatabase().getTicketDao().getHighestUpdatedOn();
            return 1L;
        }
        @Override
        protected void onPostExecute(Long total) {
            // Runs on the main thread after the read, so the caller sees the new timestamp.
            caller.onDataSyncDone();
        }
    }

    /**
     * Inserts all events in one DAO call. It counts as one of fetchNewData's tasks but adds no
     * progress.
     */
    private class InsertEventsAsyncTask extends AsyncTask<OakEvent, Integer, Long>{
        @Override
        protected Long doInBackground(OakEvent... oakEvents) {
            tsa.getDatabase().getEventDao().insert(oakEvents);
            return 1L;
        }
        @Override
        protected void onPostExecute(Long total) {
            // Whichever insert task finishes last starts finalizeDataSync, and only once, because
            // only one decrement can reach zero.
            if(taskCounter.decrementAndGet() == 0){
                finalizeDataSync();
            }
        }
    }

    private class InsertTemplatesAsyncTask extends AsyncTask<OakTicketTemplate, Integer, Long>{
        /**
         * Progress share set by fetchNewData: half of one event's percentage.
         */
        private int totalPercentage;

        private InsertTemplatesAsyncTask(int totalPercentage){
            this.totalPercentage = totalPercentage;
        }
        @Override
        protected Long doInBackground(OakTicketTemplate... oakTicketTemplates) {
            tsa.getDatabase().getTicketTemplateDao().insert(oakTicketTemplates);
            return 1L;
        }
        @Override
        protected void onPostExecute(Long total) {
            addProgressPercentage(totalPercentage);
            if(taskCounter.decrementAndGet() == 0){
                finalizeDataSync();
            }
        }
    }

    private class InsertTicketsAsyncTask extends AsyncTask<OakTicket, Integer, Long>{
        private int totalPercentage;

        private InsertTicketsAsyncTask(int totalPercentage){
            this.totalPercentage = totalPercentage;
        }
        @Override
        protected Long doInBackground(OakTicket... oakTickets) {
            tsa.getDatabase().getTicketDao().insert(oakTickets);
            return 1L;
        }
        @Override
        protected void onPostExecute(Long total) {
            addProgressPercentage(totalPercentage);
            if(taskCounter.decrementAndGet() == 0){
                finalizeDataSync();
            }
        }
    }

    /**
     * Takes the whole statistics list as its single argument. It is not counted in taskCounter.
     */
    private class InsertTemplateStatsAsyncTask extends AsyncTask<List<OakTicketTemplateStatisticRow>,Integer,Long>{
        protected Long doInBackground(List<OakTicketTemplateStatisticRow>... otStats){
            // Insert template statistics
            tsa.getDatabase().getTicketTemplateStatisticsDao().insert(otStats[0]);
            return 1L;
        }
    }

    /**
     * Used by synchronizeTicketByDate, and by SimpleUpdateTicketsAsyncTask for tickets whose
     * update matched no row.
     */
    private class SimpleInsertTicketsAsyncTask extends AsyncTask<List<OakTicket>,Integer,Long> {
        protected Long doInBackground(List<OakTicket>... oakTickets){
            // Insert tickets
            tsa.getDatabase().getTicketDao().insert(oakTickets[0]);
            return 1L;
        }
    }

    /**
     * Queued before finalizeDataSync's task, so each sent ticket is stamped with the
     * lastSyncTimestamp held before this sync's new read.
     */
    private class UpdateSyncedTickets extends AsyncTask<List<OakTicket>,Integer,Long>{
        protected Long doInBackground(List<OakTicket>... ticketsToUpdate){
            for(OakTicket ot : ticketsToUpdate[0]){
                ot.setLastUpdatedOn(OakApiClient.lastSyncTimestamp);
                // Writes the whole ticket object back to its row.
                tsa.getDatabase().getTicketDao().update(ot);
            }
            return 1L;
        }
    }

    private class SimpleUpdateTicketsAsyncTask extends AsyncTask<List<OakTicket>,Integer,Long>{
        protected Long doInBackground(List<OakTicket>... oakTickets) {
            List<OakTicket> ticketsToInsert = new ArrayList<>();
            for (OakTicket ticket : oakTickets[0]) {
                // Updates status, entrance time, update time, EAN, names and symptom flag by id. A
                // result of 0 rows means the id is not stored locally. Example: the server sends
                // tickets 10 and 11, and only 10 exists, so 11 goes to the insert list.
                if (tsa.getDatabase().getTicketDao().update(ticket.getId(),
                        ticket.getStatus(),
                        ticket.getEntranceTime(),
                        ticket.getLastUpdatedOn(),
                        ticket.getEan(),
                        ticket.getFirstName(),
                        ticket.getLastName(),
                        ticket.getHasCovidSymptoms()) == 0) {
                    ticketsToInsert.add(ticket);
                }
            }
            // Tickets that matched no local row are inserted instead
            if (ticketsToInsert.size() > 0) {
                // The insert runs as a separate task, started from this background thread.
                new SimpleInsertTicketsAsyncTask().execute(ticketsToInsert);
            }
            return 1L;
        }
    }
}
