package com.torvarix.captain.alert

import android.annotation.SuppressLint
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.MediaPlayer
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.PowerManager
import android.os.VibrationAttributes
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import java.lang.ref.WeakReference
import java.text.NumberFormat
import java.util.Locale

/**
 * Singleton that owns the loud prompt for a live offer. It tracks which
 * [Presentation] currently owns the offer: either the app is visible and the
 * ring plays in-app, or the offer is carried by a full-screen-intent
 * notification that launches [IncomingOfferActivity]. The ring itself is a
 * looping `MediaPlayer` plus a repeating vibration. While the offer is in the
 * SYSTEM presentation the notification is re-posted every [REPOST_INTERVAL_MS].
 */
object AlertController {

    private const val TAG = "CaptainAlert"
    private const val WAKE_LOCK_TAG = "TorvarixCaptain:ring"

    /** One notification id for the single live offer — a new offer replaces it. */
    const val OFFER_NOTIFICATION_ID = 7201

    /**
     * Re-post the offer notification this often while an offer is live in
     * the SYSTEM presentation.
     */
    private const val REPOST_INTERVAL_MS = 15_000L

    /** Extra wake-lock time on top of the offer's own expiry. */
    private const val WAKE_LOCK_SLACK_MS = 5_000L

    const val CHANNEL_OFFERS = "captain_offers_v1"
    const val CHANNEL_UPDATES = "captain_updates_v1"

    const val ACTION_REJECT = "com.torvarix.captain.alert.REJECT"
    const val EXTRA_OFFER_ID = "offerId"
    const val EXTRA_AUTO_ACCEPT = "autoAccept"

    private val main = Handler(Looper.getMainLooper())
    private val alarmAudioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setUsage(AudioAttributes.USAGE_ALARM)
        .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
        .build()

    /** Navy accent colour (`#0F1F4B`) for the notifications. */
    private const val NAVY = 0xFF0F1F4B.toInt()

    /**
     * Vibration waveform: `0, 800, 500, 800, 500` — pulse, pause, pulse,
     * pause. Index 0 is delay-before-start. Used by both the in-app vibrator
     * and the notification's vibrate array.
     */
    private val VIBRATION_PATTERN = longArrayOf(0, 800, 500, 800, 500)

    /**
     * Only ever the application context, so the singleton never holds an activity.
     */
    private var appContext: Context? = null

    private var player: MediaPlayer? = null
    private var vibrator: Vibrator? = null

    /** Held CPU wake lock so a sleeping device still rings/vibrates. */
    private var wakeLock: PowerManager.WakeLock? = null

    /**
     * Read from any thread without the lock, so writes must be visible right away.
     */
    @Volatile
    private var eventSink: ((String, Bundle) -> Unit)? = null

    private var current: RingOffer? = null

    /** Which surface is currently owning the offer - see [present]. */
    private enum class Presentation { IN_APP, SYSTEM }
    private var presentation: Presentation? = null

    /** Whether [IncomingOfferActivity] reports itself as visible right now. */
    private var offerActivityOnScreen = false

    private var offerActivity: WeakReference<IncomingOfferActivity>? = null

    /**
     * Reads the offer live at run time, not at scheduling, and goes through stop(), which takes
     * the same lock as startRinging. A test offer ends with reason "test" rather than "expired".
     */
    private val expireRunnable = Runnable {
        current?.let { offer ->
            appContext?.let { stop(it, offer.offerId, if (offer.isTest) "test" else "expired") }
        }
    }

    /**
     * The chain keeps itself going: each run schedules the next. An early return ends the chain,
     * so it stops on its own once the offer ends or leaves SYSTEM. It runs under the same lock as
     * stop(), so a stop from another thread can't fall between its checks and the re-post.
     */
    private val repostRunnable = object : Runnable {
        override fun run() {
            synchronized(this@AlertController) {
                val ctx = appContext ?: return
                val offer = current ?: return
                // Only re-assert the SYSTEM presentation.
                if (presentation != Presentation.SYSTEM) return
                // While the offer activity is on screen it is the prompt, so the notification is not
                // brought back under it.
                if (!offerActivityOnScreen) postOfferNotification(ctx, offer)
                // Admin dispatch has no deadline, so each re-post renews the
                // wake lock to keep the device awake for the life of the offer.
                if (offer.isAdmin) acquireWakeLock(ctx, ADMIN_WAKE_LOCK_MS)
                main.postDelayed(this, REPOST_INTERVAL_MS)
            }
        }
    }

