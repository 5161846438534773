package com.torvarix.captain.alert

import android.app.Activity
import android.app.KeyguardManager
import android.app.NotificationManager
import android.app.usage.UsageStatsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.media.AudioManager
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.provider.Settings
import androidx.core.app.NotificationManagerCompat

/**
 * The system state the ring depends on (notifications, the offer channel, full-screen intents,
 * battery optimisation, device state) and shortcuts to the screens where the captain fixes it.
 * Every value is one Expo can hand to JavaScript.
 */
object SystemSettings {

    /**
     * Device makers' own auto-start screens; the first one that resolves on this device is opened.
     */
    private val AUTO_START_SCREENS = listOf(
        ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"),
        ComponentName("com.coloros.safecenter", "com.coloros.safecenter.permission.startup.StartupAppListActivity"),
        ComponentName("com.vivo.permissionmanager", "com.vivo.permissionmanager.activity.BgStartUpManagerActivity"),
        ComponentName("com.huawei.systemmanager", "com.huawei.systemmanager.startupmgr.ui.StartupNormalAppListActivity"),
        ComponentName("com.asus.mobilemanager", "com.asus.mobilemanager.autostart.AutoStartActivity"),
    )

    // --- notifications and the offer channel ---------------------------------

    fun areNotificationsEnabled(context: Context): Boolean =
        NotificationManagerCompat.from(context).areNotificationsEnabled()

    /**
     * The offer channel as the user left it. "tooLow" is below IMPORTANCE_HIGH, which the
     * full-screen ring needs; a blocked channel is too low as well.
     */
    fun offerChannelStatus(context: Context): Map<String, Any?> {
        val channel = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.getSystemService(NotificationManager::class.java)
                ?.getNotificationChannel(AlertController.CHANNEL_OFFERS)
        } else {
            null
        }
        val importance = channel?.importance
        return mapOf(
            "exists" to (channel != null),
            "importance" to importance,
            "blocked" to (importance == NotificationManager.IMPORTANCE_NONE),
            "tooLow" to (importance != null && importance < NotificationManager.IMPORTANCE_HIGH),
        )
    }

    fun openOfferChannelSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return start(context, appNotificationSettings(context))
        start(
            context,
            Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
                .putExtra(Settings.EXTRA_CHANNEL_ID, AlertController.CHANNEL_OFFERS),
        )
    }

    // --- full-screen intent --------------------------------------------------

    /** Granted by default below API 34, where the manifest permission is enough. */
    fun canUseFullScreenIntent(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE ||
            context.getSystemService(NotificationManager::class.java)?.canUseFullScreenIntent() == true

    fun openFullScreenIntentSettings(context: Context) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return start(context, appNotificationSettings(context))
        start(context, Intent(Settings.ACTION_MANAGE_APP_USE_FULL_SCREEN_INTENT, packageUri(context)))
    }

    // --- battery optimisation ------------------------------------------------

    fun isIgnoringBatteryOptimizations(context: Context): Boolean =
        context.getSystemService(PowerManager::class.java)?.isIgnoringBatteryOptimizations(context.packageName) == true

    fun requestIgnoreBatteryOptimizations(context: Context) {
        start(context, Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, packageUri(context)))
    }

    // --- settings shortcuts --------------------------------------------------

    fun openAppSettings(context: Context) {
        start(context, appDetails(context))
    }

    fun openAutoStartSettings(context: Context) {
        val makerScreen = AUTO_START_SCREENS
            .map { Intent().setComponent(it) }
            .firstOrNull { context.packageManager.resolveActivity(it, 0) != null }
        start(context, makerScreen ?: appDetails(context))
    }

    // --- device probes -------------------------------------------------------

    fun batteryState(context: Context): Map<String, Any?> {
        val battery = context.getSystemService(BatteryManager::class.java)
        return mapOf(
            "level" to battery?.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY),
            "charging" to battery?.isCharging,
            "powerSaveMode" to context.getSystemService(PowerManager::class.java)?.isPowerSaveMode,
        )
    }

    /** The ring plays on the alarm stream, so that is the volume reported. */
    fun audioState(context: Context): Map<String, Any?> {
        val audio = context.getSystemService(AudioManager::class.java) ?: return emptyMap()
        val ringerMode = when (audio.ringerMode) {
            AudioManager.RINGER_MODE_SILENT -> "silent"
            AudioManager.RINGER_MODE_VIBRATE -> "vibrate"
            else -> "normal"
        }
        return mapOf(
            "ringerMode" to ringerMode,
            "alarmVolume" to audio.getStreamVolume(AudioManager.STREAM_ALARM),
            "alarmMaxVolume" to audio.getStreamMaxVolume(AudioManager.STREAM_ALARM),
        )
    }

    /** The app's standby bucket (UsageStatsManager.STANDBY_BUCKET_*), or null below API 28. */
    fun standbyBucket(context: Context): Int? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            context.getSystemService(UsageStatsManager::class.java)?.appStandbyBucket
        } else {
            null
        }

    fun isDeviceLocked(context: Context): Boolean =
        context.getSystemService(KeyguardManager::class.java)?.isDeviceLocked == true

    // --- internals -----------------------------------------------------------

    private fun packageUri(context: Context): Uri = Uri.parse("package:${context.packageName}")

    private fun appDetails(context: Context): Intent =
        Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, packageUri(context))

    /** The app's notification settings; the app's details screen below API 26, which has none. */
    private fun appNotificationSettings(context: Context): Intent =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, context.packageName)
        } else {
            appDetails(context)
        }

    /** An Activity starts the screen in its own task; any other context needs a new one. */
    private fun start(context: Context, intent: Intent) {
        if (context !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        context.startActivity(intent)
    }
}
