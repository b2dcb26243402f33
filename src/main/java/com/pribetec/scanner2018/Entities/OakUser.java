/*
 * Holds the logged-in user as Gson reads it from a login or key-check reply, and as it is stored
 * locally with only getters and setters. It keeps the api key for later calls, the server's clock
 * at login and the offset to the device clock.
 */
package com.pribetec.scanner2018.Entities;

import com.google.gson.annotations.SerializedName;

import java.util.Date;

/**
 * The logged-in user, filled by Gson from the annotated JSON keys and stored in the OakUser table.
 */
public class OakUser {

    private int localId;

    @SerializedName("id")
    private int id;

    @SerializedName("email")
    private String email;

    @SerializedName("first_name")
    private String firstName;

    @SerializedName("last_name")
    private String lastName;

    /**
     * Key sent with later calls to the server.
     */
    @SerializedName("api_key")
    private String apiKey;

    /**
     * The keys "server-time" and "time-difference" use hyphens, unlike server_time in the login
     * replies, so these fields are filled only when the user object itself carries the hyphenated
     * keys.
     */
    @SerializedName("server-time")
    private Date serverTime;

    /**
     * Server time minus device time, in milliseconds.
     */
    @SerializedName("time-difference")
    private Long serverTimeDifference;

    @SerializedName("show_statistics_in_app")
    private boolean showStatistics;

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

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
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

    public String getApiKey() {
        return apiKey;
    }

    public void setApiKey(String apiKey) {
        this.apiKey = apiKey;
    }

    public Date getServerTime() {
        return serverTime;
    }

    public void setServerTime(Date serverTime) {
        this.serverTime = serverTime;
    }

    /**
     * Boxed Long: it stays null when the reply has no time-difference, and unboxing null into a
     * long throws NullPointerException.
     */
    public Long getServerTimeDifference() {
        return serverTimeDifference;
    }

    public void setServerTimeDifference(Long serverTimeDifference) {
        this.serverTimeDifference = serverTimeDifference;
    }

    /**
     * From show_statistics_in_app; Gson leaves it false when the key is missing.
     */
    public boolean showStatistics() {
        return showStatistics;
    }

    public void setShowStatistics(boolean showStatistics) {
        this.showStatistics = showStatistics;
    }
}
