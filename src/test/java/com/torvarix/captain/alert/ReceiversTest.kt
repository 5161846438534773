/*
 * Checks the broadcast paths of the alert code end to end. A reject tapped on the offer
 * notification stops the ring, reports the action to JavaScript and posts the reject to a mock
 * server. Boot and package-replaced broadcasts post a resume-duty prompt only once the duty flag
 * is set.
 */
package com.torvarix.captain.alert

import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Shadows.shadowOf

class ReceiversTest : AlertTestCase() {
    @Test fun notificationRejectStopsTheRingAndRejectsOnTheServerButNotForADevOffer() {
        MockWebServer().use { server ->
            server.enqueue(MockResponse())
            SessionStore.setSession(app, server.url("/").toString(), "sid=1")
            val js = Js(app)
            js.call("startRinging", offer("o1"))
            offerNotification()!!.actions[0].actionIntent.send()
            // The reject request goes out off the main thread, so the test polls until the server
            // has counted it instead of asserting at once.
            waitUntil { server.requestCount == 1 }

            assertEquals(listOf("offerId=o1 reason=rejected"), js.events("onRingStopped"))
            assertEquals(listOf("action=rejected offerId=o1"), js.events("onOfferAction"))
            val request = server.takeRequest()
            assertEquals("/api/captain/offers/o1/reject", request.path)
            assertEquals("""{"reason":"OTHER","note":"Rejected from the notification"}""", request.body.readUtf8())

            js.call("startRinging", offer("dev-2"))
            offerNotification()!!.actions[0].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
            assertEquals(2, js.events("onOfferAction").size)
            // A request that must not arrive can't be waited for, so the pause gives a background
            // call time to show up before the count is checked.
            Thread.sleep(200)
            assertEquals(1, server.requestCount)
        }
    }

    @Test fun resumeDutyPromptAfterBootAndUpdateOnlyWhileOnDuty() {
        fun broadcast(action: String) {
            app.sendBroadcast(Intent(action).setPackage(app.packageName))
            // Receivers run on the main looper, so idling it makes each broadcast take effect
            // before the assertions.
            shadowOf(Looper.getMainLooper()).idle()
        }
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals(0, notifications().size)

        SessionStore.setDutyFlag(app, true)
        broadcast(Intent.ACTION_BOOT_COMPLETED)
        assertEquals("Go back on duty?", notifications().single().extras.getCharSequence("android.title"))
        // Clearing the prompt first means the single notification below can only come from the
        // package-replaced broadcast.
        app.getSystemService(NotificationManager::class.java).cancelAll()
        broadcast(Intent.ACTION_MY_PACKAGE_REPLACED)
        assertEquals(1, notifications().size)
    }
}
