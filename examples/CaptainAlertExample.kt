package com.torvarix.captain.alert

import android.app.Notification
import android.app.NotificationManager
import android.os.Bundle
import com.facebook.react.modules.network.OkHttpClientProvider
import com.torvarix.captain.api.CaptainApiServer
import expo.modules.kotlin.AppContext
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The host's part, run under Robolectric as the Android host: the app starts, the JavaScript side
 * syncs a session and rings an offer while the app is in the background. It prints what it sees and
 * asserts nothing. Run it with `mvn -B test -Dtest=CaptainAlertExample`.
 */
@RunWith(RobolectricTestRunner::class)
class CaptainAlertExample {
    @Test
    fun run() {
        val app = RuntimeEnvironment.getApplication()
        CaptainApiServer(sessionCookie = "sid=example").use { api ->
            println("captain API stand-in at ${api.url}")

            // What Expo does when the app starts: each Package's lifecycle listeners get onCreate.
            CaptainAlertPackage().createApplicationLifecycleListeners(app).forEach { it.onCreate(app) }

            // Expo creates the module and runs OnCreate; events go back to JavaScript.
            val module = CaptainAlertModule()
            module.appContext = AppContext(app) { name, body -> println("event $name ${show(body)}") }
            val js = module.definition()
            js.create()

            fun call(function: String, vararg args: Any?) =
                println("$function(${args.joinToString()}) -> ${js.call(function, *args)}")

            call("setSession", mapOf("apiUrl" to api.url, "cookie" to "sid=example"))
            call("setDutyFlag", true)
            call(
                "startRinging",
                mapOf(
                    "offerId" to "offer-1", "title" to "New order", "body" to "Pickup at Hub 4",
                    "pickupName" to "Hub 4", "dropArea" to "Indiranagar", "itemsCount" to 2.0,
                    "codAmount" to 1200.0, "tipAmount" to 50.0, "expiresInMs" to 30000.0,
                ),
            )
            val notifications = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications
            for (n in notifications) {
                println(
                    "notification on ${n.channelId}: ${n.extras.getCharSequence(Notification.EXTRA_TITLE)} / " +
                        "${n.extras.getCharSequence(Notification.EXTRA_BIG_TEXT)}; actions " +
                        "${n.actions.map { it.title }}; full-screen ${n.fullScreenIntent != null}; " +
                        "countdown ${n.extras.getBoolean(Notification.EXTRA_CHRONOMETER_COUNT_DOWN)}",
                )
            }
            call("getRingingOffer")
            call("stopRinging", "offer-1", "withdrawn")

            // What React Native's networking does for its client.
            val client = OkHttpClientProvider.createClient()
            println(
                "OkHttp client: connect ${client.connectTimeoutMillis} ms, read ${client.readTimeoutMillis} ms, " +
                    "write ${client.writeTimeoutMillis} ms, ping ${client.pingIntervalMillis} ms",
            )
            js.destroy()
        }
    }

    private fun show(bundle: Bundle) = bundle.keySet().associateWith { bundle.get(it) }
}
