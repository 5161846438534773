/*
 * Robolectric tests that pass data-only RemoteMessages to CaptainFcmService.onMessageReceived and
 * check the effect of each push type. OFFER rings, with a window taken from expiresAt.
 * TASK_CANCELLED withdraws the ring and posts a notice. Other types become an onPushMessage event
 * while an activity is visible and a notification otherwise.
 */
package com.torvarix.captain.alert

import android.app.Activity
import android.os.Bundle
import com.google.firebase.messaging.RemoteMessage
import com.torvarix.captain.alert.fcm.CaptainFcmService
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class CaptainFcmServiceTest : AlertTestCase() {
    private val js by lazy { Js(app) }

    /**
     * Creates a new service for each message; the string pairs become the message's data bundle.
     */
    private fun push(vararg data: Pair<String, String>) =
        Robolectric.buildService(CaptainFcmService::class.java).create().get()
            .onMessageReceived(RemoteMessage(Bundle().apply { data.forEach { putString(it.first, it.second) } }))

    private fun ringing() = AlertController.currentOffer(app)!!

    /**
     * An ISO expiresAt 30 s ahead becomes an expiresInMs between 29 000 and 30 000, since some
     * time passes before it is read. Such an offer has source AUTO, and itemCount and
     * amountToCollect parse to 2 and 150.5. With no expiresAt the source is ADMIN and there is no
     * expiry. An unparsable "soon" gives 60 000 ms.
     */
    @Test fun offerPushesRingWithTheirWindow() {
        val in30s = Instant.ofEpochMilli(System.currentTimeMillis() + 30_000).toString()
        push("type" to "OFFER", "offerId" to "a", "itemCount" to "2", "amountToCollect" to "150.5", "expiresAt" to in30s)
        assertEquals(listOf("a", "AUTO", 2, 150.5), ringing().run { listOf(offerId, source, itemsCount, codAmount) })
        assertTrue(ringing().expiresInMs!! in 29_000L..30_000L)

        push("type" to "OFFER", "offerId" to "b")
        assertEquals(listOf("b", "ADMIN", null), ringing().run { listOf(offerId, source, expiresInMs) })

        push("type" to "OFFER", "offerId" to "c", "expiresAt" to "soon")
        assertEquals(60_000L, ringing().expiresInMs)
    }

    /**
     * Cancelling task 7 withdraws the ringing offer and leaves one active notification, "Order
     * cancelled", tagged "task-7".
     */
    @Test fun taskCancelledStopsTheRingWithANotice() {
        js.call("startRinging", offer("o1"))
        push("type" to "TASK_CANCELLED", "taskId" to "7")

        assertEquals(listOf("offerId=o1 reason=withdrawn"), js.events("onRingStopped"))
        assertEquals("Order cancelled", notifications().single().extras.getCharSequence("android.title"))
        assertEquals("task-7", shadowOf(app.getSystemService(android.app.NotificationManager::class.java)).activeNotifications.single().tag)
    }

    /**
     * While hidden, CASH_DEPOSIT and FORCED_OFFLINE post notifications linking to summary and
     * home, and FORCED_OFFLINE clears the duty flag. Once an activity is up, CASH_DEPOSIT becomes
     * one event with a default body and the summary route. The unknown SURPRISE type gives no
     * event, no third notification and no ring.
     */
    @Test fun plainPushesGoToJavaScriptWhileVisibleElseToANotification() {
        SessionStore.setDutyFlag(app, true)
        push("type" to "CASH_DEPOSIT", "depositId" to "d1")
        push("type" to "FORCED_OFFLINE")
        assertFalse(SessionStore.dutyFlag(app))
        assertEquals(
            setOf("torvarix-captain://summary", "torvarix-captain://home"),
            notifications().map { shadowOf(it.contentIntent).savedIntent.dataString }.toSet(),
        )

        js.events.clear() // the module first: its OnCreate registers the lifecycle tracker
        Robolectric.buildActivity(Activity::class.java).setup()
        push("type" to "CASH_DEPOSIT", "depositId" to "d2", "title" to "Deposit")
        push("type" to "SURPRISE")
        assertEquals(
            listOf("body=Your hub recorded a cash deposit. route=summary title=Deposit type=CASH_DEPOSIT"),
            js.events("onPushMessage"),
        )
        assertEquals(2, notifications().size)
        assertNull(AlertController.currentOffer(app))
    }
}
