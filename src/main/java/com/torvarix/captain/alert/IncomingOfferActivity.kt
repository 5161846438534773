/*
 * Shows a full-screen card over the lock screen for the offer that AlertController is currently
 * ringing, and lets the captain accept or reject it. Each intent goes through bind, which reads
 * the ringing offer from the controller, closes the card when there is none or the ids differ, and
 * otherwise fills the views and restarts the countdown. Accept posts to the server on a worker
 * thread and handles the reply on the main handler. Reject stops the ring and sends the server
 * call in the background. The busy flag allows only one accept or reject per shown offer.
 */
package com.torvarix.captain.alert

import android.app.KeyguardManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatActivity
import java.util.Locale
import kotlin.concurrent.thread
import org.json.JSONObject

/**
 * The full-screen "new offer" card shown over the keyguard while
 * [AlertController] rings an offer.
 *
 * The buttons here are the same two actions the notification offers:
 *  - Accept → post the accept to the server, then deep link into the app
 *    (the task screen, or the offer screen when the app has to finish it).
 *  - Decline → the rejection-reason picker, then reject + stop.
 *
 * Lifecycle is owned by [AlertController]: the instance attaches itself to the
 * controller, and stops from elsewhere close it through [finishFromController].
 */
class IncomingOfferActivity : AppCompatActivity() {

    /**
     * Main-thread handler that runs the countdown ticker, accept replies and the delayed close.
     * onDestroy clears every callback on it, so none of them runs after destruction.
     */
    private val main = Handler(Looper.getMainLooper())

    /**
     * Set only by bind once the controller confirms this offer is ringing. While it is null,
     * accept, reject and the countdown do nothing.
     */
    private var offer: RingOffer? = null
    /**
     * Set when an accept or reject starts and cleared only on the network-error branch, which is
     * the one path that allows a retry.
     */
    private var busy = false

    private lateinit var heading: TextView
    private lateinit var countdown: TextView
    private lateinit var title: TextView
    private lateinit var pickup: TextView
    private lateinit var drop: TextView
    private lateinit var details: TextView
    private lateinit var status: TextView
    private lateinit var slide: SlideToAcceptView
    private lateinit var reject: Button

    /**
     * Re-posts itself every TICK_MS. bind removes it before posting it again, so a new intent
     * restarts the chain instead of running a second one in parallel.
     */
    private val ticker = object : Runnable {
        override fun run() {
            renderCountdown()
            main.postDelayed(this, TICK_MS)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        showOverLockScreen()
        setContentView(R.layout.captain_activity_incoming_offer)

        heading = findViewById(R.id.captain_offer_heading)
        countdown = findViewById(R.id.captain_offer_countdown)
        title = findViewById(R.id.captain_offer_title)
        pickup = findViewById(R.id.captain_offer_pickup)
        drop = findViewById(R.id.captain_offer_drop)
        details = findViewById(R.id.captain_offer_details)
        status = findViewById(R.id.captain_offer_status)
        slide = findViewById(R.id.captain_slide_accept)
        reject = findViewById(R.id.captain_reject)

        // The slide and the notification's auto-accept both go through accept; only the source
        // string sent to the server differs.
        slide.setOnAccepted { accept(source = SOURCE_LOCKSCREEN) }
        reject.setOnClickListener { chooseRejectReason() }

        bind(intent)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        // Replaces the stored intent so getIntent matches what bind just read, including the offer
        // id and the auto-accept flag.
        setIntent(intent)
        bind(intent)
    }

    override fun onResume() {
        super.onResume()
        // Visibility is reported only after bind has accepted an offer. A card that is about to
        // close for a missing ring never claims to be visible.
        if (offer != null) AlertController.onOfferActivityVisible(this, visible = true)
    }

    override fun onStop() {
        // Reported on every stop, even when no offer was bound.
        AlertController.onOfferActivityVisible(this, visible = false)
        super.onStop()
    }

    override fun onDestroy() {
        // A null token removes every callback: the ticker, any pending accept result and the
        // unavailable-linger close.
        main.removeCallbacksAndMessages(null)
        AlertController.detachActivity(this)
        super.onDestroy()
    }

    /** Close this Activity when [AlertController] stopped the ring. */
    fun finishFromController() {
        // The guard skips finish when this card is already closing itself, for example after
        // openApp.
        if (!isFinishing) finish()
    }

    // ──────────────────────────── display ────────────────────────────

    private fun bind(intent: Intent?) {
        val current = AlertController.currentOffer(this)
        val wanted = intent?.getStringExtra(AlertController.EXTRA_OFFER_ID)
        // An intent without an offer id is taken to mean whatever is ringing now. An id that
        // differs from the ringing offer means this intent is stale.
        if (current == null || (wanted != null && wanted != current.offerId)) {
            // The ring stopped before this Activity was created/refreshed.
            Log.i(TAG, "no ringing offer for $wanted; closing")
            finish()
            return
        }
        offer = current
        AlertController.attachActivity(this)

        heading.setText(if (current.isAdmin) R.string.captain_offer_admin_heading else R.string.captain_offer_heading)
        title.text = current.title
        // Example: pickupName "Depot" with distanceKm 2.36 gives "Depot · 2.4 km away". A blank
        // name with a null distance gives "—".
        pickup.text = listOfNotNull(
            current.pickupName.takeIf { it.isNotBlank() },
            current.distanceKm?.let { String.format(Locale.US, "%.1f km away", it) },
        ).joinToString(" · ").ifEmpty { "—" }
        drop.text = current.dropArea.takeIf { it.isNotBlank() } ?: "—"
        val detailsLine = AlertController.detailsLine(current)
        details.text = detailsLine ?: ""
        // When the controller returns no details line, the view is hidden entirely rather than
        // left as an empty row.
        details.visibility = if (detailsLine == null) View.GONE else View.VISIBLE

        main.removeCallbacks(ticker)
        main.post(ticker)

        // Notification "Accept" pressed → accept right away, without the slide.
        if (intent?.getBooleanExtra(AlertController.EXTRA_AUTO_ACCEPT, false) == true) {
            // The extra is removed before accepting so that a later bind of the same Intent object
            // does not accept a second time.
            intent.removeExtra(AlertController.EXTRA_AUTO_ACCEPT)
            accept(source = SOURCE_NOTIFICATION)
        }
    }

    private fun renderCountdown() {
        val current = offer ?: return
        // Admin rings have no countdown — show the ring's elapsed time instead.
        val remaining = current.remainingMs()
        if (remaining == null) {
            // Elapsed time is measured from the ring's start, not from when this card opened.
            countdown.text = formatClock(System.currentTimeMillis() - current.startedAt)
            countdown.contentDescription = getString(R.string.captain_offer_admin_countdown)
        } else {
            // Rounds up to whole seconds: 1 ms and 1000 ms both show 1, and 1001 ms shows 2, so 0
            // appears only once the time has run out.
            val seconds = (remaining + 999) / 1000
            countdown.text = seconds.toString()
            countdown.contentDescription = "$seconds seconds left"
        }
    }

    private fun formatClock(ms: Long): String {
        // Negative spans are clamped to 0. Example: 125000 ms gives 125 s, which formats as
        // "2:05".
        val seconds = (ms / 1000).coerceAtLeast(0L)
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60)
    }

