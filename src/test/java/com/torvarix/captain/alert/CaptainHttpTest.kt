/*
 * Tests CaptainHttp.postJson against a MockWebServer. The base URL and cookie come from
 * SessionStore and the body is sent as JSON. A dropped connection is retried once, an HTTP error
 * status is returned as it is, and without a cookie nothing is sent at all.
 */
package com.torvarix.captain.alert

import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import okhttp3.mockwebserver.SocketPolicy
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class CaptainHttpTest : AlertTestCase() {
    private val server = MockWebServer()

    @After fun stopServer() = server.shutdown()

    /**
     * Posts {"a":1} to /api/x, resolved against the server root that each test stores with
     * setSession.
     */
    private fun post() = CaptainHttp.postJson(app, "/api/x", JSONObject().put("a", 1))

    @Test fun postsJsonWithTheStoredSessionCookie() {
        server.enqueue(MockResponse().setBody("""{"ok":true}"""))
        SessionStore.setSession(app, server.url("/").toString(), "sid=abc")

        assertEquals(true, post().json()?.getBoolean("ok"))
        val request = server.takeRequest()
        assertEquals("/api/x", request.path)
        assertEquals("sid=abc", request.getHeader("Cookie"))
        assertEquals("application/json", request.getHeader("Content-Type"))
        assertEquals("""{"a":1}""", request.body.readUtf8())
    }

    /**
     * The first attempt is cut off at the start, and the one retry gets the 500. Its HTML body
     * makes json() null. The third queued response is never requested, so the count stays at 2.
     */
    @Test fun retriesOnceOnATransportErrorAndNotOnAnHttpError() {
        server.enqueue(MockResponse().setSocketPolicy(SocketPolicy.DISCONNECT_AT_START))
        server.enqueue(MockResponse().setResponseCode(500).setBody("<html>down</html>"))
        server.enqueue(MockResponse())
        SessionStore.setSession(app, server.url("/").toString(), "sid=abc")

        val response = post()
        assertEquals(500, response.status)
        assertNull(response.json())
        assertEquals(2, server.requestCount)
    }

    /**
     * A null cookie gives STATUS_NO_SESSION without any request reaching the server.
     */
    @Test fun sendsNothingWithoutASession() {
        SessionStore.setSession(app, server.url("/").toString(), null)

        assertEquals(CaptainHttp.STATUS_NO_SESSION, post().status)
        assertEquals(0, server.requestCount)
    }
}
