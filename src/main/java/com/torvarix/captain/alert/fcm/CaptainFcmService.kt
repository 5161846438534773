package com.torvarix.captain.alert.fcm

import android.os.Build
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torvarix.captain.alert.AlertController
import com.torvarix.captain.alert.LifecycleTracker
import com.torvarix.captain.alert.RingOffer
import com.torvarix.captain.alert.SessionStore
import java.time.Instant

/**
 * Handles the data-only FCM messages, driving [AlertController] directly. What each push means:
 *
 *   - **OFFER** → [AlertController.startRinging].
 *   - **TASK_CANCELLED** → stop ringing + a withdrawal notification.
 *   - **CASH_DEPOSIT** → an informational push.
 *   - **FORCED_OFFLINE** → clears the duty flag + a "you're offline" note.
 */
class CaptainFcmService : FirebaseMessagingService() {

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        when (data["type"]) {

            "OFFER" -> {
                val offerId = data["offerId"] ?: return   // no offer id → nothing to ring for
                // Only a non-empty expiresAt marks the offer "AUTO"; otherwise it is "ADMIN". The
                // deadline reaches RingOffer only as a remaining window.
                AlertController.startRinging(
                    applicationContext,
                    RingOffer(
                        offerId         = offerId,
                        title           = data["title"] ?: "New order",
                        body            = data["body"] ?: "",
                        pickupName      = data["pickupName"] ?: "",
                        dropArea        = data["dropArea"] ?: "",
                        itemsCount      = data["itemCount"]?.toIntOrNull() ?: 0,
                        codAmount       = data["amountToCollect"]?.toDoubleOrNull(),
                        tipAmount       = data["tipAmount"]?.toDoubleOrNull(),
                        distanceKm      = data["distanceKm"]?.toDoubleOrNull(),
                        expiresInMs     = remainingMs(data["expiresAt"]),
                        source          = if (data["expiresAt"].isNullOrEmpty()) RingOffer.SOURCE_ADMIN else RingOffer.SOURCE_AUTO,
                    ),
                )
            }

            "TASK_CANCELLED" -> {
                AlertController.stop(applicationContext, null, reason = "withdrawn")
                // A missing taskId gives the id "task-null", so all such pushes share one
                // notification id.
                AlertController.showInfoNotification(
                    applicationContext,
                    id = "task-${data["taskId"]}",
                    title = data["title"] ?: "Order cancelled",
                    body  = data["body"] ?: "This order was cancelled. You don't need to deliver it.",
                    deepLink = null,
                )
            }

            "CASH_DEPOSIT" -> {
                // A missing depositId likewise gives "cash-deposit-null".
                plain("CASH_DEPOSIT", "cash-deposit-${data["depositId"]}",
                    data["title"] ?: "Cash deposit recorded",
                    data["body"] ?: "Your hub recorded a cash deposit.", "summary")
            }

            "FORCED_OFFLINE" -> {
                // Clear the persisted duty flag.
                SessionStore.setDutyFlag(applicationContext, false)
                // The fixed id means repeated forced-offline pushes share one notification id.
                plain("FORCED_OFFLINE", "forced-offline",
                    data["title"] ?: "You're offline",
                    data["body"] ?: "Your hub set you offline. Open Torvarix Captain to go online again.", "home")
            }

            // Unknown types: ignore.
        }
    }

    /**
     * A non-offer push. Handed to [AlertController.emitPushMessage] when the app is visible —
     * falling back to a notification if the app is hidden or the message wasn't emitted.
     */
    private fun plain(type: String, notificationId: String, title: String, body: String, route: String) {
        // emitPushMessage runs only while the app is visible; if it returns false, the
        // notification below is shown instead.
        if (LifecycleTracker.isAppVisible() && AlertController.emitPushMessage(type, title, body, route)) return
        AlertController.showInfoNotification(
            applicationContext,
            id = notificationId,
            title = title,
            body = body,
            deepLink = "torvarix-captain://$route",
        )
    }

    /**
     * Remaining window (ms) from the data-only `expiresAt` ISO timestamp; null when there is
     * no `expiresAt`.
     */
    private fun remainingMs(expiresAt: String?): Long? {
        if (expiresAt.isNullOrEmpty()) {
            return null
        }
        // java.time.Instant needs API 26, so older devices get the 60 s default.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return DEFAULT_OFFER_MS
        }
        return try {
            // A deadline 30 s ahead gives 30000; one already past gives 0, not a negative window.
            val end = Instant.parse(expiresAt).toEpochMilli()
            (end - System.currentTimeMillis()).coerceAtLeast(0L)
        } catch (_: Exception) {
            // An unparseable timestamp still rings with the 60 s default.
            DEFAULT_OFFER_MS
        }
    }

    override fun onNewToken(token: String) {
        SessionStore.setFcmToken(this, token)
    }

    companion object {
        private const val DEFAULT_OFFER_MS = 60_000L
    }
}
