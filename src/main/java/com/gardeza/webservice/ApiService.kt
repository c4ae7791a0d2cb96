/*
 * Declares the backend endpoints as Retrofit calls, resolved against the base URL that ApiClient
 * sets. The three POST calls send the login pin as form fields and decode an ApiCallback, while
 * getFiles decodes an OVPNFilesResponse.
 */
package com.gardeza.webservice

import com.gardeza.webservice.response.ApiCallback
import com.gardeza.webservice.response.OVPNFilesResponse
import okhttp3.ResponseBody
import retrofit2.Call
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Url

interface ApiService {

    @FormUrlEncoded
    @POST("reseller/api/check/pin")
    fun checkPinExpiry(
        @Field("login_pin") login_pin: String
    ): Call<ApiCallback>

    @FormUrlEncoded
    @POST("reseller/api/user/login")
    fun loginUser(
        @Field("login_pin") login_pin: String,
        @Field("unique_key") unique_key: String
    ): Call<ApiCallback>

    @FormUrlEncoded
    @POST("reseller/api/user/logout")
    fun logoutUser(
        @Field("login_pin") login_pin: String
    ): Call<ApiCallback>

    @GET("reseller/api/vpn/setting/16846624")
    fun getFiles(): Call<OVPNFilesResponse>

    @GET
    fun downloadFile(@Url url: String): Call<ResponseBody>
}
