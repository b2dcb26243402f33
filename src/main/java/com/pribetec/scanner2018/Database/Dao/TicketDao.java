package com.pribetec.scanner2018.Database.Dao;

import android.arch.lifecycle.LiveData;

import com.pribetec.scanner2018.Entities.OakTicket;

import java.util.Date;
import java.util.List;

public interface TicketDao {

    void insert(OakTicket... tickets);

    void insert(List<OakTicket> tickets);

    /**
     * Writes every column, matched by localId.
     */
    void update(OakTicket ticket);

    /**
     * Matched by server id; returns the number of rows changed.
     */
    int update(int id, String status, Date entranceTime, double lastUpdatedOn, String ean, String firstName, String lastName, String hasCovidSymptoms);

    void truncate();

    List<OakTicket> getByEventId(int eventId);

    /**
     * Returns an ArrayList.
     */
    List<OakTicket> getAllEventIdByStatus(int eventId, String status);

    /**
     * Tickets of the event scanned here and not yet sent: last_updated_on = 0.
     */
    List<OakTicket> getTicketsToSync(int eventId);

    /**
     * The highest server id of the event's tickets; 0 when there are none.
     */
    int getHighestIdByEventId(int eventId);

    /**
     * The highest last_updated_on of all tickets; 0 when there are none.
     */
    double getHighestUpdatedOn();

    OakTicket getTicketByEan(String ean);

    List<OakTicket> getTicketByClusterEan(String clusterEan, int eventId, List<Integer> templateIds);

    LiveData<Integer> getTicketCountByEventIdAndValidList(int eventId, List<Integer> templateIds);

    LiveData<Integer> getTicketCountByEventIdAndValidListAndStatus(int eventId, List<Integer> templateIds, String status);
}
