package com.torvarix.captain.alert

import android.app.Application
import android.content.Context
import expo.modules.core.interfaces.ApplicationLifecycleListener
import expo.modules.core.interfaces.Package

/**
 * The module's start: Expo runs these listeners when the app starts, which installs the tuned
 * OkHttp client and its foreground eviction.
 */
class CaptainAlertPackage : Package {
    override fun createApplicationLifecycleListeners(context: Context): List<ApplicationLifecycleListener> =
        listOf(object : ApplicationLifecycleListener {
            override fun onCreate(application: Application) {
                CaptainNetworking.install(application)
            }
        })
}
