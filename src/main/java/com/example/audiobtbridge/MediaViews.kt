package com.example.audiobtbridge

import android.content.res.ColorStateList
import android.graphics.drawable.ClipDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.GradientDrawable
import android.graphics.drawable.LayerDrawable
import android.view.Gravity
import android.widget.SeekBar

/**
 * Pintura do SeekBar da barra de mídia.
 */
object MediaViews {

    /** Pinta o SeekBar: trilho escuro + progresso em gradiente de 2 cores
     *  + polegar de cor sólida. Idempotente por `tag` — o `progress` é relido
     *  ANTES de recriar o layer e restaurado depois do swap, então a posição
     *  não salta. */
    fun paintSeek(sb: SeekBar, ui: Ui, from: Int, to: Int, thumb: Int) {
        // The repaint is skipped only when from, to and thumb all match the last paint. Any other
        // tag forces a rebuild.
        val key = "$from|$to|$thumb"
        if (sb.tag == key) return
        sb.tag = key
        val dp2 = ui.dpf(2f)
        val track = GradientDrawable().apply {
            setColor(0xFF33415C.toInt())
            cornerRadius = dp2
        }
        val fill = GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, intArrayOf(from, to)).apply {
            cornerRadius = dp2
        }
        val layers = LayerDrawable(arrayOf<Drawable>(
            track,
            ClipDrawable(fill, Gravity.START, ClipDrawable.HORIZONTAL)
        ))
        // These ids let the SeekBar find the track and the clipped fill that shows progress.
        layers.setId(0, android.R.id.background)
        layers.setId(1, android.R.id.progress)
        // The old tint lists are cleared so they cannot recolor the gradient.
        sb.progressTintList = null
        sb.progressBackgroundTintList = null
        val pos = sb.progress
        sb.progressDrawable = layers
        // Setting the same progress again can be a no-op, so the jump to 0 makes the new clip
        // layer receive its level.
        sb.progress = 0
        sb.progress = pos
        sb.thumbTintList = ColorStateList.valueOf(thumb)
    }
}