    /**
     * Wake-lock timeout for offers without an expiry; renewed by
     * [repostRunnable] for admin offers. [releaseWakeLock] puts it down when
     * the offer ends.
     */
    private const val ADMIN_WAKE_LOCK_MS = 10 * 60 * 1000L

    fun getEventSink(): ((String, Bundle) -> Unit)? = eventSink

    /** Sets the sink that receives emitted events. */
    fun setEventSink(sink: ((String, Bundle) -> Unit)?) {
        eventSink = sink
    }

    /** Delivery failures are logged, never thrown. */
    private fun emit(name: String, payload: Bundle) {
        try {
            eventSink?.invoke(name, payload)
        } catch (e: Exception) {
            Log.w(TAG, "event $name not delivered: ${e.message}")
        }
    }

    fun isRinging(): Boolean = synchronized(this) { current != null }

    /**
     * Intent that opens the incoming-offer overlay. [autoAccept] is set by the
     * notification's Accept action so the activity accepts on open.
     */
    fun offerActivityIntent(context: Context, offerId: String, autoAccept: Boolean): Intent =
        Intent(context, IncomingOfferActivity::class.java).apply {
            putExtra(EXTRA_OFFER_ID, offerId)
            putExtra(EXTRA_AUTO_ACCEPT, autoAccept)
            // NEW_TASK is required because this intent is started from the application context and
            // from PendingIntents. NO_USER_ACTION keeps the foreground activity from getting
            // onUserLeaveHint, since the user did not cause this launch.
            addFlags(
                Intent.FLAG_ACTIVITY_NEW_TASK or
                    Intent.FLAG_ACTIVITY_NO_USER_ACTION
            )
        }

    // --- channels -------------------------------------------------------

    fun ensureChannels(context: Context) {
        // Channels exist only on O and later; below that the builder's own sound, vibration and
        // priority apply.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return
        val nm = context.getSystemService(NotificationManager::class.java) ?: return
        // Only missing channels are created. Once a channel exists, the system keeps its sound,
        // vibration and importance. Changing them here has no effect unless the channel id changes
        // too.
        if (nm.getNotificationChannel(CHANNEL_OFFERS) == null) {
            val offers = NotificationChannel(
                CHANNEL_OFFERS,
                context.getString(R.string.captain_channel_offers_name),
                // IMPORTANCE_HIGH is required for a full-screen intent.
                NotificationManager.IMPORTANCE_HIGH
            ).apply {
                description = context.getString(R.string.captain_channel_offers_description)
                setSound(soundUri(context), alarmAudioAttributes)
                enableVibration(true)
                vibrationPattern = VIBRATION_PATTERN
                lockscreenVisibility = Notification.VISIBILITY_PUBLIC
                setBypassDnd(true)
                setShowBadge(true)
            }
            nm.createNotificationChannel(offers)
        }
        if (nm.getNotificationChannel(CHANNEL_UPDATES) == null) {
            val updates = NotificationChannel(
                CHANNEL_UPDATES,
                context.getString(R.string.captain_channel_updates_name),
                NotificationManager.IMPORTANCE_DEFAULT
            ).apply {
                description = context.getString(R.string.captain_channel_updates_description)
            }
            nm.createNotificationChannel(updates)
        }
    }

    fun soundUri(context: Context): Uri =
        Uri.parse("android.resource://${context.packageName}/${R.raw.captain_ring}")

    // --- public surface used by the bridge / workers --------------------

