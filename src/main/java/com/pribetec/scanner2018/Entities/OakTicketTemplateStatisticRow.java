/*
 * Holds one statistics row for a ticket template within an event, with its used and open counts.
 * Gson fills eventId, ticketTemplateId, used and open from the JSON keys named in their
 * SerializedName annotations.
 */
package com.pribetec.scanner2018.Entities;

import com.google.gson.annotations.SerializedName;

public class OakTicketTemplateStatisticRow {

    /**
     * This field has no SerializedName, so Gson maps it by its own name, localId.
     */
    private int localId;

    @SerializedName("event_id")
    private int eventId;

    @SerializedName("ticket_template_id")
    private int ticketTemplateId;

    @SerializedName("used")
    private int used;

    @SerializedName("open")
    private int open;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public int getTicketTemplateId() {
        return ticketTemplateId;
    }

    public void setTicketTemplateId(int ticketTemplateId) {
        this.ticketTemplateId = ticketTemplateId;
    }

    public int getUsed() {
        return used;
    }

    public void setUsed(int used) {
        this.used = used;
    }

    public int getOpen() {
        return open;
    }

    public void setOpen(int open) {
        this.open = open;
    }

}
