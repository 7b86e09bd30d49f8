/*
 * Action that saves f under cam_fps in the preferences, then calls the activity's paintCam.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class WebcamFpsSaver(
    private val prefs: SharedPreferences,
    private val f: Int,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        prefs.edit().putInt("cam_fps", f).apply()
        activity.paintCam()
    }
}
