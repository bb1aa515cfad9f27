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
    private val appPrefs get() = context.getSharedPreferences(PreferencesHelper.PREFS_NAME, Context.MODE_PRIVATE)

    private val dashboard = """<div class="user-chip">u</div><div data-hasplan="1"></div>"""

    @Before
    fun setUp() {
        server.start()
        repo = AuthRepository(context)
        repo.prefs.setBaseUrl(server.url("/").toString())
    }

    @After
    fun tearDown() = server.shutdown()

    private fun page(html: String, code: Int = 200) = server.enqueue(MockResponse().setResponseCode(code).setBody(html))

    private fun json(body: String, code: Int = 200) =
        server.enqueue(MockResponse().setResponseCode(code).setHeader("Content-Type", "application/json").setBody(body))

    private fun saveCredentials() {
        repo.prefs.setUserIdentifier("amit")
        repo.prefs.setUserId("amit")
        repo.prefs.setSavedPassword("pw")
    }

    @Test
    fun loginFromDashboardSavesCredentialsAndPlanState() = runBlocking {
        page(dashboard)
        json("""{"ok":false}""")
        assertTrue(repo.login("amit", "pw").getOrThrow())
        assertEquals("amit", repo.prefs.getUserIdentifier())
        assertEquals("pw", repo.prefs.getSavedPassword())
        assertTrue(appPrefs.getBoolean(PreferencesHelper.KEY_SUBSCRIBED, false))
        val form = server.takeRequest().body.readUtf8()
        assertTrue(form, form.contains("identifier=amit") && form.contains("password=pw"))

        // The heartbeat's plan state wins over the page's
        page(dashboard)
        json("""{"ok":true,"planState":"expired","secondsLeft":0}""")
        repo.login("amit", "pw").getOrThrow()
        assertFalse(appPrefs.getBoolean(PreferencesHelper.KEY_SUBSCRIBED, true))
    }
}
