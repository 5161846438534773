package com.torvarix.captain.alert

import android.app.Activity
import android.app.Application
import android.os.Bundle
import android.util.Log
import com.facebook.react.modules.network.OkHttpClientProvider
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import okhttp3.OkHttpClient

// Builds the tuned OkHttp client, keeps weak references to every client it
// builds, and evicts their idle pooled connections whenever the app returns
// to the foreground.
object CaptainNetworking {

    private const val TAG = "CaptainNetworking"

    const val CONNECT_TIMEOUT_SEC = 15L
    const val READ_TIMEOUT_SEC = 45L
    const val WRITE_TIMEOUT_SEC = 60L
    const val PING_INTERVAL_SEC = 15L

    /**
     * Weak references, so being tracked here never keeps a client alive. Guarded by its own lock
     * because evictNow() runs on the evictor thread.
     */
    private val clients = ArrayList<WeakReference<OkHttpClient>>()
    private var installed = false

    // Single-thread daemon executor so evictIdleConnections() never blocks
    // its caller.
    private val evictor: ExecutorService = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "captain-okhttp-evict").apply { isDaemon = true }
    }

    // Evicts every idle connection from every client built so far, on the
    // evictor thread.
    @JvmStatic
    fun evictIdleConnections(reason: String) {
        // Requests queue on one thread, so two evictions never overlap.
        evictor.execute { evictNow(reason) }
    }

    private fun evictNow(reason: String) {
        var totalEvicted = 0
        synchronized(clients) {
            // Drops references whose clients were already collected, so the list doesn't grow with
            // dead entries.
            clients.removeAll { it.get() == null }
            for (ref in clients) {
                val client = ref.get() ?: continue
                val pool = client.connectionPool
                totalEvicted += pool.connectionCount()
                pool.evictAll()
            }
        }
        // Always logged, even when 0 connections were evicted.
        Log.i(TAG, "evicted $totalEvicted idle connection(s): $reason")
    }

    @JvmStatic
    fun install(application: Application) {
        // Repeat calls return here, so the lifecycle callbacks are registered only once.
        if (installed) return
        installed = true
        val applicationContext = application.applicationContext
        OkHttpClientProvider.setOkHttpClientFactory {
            val unit = TimeUnit.SECONDS
            val client = OkHttpClientProvider.createClientBuilder(applicationContext)
                .connectTimeout(CONNECT_TIMEOUT_SEC, unit)
                .readTimeout(READ_TIMEOUT_SEC, unit)
                .writeTimeout(WRITE_TIMEOUT_SEC, unit)
                .pingInterval(PING_INTERVAL_SEC, unit)
                .retryOnConnectionFailure(true)
                .build()
            // Tracked before being returned, so every client built here is covered by later
            // evictions.
            synchronized(clients) { clients.add(WeakReference(client)) }
            Log.i(TAG, "OkHttp client created (ping ${PING_INTERVAL_SEC}s, read ${READ_TIMEOUT_SEC}s)")
            client
        }
        application.registerActivityLifecycleCallbacks(ForegroundEvictor)
    }

    // Counts started activities and evicts idle connections when the count
    // goes from 0 to 1.
    private object ForegroundEvictor : Application.ActivityLifecycleCallbacks {
        private var started = 0

        override fun onActivityStarted(activity: Activity) {
            started += 1
            // Only the 0 to 1 step evicts. Switching activities keeps the count above 0, since the
            // next activity starts before the previous one stops.
            if (started == 1) {
                evictIdleConnections("app returned to the foreground")
            }
        }

        override fun onActivityStopped(activity: Activity) {
            // Clamped at 0 so a stop without a counted start cannot push the count negative and
            // delay the next foreground eviction.
            started = (started - 1).coerceAtLeast(0)
        }

        override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
        override fun onActivityResumed(activity: Activity) {}
        override fun onActivityPaused(activity: Activity) {}
        override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
        override fun onActivityDestroyed(activity: Activity) {}
    }
}
