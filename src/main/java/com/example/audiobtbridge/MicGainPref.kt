/*
 * Saves the gain value under mic_gain with apply, without repainting anything.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class MicGainPref(private val prefs: SharedPreferences) : (Int) -> Unit {
    override fun invoke(i: Int) {
        prefs.edit().putInt("mic_gain", i).apply()
    }
}
