/*
 * Clickable vertical layout showing a 26 dp icon above a 4 dp status dot. Callers drive it through
 * set(), which replaces the click action on every call but repaints only when its inputs differ
 * from the previous call.
 */
package com.example.audiobtbridge

import android.annotation.SuppressLint
import android.content.Context
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout

/** Botão de mídia: ícone com um ponto de estado abaixo. */
@SuppressLint("ViewConstructor")
class MediaBtn(ctx: Context, private val ui: Ui) : LinearLayout(ctx) {
    private val icon = ImageView(ctx).apply { scaleType = ImageView.ScaleType.FIT_CENTER }
    private val dot = View(ctx)
    private var key = ""
    private var action: () -> Unit = {}

    init {
        orientation = VERTICAL
        gravity = Gravity.CENTER
        isClickable = true
        isFocusable = true
        setOnClickListener { if (isEnabled) action() }
        background = ui.press(0, 16)
        addView(icon, LayoutParams(ui.dp(26), ui.dp(26)))
        addView(dot, LayoutParams(ui.dp(4), ui.dp(4)).apply { topMargin = ui.dp(4) })
    }

    /** [on]: null esconde o ponto; true o pinta na cor do ícone. */
    fun set(iconName: String, color: Int, desc: String, enabled: Boolean, on: Boolean?, click: () -> Unit) {
        // Set before the cache check, so a new callback still takes effect when nothing visible
        // has changed.
        action = click
        val k = "$iconName|$color|$desc|$enabled|$on"
        if (k == key) return                 // nada mudou: não repinta
        key = k
        icon.setImageDrawable(Icons.drawable(iconName, color))
        contentDescription = desc
        alpha = if (enabled) 1f else 0.32f
        isEnabled = enabled
        dot.visibility = if (on == null) GONE else VISIBLE
        // With on=false the dot stays visible but unpainted, so it keeps its space.
        dot.background = if (on == true) ui.round(color, 2) else null
    }
}
