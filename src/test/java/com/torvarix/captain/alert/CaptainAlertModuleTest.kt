/*
 * Robolectric tests that call the module's JavaScript functions by name and check what follows:
 * the stored session, the offer notification and its actions, the in-app ring, stop events and
 * their reasons, expiry and delay timers, info notifications and the FCM token. The results are
 * read back from SessionStore, AlertController, the shadow NotificationManager and the recorded
 * events. Events are compared as strings such as "offerId=o1 reason=logout", one per event and in
 * order. Timed behaviour is driven by advancing the main looper's clock with idleFor, so a 5 000
 * ms deadline falls due the moment the clock reaches it, with no real waiting.
 */
package com.torvarix.captain.alert

import android.app.Activity
import android.app.Notification
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.os.Looper
import android.os.VibratorManager
import com.torvarix.captain.alert.fcm.CaptainFcmService
import expo.modules.kotlin.Promise
import java.time.Duration
import java.util.concurrent.CountDownLatch
import kotlin.concurrent.thread
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowPowerManager

/**
 * Builds the map startRinging takes: an id, a fixed title and body, and a lifetime of 30 000 ms
 * unless one is given. Passing null puts a null expiresInMs in the map. The other test classes in
 * this package call it too.
 */
fun offer(id: String, expiresInMs: Double? = 30_000.0) =
    mapOf("offerId" to id, "title" to "New order", "body" to "Pickup at Hub 4", "expiresInMs" to expiresInMs)

class CaptainAlertModuleTest : AlertTestCase() {
    // Lazy, so the module is first built by whichever line touches js first.
    private val js by lazy { Js(app) }

    // Advances the main looper's clock by ms and runs every task that falls due by then;
    // idleFor(0) runs only tasks that are already due.
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    @Test fun sessionSyncAndLogoutStopTheRingButKeepApiUrlAndToken() {
        js.call("setSession", mapOf("apiUrl" to "http://localhost/api//"))
        assertEquals("http://localhost/api", SessionStore.apiUrl(app))
        assertFalse(SessionStore.hasSession(app))
        js.call("setSession", mapOf("apiUrl" to "http://localhost/api", "cookie" to "sid=1"))
        assertTrue(SessionStore.hasSession(app))
        js.call("setDutyFlag", true)
        assertTrue(SessionStore.dutyFlag(app))
        SessionStore.setFcmToken(app, "token-1")
        js.call("startRinging", offer("o1"))

        // Logging out ends the ring with reason "logout" and clears the session, duty flag and
        // stored offer. The API URL and the FCM token are kept.
        js.call("clearSession")
        assertEquals(listOf("offerId=o1 reason=logout"), js.events("onRingStopped"))
        assertFalse(SessionStore.hasSession(app) || SessionStore.dutyFlag(app))
        assertNull(SessionStore.storedOffer(app))
        assertEquals("http://localhost/api", SessionStore.apiUrl(app))
        assertEquals("token-1", SessionStore.fcmToken(app))
    }

