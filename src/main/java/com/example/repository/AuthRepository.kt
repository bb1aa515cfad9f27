/*
 * Wraps the server's login, registration, password-reset, order, heartbeat and update endpoints in
 * suspend functions that run on the IO dispatcher and return a Result. Every call goes through one
 * OkHttpClient whose persistent cookie jar carries the server session, so a successful login must
 * come before createOrder, heartbeat and the payment pages can act as the signed-in user. Login,
 * registration and password-reset replies are HTML pages, read with regexes that look for an err
 * div, dashboard markers or marked values; order, heartbeat and update replies are Moshi-parsed
 * bodies. Session details and subscription state go into PreferencesHelper, and createOrder and
 * checkHeartbeat call login again with the saved credentials when the server session has lapsed.
 */
package com.example.repository

import android.content.Context
import android.util.Log
import com.example.PreferencesHelper
import com.example.api.ApiService
import com.example.api.AppUpdateResponse
import com.example.api.CreateOrderRequest
import com.example.api.CreateOrderResponse
import com.example.api.CreatedCredentials
import com.example.api.HeartbeatResponse
import com.example.api.VerifyOrderResponse
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.IOException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.ConnectionSpec
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.logging.HttpLoggingInterceptor
import retrofit2.Retrofit
import retrofit2.converter.moshi.MoshiConverterFactory

class AuthRepository(private val context: Context) {
    /**
     * Both are public and shared: the interceptor reads the fingerprint from prefs on every
     * request, and the cookie jar holds the session cookies that login sets and later calls reuse.
     */
    val prefs = PreferencesHelper(context)
    val cookieJar = PersistentCookieJar(context)

    /**
     * addLast puts the reflective Kotlin adapter after Moshi's built-in adapters, so it only
     * handles the Kotlin classes those cannot.
     */
    private val moshi = Moshi.Builder()
        .addLast(KotlinJsonAdapterFactory())
        .build()

    // Logging interceptor (request line and status only, so form passwords and cookies stay out of the log)
    private val loggingInterceptor = HttpLoggingInterceptor().apply {
        level = HttpLoggingInterceptor.Level.BASIC
    }

    // Security header interceptor
    private val securityInterceptor = Interceptor { chain ->
        val original = chain.request()
        // newBuilder keeps the original method, URL and body, and header() replaces any existing
        // value of the same name instead of adding a second one; the fingerprint is read fresh for
        // each request, so a changed value applies to the next call.
        val builder = original.newBuilder()
            .header("X-App-Security", "Encrypted-Signature-v1")
            .header("X-Device-FP", prefs.getDeviceFingerprint())
        chain.proceed(builder.build())
    }

    /**
     * Application interceptors run in the order they are added, so the logger sees the request
     * after the security headers have been set.
     */
    private val okHttpClient = OkHttpClient.Builder()
        .cookieJar(cookieJar)
        .connectTimeout(20, TimeUnit.SECONDS)
        .readTimeout(20, TimeUnit.SECONDS)
        .addInterceptor(securityInterceptor)
        .addInterceptor(loggingInterceptor)
        // TLS, and cleartext HTTP only to this machine (loopback), for each redirect too
        .connectionSpecs(listOf(ConnectionSpec.MODERN_TLS, ConnectionSpec.CLEARTEXT))
        .addNetworkInterceptor { chain ->
            val url = chain.request().url
            if (!url.isHttps && url.host != "localhost" && url.host != "127.0.0.1") {
                throw IOException("Cleartext HTTP to ${url.host} not permitted")
            }
            chain.proceed(chain.request())
        }
        .followRedirects(true)
        .followSslRedirects(true)
        .build()

    /**
     * These two memoize the Retrofit service together with the base URL it was built for.
     */
    private var cachedBaseUrl: String? = null
    private var cachedApiService: ApiService? = null

    private fun getApiService(): ApiService {
        val currentBaseUrl = prefs.getBaseUrl()
        // The service is rebuilt whenever the base URL in prefs changes, and it reuses the same
        // okHttpClient, so cookies survive the switch; Retrofit's baseUrl throws on a malformed
        // URL or one without a trailing slash, and the caller's try block turns that into a
        // failure.
        if (cachedApiService == null || cachedBaseUrl != currentBaseUrl) {
            val retrofit = Retrofit.Builder()
                .baseUrl(currentBaseUrl)
                .client(okHttpClient)
                .addConverterFactory(MoshiConverterFactory.create(moshi))
                .build()
            cachedApiService = retrofit.create(ApiService::class.java)
            cachedBaseUrl = currentBaseUrl
        }
        // The non-null assertion holds because the branch above assigns the service whenever it
        // was null.
        return cachedApiService!!
    }

