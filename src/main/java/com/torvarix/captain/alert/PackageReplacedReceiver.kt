package com.torvarix.captain.alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

/**
 * Reposts the resume-duty prompt after the app's own package is replaced
 * (MY_PACKAGE_REPLACED).
 */
class PackageReplacedReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Other actions delivered here are ignored.
        if (intent.action != Intent.ACTION_MY_PACKAGE_REPLACED) return
        BootReceiver.promptResumeDuty(context)
    }
}
