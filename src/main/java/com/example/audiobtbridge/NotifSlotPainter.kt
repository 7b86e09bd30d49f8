/*
 * Action that defers calling buildNotifPrefsPaint with the stored row, activity and slot until it
 * is invoked.
 */
package com.example.audiobtbridge

import android.widget.LinearLayout

internal class NotifSlotPainter(
    private val row: LinearLayout,
    private val activity: MainActivity,
    private val slot: Int
) : () -> Unit {

    override fun invoke() {
        buildNotifPrefsPaint(row, activity, slot)
    }
}
