/*
 * Action that saves the pair's first value under mic_mode, then calls the activity's paintMic.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class MicModeSaver(
    private val prefs: SharedPreferences,
    private val m: Pair<Int, String>,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        prefs.edit().putInt("mic_mode", m.first).apply()
        activity.paintMic()
    }
}
