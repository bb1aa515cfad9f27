/*
 * Tests AuthRepository against a MockWebServer whose queued replies play the backend, with
 * Robolectric supplying a working SharedPreferences. MockWebServer serves the replies strictly in
 * queue order. The queue must therefore match the order of the repository's requests: an HTML page
 * for each form post, and usually a JSON heartbeat after a login, because the login goes on to ask
 * for one. Results are checked through PreferencesHelper, directly in app_prefs, and through
 * takeRequest, which hands back the sent requests in order.
 */
package com.example.repository

import android.content.Context
import com.example.PreferencesHelper
import kotlinx.coroutines.runBlocking
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()
    private lateinit var repo: AuthRepository
    /**
     * A getter, so each use fetches the file again; checking by raw key shows what was actually
     * written.
     */
    private val appPrefs get() = context.getSharedPreferences(PreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE)

    /**
     * A minimal signed-in page; the login test expects its data-hasplan="1" to set subscribed when
     * the heartbeat gives no plan state.
     */
    private val dashboard = """<div class="user-chip">u</div><div data-hasplan="1"></div>"""

    @Before
    fun setUp() {
        server.start()
        repo = AuthRepository(context)
        // Sends every call to the mock server.
        repo.prefs.setBaseUrl(server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    /**
     * HTML replies for the form endpoints, status 200 unless another code is given.
     */
    private fun page(html: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(html))

    /**
     * JSON replies for the api/ endpoints, optionally with an error status.
     */
    private fun json(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body))

    /**
     * Gives the repository credentials to log in again with when a reply asks for a session.
     */
    private fun saveCredentials() {
        repo.prefs.setUserIdentifier("amit")
        repo.prefs.setUserId("amit")
        repo.prefs.setSavedPassword("pw")
    }

    @Test
    fun loginFromDashboardSavesCredentialsAndPlanState() = runBlocking {
        page(dashboard)
        // This is the heartbeat the login makes; ok:false there does not fail the login, and the
        // page's plan state stands.
        json("""{"ok":false}""")
        assertTrue(repo.login("amit", "pw").getOrThrow())
        assertEquals("amit", repo.prefs.getUserIdentifier())
        assertEquals("pw", repo.prefs.getSavedPassword())
        assertTrue(appPrefs.getBoolean(PreferencesHelper.KEY_SUBSCRIBED, false))
        // The first request taken is the login form post.
        val form = server.takeRequest().body.readUtf8()
        assertTrue(form, form.contains("identifier=amit") && form.contains("password=pw"))

        // The heartbeat's plan state wins over the page's
        page(dashboard)
        // planState "expired" turns subscribed false even though the page says it has a plan.
        json("""{"ok":true,"planState":"expired","secondsLeft":0}""")
        repo.login("amit", "pw").getOrThrow()
        assertFalse(appPrefs.getBoolean(PreferencesHelper.KEY_SUBSCRIBED, true))
    }

    @Test
    fun loginFailuresGiveTheServersReason() = runBlocking {
        page("""<div class="err">Wrong <b>password</b></div>""")
        // The err div's text is returned with its inner tags stripped.
        assertEquals("Wrong password", repo.login("amit", "x").exceptionOrNull()?.message)

        // A login page without an err div: known phrases map to fixed messages, and anything else
        // gets the catch-all message.
        val reasons = mapOf(
            "locked on another device" to "🔒 This account is locked on another device. Request admin to unlock.",
            "plan expired" to "⏳ Your plan has expired. Login to renew it.",
            "account blocked" to "⛔ Your account is blocked.",
            "Incorrect password" to "Incorrect password.",
            "" to "Invalid email/phone or password."
        )
        for ((text, reason) in reasons) {
            page("""<div class="panel-login">Member Login $text</div>""")
            // Each pass has to use up both replies, or the next login would get this JSON. So a
            // failed login still asks for the heartbeat.
            json("""{"ok":false}""")
            assertEquals(reason, repo.login("amit", "x").exceptionOrNull()?.message)
        }
        // None of the failed attempts saved the identifier.
        assertNull(repo.prefs.getUserIdentifier())

        // No dashboard, but the heartbeat confirms the session
        page("<p>redirecting</p>")
        // A page with neither an error nor a dashboard defers to the heartbeat: ok:true makes the
        // login succeed and stores secondsLeft.
        json("""{"ok":true,"planState":"active","secondsLeft":120}""")
        assertTrue(repo.login("amit", "pw").isSuccess)
        assertEquals(120, appPrefs.getInt(PreferencesHelper.KEY_SECONDS_LEFT, 0))
    }

    @Test
    fun noCleartextToAnotherHost() = runBlocking {
        // A plain-HTTP backend elsewhere, reached through a proxy that is this test's server
        System.setProperty("http.proxyHost", server.hostName)
        System.setProperty("http.proxyPort", server.port.toString())
        try {
            repo.prefs.setBaseUrl("http://backend.example/")
            page(dashboard)
            json("""{"ok":false}""")
            // The login fails and requestCount stays 0, so no plain-HTTP request to a host other
            // than the loopback ever leaves; the queued replies go unused.
            assertTrue(repo.login("amit", "pw").isFailure)
            assertEquals(0, server.requestCount)
        } finally {
            System.clearProperty("http.proxyHost")
            System.clearProperty("http.proxyPort")
        }
    }

    @Test
    fun register() = runBlocking {
        page(dashboard)
        // A dashboard reply signs the user in at once, with no heartbeat queued, and stores the
        // identifier as the user id.
        assertTrue(repo.register("neha", "pw", "pw").getOrThrow())
        assertEquals("neha", repo.prefs.getUserId())
        // Registration leaves subscribed false even though the page carries data-hasplan="1".
        assertFalse(appPrefs.getBoolean(PreferencesHelper.KEY_SUBSCRIBED, true))

        page("""<div class="err">Passwords do not match</div>""")
        assertEquals("Passwords do not match", repo.register("neha", "a", "b").exceptionOrNull()?.message)

        // Neither: the account is confirmed by logging in
        page("<p>registered</p>")
        // This second page and the heartbeat belong to the login that follows a register page
        // without an error or a dashboard.
        page(dashboard)
        json("""{"ok":false}""")
        assertTrue(repo.register("ravi", "pw", "pw").isSuccess)
        // The three requests taken are the two earlier registrations and this one, so the fourth
        // must be the login.
        server.takeRequest(); server.takeRequest(); server.takeRequest()
        assertEquals("/login", server.takeRequest().path)
    }

    @Test
    fun forgottenPassword() = runBlocking {
        page("""<span data-testid="otp-code"> 4821 </span>""")
        // The code is read from the otp-code element with its spaces trimmed.
        assertEquals("4821", repo.forgotSendOtp("amit").getOrThrow())
        page("<p>sent</p>")
        // A page without a code still succeeds and gives an empty string.
        assertEquals("", repo.forgotSendOtp("amit").getOrThrow())

        page("""<div class="ok">Password changed</div>""")
        assertEquals("Password changed", repo.forgotResetPassword("amit", "4821", "n", "n").getOrThrow())
        page("<p>done</p>")
        // With neither an ok nor an err div, a fixed success message is returned.
        assertEquals("Password has been reset! Please login.", repo.forgotResetPassword("amit", "4821", "n", "n").getOrThrow())
        page("""<div class="err">Wrong OTP</div>""")
        assertEquals("Wrong OTP", repo.forgotResetPassword("amit", "0000", "n", "n").exceptionOrNull()?.message)
    }

    @Test
    fun createOrder() = runBlocking {
        json("""{"success":true,"orderId":"o1"}""")
        assertEquals("o1", repo.createOrder("monthly", 99.0, 30, "amit").getOrThrow().orderId)
        // The body is CreateOrderRequest as JSON, with plan as a string field.
        assertTrue(server.takeRequest().body.readUtf8().contains(""""plan":"monthly""""))

        json("server down", 500)
        // A 500 fails with the raw body as the message.
        assertEquals("server down", repo.createOrder("monthly", 99.0, 30).exceptionOrNull()?.message)

        // login_required: logs in again and retries once
        saveCredentials()
        json("""{"ok":true}""")
        json("""{"success":false,"error":"login_required"}""")
        // After login_required, this login page and the heartbeat after it are the second login,
        // which uses the saved credentials before the order is retried.
        page(dashboard)
        json("""{"ok":true}""")
        json("""{"success":true,"orderId":"o2"}""")
        assertEquals("o2", repo.createOrder("monthly", 99.0, 30).getOrThrow().orderId)
    }

    @Test
    fun verifyOrderAndFetchCredentials() = runBlocking {
        json("""{"orderId":"o1","status":"unpaid"}""")
        assertEquals("unpaid", repo.verifyOrder("o1").getOrThrow().status)
        json("{}", 404)
        // A 404 gives a failure rather than a success with a null body.
        assertTrue(repo.verifyOrder("zz").isFailure)

        page("""<b id="uidVal"> u77 </b><b id="pwdVal">p88</b> Access valid until: <strong>2027-01-01</strong>""")
        val creds = repo.fetchCreatedCredentials("o1").getOrThrow()
        // The ids' text is trimmed, and the expiry is the strong text after "Access valid until:".
        assertEquals(listOf("u77", "p88", "2027-01-01"), listOf(creds.userId, creds.password, creds.expiry))
        page("<p>pending</p>")
        // A page without the credential elements fails.
        assertTrue(repo.fetchCreatedCredentials("o1").isFailure)
    }

    @Test
    fun heartbeat() = runBlocking {
        json("""{"ok":true,"planState":"active","secondsLeft":300}""")
        assertTrue(repo.checkHeartbeat().getOrThrow().ok)
        // secondsLeft from a successful heartbeat is stored.
        assertEquals(300, appPrefs.getInt(PreferencesHelper.KEY_SECONDS_LEFT, 0))

        // Not ok: logs in again and asks again
        saveCredentials()
        json("""{"ok":false,"reason":"no_session"}""")
        // The first JSON reply after this page is the heartbeat the login itself makes; the next
        // is the repeated check, whose 60 replaces 300.
        page(dashboard)
        json("""{"ok":false}""")
        json("""{"ok":true,"secondsLeft":60}""")
        assertTrue(repo.checkHeartbeat().getOrThrow().ok)
        assertEquals(60, appPrefs.getInt(PreferencesHelper.KEY_SECONDS_LEFT, 0))

        // Blocked: session and cookies are cleared
        repo.prefs.setSavedPassword("")
        // A session cookie is stored directly so that the test can see a blocked reply empty the
        // jar.
        repo.cookieJar.saveFromResponse(server.url("/"), listOf(okhttp3.Cookie.parse(server.url("/"), "sid=1")!!))
        // Only one reply is queued, so this check must make no second login.
        json("""{"ok":false,"reason":"blocked"}""")
        // A blocked reply comes back as a success carrying its reason, not as a failure.
        assertEquals("blocked", repo.checkHeartbeat().getOrThrow().reason)
        assertNull(repo.prefs.getUserId())
        assertTrue(repo.cookieJar.loadForRequest(server.url("/")).isEmpty())
    }

    @Test
    fun checkAppUpdate() = runBlocking {
        json("""{"versionCode":4,"versionName":"1.0.3","downloadUrl":"http://x/app.apk"}""")
        assertEquals(4, repo.checkAppUpdate().getOrThrow().versionCode)
        json("{}", 503)
        // A non-2xx code fails with a message that names the code.
        assertEquals("Check update failed with code 503", repo.checkAppUpdate().exceptionOrNull()?.message)
    }

    @Test
    fun sessionCookieAndFingerprintGoWithEachCallUntilLogout() = runBlocking {
        // The jar stores this Set-Cookie from the login page and must send it with the heartbeat
        // the login makes next.
        server.enqueue(MockResponse().setBody(dashboard).addHeader("Set-Cookie", "sid=abc; Path=/; HttpOnly"))
        json("""{"ok":true}""")
        repo.login("amit", "pw")
        server.takeRequest()
        val heartbeat = server.takeRequest()
        assertEquals("sid=abc", heartbeat.getHeader("Cookie"))
        // Every call carries the install's fingerprint in the X-Device-FP header.
        assertEquals(repo.prefs.getDeviceFingerprint(), heartbeat.getHeader("X-Device-FP"))

        json("""{"ok":true}""")
        // A new repository on the same context still sends the cookie, because the jar lives in
        // SharedPreferences.
        AuthRepository(context).checkHeartbeat()
        assertEquals("sid=abc", server.takeRequest().getHeader("Cookie"))

        repo.logout()
        assertNull(repo.prefs.getSavedPassword())
        json("""{"ok":false}""")
        repo.checkHeartbeat()
        // After the logout the password and the cookies are gone, so the check goes out without a
        // Cookie header and makes no second login.
        assertNull(server.takeRequest().getHeader("Cookie"))
    }
}
