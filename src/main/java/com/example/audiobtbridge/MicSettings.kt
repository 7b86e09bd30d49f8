/*
 * Loads the microphone preferences into an immutable value and reports whether RECORD_AUDIO is
 * granted; each load reads the preferences again, so a fresh call picks up changed settings.
 */
package com.example.audiobtbridge

import android.content.Context

data class MicSettings(val enabled: Boolean, val mode: Int, val gainPct: Int,
                       val always: Boolean, val antiEcho: Boolean) {
    companion object {
        const val MODE_VOICE = 0
        const val MODE_NATURAL = 1
        const val MODE_CAMERA = 2

        /**
         * Unset keys fall back to disabled, voice mode, 100 % gain, and "always" and anti-echo
         * off.
         */
        fun load(ctx: Context): MicSettings {
            val p = Profiles.prefs(ctx)
            return MicSettings(
                p.getBoolean("mic_enabled", false),
                p.getInt("mic_mode", MODE_VOICE),
                p.getInt("mic_gain", 100),
                p.getBoolean("mic_always", false),
                p.getBoolean("mic_antiecho", false)
            )
        }

        /**
         * Reflects the grant at the moment of the call.
         */
        fun hasPermission(ctx: Context): Boolean =
            ctx.checkSelfPermission(android.Manifest.permission.RECORD_AUDIO) ==
                android.content.pm.PackageManager.PERMISSION_GRANTED
    }
}