    /**
     * Start ringing for [offer]. Idempotent for the same offer id; a different
     * live offer is stopped as "withdrawn" first. Acquires a wake lock, arms
     * the expiry timer and presents the offer in-app or via the system
     * notification depending on app visibility.
     */
    @Synchronized
    fun startRinging(context: Context, offer: RingOffer) {
        val ctx = context.applicationContext
        appContext = ctx
        ensureChannels(ctx)

        // A second start for the same id keeps the ring, timers and notification running as they
        // are.
        val existing = current
        if (existing != null && existing.offerId == offer.offerId) {
            Log.i(TAG, "startRinging(${offer.offerId}) already ringing")
            return
        }
        if (existing != null) {
            // A newer offer superseded the old one: silence it, emit stopped,
            // then fall through to ring the new one.
            stopInternal(ctx, existing, reason = "withdrawn")
        }

        // Set before present(), which returns at once while there is no current offer.
        current = offer
        // Persisted so currentOffer() can rebuild it after a process restart.
        SessionStore.saveOffer(ctx, offer)
        Log.i(TAG, "startRinging(${offer.offerId}) source=${offer.source} expiresInMs=${offer.expiresInMs}")

        // Keep the CPU up for the offer's own life so the ring, re-posts and
        // vibration survive a screen-off device.
        val lifeMs = offer.expiresInMs
        // Example: expiresInMs = 30_000 gives a 35_000 ms lock; a null expiry gives 600_000 ms.
        acquireWakeLock(ctx, if (lifeMs != null) lifeMs + WAKE_LOCK_SLACK_MS else ADMIN_WAKE_LOCK_MS)

        // Cleared first so a timer left over from an earlier offer cannot expire this one.
        main.removeCallbacks(expireRunnable)
        offer.expiresInMs?.let { main.postDelayed(expireRunnable, it) }

        // stopInternal reset presentation to null, so this call is never skipped as "already
        // presented".
        present(ctx, if (LifecycleTracker.isAppVisible()) Presentation.IN_APP else Presentation.SYSTEM)
    }

    /**
     * Lifecycle hook: the app's foreground visibility changed. Re-presents the
     * live offer in-app or via the system notification accordingly.
     */
    fun onAppVisibilityChanged(context: Context, visible: Boolean) {
        val ctx = context.applicationContext
        // Posted to the main thread and done under the lock, so it is ordered with the timer
        // runnables and with callers on other threads.
        main.post {
            synchronized(this) {
                if (current != null) {
                    present(ctx, if (visible) Presentation.IN_APP else Presentation.SYSTEM)
                }
            }
        }
    }

    /**
     * [IncomingOfferActivity] reports its own visibility here so that, in the
     * SYSTEM presentation, the ring plays while the activity is on screen and
     * stops when it is not.
     */
    fun onOfferActivityVisible(context: Context, visible: Boolean) {
        val ctx = context.applicationContext
        main.post {
            synchronized(this) {
                // Recorded even when no offer is live, so a later SYSTEM present() sees the
                // activity's real state.
                offerActivityOnScreen = visible
                if (current == null || presentation != Presentation.SYSTEM) return@synchronized
                if (visible) {
                    // The activity is on screen: it is the prompt, so the
                    // notification is dropped.
                    NotificationManagerCompat.from(ctx).cancel(OFFER_NOTIFICATION_ID)
                    // A repeated "visible" report does not restart the loop from the top.
                    if (player == null) startPlayer(ctx)
                } else {
                    stopPlayer()
                }
            }
        }
    }

    /**
     * Stops the live offer with [reason]. When [offerId] is given, only an
     * offer with that id is stopped.
     */
    @Synchronized
    fun stop(context: Context, offerId: String?, reason: String) {
        val existing = current ?: return
        // A null id stops whatever is live. A stale id for an earlier offer is ignored, so it can
        // never end a newer one.
        if (offerId != null && offerId != existing.offerId) return
        val ctx = context.applicationContext
        stopInternal(ctx, existing, reason)
    }

    /**
     * Callers hold the lock.
     */
    private fun stopInternal(ctx: Context, offer: RingOffer, reason: String) {
        Log.i(TAG, "stopRinging(${offer.offerId}) reason=$reason")
        // State is cleared first, so an expire or repost run already queued finds no offer and
        // does nothing.
        current = null
        presentation = null
        offerActivityOnScreen = false
        main.removeCallbacks(expireRunnable)
        main.removeCallbacks(repostRunnable)
        stopPlayer()
        NotificationManagerCompat.from(ctx).cancel(OFFER_NOTIFICATION_ID)
        releaseWakeLock()
        SessionStore.saveOffer(ctx, null)

        // The reference is taken before it is cleared. finish runs on the main thread even when
        // stop comes from a worker.
        offerActivity?.get()?.let { activity -> main.post { activity.finishFromController() } }
        offerActivity = null

        // Emitted last, after all cleanup, so a listener sees the offer fully ended. A failing
        // sink cannot undo any of it.
        emit(
            "onRingStopped",
            Bundle().apply {
                putString("offerId", offer.offerId)
                putString("reason", reason)
            }
        )
    }

