/*
 * Data classes that the converter maps to and from the JSON of ApiService's api/ calls; a nullable
 * field is null when the reply lacks it.
 */
package com.example.api

data class HeartbeatResponse(
    val ok: Boolean,
    val planState: String? = null,
    val secondsLeft: Int? = null,
    val reason: String? = null
)

data class CreateOrderRequest(
    val plan: String,
    val amount: Double,
    val days: Int,
    val userId: String?
)

data class CreateOrderResponse(
    val success: Boolean,
    val error: String? = null,
    val orderId: String? = null
)

data class VerifyOrderResponse(
    val orderId: String,
    val status: String
)

/**
 * Not a reply body: the tests expect it to be filled from the payment-success HTML, from uidVal,
 * pwdVal and the strong date after "Access valid until:".
 */
data class CreatedCredentials(
    val userId: String,
    val password: String,
    val expiry: String?
)

data class AppUpdateResponse(
    val versionCode: Int,
    val versionName: String,
    val downloadUrl: String
)
