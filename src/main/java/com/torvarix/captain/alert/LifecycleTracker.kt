package com.torvarix.captain.alert

import android.app.Activity
import android.app.Application
import android.content.Context
import android.os.Bundle
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner

/**
 * Tracks whether the Captain app is in the foreground by watching Activity
 * lifecycle, with "no Activity is STARTED" as the definition of background.
 *
 * This tracker reacts on onStart/onStop directly, so its state is accurate the
 * moment the last Activity stops, and [AlertController] hears of every change.
 *
 * [IncomingOfferActivity] is excluded: it is shown over the lock screen while
 * the user is not in the app, and counting it would leave the app looking
 * foreground.
 */
object LifecycleTracker : Application.ActivityLifecycleCallbacks {
    /**
     * Identity hash codes, so no Activity is held and one Activity is counted once however often
     * it starts.
     */
    private val started = LinkedHashSet<Int>()
    private var appContext: Context? = null
    private var registered = false

    /** True while at least one non-offer Activity is in the STARTED state. */
    @Synchronized
    fun isAppVisible(): Boolean = started.isNotEmpty()

    /** Registers the callbacks once; [alreadyStarted] is counted if it is already STARTED. */
    @Synchronized
    fun register(application: Application, alreadyStarted: Activity?) {
        // The context is refreshed on every call, even after registration.
        appContext = application.applicationContext
        if (registered) return
        registered = true
        application.registerActivityLifecycleCallbacks(this)
        if (alreadyStarted != null && alreadyStarted !is IncomingOfferActivity) {
            // An Activity started before registration reported no onStart; count it
            // when its lifecycle is at least STARTED, or when it has no lifecycle.
            val isStarted = (alreadyStarted as? LifecycleOwner)
                ?.lifecycle
                ?.currentState
                ?.isAtLeast(Lifecycle.State.STARTED) != false
            if (isStarted) started.add(System.identityHashCode(alreadyStarted))
        }
    }

    override fun onActivityStarted(activity: Activity) {
        if (activity is IncomingOfferActivity) return
        val becameVisible: Boolean
        // The transition check and the change happen under one lock. The controller is called
        // after the lock is released.
        synchronized(this) {
            becameVisible = started.isEmpty()
            started.add(System.identityHashCode(activity))
        }
        // Only the empty → non-empty change notifies. A second Activity starting does not.
        if (becameVisible) appContext?.let { AlertController.onAppVisibilityChanged(it, visible = true) }
    }

    override fun onActivityStopped(activity: Activity) {
        if (activity is IncomingOfferActivity) return
        val becameHidden: Boolean
        synchronized(this) {
            // Removing an Activity never counted (started before registration) is a no-op. It
            // still reports hidden if the set is then empty.
            started.remove(System.identityHashCode(activity))
            becameHidden = started.isEmpty()
        }
        if (becameHidden) appContext?.let { AlertController.onAppVisibilityChanged(it, visible = false) }
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityResumed(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
