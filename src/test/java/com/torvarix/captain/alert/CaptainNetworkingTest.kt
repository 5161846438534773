/*
 * Tests that running the package's start-up listeners installs the OkHttp client that React
 * Native's OkHttpClientProvider builds. That client has a 15 s connect timeout, 45 s read, 60 s
 * write, a 15 s ping and retry on connection failure. Coming back to the foreground empties its
 * connection pool.
 */
package com.torvarix.captain.alert

import android.app.Activity
import com.facebook.react.modules.network.OkHttpClientProvider
import okhttp3.Request
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric

class CaptainNetworkingTest : AlertTestCase() {
    /** What Expo does when the app starts. */
    @Before fun startTheApp() =
        CaptainAlertPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }

    @Test fun reactNativeGetsTheTunedClient() {
        val client = OkHttpClientProvider.createClient()
        assertEquals(
            listOf(15_000, 45_000, 60_000, 15_000, true),
            client.run { listOf(connectTimeoutMillis, readTimeoutMillis, writeTimeoutMillis, pingIntervalMillis, retryOnConnectionFailure) },
        )
    }

    /**
     * After one request and the activity stopping, one idle connection stays pooled. Starting a
     * new activity evicts it, and the test waits until the pool holds no connections.
     */
    @Test fun returningToTheForegroundEvictsIdleConnections() {
        val client = OkHttpClientProvider.createClient()
        MockWebServer().use { server ->
            server.enqueue(MockResponse().setBody("ok"))
            val first = Robolectric.buildActivity(Activity::class.java).setup()
            client.newCall(Request.Builder().url(server.url("/")).build()).execute().close()
            first.pause().stop()
            assertEquals(1, client.connectionPool.idleConnectionCount())

            Robolectric.buildActivity(Activity::class.java).setup()
            waitUntil { client.connectionPool.connectionCount() == 0 }
        }
    }
}
