/*
 * On device boot, posts a "resume duty" info notification, but only when the stored duty flag is
 * set; promptResumeDuty is public, so the same check-then-notify path can run without a boot
 * broadcast.
 */
package com.torvarix.captain.alert

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

class BootReceiver : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        // Any other broadcast action is ignored.
        if (intent.action == Intent.ACTION_BOOT_COMPLETED) {
            promptResumeDuty(context)
        }
    }

    companion object {
        fun promptResumeDuty(context: Context) {
            // With the duty flag off, no notification is shown.
            if (!SessionStore.dutyFlag(context)) return
            AlertController.showInfoNotification(
                context,
                "resume-duty",
                context.getString(R.string.captain_resume_duty_title),
                context.getString(R.string.captain_resume_duty_body),
                null,
            )
        }
    }
}
