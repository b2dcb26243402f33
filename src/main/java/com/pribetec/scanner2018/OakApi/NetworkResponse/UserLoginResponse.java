/*
 * Gson reads both login replies into this class. The api key and the server time sit at top level
 * beside the user object, under the key server_time rather than OakUser's server-time.
 */
package com.pribetec.scanner2018.OakApi.NetworkResponse;

import com.google.gson.annotations.SerializedName;
import com.pribetec.scanner2018.Entities.OakUser;

import java.util.Date;

/**
 * Reply of user/login and user/instant-access.
 */
public class UserLoginResponse {

    @SerializedName("login_result")
    private String loginResult;

    @SerializedName("user")
    private OakUser user;

    @SerializedName("api_key")
    private String apiKey;

    @SerializedName("server_time")
    private Date serverTime;

    public String getLoginResult() {
        return loginResult;
    }

    public OakUser getUser() {
        return user;
    }

    public String getApiKey() {
        return apiKey;
    }

    public Date getServerTime() {
        return serverTime;
    }
}
