/*
 * Retrofit calls for ticket sync and for reporting a scanned code, each sent as a form body to a
 * path resolved against the client's base URL.
 */
package com.pribetec.scanner2018.OakApi.Interface;

import com.pribetec.scanner2018.OakApi.NetworkResponse.SyncTicketsByDate;
import com.pribetec.scanner2018.OakApi.NetworkResponse.SyncTicketsResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiTicketWebInterface {

  @FormUrlEncoded
  @POST("ticket/all")
  Call<SyncTicketsResponse> syncTickets(
      @Field("api_key") String apiKey,
      @Field("event-id") int eventId,
      @Field(value="tickets", encoded = true) String jsonTickets);

  /**
   * tickets is marked encoded, so Retrofit sends that string as given and the caller must
   * URL-encode it.
   */
  @FormUrlEncoded
  @POST("ticket/sync-by-date")
  Call<SyncTicketsByDate> syncTicketsByDate(
          @Field("api_key") String apiKey,
          @Field("event-id") int eventId,
          @Field("last-sync-date") double lastSyncDate,
          @Field(value="tickets", encoded = true) String jsonTickets,
          @Field("highest-ticket-id") int highestTicketId);


  /**
   * This call uses event_id with an underscore, unlike event-id in the other two calls; the server
   * keys must stay exactly as written.
   */
  @FormUrlEncoded
  @POST("covid-check/unvalidated-scan")
  Call<SyncTicketsByDate> SendCovidForm(
          @Field("api_key") String apiKey,
          @Field("event_id") int eventId,
          @Field("ean") String Ean);
}
