/*
 * Retrofit calls for logging in with email and password or with an instant-access hash, and for
 * checking a key, each posted as form fields.
 */
package com.pribetec.scanner2018.OakApi.Interface;

import com.pribetec.scanner2018.OakApi.NetworkResponse.UserLoginResponse;
import com.pribetec.scanner2018.OakApi.NetworkResponse.ValidateKeyResponse;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

public interface ApiUserWebInterface {

  @FormUrlEncoded
  @POST("user/instant-access")
  Call<UserLoginResponse> validateInstantAccessHash(
          @Field("hash") String hash
  );

  @FormUrlEncoded
  @POST("user/login")
  Call<UserLoginResponse> getLoginByAccount(
      @Field("email") String email,
      @Field("password") String password
  );

  /**
   * The key to check is sent under the field name hash, not api_key.
   */
  @FormUrlEncoded
  @POST("user/validate-key")
  Call<ValidateKeyResponse> validateKey(
          @Field("hash") String hash
  );
}
