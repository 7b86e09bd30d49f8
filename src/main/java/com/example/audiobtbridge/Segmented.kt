/*
 * Builds a horizontal row of equally weighted, clickable text segments and highlights the picked
 * one. A click first restyles the row through select and then reports the index to onPick. Calling
 * select directly only restyles and never fires onPick. Until select is first called, selected
 * stays -1, no segment is highlighted and no icon is drawn, because icons are only set inside
 * select.
 */
package com.example.audiobtbridge

import android.content.Context
import android.graphics.Typeface
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

/** Seletor segmentado: linha de botões com destaque no item ativo.
 *  Componente próprio (não RadioGroup) para a aparência casar com o resto. */
class Segmented(ctx: Context, private val items: List<Pair<String, String?>>,
                private val tall: Boolean = false, private val onPick: (Int) -> Unit)
        : LinearLayout(ctx) {
    private val ui = Ui(ctx)
    private val views = mutableListOf<TextView>()
    var selected = -1; private set

    init {
        orientation = HORIZONTAL; val p = ui.dp(4); setPadding(p, p, p, p)
        background = ui.round(0xFF0F1728.toInt(), 14)
        items.forEachIndexed { i, (label, icon) ->
            val v = TextView(ctx).apply {
                text = label; textSize = if (tall) 11.5f else 12.5f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER; isClickable = true; isFocusable = true
                contentDescription = label
                // Restyling runs before the callback, so onPick already sees the new value of
                // selected.
                setOnClickListener { select(i); onPick(i) }
            }
            views.add(v)
            addView(v, LayoutParams(0, ui.dp(if (tall) 52 else 40), 1f)
                .apply { if (i > 0) leftMargin = ui.dp(4) })
        }
    }
    fun select(i: Int) {
        selected = i
        // Every segment is restyled on each call, so an index outside the list leaves all segments
        // unhighlighted. Each icon is recreated in its segment's text colour, so it follows the
        // selection state.
        views.forEachIndexed { j, v ->
            val sel = j == i
            val col = if (sel) 0xFF06202A.toInt() else 0xFF9FB0C9.toInt()
            v.setTextColor(col); v.isSelected = sel
            v.background = if (sel) ui.round(0xFF22D3EE.toInt(), 11) else null
            items[j].second?.let { v.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
                Icons.drawable(it, col, ui.dp(18)), null, null); v.compoundDrawablePadding = ui.dp(2) }
        }
    }
}
