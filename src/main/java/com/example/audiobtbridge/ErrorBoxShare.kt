/*
 * Asks CrashLog for a share intent and starts it; a null intent does nothing.
 */
package com.example.audiobtbridge

import android.content.ActivityNotFoundException

internal class ErrorBoxShare(private val activity: MainActivity) : () -> Unit {
    override fun invoke() {
        CrashLog.shareIntent(activity)?.let {
            // When no app can handle the intent, the exception is swallowed so the activity keeps
            // running.
            try { activity.startActivity(it) } catch (_: ActivityNotFoundException) {}
        }
    }
}
