package com.torvarix.captain.alert

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CaptainHttpTest {
    private val app = RuntimeEnvironment.getApplication()
    private val server = MockWebServer()

    @After fun tearDown() = server.shutdown()

    @Test fun postsJsonWithTheStoredSessionCookie() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        SessionStore.setSession(app, server.url("/").toString(), "sid=abc")

        val response = CaptainHttp.postJson(app, "/api/x", JSONObject().put("a", 1))

        assertEquals(200, response.status)
        val request = server.takeRequest()
        assertEquals("/api/x", request.path)
        assertEquals("sid=abc", request.getHeader("Cookie"))
        assertEquals("application/json", request.getHeader("Content-Type"))
        assertEquals(1, JSONObject(request.body.readUtf8()).getInt("a"))
    }
}