    fun emitAction(
        offerId: String,
        action: String,
        taskId: String? = null,
        error: String? = null
    ) {
        emit(
            "onOfferAction",
            Bundle().apply {
                putString("offerId", offerId)
                putString("action", action)
                taskId?.let { putString("taskId", it) }
                error?.let { putString("error", it) }
            }
        )
    }

    /**
     * Forwards a push message to the event sink as `onPushMessage`. Returns
     * whether a sink was attached — `false` means the caller should handle
     * the message itself.
     */
    fun emitPushMessage(type: String, title: String, body: String, route: String?): Boolean {
        // Returns true once a sink is attached, even if its delivery then fails; emit only logs
        // that failure.
        if (eventSink == null) return false
        emit(
            "onPushMessage",
            Bundle().apply {
                putString("type", type)
                putString("title", title)
                putString("body", body)
                route?.let { putString("route", it) }
            }
        )
        return true
    }

    /**
     * Posts a plain (non-offer) info notification on the updates channel,
     * tagged with [id] so a repeated delivery replaces rather than stacks.
     */
    @SuppressLint("MissingPermission")
    fun showInfoNotification(
        context: Context,
        id: String,
        title: String,
        body: String,
        deepLink: String?
    ) {
        val ctx = context.applicationContext
        ensureChannels(ctx)

        // Tap action: the notification's deep link when the payload carried
        // one, else the launcher intent.
        val tapResult = if (deepLink != null) {
            // Bound to this package so the deep link never opens in another app.
            Intent(Intent.ACTION_VIEW, Uri.parse(deepLink)).setPackage(ctx.packageName)
        } else {
            ctx.packageManager.getLaunchIntentForPackage(ctx.packageName)
        }
        val tapIntent = tapResult?.addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP
        )
        // Null when there is no launcher intent; the notification then has no tap action.
        val contentIntent = tapIntent?.let {
            // A request code per id keeps each notification's PendingIntent apart.
            // FLAG_UPDATE_CURRENT refreshes the extras when the same id returns.
            PendingIntent.getActivity(ctx, id.hashCode(), it, immutableFlags())
        }

        val notification = NotificationCompat.Builder(ctx, CHANNEL_UPDATES)
            .setSmallIcon(R.drawable.captain_stat_notify)
            .setColor(NAVY)
            .setContentTitle(title)
            .setContentText(body)
            .setStyle(NotificationCompat.BigTextStyle().bigText(body))
            .setAutoCancel(true)
            .setContentIntent(contentIntent)
            .build()

