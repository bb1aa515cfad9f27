/*
 * Runs AuthRepository through a full account cycle in one pass and prints each Result instead of
 * asserting, so only the output shows what worked. Some steps feed later ones: the OTP that was
 * sent goes into the reset, and the created order's id goes into verification and the credential
 * fetch.
 */
package com.example

import com.example.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

// The start: plays the Android host under Robolectric and runs each job against the backend stand-in
// (java stubs/Backend.java) at the default base URL. Run: mvn -q test -Dtest=Example
@RunWith(RobolectricTestRunner::class)
class Example {
    @Test
    fun run() = runBlocking {
        val repo = AuthRepository(RuntimeEnvironment.getApplication())
        // The time in the name gives a new account on every run, since registering an identifier
        // that already exists fails.
        val user = "user${System.currentTimeMillis()}@example.com"
        println("register: " + repo.register(user, "secret1", "secret1"))
        println("login: " + repo.login(user, "secret1"))
        println("heartbeat: " + repo.checkHeartbeat())
        println("update check: " + repo.checkAppUpdate())
        val otp = repo.forgotSendOtp(user)
        println("send OTP: $otp")
        // If sending the OTP failed, an empty code is sent, so the reset reports a failure rather
        // than the run throwing.
        println("reset password: " + repo.forgotResetPassword(user, otp.getOrDefault(""), "secret2", "secret2"))
        println("login with the new password: " + repo.login(user, "secret2"))
        val order = repo.createOrder("monthly", 99.0, 30)
        println("create order: $order")
        // An empty id when the order failed, so verifying and fetching report failures instead of
        // throwing.
        val orderId = order.getOrNull()?.orderId ?: ""
        println("verify order: " + repo.verifyOrder(orderId))
        println("fetch credentials: " + repo.fetchCreatedCredentials(orderId))
        repo.logout()
        // Prints null when the logout has cleared the stored session.
        println("log out: user id now " + repo.prefs.getUserId())
    }
}
