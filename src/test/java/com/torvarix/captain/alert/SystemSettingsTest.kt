/*
 * Checks the module functions that read device and system state and open settings screens, calling
 * them through Js as JavaScript would and steering the answers with Robolectric shadows. Each
 * settings shortcut is read back from the activities the application recorded as started. With no
 * current activity, startedScreen requires the new-task flag, which a start from the application
 * context needs. The one test that sets an activity reads that activity's started screen instead.
 * The device probes run twice, once with healthy values and once with degraded ones.
 */
package com.torvarix.captain.alert

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.PowerManager
import android.provider.Settings
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf

class SystemSettingsTest : AlertTestCase() {
    /**
     * JUnit builds a new instance for each test, so each test gets its own module, created on
     * first use after freshProcess has reset the shared state.
     */
    private val js by lazy { Js(app) }
    /**
     * The data URI that the per-app settings intents carry to name this app.
     */
    private val packageUri get() = "package:${app.packageName}"

    /** The screen the app asked for, started from the application context in a new task. */
    private fun startedScreen(): Intent = shadowOf(app).nextStartedActivity.also {
        // Only the new-task bit is compared, so other flags set on the intent don't fail the
        // check.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, it.flags and Intent.FLAG_ACTIVITY_NEW_TASK)
    }

    @Test fun notificationsAndTheOfferChannelAsTheUserLeftThem() {
        val notifications = app.getSystemService(NotificationManager::class.java)
        assertEquals(true, js.call("areNotificationsEnabled"))
        shadowOf(notifications).setNotificationsEnabled(false)
        assertEquals(false, js.call("areNotificationsEnabled"))

        // Builds the map shape that getOfferChannelStatus returns, so each case states only its
        // varying values.
        fun status(importance: Int, blocked: Boolean, tooLow: Boolean) =
            mapOf("exists" to true, "importance" to importance, "blocked" to blocked, "tooLow" to tooLow)
        // The offer channel already reports as existing at high importance before the test creates
        // one, so setting up the module has made it.
        assertEquals(status(NotificationManager.IMPORTANCE_HIGH, false, false), js.call("getOfferChannelStatus"))
        // Creating the channel again at IMPORTANCE_NONE plays the user switching it off, and the
        // next status reports it as both blocked and too low.
        notifications.createNotificationChannel(
            NotificationChannel(AlertController.CHANNEL_OFFERS, "Offers", NotificationManager.IMPORTANCE_NONE),
        )
        assertEquals(status(NotificationManager.IMPORTANCE_NONE, true, true), js.call("getOfferChannelStatus"))

        js.call("openOfferChannelSettings")
        val screen = startedScreen()
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, screen.action)
        assertEquals(app.packageName, screen.getStringExtra(Settings.EXTRA_APP_PACKAGE))
        assertEquals(AlertController.CHANNEL_OFFERS, screen.getStringExtra(Settings.EXTRA_CHANNEL_ID))
    }

    @Test fun fullScreenIntentAccess() {
        // From API 34 the system answers; Robolectric's says no and has no shadow to change it.
        assertEquals(false, js.call("canUseFullScreenIntent"))
        js.call("openFullScreenIntentSettings")
        val screen = startedScreen()
        // Pairing action with data string checks both in one assertion, so a failure shows the two
        // together.
        assertEquals(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT to packageUri, screen.action to screen.dataString)
    }

    @Test fun batteryOptimisation() {
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        power.setIgnoringBatteryOptimizations(app.packageName, true)
        assertEquals(true, js.call("isIgnoringBatteryOptimizations"))
        power.setIgnoringBatteryOptimizations(app.packageName, false)
        assertEquals(false, js.call("isIgnoringBatteryOptimizations"))

        js.call("requestIgnoreBatteryOptimizations")
        val screen = startedScreen()
        assertEquals(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS to packageUri, screen.action to screen.dataString)
    }

    @Test fun settingsShortcutsOpenTheAppOrTheMakersAutoStartScreen() {
        js.call("openAppSettings")
        js.call("openAutoStartSettings")
        // With no current activity and no auto-start screen installed, both shortcuts fall back to
        // the app details screen, so two such intents are queued in call order.
        repeat(2) {
            val screen = startedScreen()
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS to packageUri, screen.action to screen.dataString)
        }

        val autoStart = ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity")
        // Once the package manager knows this component, the auto-start shortcut targets it and no
        // longer falls back to app details.
        shadowOf(app.packageManager).addActivityIfNotPresent(autoStart)
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        // With an activity current, the screen is started from that activity. It is therefore read
        // from the activity's shadow, and its new-task bit must be clear.
        js.module.appContext.currentActivity = activity
        js.call("openAutoStartSettings")
        val screen = shadowOf(activity).nextStartedActivity
        assertEquals(autoStart to 0, screen.component to (screen.flags and Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    @Test fun deviceProbesFollowTheDevice() {
        val battery = shadowOf(app.getSystemService(BatteryManager::class.java))
        val power = shadowOf(app.getSystemService(PowerManager::class.java))
        val audio = app.getSystemService(AudioManager::class.java)
        // A fixed alarm maximum of 7 lets both passes expect the same alarmMaxVolume.
        shadowOf(audio).setStreamMaxVolume(7)
        val usage = shadowOf(app.getSystemService(UsageStatsManager::class.java))
        val keyguard = shadowOf(app.getSystemService(KeyguardManager::class.java))
        // Each pass sets every probe together: healthy values when low is false, degraded ones
        // when true. A probe that ignored the device would match at most one pass.
        for (low in listOf(false, true)) {
            battery.setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, if (low) 15 else 80)
            battery.setIsCharging(!low)
            power.setIsPowerSaveMode(low)
            // The ringer mode reads back as a word, silent or normal, not as the framework's
            // integer.
            audio.ringerMode = if (low) AudioManager.RINGER_MODE_SILENT else AudioManager.RINGER_MODE_NORMAL
            audio.setStreamVolume(AudioManager.STREAM_ALARM, if (low) 1 else 6, 0)
            usage.setCurrentAppStandbyBucket(if (low) UsageStatsManager.STANDBY_BUCKET_RARE else UsageStatsManager.STANDBY_BUCKET_ACTIVE)
            keyguard.setIsDeviceLocked(low)

            assertEquals(
                mapOf("level" to (if (low) 15 else 80), "charging" to !low, "powerSaveMode" to low),
                js.call("getBatteryState"),
            )
            assertEquals(
                mapOf("ringerMode" to (if (low) "silent" else "normal"), "alarmVolume" to (if (low) 1 else 6), "alarmMaxVolume" to 7),
                js.call("getAudioState"),
            )
            // The standby bucket comes back as the framework's raw constant, unmapped.
            assertEquals(if (low) UsageStatsManager.STANDBY_BUCKET_RARE else UsageStatsManager.STANDBY_BUCKET_ACTIVE, js.call("getStandbyBucket"))
            assertEquals(low, js.call("isDeviceLocked"))
        }
    }
}
