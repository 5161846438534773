package com.torvarix.captain.alert

import android.app.Activity
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import android.os.Looper
import expo.modules.kotlin.AppContext
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Robolectric keeps Kotlin objects across tests, where the app keeps them for its process: each
 * test starts from a fresh process's state.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AlertTestCase {
    val app: Application = RuntimeEnvironment.getApplication()

    @Before
    fun freshProcess() {
        AlertController.setEventSink(null)
        AlertController.stop(app, null, "reset")
        setField(AlertController, "wakeLock", null)
        setField(LifecycleTracker, "registered", false)
        (getField(LifecycleTracker, "started") as MutableSet<*>).clear()
        setField(CaptainNetworking, "installed", false)
    }

    fun notifications(): List<Notification> =
        shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications

    fun offerNotification(): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(AlertController.OFFER_NOTIFICATION_ID)

    /** Runs the main looper until [done], while background threads finish their work. */
    fun waitUntil(done: () -> Boolean) {
        repeat(500) {
            shadowOf(Looper.getMainLooper()).idle()
            if (done()) return
            Thread.sleep(10)
        }
        throw AssertionError("timed out")
    }

    private fun field(owner: Any, name: String) = owner.javaClass.getDeclaredField(name).apply { isAccessible = true }
    fun getField(owner: Any, name: String): Any? = field(owner, name).get(owner)
    fun setField(owner: Any, name: String, value: Any?) = field(owner, name).set(owner, value)
}

/** The module as Expo hosts it, called as the app's JavaScript calls it. */
class Js(app: Application, activity: Activity? = null) {
    val events = mutableListOf<Pair<String, Bundle>>()
    val module = CaptainAlertModule().apply { appContext = AppContext(app, activity) { name, body -> events += name to body } }
    private val definition = module.definition().also { it.create() }

    fun call(function: String, vararg args: Any?): Any? = definition.call(function, *args)

    /** Each event [name] as "key=value" pairs of its body, in order. */
    fun events(name: String): List<String> = events.filter { it.first == name }.map { (_, body) ->
        body.keySet().sorted().joinToString(" ") { "$it=${body.get(it)}" }
    }
}
