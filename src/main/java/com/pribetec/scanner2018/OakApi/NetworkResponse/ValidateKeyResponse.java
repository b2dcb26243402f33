/*
 * Gson reads the user/validate-key reply into this class. status is a primitive, so a reply
 * without the key reads as false, and user and serverTime stay null when absent.
 */
package com.pribetec.scanner2018.OakApi.NetworkResponse;

import com.google.gson.annotations.SerializedName;
import com.pribetec.scanner2018.Entities.OakUser;

import java.util.Date;

/**
 * Reply of user/validate-key.
 */
public class ValidateKeyResponse {

    @SerializedName("status")
    private boolean status;

    @SerializedName("user")
    private OakUser user;

    @SerializedName("server_time")
    private Date serverTime;

    public boolean isStatus() {
        return status;
    }

    public OakUser getUser() {
        return user;
    }

    public Date getServerTime() {
        return serverTime;
    }
}
