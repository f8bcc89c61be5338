/*
 * Declares the four form-encoded POST calls the app makes. Constant.getUrl has Retrofit build an
 * implementation that joins each relative path to base_url, and the scalars converter there
 * returns each response body as a raw String for the caller to parse as JSON. Each Call runs only
 * when the caller executes or enqueues it, and can be used once.
 */
package com.dradevel.driver.activity;

import retrofit2.Call;
import retrofit2.http.Field;
import retrofit2.http.FormUrlEncoded;
import retrofit2.http.POST;

/**
 * The backend's calls; each posts a form and answers with the JSON text.
 */
public interface ApiInterface {
    @FormUrlEncoded
    @POST("login")
    Call<String> doLogin(@Field("mobile_no") String mobile_no, @Field("password") String password,
                         @Field("device_id") String device_id, @Field("fcm_token") String fcm_token);

    @FormUrlEncoded
    @POST("dashboard")
    Call<String> getDashboard(@Field("driver_id") String driver_id, @Field("vehicle_ids") String vehicle_ids);

    @FormUrlEncoded
    @POST("update_profile_image")
    Call<String> doUpdateProfileImage(@Field("driver_id") String driver_id, @Field("profile_image") String profile_image,
                                      @Field("license_front_image") String license_front_image,
                                      @Field("license_back_image") String license_back_image);

    @FormUrlEncoded
    @POST("update_driver_current_lat_long")
    Call<String> updateDriverCurrentLatLong(@Field("driver_id") String driver_id, @Field("lati") String lati,
                                            @Field("longi") String longi, @Field("city") String city,
                                            @Field("address") String address, @Field("pin_code") String pin_code,
                                            @Field("distance") String distance, @Field("speed") String speed,
                                            @Field("route") String route);
}
