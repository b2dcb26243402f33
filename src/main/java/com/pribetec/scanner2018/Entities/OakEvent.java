/*
 * Holds one event as Gson reads it from the server and as it is passed between Android components
 * in a Parcel. The Parcel constructor and writeToParcel must handle the same fields in the same
 * order. Dates travel as epoch milliseconds, with -1 standing for null. The template and ticket
 * lists are not written, so an event rebuilt from a Parcel has them as null. Two helpers derive
 * display values: a formatted start date and the cache file name of the background image.
 */
package com.pribetec.scanner2018.Entities;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.annotations.SerializedName;
import com.pribetec.scanner2018.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * An event, filled by Gson from the annotated JSON keys and stored in the OakEvent table. Only the
 * column fields are parcelled; templates and tickets are not.
 */
public class OakEvent implements Parcelable {

    /**
     * Local row key, kept apart from the server's id below; it has no SerializedName.
     */
    private int localId;

    @SerializedName("id")
    private int id;

    @SerializedName("hash")
    private String hash;

    @SerializedName("user_id")
    private int userId;

    @SerializedName("name")
    private String name;

    @SerializedName("description")
    private String description;

    @SerializedName("start_date")
    private Date startDate;

    @SerializedName("end_date")
    private Date endDate;

    @SerializedName("background_url")
    private String backgroundUrl;

    @SerializedName("background_name")
    private String backgroundName;

    @SerializedName("logo_url")
    private String logoUrl;

    @SerializedName("covid_check")
    private String covidCheck;

    /**
     * Not columns: event/all sends them inside each event.
     */
    @SerializedName("templates")
    private List<OakTicketTemplate> templates;

    @SerializedName("tickets")
    private List<OakTicket> tickets;

    public OakEvent() {
    }

    protected OakEvent(Parcel in) {
        // Reads must follow writeToParcel step for step; reading one field out of order shifts
        // every later value.
        localId = in.readInt();
        id = in.readInt();
        hash = in.readString();
        userId = in.readInt();
        name = in.readString();
        description = in.readString();
        // -1 stands for a null date.
        long tmpStartDate = in.readLong();
        // A real date at exactly -1 ms (one millisecond before 1970) cannot be told apart from
        // null and comes back as null.
        startDate = tmpStartDate == -1 ? null : new Date(tmpStartDate);
        long tmpEndDate = in.readLong();
        endDate = tmpEndDate == -1 ? null : new Date(tmpEndDate);
        backgroundUrl = in.readString();
        backgroundName = in.readString();
        logoUrl = in.readString();
        covidCheck = in.readString();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(localId);
        dest.writeInt(id);
        dest.writeString(hash);
        dest.writeInt(userId);
        dest.writeString(name);
        dest.writeString(description);
        // getTime() is epoch milliseconds, so an event on 12 March 2018 at 00:00 UTC is written as
        // 1520812800000 and read back as the same Date.
        dest.writeLong(startDate != null ? startDate.getTime() : -1);
        dest.writeLong(endDate != null ? endDate.getTime() : -1);
        dest.writeString(backgroundUrl);
        dest.writeString(backgroundName);
        dest.writeString(logoUrl);
        dest.writeString(covidCheck);
    }

    @Override
    public int describeContents() {
        // Returns 0 because the event holds no file descriptors.
        return 0;
    }

    public static final Creator<OakEvent> CREATOR = new Creator<OakEvent>() {
        @Override
        public OakEvent createFromParcel(Parcel in) {
            return new OakEvent(in);
        }

        @Override
        public OakEvent[] newArray(int size) {
            return new OakEvent[size];
        }
    };

    /**
     * The start date as "dd MMMM yyyy" in the app's locale, for example "12 March 2018".
     */
    public String readableStartDate(Context context) {
        // startDate must be set before this is called; it has no null check, unlike the Parcel
        // code.
        return new SimpleDateFormat("dd MMMM yyyy", DateHelper.getLocale(context)).format(startDate);
    }

    /**
     * File name of the cached blurred background. It includes the image name, so a new image gets
     * a new cache file.
     */
    public String getLocalBackgroundName() {
        // Example: id 42 and backgroundName "hall.jpg" give "42_hall.jpg"; a null backgroundName
        // gives "42_null".
        return id + "_" + backgroundName;
    }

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

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        this.hash = hash;
    }

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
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

    public String getBackgroundUrl() {
        return backgroundUrl;
    }

    public void setBackgroundUrl(String backgroundUrl) {
        this.backgroundUrl = backgroundUrl;
    }

    public String getBackgroundName() {
        return backgroundName;
    }

    public void setBackgroundName(String backgroundName) {
        this.backgroundName = backgroundName;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public void setLogoUrl(String logoUrl) {
        this.logoUrl = logoUrl;
    }

    public String getCovidCheck() {
        return covidCheck;
    }

    public void setCovidCheck(String covidCheck) {
        this.covidCheck = covidCheck;
    }

    /**
     * Has no setter, so the list comes only from Gson, and it is null after unparcelling.
     */
    public List<OakTicketTemplate> getTemplates() {
        return templates;
    }

    public List<OakTicket> getTickets() {
        return tickets;
    }

    /**
     * Lets callers attach tickets to an event that was rebuilt from a Parcel or from the table,
     * where the list starts out null.
     */
    public void setTickets(List<OakTicket> tickets) {
        this.tickets = tickets;
    }
}
