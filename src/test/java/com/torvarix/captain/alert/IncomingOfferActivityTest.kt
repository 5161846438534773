/*
 * Robolectric tests of IncomingOfferActivity, opened on AlertController's intent for the ringing
 * offer o1, with the session pointed at a MockWebServer. They slide the accept control or tap
 * reject, then read the status text, the link the activity opens, the requests sent and the events
 * JavaScript gets. A successful accept opens the task link. A 401 or a missing session hands the
 * accept to the app while the ring goes on. A 409 OFFER_TAKEN shows "unavailable" and closes
 * later. A 500 leaves the control ready for another slide.
 */
package com.torvarix.captain.alert

import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import java.util.concurrent.TimeUnit
import okhttp3.mockwebserver.MockResponse
import okhttp3.mockwebserver.MockWebServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

class IncomingOfferActivityTest : AlertTestCase() {
    private val server = MockWebServer()
    private val js by lazy { Js(app) }

    /**
     * Every test starts with a session and o1 ringing, since with no ring the activity closes as
     * soon as it opens.
     */
    @Before fun ringWithASession() {
        SessionStore.setSession(app, server.url("/").toString(), "sid=1")
        js.call("startRinging", offer("o1"))
    }

    @After fun stopServer() = server.shutdown()

    /**
     * idle() runs the main-thread work posted during setup before the test looks at the activity.
     */
    private fun open(autoAccept: Boolean = false) = Robolectric
        .buildActivity(IncomingOfferActivity::class.java, AlertController.offerActivityIntent(app, "o1", autoAccept))
        .setup().get().also { shadowOf(Looper.getMainLooper()).idle() }

    /** Drags the thumb from the start of the track to [fraction] of its width. */
    private fun IncomingOfferActivity.slide(fraction: Float) {
        val view = findViewById<View>(R.id.captain_slide_accept)
        // The drag starts at the thumb's centre, because SlideToAcceptView starts a drag only on
        // the thumb. The end is start plus fraction times the travel, width minus height. For a
        // 600×100 view, start is 50 and slide(1f) ends at 550: the offset is 500, equal to the
        // travel, so it accepts. slide(0.6f) stops at 350 and springs back.
        val start = view.height / 2f
        val end = start + (view.width - view.height) * fraction
        val time = SystemClock.uptimeMillis()
        // Down, two moves and up share one downTime and the same y, the track's middle.
        for ((action, x) in listOf(MotionEvent.ACTION_DOWN to start, MotionEvent.ACTION_MOVE to (start + end) / 2,
                MotionEvent.ACTION_MOVE to end, MotionEvent.ACTION_UP to end)) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, view.height / 2f, 0))
        }
    }

    /**
     * Waits for the activity to finish, then gives the data of the next activity started within
     * this package, or null.
     */
    private fun IncomingOfferActivity.openedLink(): String? {
        waitUntil { isFinishing }
        return shadowOf(this).nextStartedActivity?.takeIf { it.`package` == packageName }?.dataString
    }

    private fun IncomingOfferActivity.status() = findViewById<TextView>(R.id.captain_offer_status)

    private fun json(status: Int, body: String) = MockResponse().setResponseCode(status).setBody(body)

    /**
     * slide(0) and slide(0.6) send nothing within 300 ms. The first full slide gets the 500 and
     * shows the retry text. The second reaches the 200, opens task t2 and reports "accepted" once.
     */
    @Test fun onlyAFullSlideAcceptsAndAFailedAcceptCanBeSlidAgain() {
        server.enqueue(json(500, "oops"))
        server.enqueue(json(200, """{"task":{"id":"t2"}}"""))
        val activity = open()
        activity.slide(0f)
        activity.slide(0.6f)
        assertNull(server.takeRequest(300, TimeUnit.MILLISECONDS))

        activity.slide(1f)
        waitUntil { activity.status().visibility == View.VISIBLE }
        assertEquals("Could not reach the server. Slide to try again.", activity.status().text)
        activity.slide(1f)
        assertEquals("torvarix-captain://task/t2", activity.openedLink())
        assertEquals(listOf("action=accepted offerId=o1 taskId=t2"), js.events("onOfferAction"))
        assertEquals(listOf("offerId=o1 reason=accepted"), js.events("onRingStopped"))
    }

    /**
     * An auto-accept intent accepts on open with source "notification", and only one request is
     * made.
     */
    @Test fun notificationAcceptAcceptsOnOpenOnce() {
        server.enqueue(json(200, """{"task":{"id":"t1"}}"""))
        val activity = open(autoAccept = true)

        assertEquals("torvarix-captain://task/t1", activity.openedLink())
        assertEquals("notification", org.json.JSONObject(server.takeRequest().body.readUtf8()).getString("source"))
        assertEquals(1, server.requestCount)
    }

    /**
     * A 401 opens the offer link with intent=accept and leaves o1 ringing. With the session
     * cleared, the same link opens with no request, so the server still counts one.
     */
    @Test fun unauthorisedOrNoSessionHandsTheAcceptToTheApp() {
        server.enqueue(json(401, "{}"))
        assertEquals("torvarix-captain://offer/o1?intent=accept", open().apply { slide(1f) }.openedLink())
        assertTrue(AlertController.isRinging())

        SessionStore.clearSession(app)
        js.call("startRinging", offer("o1"))
        assertEquals("torvarix-captain://offer/o1?intent=accept", open().apply { slide(1f) }.openedLink())
        assertEquals(1, server.requestCount)
    }

    /**
     * A 409 OFFER_TAKEN gives a failed event carrying the code and withdraws the ring. The
     * activity stays open with the status shown until 2 000 ms of main-looper time pass.
     */
    @Test fun takenOfferShowsUnavailableAndStopsTheRing() {
        server.enqueue(json(409, """{"code":"OFFER_TAKEN"}"""))
        val activity = open()
        activity.slide(1f)
        waitUntil { !AlertController.isRinging() }

        assertEquals("This offer is no longer available.", activity.status().text)
        assertEquals(listOf("action=failed error=OFFER_TAKEN offerId=o1"), js.events("onOfferAction"))
        assertEquals(listOf("offerId=o1 reason=withdrawn"), js.events("onRingStopped"))
        assertFalse(activity.isFinishing)
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(2_000))
        assertTrue(activity.isFinishing)
    }

    /**
     * Picking the first reason stops the ring as "rejected" and finishes the activity. It posts
     * TOO_FAR with a fixed note, and takeRequest waits up to 5 s for that post.
     */
    @Test fun declineWithAReasonRejectsAndCloses() {
        server.enqueue(json(200, "{}"))
        val activity = open()
        activity.findViewById<Button>(R.id.captain_reject).performClick()
        val picker = (ShadowDialog.getLatestDialog() as AlertDialog).listView
        picker.performItemClick(picker, 0, 0)
        shadowOf(Looper.getMainLooper()).idle()

        assertTrue(activity.isFinishing)
        assertEquals(listOf("offerId=o1 reason=rejected"), js.events("onRingStopped"))
        val request = server.takeRequest(5, TimeUnit.SECONDS)!!
        assertEquals("/api/captain/offers/o1/reject", request.path)
        assertEquals("""{"reason":"TOO_FAR","note":"Rejected on the lock screen"}""", request.body.readUtf8())
    }

    /**
     * With o1 already stopped, the activity is finishing as soon as it is set up.
     */
    @Test fun closesWhenNoOfferRings() {
        js.call("stopRinging", "o1", "expired")
        assertTrue(open().isFinishing)
    }
}
