/*
 * Draws a vector icon from Icons into any bounds. draw scales a 24-unit design square uniformly to
 * the smaller side, centers it, and then replays each op with either the stroke paint or the fill
 * paint. Color, alpha and color filter always change both paints together and invalidate the
 * drawable.
 */
package com.example.audiobtbridge

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Drawable

/**
 * Drawable que pinta um ícone de [Icons] num Canvas (zero imagens — escala sem perda,
 * cor via [setColor] ou ColorFilter). [sizePx]<=0 = sem tamanho intrínseco (escala flexível).
 */
class IconDrawable(private val name: String, color: Int, private val sizePx: Int = 0) : Drawable() {
    /**
     * The stroke width is in 24-unit grid units, so it scales along with the icon.
     */
    private val stroke = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE; strokeWidth = 1.9f
        strokeCap = Paint.Cap.ROUND; strokeJoin = Paint.Join.ROUND; setColor(color)
    }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.FILL; setColor(color)
    }

    fun setColor(c: Int) { stroke.color = c; fill.color = c; invalidateSelf() }

    override fun draw(canvas: Canvas) {
        val b = bounds
        if (b.isEmpty) return
        // Example: 48x36 bounds give s=1.5, so the grid becomes 36x36, shifted 6px right.
        val s = minOf(b.width(), b.height()) / 24f
        canvas.save()
        canvas.translate(b.left + (b.width() - 24 * s) / 2f, b.top + (b.height() - 24 * s) / 2f)
        canvas.scale(s, s)
        for (op in Icons.ops(name)) when (op) {
            is Icons.Op.Stroke -> canvas.drawPath(op.p, stroke)
            is Icons.Op.Fill -> canvas.drawPath(op.p, fill)
        }
        // This restores the caller's canvas, undoing the translate and scale.
        canvas.restore()
    }

    /**
     * A value of -1 reports no intrinsic size, so the host's bounds decide the size.
     */
    override fun getIntrinsicWidth() = if (sizePx > 0) sizePx else -1
    override fun getIntrinsicHeight() = if (sizePx > 0) sizePx else -1
    override fun setAlpha(alpha: Int) { stroke.alpha = alpha; fill.alpha = alpha; invalidateSelf() }
    override fun setColorFilter(cf: ColorFilter?) { stroke.colorFilter = cf; fill.colorFilter = cf; invalidateSelf() }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
