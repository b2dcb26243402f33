/*
 * Exercises the Room DAOs on the test database: the plain ticket queries and the ticket update on
 * rows parsed from JSON with Gson, and the LiveData queries behind the counters and the
 * per-template statistics. Every database call goes through query. LiveData values are read only
 * after observers are attached and are polled with waitFor.
 */
package com.pribetec.scanner2018;

import android.arch.lifecycle.LiveData;

import com.google.gson.Gson;
import com.pribetec.scanner2018.Database.Dao.TicketDao;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;

import org.junit.Test;

import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.Assert.assertEquals;

public class DaoTest extends AppTestCase {
    /**
     * Sorted, so the assertions do not depend on the order in which the DAO returns rows.
     */
    private static List<Integer> ids(List<OakTicket> tickets) {
        return tickets.stream().map(OakTicket::getId).sorted().collect(Collectors.toList());
    }

    @Test
    public void ticketQueriesKeepToTheirEventTemplatesAndSyncState() throws Exception {
        TicketDao dao = db().getTicketDao();
        // On an empty table the highest id comes out as 0, not null, which the int cast would fail
        // on; the highest last_updated_on is likewise 0.
        assertEquals(0, (int) query(() -> dao.getHighestIdByEventId(101)));
        assertEquals(0, query(dao::getHighestUpdatedOn), 0);
        query(() -> {
            // The rows mix events 101 and 102, templates 201 to 203, two clusters, statuses and
            // last_updated_on values, so each query below has to filter on all of them.
            dao.insert(new Gson().fromJson("["
                    + "{id: 1, event_id: 101, ticket_template_id: 201, cluster_ean: 'TC-1', last_updated_on: 0, status: 'used'},"
                    + "{id: 2, event_id: 101, ticket_template_id: 202, cluster_ean: 'TC-1', last_updated_on: 5.5, status: 'open'},"
                    + "{id: 3, event_id: 101, ticket_template_id: 203, cluster_ean: 'TC-1', last_updated_on: 0, status: 'used'},"
                    + "{id: 4, event_id: 101, ticket_template_id: 201, cluster_ean: 'TC-2', last_updated_on: 1.5, status: 'open'},"
                    + "{id: 9, event_id: 102, ticket_template_id: 201, cluster_ean: 'TC-1', last_updated_on: 0, status: 'used'},"
                    + "{id: 8, event_id: 102, ticket_template_id: 201, last_updated_on: 7.25, status: 'open'}]", OakTicket[].class));
            return null;
        });
        // Unsent means used with last_updated_on 0 in event 101, which gives rows 1 and 3 whatever
        // their template; row 9 matches too but is in event 102.
        assertEquals(Arrays.asList(1, 3), ids(query(() -> dao.getTicketsToSync(101))));
        // The highest id is per event: 4 for event 101, and 9 for event 102 even though row 8 was
        // inserted after it.
        assertEquals(4, (int) query(() -> dao.getHighestIdByEventId(101)));
        assertEquals(9, (int) query(() -> dao.getHighestIdByEventId(102)));
        // The highest last_updated_on is taken across all events, so it is the 7.25 of row 8 in
        // event 102.
        assertEquals(7.25, query(dao::getHighestUpdatedOn), 0);
        // Cluster TC-1 in event 101, limited to templates 201 and 202, gives rows 1 and 2: row 3
        // has template 203, row 9 is in event 102 and row 4 is in cluster TC-2.
        assertEquals(Arrays.asList(1, 2), ids(query(() -> dao.getTicketByClusterEan("TC-1", 101, Arrays.asList(201, 202)))));

        // update returns the number of rows changed: 1 for id 2, and 0 for the unknown id 77
        // without failing.
        assertEquals(1, (int) query(() -> dao.update(2, "used", new Date(1000), 8.5, "E2", "Eva", "Smit", "no")));
        assertEquals(0, (int) query(() -> dao.update(77, "used", new Date(1000), 9.5, "E77", "Eva", "Smit", "no")));
        // The update also sets the EAN, so the row is found by E2 afterwards, with its template id
        // unchanged.
        OakTicket updated = query(() -> dao.getTicketByEan("E2"));
        assertEquals(Arrays.asList(2, 202, 1000L, "used", "no"), Arrays.asList(updated.getId(), updated.getTicketTemplateId(),
                updated.getEntranceTime().getTime(), updated.getStatus(), updated.getHasCovidSymptoms()));
        // The new 8.5 now tops the 7.25 of event 102.
        assertEquals(8.5, query(dao::getHighestUpdatedOn), 0);
    }

    @Test
    public void liveQueriesDeliverTheNewestValuesAfterInserts() throws Exception {
        List<Integer> templates = Arrays.asList(201, 202);
        // Counts the used tickets of event 101 among the listed templates.
        LiveData<Integer> used = db().getTicketDao().getTicketCountByEventIdAndValidListAndStatus(101, templates, "used");
        LiveData<List<OakTicketTemplateStatisticRow>> statistics =
                db().getTicketTemplateStatisticsDao().getByEventIdAndTemplateIds(101, templates, templates.size());
        // Room computes LiveData only while it is observed, so these empty observers are what
        // start the queries.
        used.observeForever(value -> { });
        statistics.observeForever(value -> { });
        waitFor(() -> used.getValue() != null && statistics.getValue() != null);
        // Empty tables give 0 and an empty list, not null.
        assertEquals(0, (int) used.getValue());
        assertEquals(0, statistics.getValue().size());
        Gson gson = new Gson();
        query(() -> {
            // Row 2 is used but has template 203, which is not in the list, so the used count ends
            // at 1.
            db().getTicketDao().insert(gson.fromJson("[{id: 1, event_id: 101, ticket_template_id: 201, status: 'used'},"
                    + "{id: 2, event_id: 101, ticket_template_id: 203, status: 'used'}]", OakTicket[].class));
            db().getTicketTemplateStatisticsDao().insert(Arrays.asList(gson.fromJson("[{event_id: 101, ticket_template_id: 201, used: 1, open: 5},"
                    + "{event_id: 101, ticket_template_id: 202, used: 0, open: 3}]", OakTicketTemplateStatisticRow[].class)));
            // A second batch for the same event and templates. The wait below expects 2 rows with
            // used 2 + 1 = 3 and open 4 + 2 = 6, so the newer rows take the place of the first
            // batch, and template 203 and event 102 are left out.
            db().getTicketTemplateStatisticsDao().insert(Arrays.asList(gson.fromJson("[{event_id: 101, ticket_template_id: 201, used: 2, open: 4},"
                    + "{event_id: 101, ticket_template_id: 202, used: 1, open: 2}, {event_id: 101, ticket_template_id: 203, used: 9, open: 9},"
                    + "{event_id: 102, ticket_template_id: 201, used: 7, open: 7}]", OakTicketTemplateStatisticRow[].class)));
            return null;
        });
        // Polled because the LiveData values change asynchronously after the inserts.
        waitFor(() -> used.getValue() == 1 && statistics.getValue().size() == 2
                && statistics.getValue().stream().mapToInt(OakTicketTemplateStatisticRow::getUsed).sum() == 3);
        assertEquals(6, statistics.getValue().stream().mapToInt(OakTicketTemplateStatisticRow::getOpen).sum());
    }
}
