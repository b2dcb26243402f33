/*
 * Builds and caches one Retrofit client whose base URL depends on the selected mode. setMode only
 * marks the cache stale, and the next getClient call rebuilds the client with the new URL.
 */
package com.pribetec.scanner2018.OakApi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class OakApiClient {
  private static Retrofit retrofit = null;
  /**
   * Set by setMode and cleared after a rebuild, so a mode change costs one rebuild; clients
   * already handed out keep their old URL.
   */
  private static boolean recreate = false;
  public static final String BASE_URL = "https://api.production.example/v2_2/";

  public static final String DEVELOPMENT_BASE_URL = "https://api.development.example/v2_2/";
  public static final String DEMO_BASE_URL = "https://api.demo.example/v2_2/";
  /**
   * System property that, when set, is used as the base URL instead of the mode's.
   */
  public static final String BASE_URL_PROPERTY = "oakapi.base_url";

  public static double lastSyncTimestamp = 0.0;

  private static OakApiClientMode mode = OakApiClientMode.PRODUCTION;

  public static void setMode(OakApiClientMode m) {
    recreate = true;
    mode = m;
  }

  public enum OakApiClientMode {
    PRODUCTION,
    DEVELOPMENT,
    DEMO
  }

  public static Retrofit getClient() {
    if (retrofit == null || recreate) {
      OkHttpClient.Builder httpClient = new OkHttpClient.Builder();

      // Lenient parsing accepts slightly malformed JSON, and dates in responses are read in the
      // given pattern.
      Gson gson = new GsonBuilder()
              .setLenient()
              .setDateFormat("yyyy-MM-dd HH:mm:ss")
              .create();


      String baseUrl = BASE_URL;
      // PRODUCTION has no case here and keeps BASE_URL.
      switch(mode) {
        case DEVELOPMENT:
          baseUrl = DEVELOPMENT_BASE_URL;
          break;
        case DEMO:
          baseUrl = DEMO_BASE_URL;
          break;
      }
      // A set system property overrides the mode's URL; Retrofit rejects a base URL whose path
      // does not end in a slash, so an override needs one.
      baseUrl = System.getProperty(BASE_URL_PROPERTY, baseUrl);

      retrofit =
          new Retrofit.Builder()
              .baseUrl(baseUrl)
              .addConverterFactory(GsonConverterFactory.create(gson))
              .client(httpClient.build())
              .build();

      recreate = false;
    }

    return retrofit;
  }

  public static OakApiClientMode getMode() {
    return mode;
  }

}