        try {
            // Stable tag (= the push id) so a duplicate delivery replaces
            // rather than stacks.
            NotificationManagerCompat.from(ctx).notify(id, 1, notification)
        } catch (e: SecurityException) {
            Log.w(TAG, "POST_NOTIFICATIONS missing: ${e.message}")
        }
    }

    // --- internals ------------------------------------------------------

    /**
     * Apply [target] to the live offer. No-op when there is no offer or it
     * is already presented that way.
     *
     * - [Presentation.IN_APP]: stops the re-posts, cancels the offer
     *   notification, finishes the offer activity and plays the ring.
     * - [Presentation.SYSTEM]: plays the ring if the offer activity is on
     *   screen, otherwise posts the offer notification; then schedules the
     *   re-posts.
     */
    private fun present(ctx: Context, target: Presentation) {
        val offer = current ?: return
        // Re-entering the current presentation must not restart the player or reschedule re-posts.
        if (presentation == target) return
        presentation = target
        Log.i(TAG, "present(${offer.offerId}) -> $target")
        when (target) {
            Presentation.IN_APP -> {
                main.removeCallbacks(repostRunnable)
                NotificationManagerCompat.from(ctx).cancel(OFFER_NOTIFICATION_ID)
                offerActivity?.get()?.let { activity ->
                    main.post { activity.finishFromController() }
                }
                startPlayer(ctx)
            }
            Presentation.SYSTEM -> {
                // The in-app ring plays only while the offer activity is on
                // screen; otherwise the notification carries the offer.
                if (offerActivityOnScreen) {
                    startPlayer(ctx)
                } else {
                    stopPlayer()
                    postOfferNotification(ctx, offer)
                }
                // Removed before posting so at most one re-post chain runs.
                main.removeCallbacks(repostRunnable)
                main.postDelayed(repostRunnable, REPOST_INTERVAL_MS)
            }
        }
    }

    /**
     * The looping ring: the `captain_ring` sound with alarm audio attributes
     * plus a repeating alarm-usage vibration.
     */
    private fun startPlayer(ctx: Context) {
        // Clears any earlier player and vibration so two rings never stack.
        stopPlayer()
        try {
            player = MediaPlayer().apply {
                setAudioAttributes(alarmAudioAttributes)
                setDataSource(ctx, soundUri(ctx))
                isLooping = true
                // prepare() is synchronous and runs on the calling thread.
                prepare()
                start()
            }
        } catch (e: Exception) {
            Log.w(TAG, "in-app ring failed: ${e.message}")
            // A failed sound still falls through to the vibration below.
            player = null
        }
        val vib = obtainVibrator(ctx)
        if (vib != null) {
            vibrator = vib
            // Repeat from index 0 until cancelled.
            val effect = VibrationEffect.createWaveform(VIBRATION_PATTERN, 0)
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // Alarm usage, matching the sound's audio attributes.
                vib.vibrate(effect, VibrationAttributes.createForUsage(VibrationAttributes.USAGE_ALARM))
            } else {
                @Suppress("DEPRECATION")
                vib.vibrate(effect, alarmAudioAttributes)
            }
        }
    }

    private fun stopPlayer() {
        player?.let {
            try {
                it.stop()
            } catch (_: IllegalStateException) { /* already stopped */ }
            // release() runs even when stop() threw, so the player is always freed.
            it.release()
        }
        player = null
        vibrator?.cancel()
        vibrator = null
    }

    private fun acquireWakeLock(ctx: Context, timeoutMs: Long) {
        val lock = wakeLock ?: run {
            val pm = ctx.getSystemService(PowerManager::class.java) ?: return
            pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, WAKE_LOCK_TAG)
                .apply { setReferenceCounted(false) }
                .also { wakeLock = it }
        }
        lock.acquire(timeoutMs)
    }

    private fun releaseWakeLock() {
        // The timeout may already have released the lock.
        wakeLock?.let { if (it.isHeld) it.release() }
    }

    @Suppress("DEPRECATION")
    private fun obtainVibrator(ctx: Context): Vibrator? =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) {
            ctx.getSystemService(VibratorManager::class.java)?.defaultVibrator
        } else {
            ctx.getSystemService(Context.VIBRATOR_SERVICE) as? Vibrator
        }

    /**
     * Posts the single live offer notification: a full-screen intent that
     * opens [IncomingOfferActivity], Accept/Reject actions (Reject fires a
     * broadcast), alarm sound and vibration, and a chronometer — counting
     * down to the deadline when the offer has one, with a timeout for the
     * remaining time.
     */
    @SuppressLint("MissingPermission")
    private fun postOfferNotification(ctx: Context, offer: RingOffer) {
        val flags = immutableFlags()
        // All three intents share one flag set, and two target the same activity, differing only
        // in extras. Extras do not count when the system matches PendingIntents, so request codes
        // 1, 2 and 3 keep them apart. FLAG_UPDATE_CURRENT puts the new offer's id in on every
        // post.
        val fullScreenPendingIntent = PendingIntent.getActivity(
            ctx, 1, offerActivityIntent(ctx, offer.offerId, autoAccept = false), flags
        )
        val acceptPendingIntent = PendingIntent.getActivity(
            ctx, 2, offerActivityIntent(ctx, offer.offerId, autoAccept = true), flags
        )
        val rejectIntent = Intent(ctx, OfferActionReceiver::class.java)
            .setAction(ACTION_REJECT)
            .putExtra(EXTRA_OFFER_ID, offer.offerId)
        val rejectPendingIntent = PendingIntent.getBroadcast(ctx, 3, rejectIntent, flags)

        val builder = NotificationCompat.Builder(ctx, CHANNEL_OFFERS)
            .setSmallIcon(R.drawable.captain_stat_notify)
            .setColor(NAVY)
            .setContentTitle(offer.title)
            .setContentText(offer.body)
            // BigText with the details line as a new paragraph.
            .setStyle(
                NotificationCompat.BigTextStyle().bigText(
                    detailsLine(offer)?.let { "${offer.body}\n$it" } ?: offer.body
                )
            )
            .setCategory(NotificationCompat.CATEGORY_ALARM)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setVisibility(NotificationCompat.VISIBILITY_PUBLIC)
            .setOngoing(true)
            .setAutoCancel(false)
            // Every re-post alerts again.
            .setOnlyAlertOnce(false)
            .setSound(soundUri(ctx), AudioManager.STREAM_ALARM)
            .setVibrate(VIBRATION_PATTERN)
            .setFullScreenIntent(fullScreenPendingIntent, true)
            .setContentIntent(fullScreenPendingIntent)
            .addAction(0, ctx.getString(R.string.captain_action_reject), rejectPendingIntent)
            .addAction(0, ctx.getString(R.string.captain_action_accept), acceptPendingIntent)

        val deadlineAt = offer.deadlineAt
        if (deadlineAt != null) {
            // Count down to the deadline; the notification times out when
            // the remaining time runs out.
            builder
                .setWhen(deadlineAt)
                .setShowWhen(true)
                .setUsesChronometer(true)
                .setChronometerCountDown(true)
            // Only a positive remaining time sets a timeout; a deadline already past leaves none.
            val remaining = offer.remainingMs()
            if (remaining != null && remaining > 0) {
                builder.setTimeoutAfter(remaining)
            }
        } else {
            // With no deadline, the chronometer counts up from when the offer started.
            builder.setWhen(offer.startedAt).setShowWhen(true).setUsesChronometer(true)
        }

        val notification = builder.build()
        // Insistent: the sound repeats until the notification is cancelled
        // or opened.
        notification.flags =
            notification.flags or Notification.FLAG_INSISTENT
        try {
            NotificationManagerCompat.from(ctx).notify(OFFER_NOTIFICATION_ID, notification)
        } catch (e: SecurityException) {
            // POST_NOTIFICATIONS not granted on 13+.
            Log.w(TAG, "POST_NOTIFICATIONS missing: ${e.message}")
        }
    }

    /**
     * The live offer flattened into one dot-joined line — "3 items · Collect
     * ₹1,200 · Tip ₹50" — with only the legs that apply listed. Null when
     * nothing applies.
     */
    fun detailsLine(offer: RingOffer): String? {
        val parts = mutableListOf<String>()
        // A zero or negative count adds nothing.
        if (offer.itemsCount > 0) {
            parts.add(if (offer.itemsCount == 1) "1 item" else "${offer.itemsCount} items")
        }
        // A null or non-positive amount adds nothing.
        offer.codAmount?.takeIf { it > 0 }?.let { parts.add("Collect ${rupees(it)}") }
        offer.tipAmount?.takeIf { it > 0 }?.let { parts.add("Tip ${rupees(it)}") }
        return parts.takeIf { it.isNotEmpty() }?.joinToString(" · ")
    }

    /** "₹1,200" — Indian digit grouping; two decimals unless the amount is whole. */
    private fun rupees(amount: Double): String {
        val fmt = NumberFormat.getNumberInstance(Locale("en", "IN"))
        // Example: 1200.0 gives "₹1,200", and 1200.5 gives "₹1,200.50".
        val whole = amount % 1.0 == 0.0
        fmt.maximumFractionDigits = if (whole) 0 else 2
        fmt.minimumFractionDigits = if (whole) 0 else 2
        return "₹" + fmt.format(amount)
    }

    /**
     * Android 12 and later require every PendingIntent to state its mutability.
     */
    private fun immutableFlags(): Int =
        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    fun attachActivity(activity: IncomingOfferActivity) {
        // A weak reference, so the singleton never keeps a destroyed activity alive.
        offerActivity = WeakReference(activity)
    }

    fun detachActivity(activity: IncomingOfferActivity) {
        // Cleared only for the same instance, so a recreated activity that attached first is not
        // dropped by the old one's detach.
        if (offerActivity?.get() === activity) offerActivity = null
    }

    fun currentOffer(context: Context): RingOffer? {
        // The live offer is read under the lock; the store is read outside it.
        synchronized(this) { current }?.let { return it }
        // Process restart / activity recreate: rebuild from the store. An
        // offer whose deadline has passed must not come back.
        val stored = SessionStore.storedOffer(context) ?: return null
        val remaining = stored.remainingMs()
        // A null remaining time means the offer has no deadline, so it is kept.
        return if (remaining == null || remaining > 0) stored else null
    }
}
