/*
 * Holds one ticket as it comes from the ticket sync replies and as it is stored locally, with only
 * getters and setters. A scan changes three fields together: status to "used", entranceTime to the
 * time of the scan, and lastUpdatedOn to 0.
 */
package com.pribetec.scanner2018.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * One ticket of an event, filled by Gson from the annotated JSON keys and stored in the OakTicket
 * table.
 */
public class OakTicket {

    /**
     * Local row key, kept apart from the server's id.
     */
    private int localId;

    @SerializedName("id")
    private int id;

    @SerializedName("event_id")
    private int eventId;

    @SerializedName("ticket_template_id")
    private int ticketTemplateId;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * The scanned code; tickets are looked up locally by this value.
     */
    @SerializedName("ean")
    private String ean;

    @SerializedName("cluster_ean")
    private String clusterEan;

    /**
     * Time the ticket was scanned; it is set at scan time together with the used status.
     */
    @SerializedName("entrance_time")
    private Date entranceTime;

    @SerializedName("has_covid_symptoms")
    private String hasCovidSymptoms;

    /**
     * Seconds since the epoch with fraction. A scan sets it to 0, which marks the ticket as not
     * yet sent to the server.
     */
    @SerializedName("last_updated_on")
    private double lastUpdatedOn;

    /**
     * "open" or "used".
     */
    @SerializedName("status")
    private String status;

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

    public int getTicketTemplateId() {
        return ticketTemplateId;
    }

    public void setTicketTemplateId(int ticketTemplateId) {
        this.ticketTemplateId = ticketTemplateId;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getEan() {
        return ean;
    }

    public void setEan(String ean) {
        this.ean = ean;
    }

    /**
     * The accessors keep the JSON spelling cluster_ean while the field is clusterEan; callers must
     * use these names.
     */
    public String getCluster_ean() {
        return clusterEan;
    }

    public void setCluster_ean(String clusterEan) {
        this.clusterEan = clusterEan;
    }

    public Date getEntranceTime() {
        return entranceTime;
    }

    public void setEntranceTime(Date entranceTime) {
        this.entranceTime = entranceTime;
    }

    public String getHasCovidSymptoms() {
        return hasCovidSymptoms;
    }

    public void setHasCovidSymptoms(String hasCovidSymptoms) {
        this.hasCovidSymptoms = hasCovidSymptoms;
    }

    /**
     * A double so that fractions of a second survive, for example 1520812800.25.
     */
    public double getLastUpdatedOn() {
        return lastUpdatedOn;
    }

    public void setLastUpdatedOn(double lastUpdatedOn) {
        this.lastUpdatedOn = lastUpdatedOn;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }
}
