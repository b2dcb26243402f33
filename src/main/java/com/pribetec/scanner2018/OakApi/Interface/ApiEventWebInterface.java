/*
 * Retrofit interface that posts the API key as a form field to event/all and returns the parsed
 * EventResponse.
 */
package com.pribetec.scanner2018.OakApi.Interface;

import com.pribetec.scanner2018.OakApi.NetworkResponse.EventResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiEventWebInterface {

  @FormUrlEncoded
  @POST("event/all")
  Call<EventResponse> getAllEventDetails(
      @Field("api_key") String apiKey
  );
}
