package com.torvarix.captain.alert

import android.app.Application
import android.content.Context
import android.os.Bundle
import android.os.Handler
import android.os.Looper

import com.torvarix.captain.alert.fcm.FcmBridge

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.util.function.Consumer

/**
 * Expo Module surface. Keep every function tiny and side-effect-explicit:
 * this module only orchestrates the ringer, persists the session fields,
 * and reports device/system state.
 */
class CaptainAlertModule : Module() {

  // A single sink closed over the module so AlertController can reach JS
  // via AlertController.setEventSink(sink).
  private val sink: (String, Bundle) -> Unit = { name, payload ->
    sendEvent(name, payload)
  }

  // The React context; throws when it is no longer available.
  private val context: Context
    get() = appContext.reactContext ?: throw Exceptions.ReactContextLost()

  // An Activity context, when available — used by intent-based settings
  // launches. Falls back to the React context.
  private val launchContext: Context
    get() = appContext.currentActivity ?: context

  override fun definition() = ModuleDefinition {
    Name("CaptainAlert")

    // Names sent through the sink are expected to appear in this list.
    Events("onRingStopped", "onOfferAction", "onPushMessage")

    OnCreate {
      // The sink is installed first, so anything raised during the setup below can reach JS.
      AlertController.setEventSink(sink)
      // Register the lifecycle tracker, then make sure notification channels exist.
      (context.applicationContext as? Application)
        ?.let { LifecycleTracker.register(it, appContext.currentActivity) }
      AlertController.ensureChannels(context)
    }

    OnDestroy {
      // Only clear the sink if it is still the one this module installed.
      if (AlertController.getEventSink() === sink) {
        // The identity check keeps a later module instance's sink from being cleared when an older
        // instance is torn down.
        AlertController.setEventSink(null)
      }
    }

    // Sync the session to native (api base + cookie).
    Function("setSession") { session: Map<String, Any?> ->
      val apiUrl = session["apiUrl"] as? String
      // A session without a string apiUrl is ignored; a missing or non-string cookie is stored as
      // null.
      if (apiUrl != null) {
        SessionStore.setSession(context, apiUrl, session["cookie"] as? String)
      }
    }

    Function("clearSession") {
      // The ring is stopped before the session is cleared, so no ring outlives the logged-out
      // session.
      AlertController.stop(context, null, "logout")
      SessionStore.clearSession(context)
    }

    Function("setDutyFlag") { isOnDuty: Boolean ->
      SessionStore.setDutyFlag(context, isOnDuty)
    }

    // JS hands us the offer map; the native ringer takes it from there.
    Function("startRinging") { offer: Map<String, Any?> ->
      AlertController.startRinging(context, RingOffer.fromMap(offer))
    }

    // A null reason is reported as "withdrawn".
    Function("stopRinging") { offerId: String?, reason: String? ->
      AlertController.stop(context, offerId, reason ?: "withdrawn")
    }

    Function("getRingingOffer") {
      AlertController.currentOffer(context)?.toMap()
    }

    // Debug-only: ring a synthetic offer.
    Function("testRing") { durationMs: Double ->
      val offer = RingOffer(
        "test-${System.currentTimeMillis()}",
        context.getString(R.string.captain_test_title),
        context.getString(R.string.captain_test_body),
        "Test pickup",
        "Test drop",
        0,
        null,
        null,
        null,
        durationMs.toLong(),
        RingOffer.SOURCE_TEST,
      )
      // The duration is truncated to whole milliseconds, e.g. 1500.9 becomes 1500.
      AlertController.startRinging(context, offer)
    }

    // Dev-only: re-fire a payload as a local ring after a delay via a Handler
    // on the main looper; the timestamp is stamped when the ring fires.
    Function("devScheduleRing") { payload: Map<String, Any?>, delayMs: Double ->
      val offer = RingOffer.fromMap(payload)
      // Captured now, because the delayed runnable must not read `context`, which throws once the
      // React context is lost.
      val app = context.applicationContext
      // The timestamp is taken when the ring fires, so a 5000 ms delay gives a time about 5 s
      // after scheduling.
      Handler(Looper.getMainLooper()).postDelayed(
        { AlertController.startRinging(app, offer.copy(startedAt = System.currentTimeMillis())) },
        delayMs.toLong(),
      )
    }

    // Show a non-ringing info notification.
    Function("showInfoNotification") { payload: Map<String, Any?> ->
      AlertController.showInfoNotification(
        context,
        id = payload["id"] as? String ?: "info",
        title = payload["title"] as? String ?: "",
        body = payload["body"] as? String ?: "",
        deepLink = payload["deepLink"] as? String,
      )
    }

    Function("areNotificationsEnabled") {
      SystemSettings.areNotificationsEnabled(context)
    }

    Function("getOfferChannelStatus") {
      SystemSettings.offerChannelStatus(context)
    }

    Function("openOfferChannelSettings") {
      SystemSettings.openOfferChannelSettings(launchContext)
    }

    // Full-screen intent (lock-screen ring UI) — access check plus a
    // one-tap settings shortcut.
    Function("canUseFullScreenIntent") {
      SystemSettings.canUseFullScreenIntent(context)
    }

    Function("openFullScreenIntentSettings") {
      SystemSettings.openFullScreenIntentSettings(launchContext)
    }

    Function("isIgnoringBatteryOptimizations") {
      SystemSettings.isIgnoringBatteryOptimizations(context)
    }

    Function("requestIgnoreBatteryOptimizations") {
      SystemSettings.requestIgnoreBatteryOptimizations(launchContext)
    }

    Function("openAppSettings") {
      SystemSettings.openAppSettings(launchContext)
    }

    Function("openAutoStartSettings") {
      SystemSettings.openAutoStartSettings(launchContext)
    }

    // --- Device state probes -----------------------------------------------

    Function("getBatteryState") { SystemSettings.batteryState(context) }

    Function("getAudioState") { SystemSettings.audioState(context) }

    Function("getStandbyBucket") { SystemSettings.standbyBucket(context) }

    Function("isDeviceLocked") { SystemSettings.isDeviceLocked(context) }

    // --- FCM token -----------------------------------------------------------
    //
    // Return the raw FCM registration token. FcmBridge.fetchToken is looked up
    // reflectively; a missing class resolves null, and any other failure falls
    // back to the most recently persisted token.
    AsyncFunction("getFcmToken") { promise: Promise ->
      try {
        FcmBridge.javaClass
          .getMethod("fetchToken", Context::class.java, Consumer::class.java)
          .invoke(null, context.applicationContext, Consumer<String> { token ->
            promise.resolve(token)
          })
      } catch (e: ClassNotFoundException) {
        // A missing class resolves null rather than rejecting, so JS sees it as "no token".
        promise.resolve(null)
      } catch (e: Throwable) {
        // Any other failure, including one thrown from inside the invoked method, resolves the
        // last persisted token, which may itself be null.
        promise.resolve(SessionStore.fcmToken(context))
      }
    }
  }
}
