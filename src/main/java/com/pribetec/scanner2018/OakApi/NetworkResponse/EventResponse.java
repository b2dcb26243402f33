/*
 * Gson reads the event/all reply into this class: a success flag and the events, each carrying its
 * templates and tickets.
 */
package com.pribetec.scanner2018.OakApi.NetworkResponse;

import com.google.gson.annotations.SerializedName;
import com.pribetec.scanner2018.Entities.OakEvent;

import java.util.List;

/**
 * Reply of event/all.
 */
public class EventResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("events")
    private List<OakEvent> events;

    public boolean isStatus() {
        return status;
    }

    public List<OakEvent> getEvents() {
        return events;
    }
}
