/*
 * Stores the skip length in seconds rather than the option index, so readers of media_skip_s only
 * ever see 5 or 10.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

/** Opção 1 salta 10 s; qualquer outra, 5 s. */
internal class MediaSkipPref(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        prefs.edit().putInt("media_skip_s", if (i == 1) 10 else 5).apply()
        activity.paintMediaIfShown()
    }
}
