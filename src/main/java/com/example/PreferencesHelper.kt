/*
 * Keeps the app's settings and session in one private SharedPreferences file named app_prefs.
 * Every setter writes with apply(), so later reads see the value at once while the disk write
 * happens in the background. The per-user keys are removed together by clearSession, while the
 * install's fingerprint and the chosen base URL outlive a logout.
 */
package com.example

import android.content.Context
import java.util.UUID

class PreferencesHelper(context: Context) {
    /**
     * All reads and writes go through this file, so the tests can check the stored values by
     * opening the same name in the same mode.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // One id for this install, made on first use and kept
    fun getDeviceFingerprint(): String =
        prefs.getString(KEY_DEVICE_FP, null)
            ?: UUID.randomUUID().toString().also { prefs.edit().putString(KEY_DEVICE_FP, it).apply() }

    /**
     * A URL stored by setBaseUrl wins; with none stored, the loopback default is used.
     */
    fun getBaseUrl(): String = prefs.getString(KEY_BASE_URL, null) ?: DEFAULT_BASE_URL

    /**
     * Kept as given, with no check; the default and the tests' value both end in a slash.
     */
    fun setBaseUrl(url: String) = prefs.edit().putString(KEY_BASE_URL, url).apply()

    /**
     * Null until a login or registration stores it, and null again after clearSession.
     */
    fun getUserIdentifier(): String? = prefs.getString(KEY_USER_IDENTIFIER, null)

    fun setUserIdentifier(identifier: String) = prefs.edit().putString(KEY_USER_IDENTIFIER, identifier).apply()

    fun getUserId(): String? = prefs.getString(KEY_USER_ID, null)

    fun setUserId(userId: String) = prefs.edit().putString(KEY_USER_ID, userId).apply()

    /**
     * Returned exactly as it was stored; the tests expect a login to save it and a logout to
     * remove it.
     */
    fun getSavedPassword(): String? = prefs.getString(KEY_PASSWORD, null)

    fun setSavedPassword(password: String) = prefs.edit().putString(KEY_PASSWORD, password).apply()

    fun setAuthToken(token: String) = prefs.edit().putString(KEY_AUTH_TOKEN, token).apply()

    /**
     * The tests expect a login to set this from the page's data-hasplan and then from the
     * heartbeat's plan state when it has one.
     */
    fun setSubscribed(subscribed: Boolean) = prefs.edit().putBoolean(KEY_SUBSCRIBED, subscribed).apply()

    // Keeps the server's seconds left and when they were read
    fun updateServerSyncTime(secondsLeft: Int) = prefs.edit()
        .putInt(KEY_SECONDS_LEFT, secondsLeft)
        .putLong(KEY_SYNC_TIME, System.currentTimeMillis())
        .apply()

    // Drops the session; the device fingerprint and the base URL stay
    fun clearSession() = prefs.edit()
        .remove(KEY_USER_IDENTIFIER)
        .remove(KEY_USER_ID)
        .remove(KEY_PASSWORD)
        .remove(KEY_AUTH_TOKEN)
        .remove(KEY_SUBSCRIBED)
        .remove(KEY_SECONDS_LEFT)
        .remove(KEY_SYNC_TIME)
        .apply()

    /**
     * These keys are public so that tests can read the raw file; renaming a key string leaves
     * values saved under the old name unread.
     */
    companion object {
        const val PREFS_NAME = "app_prefs"
        const val DEFAULT_BASE_URL = "http://127.0.0.1:8080/"
        const val KEY_DEVICE_FP = "device_fingerprint"
        const val KEY_BASE_URL = "base_url"
        const val KEY_USER_IDENTIFIER = "user_identifier"
        const val KEY_USER_ID = "user_id"
        const val KEY_PASSWORD = "saved_password"
        const val KEY_AUTH_TOKEN = "auth_token"
        const val KEY_SUBSCRIBED = "subscribed"
        const val KEY_SECONDS_LEFT = "seconds_left"
        const val KEY_SYNC_TIME = "server_sync_time"
    }
}