    // With no activity started, the ring goes to a notification on the offer channel whose
    // full-screen intent opens IncomingOfferActivity.
    @Test fun hiddenAppRingsThroughTheFullScreenNotification() {
        js.call("startRinging", offer("o1"))

        val n = offerNotification()!!
        assertEquals(AlertController.CHANNEL_OFFERS, n.channelId)
        assertEquals(IncomingOfferActivity::class.java.name, shadowOf(n.fullScreenIntent).savedIntent.component?.className)
        // Actions are in the order Reject, Accept. Reject's intent is a broadcast; Accept's
        // carries EXTRA_AUTO_ACCEPT=true.
        assertEquals(listOf("Reject", "Accept"), n.actions.map { it.title.toString() })
        assertTrue(shadowOf(n.actions[0].actionIntent).isBroadcast)
        assertTrue(shadowOf(n.actions[1].actionIntent).savedIntent.getBooleanExtra(AlertController.EXTRA_AUTO_ACCEPT, false))
        // The notification counts down to the stored offer's deadlineAt, which is also its `when`,
        // and a wake lock is held while it rings.
        assertTrue(n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN))
        assertEquals(SessionStore.storedOffer(app)?.deadlineAt, n.`when`)
        assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld)
    }

    // With an activity up, the ring plays in the app: there is no notification and the vibrator
    // runs. Stopping the activity posts the notification, and starting it again removes it.
    // idleFor(0) runs the lifecycle work the activity posted before each check.
    @Test fun visibleAppRingsInAppAndTheRingFollowsTheApp() {
        js.events.clear() // the module first: its OnCreate registers the lifecycle tracker
        val activity = Robolectric.buildActivity(Activity::class.java).setup()
        js.call("startRinging", offer("o1"))
        val vibrator = shadowOf(app.getSystemService(VibratorManager::class.java).defaultVibrator)
        assertNull(offerNotification())
        assertTrue(vibrator.isVibrating)

        activity.pause().stop()
        idleFor(0)
        assertNotNull(offerNotification())
        activity.start()
        idleFor(0)
        assertNull(offerNotification())
    }

    // The worker holds AlertController's monitor and stops o1 half a second later. The latch makes
    // sure the lock is taken before the main clock moves. The clock then advances 15 s, running
    // any repost due in that time; that repost must wait for the monitor and, with o1 stopped by
    // then, post nothing.
    @Test fun theRepostWaitsForAStopUnderWayOnAnotherThread() {
        js.call("startRinging", offer("o1"))
        val locked = CountDownLatch(1)
        val worker = thread {
            synchronized(AlertController) {
                locked.countDown()
                Thread.sleep(500)
                AlertController.stop(app, "o1", "rejected")
            }
        }
        locked.await()
        idleFor(15_000)

        assertNull(offerNotification())
        worker.join()
    }

    // Starting o2 withdraws o1. Starting o2 again at 2 500 ms does not push its deadline back: at
    // 5 000 ms in total it ends as "expired", and the repeat adds no stop event of its own.
    @Test fun expiryStopsTheRingAndANewOfferWithdrawsTheOld() {
        js.call("startRinging", offer("o1"))
        js.call("startRinging", offer("o2", 5_000.0))
        idleFor(2_500)
        js.call("startRinging", offer("o2", 5_000.0))
        idleFor(2_500)

        assertEquals(listOf("offerId=o1 reason=withdrawn", "offerId=o2 reason=expired"), js.events("onRingStopped"))
        assertNull(offerNotification())
        assertNull(SessionStore.storedOffer(app))
    }

    // A stop for an id other than the ringing one is ignored, and a null reason is reported as
    // "withdrawn".
    @Test fun stopIgnoresAStaleIdAndTheStoredOfferOutlivesARestartUntilItsDeadline() {
        js.call("startRinging", offer("o1"))
        js.call("stopRinging", "o0", "accepted")
        assertEquals("o1", (js.call("getRingingOffer") as Map<*, *>)["offerId"])
        js.call("stopRinging", "o1", null)
        assertEquals(listOf("offerId=o1 reason=withdrawn"), js.events("onRingStopped"))
        assertNull(js.call("getRingingOffer"))

        // The offers are written straight to SessionStore. The last field is the offer's start
        // time and the deadline is 30 000 ms after it. Started 29 000 ms ago, the deadline is 1
        // 000 ms ahead and the offer is returned; started 30 000 ms ago, the deadline equals now
        // and getRingingOffer gives null.
        val now = System.currentTimeMillis()
        SessionStore.saveOffer(app, RingOffer("o2", "", "", "", "", 0, null, null, null, 30_000, "AUTO", now - 29_000))
        assertEquals("o2", (js.call("getRingingOffer") as Map<*, *>)["offerId"])
        SessionStore.saveOffer(app, RingOffer("o2", "", "", "", "", 0, null, null, null, 30_000, "AUTO", now - 30_000))
        assertNull(js.call("getRingingOffer"))
    }

    // testRing(1 500) rings for 1 500 ms and ends with reason "test". devScheduleRing with a 2 000
    // ms delay has nothing ringing at 1 999 ms; dev-1 rings at 2 000 ms.
    @Test fun testRingEndsAsTestAndADevRingWaitsForItsDelay() {
        js.call("testRing", 1_500.0)
        idleFor(1_500)
        assertTrue(js.events("onRingStopped").single().endsWith("reason=test"))

        js.call("devScheduleRing", offer("dev-1"), 2_000.0)
        idleFor(1_999)
        assertFalse(AlertController.isRinging())
        idleFor(1)
        assertEquals("dev-1", AlertController.currentOffer(app)?.offerId)
    }

    // Registers a launcher activity named Main for this package. A notification with a deepLink
    // opens that link limited to this package, and one without a link opens Main. Reusing id n1
    // replaces the first notification, so two remain and the linked one reads "Again".
    @Test fun infoNotificationsOpenTheirLinkInThisAppElseTheLauncherAndAnIdReplaces() {
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.packageName)
        shadowOf(app.packageManager).addResolveInfoForIntent(
            launcher,
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = app.packageName; name = "Main" } },
        )
        val link = "torvarix-captain://task/7"
        js.call("showInfoNotification", mapOf("id" to "n1", "title" to "First", "body" to "", "deepLink" to link))
        js.call("showInfoNotification", mapOf("id" to "n1", "title" to "Again", "body" to "", "deepLink" to link))
        js.call("showInfoNotification", mapOf("id" to "n2", "title" to "Plain", "body" to ""))

        val (linked, plain) = notifications()
        assertEquals("Again", linked.extras.getCharSequence(Notification.EXTRA_TITLE))
        val tap = shadowOf(linked.contentIntent).savedIntent
        assertEquals(link to app.packageName, tap.dataString to tap.`package`)
        assertEquals("Main", shadowOf(plain.contentIntent).savedIntent.component?.className)
    }

    // Before any token is stored, getFcmToken resolves with null. After
    // CaptainFcmService.onNewToken it resolves with that token.
    @Test fun fcmTokenWithoutFirebaseIsTheOneStoredByOnNewToken() {
        var token: Any? = "unset"
        js.call("getFcmToken", Promise { token = it })
        assertNull(token)

        Robolectric.buildService(CaptainFcmService::class.java).create().get().onNewToken("token-2")
        js.call("getFcmToken", Promise { token = it })
        assertEquals("token-2", token)
    }
}
