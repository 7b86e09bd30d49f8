/*
 * Stores the chosen color index under media_color, then repaints the media view if it is showing.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class MediaColorPref(
    private val prefs: SharedPreferences,
    private val activity: MainActivity,
) : (Int) -> Unit {
    override fun invoke(i: Int) {
        prefs.edit().putInt("media_color", i).apply()
        activity.paintMediaIfShown()
    }
}
