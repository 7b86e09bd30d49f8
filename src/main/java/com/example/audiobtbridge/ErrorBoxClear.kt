package com.example.audiobtbridge

import android.widget.LinearLayout

/** Apaga o log e repinta a caixa de erro com a função de pintura recebida. */
internal class ErrorBoxClear(
    private val activity: MainActivity,
    private val box: LinearLayout,
    private val paint: (LinearLayout, MainActivity) -> Unit,
) : () -> Unit {
    override fun invoke() {
        CrashLog.clear(activity)
        // Repaints after clearing so the box reflects the emptied log.
        paint(box, activity)
    }
}
