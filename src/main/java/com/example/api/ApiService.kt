/*
 * Declares the backend's HTTP calls for Retrofit. The form posts and payment-success return the
 * raw HTML page as a ResponseBody, which the caller must read and parse itself, while the api/
 * calls are JSON mapped onto the ApiModels classes. Paths are relative and resolve against the
 * base URL, which the tests point at their server. Every call suspends and returns a Response, so
 * a non-2xx code comes back as a value with a null body, while a network error throws.
 */
package com.example.api

import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.Field
import retrofit2.http.FormUrlEncoded
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ApiService {
    /**
     * The remember flag is sent as text. The fingerprint ties the login to this install, and the
     * tests expect a "locked on another device" page to become a failure.
     */
    @FormUrlEncoded
    @POST("login")
    suspend fun loginForm(
        @Field("identifier") identifier: String,
        @Field("password") password: String,
        @Field("device_fp") deviceFingerprint: String,
        @Field("remember") remember: String
    ): Response<ResponseBody>

    /**
     * Both password fields are sent, so the server makes the comparison; the tests expect a
     * "Passwords do not match" page to become a failure.
     */
    @FormUrlEncoded
    @POST("register")
    suspend fun registerForm(
        @Field("identifier") identifier: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String,
        @Field("device_fp") deviceFingerprint: String
    ): Response<ResponseBody>

    /**
     * The reply is an HTML page; the tests expect the code to be read from its otp-code element
     * when that element is present.
     */
    @FormUrlEncoded
    @POST("forgot/send-otp")
    suspend fun forgotSendOtp(@Field("identifier") identifier: String): Response<ResponseBody>

    @FormUrlEncoded
    @POST("forgot/reset")
    suspend fun forgotResetPassword(
        @Field("identifier") identifier: String,
        @Field("otp") otp: String,
        @Field("password") password: String,
        @Field("confirm_password") confirmPassword: String
    ): Response<ResponseBody>

    /**
     * A plain GET with order_id in the query; the page it returns is where the created credentials
     * are parsed from.
     */
    @GET("payment-success")
    suspend fun paymentSuccess(@Query("order_id") orderId: String): Response<ResponseBody>

    /**
     * Takes no parameters: the session travels in the cookie jar's cookie and the install in the
     * X-Device-FP header, as the tests check.
     */
    @GET("api/heartbeat")
    suspend fun heartbeat(): Response<HeartbeatResponse>

    /**
     * The request object is serialized as the JSON body.
     */
    @POST("api/create-order")
    suspend fun createOrder(@Body request: CreateOrderRequest): Response<CreateOrderResponse>

    @GET("api/verify-order")
    suspend fun verifyOrder(@Query("order_id") orderId: String): Response<VerifyOrderResponse>

    @GET("api/check-update")
    suspend fun checkUpdate(): Response<AppUpdateResponse>
}