    /**
     * Reports success as Result.success(true) and every rejection as a failure whose message is
     * meant for display; it never returns success(false). On success it stores the identifier,
     * password, a local token and the subscription flag.
     */
    suspend fun login(identifier: String, password: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.loginForm(
                identifier,
                password,
                prefs.getDeviceFingerprint(),
                "on"
            )
            
            // There is no status check here, so the page text alone decides the outcome; a null
            // body, as on an error status, becomes an empty string, matches no marker and falls
            // through to the heartbeat check.
            val html = response.body()?.string() ?: ""
            
            // Takes the first div whose class attribute contains "err" anywhere, lazily up to the
            // first closing div; for example <div class="alert err"><b>Wrong</b> password</div>
            // gives "Wrong password" once tags are stripped.
            val errMatch = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL).find(html)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1]
                val cleanErr = rawErr.replace(Regex("<[^>]*>"), "").trim()
                // An empty err div is ignored, so the page goes on to the marker checks.
                if (cleanErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(cleanErr))
                }
            }

            // Dashboard markers in the returned page mean the login went through
            val isDashboardHtml = html.contains("dashboard") || html.contains("user-chip") || html.contains("buy-banner") || html.contains("logout-btn") || html.contains("timerCard") || html.contains("Terminal Functions")

            if (!isDashboardHtml) {
                // If the login HTML does not contain dashboard markers, try checking authentication via heartbeat
                val hbResp = try {
                    api.heartbeat()
                } catch (e: Exception) {
                    null
                }

                // A heartbeat that reports a live session is trusted only when the page is not
                // still showing the login panel.
                val onLoginPanel = html.contains("panel-login") || html.contains("Member Login")
                if (hbResp != null && hbResp.isSuccessful && !onLoginPanel) {
                    val hbBody = hbResp.body()
                    if (hbBody != null && hbBody.ok) {
                        // We are already logged in successfully!
                        prefs.setUserIdentifier(identifier)
                        prefs.setUserId(identifier)
                        prefs.setSavedPassword(password)
                        // The stored token is built locally from the current epoch milliseconds,
                        // giving "TOK_" followed by that count; the server does not issue it.
                        prefs.setAuthToken("TOK_" + System.currentTimeMillis())
                        // The plan counts as active when planState is "active" or secondsLeft is
                        // positive; planState "expired" with secondsLeft 120 still counts as
                        // active, and a null secondsLeft is treated as 0.
                        val planActive = hbBody.planState == "active" || (hbBody.secondsLeft ?: 0) > 0
                        prefs.setSubscribed(planActive)
                        hbBody.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                        return@withContext Result.success(true)
                    }
                }

                // The checks run in a fixed order and the first match wins, so a page containing
                // both "expired" and "blocked" reports the expiry.
                if (onLoginPanel) {
                    // Still on the login panel with no err div: derive the reason from the page
                    val isProtected = html.contains("locked on another device") || html.contains("device_mismatch")
                    val isExpired = html.contains("expired")
                    val isBlocked = html.contains("blocked")

                    val reason = if (isProtected) {
                        "🔒 This account is locked on another device. Request admin to unlock."
                    } else if (isExpired) {
                        "⏳ Your plan has expired. Login to renew it."
                    } else if (isBlocked) {
                        "⛔ Your account is blocked."
                    } else if (html.contains("Incorrect password")) {
                        "Incorrect password."
                    } else {
                        "Invalid email/phone or password."
                    }
                    return@withContext Result.failure(Exception(reason))
                }
                
                // Neither dashboard markers nor a confirmed session: the login did not go through
                return@withContext Result.failure(Exception("Login could not be verified on server."))
            }

            // Dashboard HTML is present. Login was successful.
            prefs.setUserIdentifier(identifier)
            prefs.setUserId(identifier)
            prefs.setSavedPassword(password)
            prefs.setAuthToken("TOK_" + System.currentTimeMillis())

            // Determine subscription status from the HTML dashboard page
            val hasPlan = html.contains(Regex("data-hasplan=[\"']1[\"']")) || html.contains("badge-active")
            prefs.setSubscribed(hasPlan)

            // To load the precise server time (secondsLeft) and verify server state, call heartbeat
            try {
                val hbResp2 = api.heartbeat()
                if (hbResp2.isSuccessful) {
                    val hb2 = hbResp2.body()
                    if (hb2 != null && hb2.ok) {
                        val active = hb2.planState == "active" || (hb2.secondsLeft ?: 0) > 0
                        prefs.setSubscribed(active)
                        hb2.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                    }
                }
            } catch (e: Exception) {
                Log.w("AuthRepository", "Heartbeat sync warning", e)
            }

            Result.success(true)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun register(identifier: String, password: String, confirmPassword: String): Result<Boolean> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.registerForm(
                identifier,
                password,
                confirmPassword,
                prefs.getDeviceFingerprint()
            )
            
            // Unlike login, a non-2xx status fails at once and reports the HTTP code.
            if (!response.isSuccessful) {
                return@withContext Result.failure(Exception("Registration failed: HTTP ${response.code()}"))
            }

            val html = response.body()?.string() ?: ""
            // An err div in the page carries the server's error message
            val errMatch = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL).find(html)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1]
                val cleanErr = rawErr.replace(Regex("<[^>]*>"), "").trim()
                if (cleanErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(cleanErr))
                }
            }

            // Check if response is dashboard HTML (indicates registration success)
            val isDashboardHtml = html.contains("dashboard") || html.contains("user-chip") || html.contains("buy-banner") || html.contains("logout-btn") || html.contains("timerCard") || html.contains("Terminal Functions")

            if (isDashboardHtml) {
                // Registration succeeded, server returned the dashboard HTML!
                prefs.setUserIdentifier(identifier)
                prefs.setUserId(identifier)
                prefs.setSavedPassword(password)
                prefs.setAuthToken("TOK_" + System.currentTimeMillis())
                prefs.setSubscribed(false) // Newly registered users don't have plan initially
                return@withContext Result.success(true)
            }

            // Otherwise confirm the new account with a regular login
            val loginRes = login(identifier, password)
            if (loginRes.isSuccess) {
                Result.success(true)
            } else {
                Result.failure(loginRes.exceptionOrNull() ?: Exception("Account registration could not be verified on server."))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Returns the OTP shown in the page, or an empty string when the page shows none; an empty
     * result still counts as success.
     */
    suspend fun forgotSendOtp(identifier: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.forgotSendOtp(identifier)
            val html = response.body()?.string() ?: ""
            val errMatch = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL).find(html)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1]
                val cleanErr = rawErr.replace(Regex("<[^>]*>"), "").trim()
                if (cleanErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(cleanErr))
                }
            }

            // The page may show the 4-digit OTP in an element marked data-testid="otp-code"
            val otpMatch = Regex("data-testid=[\"']otp-code[\"'][^>]*>\\s*([0-9]{4})\\s*<").find(html)
            val otpCode = otpMatch?.groupValues?.getOrNull(1)?.trim() ?: ""
            Result.success(otpCode)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun forgotResetPassword(identifier: String, otp: String, password: String, confirmPassword: String): Result<String> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.forgotResetPassword(identifier, otp, password, confirmPassword)
            val html = response.body()?.string() ?: ""
            
            val errMatch = Regex("<div[^>]*class=[\"'][^\"']*err[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL).find(html)
            if (errMatch != null) {
                val rawErr = errMatch.groupValues[1]
                val cleanErr = rawErr.replace(Regex("<[^>]*>"), "").trim()
                if (cleanErr.isNotBlank()) {
                    return@withContext Result.failure(Exception(cleanErr))
                }
            }

            // Matches the first div whose class contains "ok" as a substring; if that div holds
            // only tags or whitespace, the success message is an empty string.
            val okMatch = Regex("<div[^>]*class=[\"'][^\"']*ok[^\"']*[\"'][^>]*>(.*?)</div>", RegexOption.DOT_MATCHES_ALL).find(html)
            val successMsg = if (okMatch != null) {
                okMatch.groupValues[1].replace(Regex("<[^>]*>"), "").trim()
            } else {
                "Password has been reset! Please login."
            }
            Result.success(successMsg)
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun createOrder(plan: String, amount: Double, days: Int, userId: String? = null): Result<CreateOrderResponse> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            
            // With saved credentials, check the session via heartbeat and log in again if it is gone
            if (!prefs.getUserIdentifier().isNullOrBlank() && !prefs.getSavedPassword().isNullOrBlank()) {
                // The heartbeat only decides whether to log in again, and the result of that login
                // is ignored; the order request goes ahead either way, and the server's reply
                // decides the outcome.
                val hb = try { api.heartbeat() } catch (e: Exception) { null }

                val isLoggedIn = hb != null && hb.isSuccessful && hb.body()?.ok == true

                if (!isLoggedIn) {
                    login(prefs.getUserIdentifier()!!, prefs.getSavedPassword()!!)
                }
            }

            // An explicit userId wins over the stored one, and the stored value may be null.
            val effectiveUserId = userId ?: prefs.getUserId()
            val finalResp = api.createOrder(CreateOrderRequest(plan, amount, days, effectiveUserId))
            // On a non-2xx status the error body text becomes the message, falling back to the
            // HTTP code when that text is blank.
            if (!finalResp.isSuccessful || finalResp.body() == null) {
                val errStr = finalResp.errorBody()?.string()
                return@withContext Result.failure(Exception(if (errStr.isNullOrBlank()) "Could not create order: HTTP ${finalResp.code()}" else errStr))
            }
            val res = finalResp.body()!!
            // A reply with success false and any error other than "login_required", such as
            // "plan_invalid", is still returned as Result.success, so callers must check the
            // success field of the body.
            if (res.success || res.error != "login_required") {
                return@withContext Result.success(res)
            }
            // Server asks for a login: log in again and retry creating the order once
            if (!prefs.getUserIdentifier().isNullOrBlank() && !prefs.getSavedPassword().isNullOrBlank()) {
                val reLogin = login(prefs.getUserIdentifier()!!, prefs.getSavedPassword()!!)
                if (reLogin.isSuccess) {
                    val retryResp = api.createOrder(CreateOrderRequest(plan, amount, days, effectiveUserId))
                    if (retryResp.isSuccessful && retryResp.body() != null) {
                        val retryRes = retryResp.body()!!
                        if (retryRes.success) return@withContext Result.success(retryRes)
                    }
                }
            }
            Result.failure(Exception("Please create an account or login first to buy a plan."))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun verifyOrder(orderId: String): Result<VerifyOrderResponse> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.verifyOrder(orderId)
            // A 2xx status with a parsed body is returned as is; a null body or an error status
            // gives the same generic failure.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Order verification error"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Reads the credentials issued for a paid order from the payment-success page; both values are
     * required, while the expiry is optional.
     */
    suspend fun fetchCreatedCredentials(orderId: String): Result<CreatedCredentials> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.paymentSuccess(orderId)
            val html = response.body()?.string() ?: ""

            // [^<]+ reads up to the next tag, and trim removes the surrounding whitespace, so
            // id="uidVal"> U123 </span> gives "U123".
            val uidMatch = Regex("id=[\"']uidVal[\"'][^>]*>\\s*([^<]+)\\s*<").find(html)
            val pwdMatch = Regex("id=[\"']pwdVal[\"'][^>]*>\\s*([^<]+)\\s*<").find(html)

            val uid = uidMatch?.groupValues?.getOrNull(1)?.trim()
            val pwd = pwdMatch?.groupValues?.getOrNull(1)?.trim()

            if (uid.isNullOrBlank() || pwd.isNullOrBlank()) {
                return@withContext Result.failure(Exception("Credentials not found in payment success response"))
            }

            // exp stays null when the page has no "Access valid until:" line, and the result is
            // still a success.
            val expMatch = Regex("Access valid until:\\s*<strong>([^<]+)</strong>").find(html)
            val exp = expMatch?.groupValues?.getOrNull(1)?.trim()

            Result.success(CreatedCredentials(uid, pwd, exp))
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkHeartbeat(): Result<HeartbeatResponse> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            var response = api.heartbeat()
            var body = response.body()

            // A login retry starts on a non-2xx status or a body with ok false, but not on a 2xx
            // status with no body. The stored user id matches the identifier, because login writes
            // the same value to both.
            if (!response.isSuccessful || (body != null && !body.ok)) {
                val userId = prefs.getUserId()
                val password = prefs.getSavedPassword()
                if (!userId.isNullOrBlank() && !password.isNullOrBlank()) {
                    // Try logging in standard form
                    val reLoginResult = login(userId, password)
                    if (reLoginResult.isSuccess) {
                        // Retry heartbeat
                        response = api.heartbeat()
                        body = response.body()
                    }
                }
            }

            if (response.isSuccessful && body != null) {
                if (body.ok) {
                    body.secondsLeft?.let { prefs.updateServerSyncTime(it) }
                } else {
                    // Only the reason "blocked" clears the local session; other ok=false replies
                    // keep it and are passed to the caller.
                    if (body.reason == "blocked") {
                        // Blocked accounts get force-logged out
                        prefs.clearSession()
                        cookieJar.clear()
                    }
                }
                // The result is success whenever a body arrived, even when body.ok is false, so
                // callers must read ok and reason themselves.
                Result.success(body)
            } else {
                Result.failure(Exception("Heartbeat check failed"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    suspend fun checkAppUpdate(): Result<AppUpdateResponse> = withContext(Dispatchers.IO) {
        try {
            val api = getApiService()
            val response = api.checkUpdate()
            // A 2xx status with a body is returned as is; anything else fails and reports the HTTP
            // status code.
            if (response.isSuccessful && response.body() != null) {
                Result.success(response.body()!!)
            } else {
                Result.failure(Exception("Check update failed with code ${response.code()}"))
            }
        } catch (e: Exception) {
            Result.failure(e)
        }
    }

    /**
     * Works only on the device: no request is sent to the server, and the session data in prefs
     * and the cookie jar is cleared.
     */
    fun logout() {
        prefs.clearSession()
        cookieJar.clear()
    }
}
