/*
 * Lists one event's ticket templates, grouped under day headers, and lets the user tick the
 * templates to admit before scanning starts. onCreate reads the event from the "OakEvent" extra,
 * shows its name and a locally saved banner, and starts FetchBannerInfoAsyncTask. That task
 * reloads the event with its tickets from the database, fills in the date and ticket count, then
 * starts FetchTemplatesAsyncTask. The second task sorts templates by start date, groups them by
 * formatted day and builds a flat list with a header entry before each group, which goes to the
 * adapter. The start button passes the ids of the ticked templates to ScanActivity.
 */
package com.pribetec.scanner2018.Activities;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.pribetec.scanner2018.DateHelper;
import com.pribetec.scanner2018.Entities.OakEvent;
import com.pribetec.scanner2018.Entities.OakTicketTemplate;
import com.pribetec.scanner2018.R;
import com.pribetec.scanner2018.TicketScannerApplication;
import com.pribetec.scanner2018.Utils.ImageSaver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class TicketSelectionActivity extends AppCompatActivity {
    OakEvent event;
    TextView eventTitle;
    TextView eventDate;
    TextView eventVisitors;
    TextView informationText;
    /**
     * Assigned at the end of onCreate. The template task that reads it starts only from a
     * main-thread onPostExecute, which runs after onCreate has returned.
     */
    SimpleDateFormat format;
    /**
     * Stays null until templates are found, which the button's click handler checks.
     */
    TicketSelectionListRecycleViewAdapter tsla;
    RecyclerView lv;
    ImageView headerImage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Lock to portrait
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);


        setContentView(R.layout.activity_ticket_selection);
        getSupportActionBar().hide();
        // Used without a null check right below, so callers must supply this extra.
        event = getIntent().getParcelableExtra("OakEvent");

        eventTitle = findViewById(R.id.event_title);
        eventDate = findViewById(R.id.event_date);
        eventVisitors = findViewById(R.id.event_visitors);

        eventTitle.setText(event.getName());
        informationText = findViewById(R.id.informationText);
        lv = findViewById(R.id.ticket_template_list);
        headerImage = findViewById(R.id.header_image);

        // Loads the event's banner by its local file name from the "background" directory; when
        // load returns null the bundled blurred image is shown instead.
        Bitmap localBanner = new ImageSaver(this)
                .setFileName(event.getLocalBackgroundName())
                .setDirectoryName("background")
                .load();
        if (localBanner != null)
            headerImage.setImageBitmap(localBanner);
        else
            headerImage.setImageResource(R.drawable.pribetec_bg_blur);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        lv.setLayoutManager(llm);

        Button b = findViewById(R.id.start_scannen);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without templates there is no adapter and nothing to start.
                if (tsla == null)
                    return;
                //add EXTRA to intent ScanActivity with corresponding name, type and value.
                Intent scanIntent = new Intent(getBaseContext(), ScanActivity.class);
                // These flags clear the existing task, so ScanActivity becomes the only activity
                // in it.
                scanIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);

                ArrayList<Integer> validList = new ArrayList<>();

                for (OakTicketTemplate template : tsla.getTicketTemplates()) {
                    if (template.checked)
                        validList.add(template.getId());
                }

                // With nothing ticked the click does nothing.
                if (validList.size() > 0) {
                    // ScanActivity receives the ticked template ids under "validList" and the
                    // event under "event".
                    scanIntent.putIntegerArrayListExtra("validList", validList);
                    scanIntent.putExtra("event", event);
                    startActivity(scanIntent);
                }
            }
        });

        new FetchBannerInfoAsyncTask().execute(event.getId());

        format = new SimpleDateFormat("dd MMMM yyyy", DateHelper.getLocale(TicketSelectionActivity.this));
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The screen is closed whenever it resumes without a logged-in user.
        if (!TicketScannerApplication.isUserLoggedIn()) {
            finish();
        }
    }

    private class FetchBannerInfoAsyncTask extends AsyncTask<Integer, Integer, OakEvent> {

        @Override
        protected OakEvent doInBackground(Integer... eventIds) {
            TicketScannerApplication tsa = (TicketScannerApplication) getApplication();
            // The event is re-read by id and used without a null check, so it must exist in the
            // database.
            OakEvent e = tsa.getDatabase().getEventDao().getById(eventIds[0]);
            e.setTickets(tsa.getDatabase().getTicketDao().getByEventId(e.getId()));
            return e;
        }

        @Override
        protected void onPostExecute(OakEvent e) {
            eventDate.setText(e.readableStartDate(getBaseContext()));

            // The ticket count is shown only when the user's showStatistics allows it. For
            // example, 42 tickets gives " 42 " followed by the header string.
            if (TicketScannerApplication.getLoggedInUser().showStatistics()) {
                eventVisitors.setText(" " + e.getTickets().size() + " " + getString(R.string.ticket_selection_header_tickets));
            } else {
                eventVisitors.setVisibility(View.GONE);
            }

            event = e;
            // Started only after event is replaced, so the template task fills missing dates from
            // the loaded event's start date.
            new FetchTemplatesAsyncTask().execute(event.getId());
        }
    }

    private class FetchTemplatesAsyncTask extends AsyncTask<Integer, Integer, List<OakTicketTemplate>> {
        @Override
        protected List<OakTicketTemplate> doInBackground(Integer... eventIds) {
            TicketScannerApplication tsa = (TicketScannerApplication) getApplication();

            List<OakTicketTemplate> templates = tsa
                    .getDatabase()
                    .getTicketTemplateDao()
                    .getByEventId(eventIds[0]);

            // A lone template with an unset (null or negative) start date takes the event's start date
            if (templates != null && templates.size() == 1 && (templates.get(0).getStartDate() == null || templates.get(0).getStartDate().getTime() < 0))
                templates.get(0).setStartDate(event.getStartDate());

            // The comparator also writes the event start into any template whose date is null or
            // negative. Such templates therefore sort, and are grouped, as if they started with
            // the event.
            Collections.sort(templates, new Comparator<OakTicketTemplate>() {
                @Override
                public int compare(OakTicketTemplate o1, OakTicketTemplate o2) {

                    if (o1.getStartDate() == null || o1.getStartDate().getTime() < 0)
                        o1.setStartDate(event.getStartDate());
                    if (o2.getStartDate() == null || o2.getStartDate().getTime() < 0)
                        o2.setStartDate(event.getStartDate());


                    return o1.getStartDate().compareTo(o2.getStartDate());
                }
            });

            // LinkedHashMap keeps insertion order, so groups stay in sorted date order. Because
            // the key is the day text, templates on the same day at different times share one
            // group.
            LinkedHashMap<String, List<OakTicketTemplate>> groups = new LinkedHashMap<>();
            for (OakTicketTemplate t : templates) {
                // A null date that is still unset here is filled with the event start as well.
                if (t.getStartDate() == null)
                    t.setStartDate(event.getStartDate());

                String formattedStartDate = format.format(t.getStartDate());

                if (groups.containsKey(formattedStartDate)) {
                    groups.get(formattedStartDate).add(t);
                } else {
                    groups.put(formattedStartDate, new ArrayList<OakTicketTemplate>());
                    groups.get(formattedStartDate).add(t);
                }
            }

            // Flat list layout: a header, then its templates, then the next header. For example,
            // two templates on one day and one on the next give five entries.
            ArrayList<OakTicketTemplate> finalList = new ArrayList<>();

            for (Map.Entry<String, List<OakTicketTemplate>> grouped : groups.entrySet()) {
                String date = grouped.getKey();
                // A header is a template with isHeader set and the day text as its description;
                // the adapter uses isHeader to pick the row type.
                OakTicketTemplate header = new OakTicketTemplate();
                header.setDescription(date);
                header.isHeader = true;

                finalList.add(header);

                for (OakTicketTemplate t : grouped.getValue()) {
                    finalList.add(t);
                }
            }

            return finalList;
        }

        @Override
        protected void onPostExecute(List<OakTicketTemplate> ticketTemplateList) {
            // With no templates the message is shown and tsla stays null.
            if (ticketTemplateList != null && ticketTemplateList.size() >= 1) {
                tsla = new TicketSelectionListRecycleViewAdapter(ticketTemplateList);

                lv.setAdapter(tsla);
            }else{
                informationText.setText(R.string.ticket_selection_no_tickets);
            }
        }
    }
}
