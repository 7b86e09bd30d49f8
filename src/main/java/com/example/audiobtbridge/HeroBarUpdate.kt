/*
 * Redraws a percentage bar from one value by splitting LinearLayout weight between the fill and
 * rest views and recoloring the fill.
 */
package com.example.audiobtbridge

import android.view.View
import android.widget.LinearLayout
import android.widget.TextView

/** Só atualiza quando o percentual muda; a partir de 85 % a barra muda de cor. */
internal class HeroBarUpdate(
    private val value: TextView,
    private val fill: View,
    private val rest: View,
    private val activity: MainActivity,
    private val bar: LinearLayout,
) : (Int) -> Unit {
    /**
     * The weights always sum to 100, so the fill gets the pct share: 30 gives fill 30 and rest 70.
     */
    override fun invoke(pct: Int) {
        // Comparing against the label text skips all layout work when the same percent arrives
        // again.
        if (value.text == "$pct%") return
        value.text = "$pct%"
        (fill.layoutParams as LinearLayout.LayoutParams).weight = pct.toFloat()
        (rest.layoutParams as LinearLayout.LayoutParams).weight = (100 - pct).toFloat()
        val ui = activity.kit
        val color = if (pct >= 85) 0xFFF5C26B.toInt() else activity.accent
        fill.background = ui.round(color, 2)
        // The weights were changed in place on the existing params, so a layout pass must be
        // requested to apply them.
        bar.requestLayout()
    }
}
