/*
 * Persists OkHttp cookies in their own SharedPreferences file, so a session survives a restart and
 * a new client built on the same context. Each cookie is one entry keyed by domain, path and name,
 * so a later Set-Cookie with the same three replaces the earlier one. Loading parses every entry
 * back and returns only the unexpired cookies that match the request URL.
 */
package com.example.repository

import android.content.Context
import okhttp3.Cookie
import okhttp3.CookieJar
import okhttp3.HttpUrl
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull

// Keeps the backend's cookies, the session cookie included, in SharedPreferences
class PersistentCookieJar(context: Context) : CookieJar {
    private val prefs = context.getSharedPreferences("cookies", Context.MODE_PRIVATE)

    @Synchronized
    override fun saveFromResponse(url: HttpUrl, cookies: List<Cookie>) {
        val editor = prefs.edit()
        for (cookie in cookies) {
            val key = "${cookie.domain}|${cookie.path}|${cookie.name}"
            // An expiry in the past is how a server deletes a cookie, so the stored copy is
            // removed. OkHttp gives a cookie without an expiry a far-future expiresAt, so session
            // cookies are kept as well.
            if (cookie.expiresAt < System.currentTimeMillis()) {
                editor.remove(key)
            } else {
                // Stored as the URL it came from and its Set-Cookie form, to be parsed back alike
                editor.putString(key, "$url\n$cookie")
            }
        }
        editor.apply()
    }

    @Synchronized
    override fun loadForRequest(url: HttpUrl): List<Cookie> {
        val now = System.currentTimeMillis()
        // Reads all stored entries on every request; expired ones are filtered out here but stay
        // in the file.
        return prefs.all.values.mapNotNull { stored ->
            val (from, setCookie) = (stored as String).split("\n", limit = 2)
            from.toHttpUrlOrNull()?.let { Cookie.parse(it, setCookie) }
        }.filter { it.expiresAt >= now && it.matches(url) }
    }

    /**
     * Empties the whole file; the tests expect a blocked heartbeat and a logout to leave no cookie
     * to send.
     */
    fun clear() = prefs.edit().clear().apply()
}
