/*
 * Holds one ticket type of an event as Gson reads it from event/all and as it is stored, with only
 * getters and setters. It also carries two transient flags for a list screen. Java's transient
 * keeps both flags out of Gson's parsing, so every freshly parsed template starts with both flags
 * false.
 */
package com.pribetec.scanner2018.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * A ticket type of an event, filled by Gson from the annotated JSON keys and stored in the
 * OakTicketTemplate table.
 */
public class OakTicketTemplate {

    private int localId;

    @SerializedName("id")
    private int id;

    @SerializedName("event_id")
    private int eventId;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    /**
     * Kept as a double, read directly from the JSON number.
     */
    @SerializedName("price")
    private double price;

    @SerializedName("max_purchase")
    private int maxPurchase;

    @SerializedName("start_date")
    private Date startDate;

    @SerializedName("end_date")
    private Date endDate;

    /**
     * Selection screen state only: neither stored nor part of the JSON.
     */
    public transient boolean checked;

    /**
     * Also transient, so it starts false after every parse and has to be set by the screen that
     * builds the list.
     */
    public transient boolean isHeader;

    public int getLocalId() {
        return localId;
    }

    public void setLocalId(int localId) {
        this.localId = localId;
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public double getPrice() {
        return price;
    }

    public void setPrice(double price) {
        this.price = price;
    }

    public int getMaxPurchase() {
        return maxPurchase;
    }

    public void setMaxPurchase(int maxPurchase) {
        this.maxPurchase = maxPurchase;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }
}
