/*
 * Gson reads the ticket/all reply into this class, which holds only a success flag and no
 * accessor.
 */
package com.pribetec.scanner2018.OakApi.NetworkResponse;

import com.google.gson.annotations.SerializedName;

/**
 * Reply of ticket/all.
 */
public class SyncTicketsResponse {

    @SerializedName("status")
    private boolean status;
}
