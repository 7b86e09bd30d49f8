package com.example.audiobtbridge

import android.content.SharedPreferences

internal class WebcamResSaver(
    private val prefs: SharedPreferences,
    private val r: Int,
    private val activity: MainActivity
) : Function0<Unit> {

    /**
     * apply() updates the in-memory value first, so paintCam reads the new resolution.
     */
    override fun invoke(): Unit {
        prefs.edit().putInt("cam_res", r).apply()
        activity.paintCam()
    }
}
