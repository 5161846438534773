package com.torvarix.captain.alert.fcm

import android.content.Context
import com.google.firebase.messaging.FirebaseMessaging
import com.torvarix.captain.alert.SessionStore
import java.util.function.Consumer

/**
 * Fetches the current FCM device token, persists it, and hands it to [onToken]. Falls back to
 * the cached token if the fetch fails; resolves null if there is none.
 */
object FcmBridge {
    @JvmStatic
    fun fetchToken(context: Context, onToken: Consumer<String?>) {
        // The callback runs on success and on failure alike.
        FirebaseMessaging.getInstance().token.addOnCompleteListener { task ->
            val fresh = if (task.isSuccessful) task.result else null
            if (fresh != null) SessionStore.setFcmToken(context, fresh)
            // A fresh token wins; otherwise the cached one, which is null if none was ever stored.
            onToken.accept(fresh ?: SessionStore.fcmToken(context))
        }
    }
}
