/*
 * Rewrites the label as "label: value", shifting progress by min before formatting; e.g. min 10
 * and progress 5 shows fmt(15).
 */
package com.example.audiobtbridge

import android.widget.TextView

internal class SliderLabelUpdater(
    private val t: TextView,
    private val label: String,
    private val fmt: (Int) -> String,
    private val min: Int
) : (Int, Boolean) -> Unit {

    override fun invoke(i: Int, b: Boolean) {
        t.text = "$label: ${fmt(i + min)}"
    }
}
