package com.torvarix.captain.alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * Handles the notification's **Reject** action.
 *
 * Stops the ring, then rejects the offer on the server from a background
 * thread kept alive with `goAsync()`. The reason is always the neutral
 * [REASON_OTHER] chip.
 */
class OfferActionReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        if (intent.action != AlertController.ACTION_REJECT) return
        val offerId = intent.getStringExtra(AlertController.EXTRA_OFFER_ID) ?: return
        // Read before stop, so the check below sees the offer that was ringing, if it is this one.
        val current = AlertController.currentOffer(context)?.takeIf { it.offerId == offerId }
        // Stop first: the ring is for THIS action now, whatever the server says.
        AlertController.stop(context, offerId, "rejected")
        AlertController.emitAction(offerId, "rejected")
        // Dev-fake offers never reach the real backend.
        if (current?.isDevFake == true || offerId.startsWith(RingOffer.DEV_OFFER_PREFIX)) return

        // goAsync keeps the broadcast alive after onReceive returns. The finally block ends it
        // even if the request throws.
        val pendingResult = goAsync()
        thread(name = "captain-reject") {
            try {
                rejectOnServer(
                    context = context.applicationContext,
                    offerId = offerId,
                    reason = REASON_OTHER,
                    note = "Rejected from the notification",
                )
            } finally {
                pendingResult.finish()
            }
        }
    }

    companion object {
        /** The reason sent for rejects from the notification. */
        const val REASON_OTHER = "OTHER"

        /**
         * Reject one offer on the server. Also used by the lock-screen surface,
         * so both share the same endpoint and body.
         */
        fun rejectOnServer(
            context: Context,
            offerId: String,
            reason: String,
            note: String?,
        ): CaptainHttp.Response {
            // A null note is left out of the body instead of being sent as null.
            val body = JSONObject().put("reason", reason)
            if (note != null) body.put("note", note)
            return CaptainHttp.postJson(context, "/api/captain/offers/$offerId/reject", body)
        }
    }
}