    private fun showStatus(text: String?) {
        status.text = text ?: ""
        status.visibility = if (text == null) View.GONE else View.VISIBLE
    }

    // ──────────────────────────── accept ────────────────────────────

    private fun accept(source: String) {
        val current = offer ?: return
        // Stops a slide and a notification accept from both posting the same offer.
        if (busy) return
        busy = true
        slide.setLabel(getString(R.string.captain_offer_accepting))
        showStatus(null)
        // Ring duration is taken when the accept starts and sent in the request body.
        val ringMs = System.currentTimeMillis() - current.startedAt
        if (current.isDevFake) {
            // Dev-fake offers never reach the backend.
            AlertController.emitAction(current.offerId, "accepted")
            stopRingKeepingActivity(current, "accepted")
            openApp("torvarix-captain://home")
            return
        }
        // Without a stored session there is no network call; the app finishes the accept from the
        // offer screen. busy stays set while openApp closes this card.
        if (!SessionStore.hasSession(this)) {
            openApp("torvarix-captain://offer/${current.offerId}?intent=accept")
            return
        }
        val appContext = applicationContext
        // The request blocks, so it runs off the main thread. If the card is destroyed first,
        // onDestroy's handler clear drops the posted result.
        thread(name = "captain-accept") {
            val response = CaptainHttp.postJson(
                appContext,
                "/api/captain/offers/${current.offerId}/accept",
                JSONObject().put("source", source).put("ringMs", ringMs),
            )
            main.post { onAcceptResult(current, response) }
        }
    }

    private fun onAcceptResult(current: RingOffer, response: CaptainHttp.Response) {
        if (response.ok) {
            // Reads task.id from the reply and treats an empty string as absent, so the deep link
            // falls back to home.
            val taskId = response.json()?.optJSONObject("task")?.optString("id")?.takeIf { it.isNotEmpty() }
            AlertController.emitAction(current.offerId, "accepted", taskId)
            stopRingKeepingActivity(current, "accepted")
            openApp(if (taskId != null) "torvarix-captain://task/$taskId" else "torvarix-captain://home")
            return
        }
        if (response.status == HTTP_UNAUTHORIZED || response.status == CaptainHttp.STATUS_NO_SESSION) {
            // Unauthorized or no stored session: hand the accept over to the app.
            openApp("torvarix-captain://offer/${current.offerId}?intent=accept")
            return
        }
        // 404, 409 and 410 all mean the offer can no longer be taken: the card shows a message,
        // stops the ring as withdrawn and closes after UNAVAILABLE_LINGER_MS.
        if (response.status == HTTP_NOT_FOUND || response.status == HTTP_CONFLICT || response.status == HTTP_GONE) {
            AlertController.emitAction(current.offerId, "failed", error = response.json()?.optString("code"))
            showStatus(getString(R.string.captain_offer_unavailable))
            stopRingKeepingActivity(current, "withdrawn")
            main.postDelayed({ if (!isFinishing) finish() }, UNAVAILABLE_LINGER_MS)
            return
        }
        // Any other failure leaves the ring going and re-enables the slide so the captain can
        // retry.
        busy = false
        slide.reset()
        showStatus(getString(R.string.captain_offer_network_error))
    }

