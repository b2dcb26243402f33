/*
 * Gson reads the replies of two endpoints into this class: an error text, statistic rows, and new
 * and changed tickets. The list getters return null when a key is missing from the reply. The two
 * size helpers count such a list as empty, so callers can use them without a null check.
 */
package com.pribetec.scanner2018.OakApi.NetworkResponse;

import com.google.gson.annotations.SerializedName;
import com.pribetec.scanner2018.Entities.OakTicket;
import com.pribetec.scanner2018.Entities.OakTicketTemplateStatisticRow;

import java.util.List;

/**
 * Reply of ticket/sync-by-date and covid-check/unvalidated-scan.
 */
public class SyncTicketsByDate {

    /**
     * Message sent by the server; null when the reply has no error key.
     */
    @SerializedName("error")
    private String error;

    @SerializedName("statistics")
    private List<OakTicketTemplateStatisticRow> statistics;

    @SerializedName("new_tickets")
    private List<OakTicket> newTickets;

    @SerializedName("update_tickets")
    private List<OakTicket> updateTickets;

    public String getError() {
        return error;
    }

    public List<OakTicketTemplateStatisticRow> getStatistics() {
        return statistics;
    }

    public List<OakTicket> getNewTickets() {
        return newTickets;
    }

    /**
     * 0 when the reply has no new_tickets list.
     */
    public int getNewTicketsSize() {
        return newTickets == null ? 0 : newTickets.size();
    }

    public List<OakTicket> getUpdateTickets() {
        return updateTickets;
    }

    /**
     * 0 when the reply has no update_tickets list.
     */
    public int getUpdateTicketsSize() {
        return updateTickets == null ? 0 : updateTickets.size();
    }
}
