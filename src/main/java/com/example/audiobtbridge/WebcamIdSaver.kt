/*
 * Action that saves the id string under cam_id in the preferences, then calls the activity's
 * paintCam.
 */
package com.example.audiobtbridge

import android.content.SharedPreferences

internal class WebcamIdSaver(
    private val prefs: SharedPreferences,
    private val id: String,
    private val activity: MainActivity
) : () -> Unit {

    override fun invoke() {
        prefs.edit().putString("cam_id", id).apply()
        activity.paintCam()
    }
}