    /**
     * Stops the ring without the controller finishing this Activity; [openApp] or the unavailable
     * linger finishes it.
     */
    private fun stopRingKeepingActivity(current: RingOffer, reason: String) {
        AlertController.detachActivity(this)
        AlertController.stop(this, current.offerId, reason)
    }

    private fun openApp(uri: String) {
        // setPackage keeps the deep link inside this app; the flags open it in its own task and
        // clear any activities above the target.
        val intent = Intent(Intent.ACTION_VIEW, Uri.parse(uri))
            .setPackage(packageName)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
        val keyguardManager = getSystemService(KEYGUARD_SERVICE) as? KeyguardManager
        // Falls back to the app's launcher intent when the deep link cannot start, then closes
        // this card either way.
        val launch = {
            try {
                startActivity(intent)
            } catch (e: Exception) {
                Log.w(TAG, "deep link $uri failed: ${e.message}")
                packageManager.getLaunchIntentForPackage(packageName)?.let { startActivity(it) }
            }
            if (!isFinishing) finish()
        }
        // On a locked device, launch once the keyguard dismissal has settled either way.
        if (keyguardManager != null && keyguardManager.isKeyguardLocked && Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // All three outcomes call launch, so the app opens and the card closes even when the
            // user cancels unlocking. Below API 26, or when the device is unlocked, launch runs at
            // once.
            keyguardManager.requestDismissKeyguard(
                this,
                object : KeyguardManager.KeyguardDismissCallback() {
                    override fun onDismissCancelled() = launch()

                    override fun onDismissError() = launch()

                    override fun onDismissSucceeded() = launch()
                },
            )
            // Returning here keeps launch from running a second time before the keyguard callback
            // fires.
            return
        }
        launch()
    }

    // ──────────────────────────── reject ────────────────────────────

    private fun chooseRejectReason() {
        val current = offer ?: return
        if (busy) return
        // Labels keep the same order as REJECT_REASONS, so the picked index maps straight to its
        // reason code.
        val labels = REJECT_REASONS.map { getString(it.second) }.toTypedArray()
        AlertDialog.Builder(this)
            .setTitle(R.string.captain_offer_reject_title)
            .setItems(labels) { _, which -> reject(current, REJECT_REASONS[which].first) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
    }

    private fun reject(current: RingOffer, reason: String) {
        // Set before stopping the ring so that the slide cannot start an accept while the card is
        // closing.
        busy = true
        AlertController.stop(this, current.offerId, "rejected")
        AlertController.emitAction(current.offerId, "rejected")
        if (!current.isDevFake) {
            val appContext = applicationContext
            // Runs without waiting for a reply, and the response is never checked; the card closes
            // right away.
            thread(name = "captain-reject") {
                OfferActionReceiver.rejectOnServer(
                    appContext,
                    current.offerId,
                    reason,
                    note = "Rejected on the lock screen",
                )
            }
        }
        if (!isFinishing) finish()
    }

    // ──────────────────────────── window ────────────────────────────

    private fun showOverLockScreen() {
        // API 27 and later use the activity methods; older versions use the deprecated window
        // flags instead.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O_MR1) {
            setShowWhenLocked(true)
            setTurnScreenOn(true)
        } else {
            @Suppress("DEPRECATION")
            window.addFlags(
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or
                    WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
            )
        }
        // Never auto-sleep while an offer is ringing.
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    companion object {
        private const val TAG = "CaptainAlert"
        /**
         * Ticking every half second keeps the rounded-up seconds display within about half a
         * second of the real remaining time.
         */
        private const val TICK_MS = 500L
        /**
         * How long the "unavailable" message stays on screen before the card closes.
         */
        private const val UNAVAILABLE_LINGER_MS = 2000L

        private const val SOURCE_NOTIFICATION = "notification"
        private const val SOURCE_LOCKSCREEN = "lockscreen"

        private const val HTTP_NOT_FOUND = 404
        private const val HTTP_CONFLICT = 409
        private const val HTTP_GONE = 410
        private const val HTTP_UNAUTHORIZED = 401

        /** Reason codes and their labels, in picker order. */
        private val REJECT_REASONS = listOf(
            "TOO_FAR" to R.string.captain_reject_too_far,
            "BUSY" to R.string.captain_reject_busy,
            "VEHICLE_ISSUE" to R.string.captain_reject_vehicle,
            "ENDING_SHIFT" to R.string.captain_reject_ending_shift,
            "OTHER" to R.string.captain_reject_other,
        )
    }
}
