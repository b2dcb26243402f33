/*
 * Robolectric tests of the ticket selection screen reached by tapping an event card in the
 * overview. They check its header texts, its list of date headers and template rows, ticking
 * templates, and starting the scanner with the ticked template ids. The h1000dp qualifier keeps
 * every row laid out as a child view, so rows and row can read the list by position. openEvent
 * waits for both the card list and the template list to reach their expected counts before any
 * assertion runs.
 */
package com.pribetec.scanner2018;

import android.Manifest;
import android.app.Activity;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;

import com.pribetec.scanner2018.Activities.EventOverviewActivity;
import com.pribetec.scanner2018.Activities.ScanActivity;
import com.pribetec.scanner2018.Activities.TicketSelectionActivity;
import com.pribetec.scanner2018.Entities.OakEvent;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/** A tall screen, so that every template row is laid out at once. */
@Config(qualifiers = "h1000dp")
public class TicketSelectionTest extends AppTestCase {

    @Test
    public void ticksTemplatesAndStartsScanning() throws Exception {
        // Four rows are expected here: two date headers, each followed by one template row.
        TicketSelectionActivity selection = openEvent(logIn("anna@example.com", "secret1"), "Zomerfestival", 4);
        assertEquals("Zomerfestival", text(selection, R.id.event_title));
        assertEquals("04 July 2026", text(selection, R.id.event_date));
        // The leading space is part of the expected text.
        assertEquals(" 10 tickets", text(selection, R.id.event_visitors));
        assertEquals(Arrays.asList("04 July 2026", "Zaterdag", "05 July 2026", "Zondag"), rows(selection));

        View start = selection.findViewById(R.id.start_scannen);
        start.performClick();
        // With nothing ticked, starting must not open the scanner.
        assertNull(shadowOf(app()).getNextStartedActivity());
        // Position 1 is ticked, and position 3 is ticked and then unticked, so only the first
        // template stays ticked.
        row(selection, 1).performClick();
        row(selection, 3).performClick();
        row(selection, 3).performClick();
        // the list recycles Zaterdag's ticked row for Zondag, which shows unticked and ticks
        RecyclerView list = selection.findViewById(R.id.ticket_template_list);
        // Binding item 3 into the view holder at child 1 imitates recycling. The row must follow
        // the item's state, not the view's, and the tap below then ticks the second template.
        list.getAdapter().bindViewHolder(list.getChildViewHolder(list.getChildAt(1)), 3);
        assertFalse(((CheckedTextView) row(selection, 1)).isChecked());
        row(selection, 1).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        start.performClick();
        ScanActivity scanner = next(ScanActivity.class);
        // Both ticked templates travel to the scanner in list order, as ids 201 and 202.
        assertEquals(Arrays.asList(201, 202), scanner.getIntent().getIntegerArrayListExtra("validList"));
        assertEquals(101, ((OakEvent) scanner.getIntent().getParcelableExtra("event")).getId());
    }

    @Test
    public void loneTemplateTakesEventDateAndNoTemplatesShowMessage() throws Exception {
        EventOverviewActivity overview = logIn("anna@example.com", "secret1");
        // A lone template gets one date header showing the event's date.
        assertEquals(Arrays.asList("12 September 2026", "Toegang"), rows(openEvent(overview, "Bedrijfsborrel", 2)));
        // an empty start date, as the 1->2 migration leaves it in stored templates
        query(() -> {
            // Writes NULL directly through the open helper, bypassing the DAO; query needs a
            // return value, hence the null.
            db().getOpenHelper().getWritableDatabase().execSQL("UPDATE OakTicketTemplate SET start_date = NULL WHERE id = ?", new Object[]{203});
            return null;
        });
        // The header must still fall back to the event's date.
        assertEquals(Arrays.asList("12 September 2026", "Toegang"), rows(openEvent(overview, "Bedrijfsborrel", 2)));
        TicketSelectionActivity empty = openEvent(overview, "Lezing", 0);
        // An event without templates shows no rows, only the no-tickets message.
        waitFor(() -> text(empty, R.id.informationText).equals(app().getString(R.string.ticket_selection_no_tickets)));
        empty.findViewById(R.id.start_scannen).performClick();
        assertNull(shadowOf(app()).getNextStartedActivity());
    }

    @Test
    public void hidesStatisticsForUserWithoutThem() throws Exception {
        TicketSelectionActivity selection = openEvent(logIn("bram@example.com", "secret2"), "Theatervoorstelling", 2);
        // For this account the visitor count is hidden, as are both statistics views on the
        // scanner.
        assertEquals(View.GONE, selection.findViewById(R.id.event_visitors).getVisibility());
        row(selection, 1).performClick();
        shadowOf(app()).grantPermissions(Manifest.permission.CAMERA);
        selection.findViewById(R.id.start_scannen).performClick();
        ScanActivity scanner = next(ScanActivity.class);
        assertEquals(View.GONE, scanner.findViewById(R.id.cardView4).getVisibility());
        assertEquals(View.GONE, scanner.findViewById(R.id.close_stats).getVisibility());
    }

    /** Taps the event's card in the overview and waits until the selection screen shows its rows. */
    private TicketSelectionActivity openEvent(EventOverviewActivity overview, String title, int rowCount) throws Exception {
        RecyclerView cards = overview.findViewById(R.id.EventOverviewList);
        // Waits until every card is a laid-out child, so the loop below can find the title among
        // the children.
        waitFor(() -> cards.getAdapter() != null && cards.getChildCount() == cards.getAdapter().getItemCount());
        for (int i = 0; i < cards.getChildCount(); i++) {
            if (text(cards.getChildAt(i), R.id.event_title).equals(title)) {
                cards.getChildAt(i).performClick();
            }
        }
        TicketSelectionActivity selection = next(TicketSelectionActivity.class);
        RecyclerView list = selection.findViewById(R.id.ticket_template_list);
        // Also waits for a non-empty date, because the tests read it right after this returns.
        waitFor(() -> list.getChildCount() == rowCount && !text(selection, R.id.event_date).isEmpty());
        return selection;
    }

    /**
     * Header rows carry headerText and template rows a checkedTextView, so each row adds whichever
     * text it has, in screen order.
     */
    private static List<String> rows(Activity selection) {
        ViewGroup list = selection.findViewById(R.id.ticket_template_list);
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            texts.add(text(row, row.findViewById(R.id.headerText) != null ? R.id.headerText : R.id.checkedTextView));
        }
        return texts;
    }

    /**
     * Positions count header rows too, so in a header, template, header, template list the
     * templates sit at positions 1 and 3.
     */
    private static View row(Activity selection, int position) {
        return ((ViewGroup) selection.findViewById(R.id.ticket_template_list)).getChildAt(position).findViewById(R.id.checkedTextView);
    }
}
