/*
 * Action that saves r under cam_res in the preferences, then calls the activity's paintCam.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class WebcamResSaver(
    private val prefs: SharedPreferences,
    private val r: Int,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        prefs.edit().putInt("cam_res", r).apply()
        activity.paintCam()
    }
}
