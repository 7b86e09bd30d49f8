/*
 * Draws a scan frame over the whole view: onDraw sizes a rounded box from the view size, darkens
 * everything outside it, strokes its corners and sweeps a gradient line up and down inside it.
 * flash() only stores a deadline 220 ms ahead, and onDraw always schedules the next frame, so the
 * corners switch color and switch back without any timer.
 */
package com.example.audiobtbridge

import android.content.Context
import android.graphics.Canvas
import android.graphics.LinearGradient
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.view.View
import kotlin.math.min

/** Moldura de leitura: fora dela escurece, os cantos acendem no flash(),
 *  e uma linha viaja em loop. */
class ScanOverlay(ctx: Context) : View(ctx) {
    private val ui = Ui(ctx)
    private val dim = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x99000000.toInt() }
    private val corner = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        color = 0xFF22D3EE.toInt(); style = Paint.Style.STROKE
        strokeWidth = ui.dpf(4f); strokeCap = Paint.Cap.ROUND
    }
    private val line = Paint(Paint.ANTI_ALIAS_FLAG)
    private val box = RectF()
    private val path = Path()
    private var flashUntil = 0L

    fun flash() { flashUntil = SystemClock.elapsedRealtime() + 220; invalidate() }

    override fun onDraw(c: Canvas) {
        val w = width.toFloat(); val h = height.toFloat()
        val bw = w * 0.84f
        // height is capped at three quarters of the width, e.g. w=1000, h=2000 gives bw=840 and
        // bh=min(520, 630)=520.
        val bh = min(h * 0.26f, bw * 0.75f)
        box.set((w - bw) / 2, h * 0.40f - bh / 2, (w + bw) / 2, h * 0.40f + bh / 2)
        path.reset()
        path.addRect(0f, 0f, w, h, Path.Direction.CW)
        // the opposite direction turns the rounded box into a hole under the default winding fill,
        // so only the outside is dimmed.
        path.addRoundRect(box, ui.dpf(22f), ui.dpf(22f), Path.Direction.CCW)
        c.drawPath(path, dim)

        val arm = ui.dpf(28f)
        val b = box
        corner.color = if (SystemClock.elapsedRealtime() < flashUntil) 0xFF6FD49B.toInt() else 0xFF22D3EE.toInt()
        // each corner is two strokes running from 8 dp to 28 dp away from the corner point,
        // leaving the corner itself open.
        c.drawLine(b.left, b.top + arm, b.left, b.top + ui.dpf(8f), corner)
        c.drawLine(b.left + ui.dpf(8f), b.top, b.left + arm, b.top, corner)
        c.drawLine(b.right - arm, b.top, b.right - ui.dpf(8f), b.top, corner)
        c.drawLine(b.right, b.top + ui.dpf(8f), b.right, b.top + arm, corner)
        c.drawLine(b.left, b.bottom - arm, b.left, b.bottom - ui.dpf(8f), corner)
        c.drawLine(b.left + ui.dpf(8f), b.bottom, b.left + arm, b.bottom, corner)
        c.drawLine(b.right - arm, b.bottom, b.right - ui.dpf(8f), b.bottom, corner)
        c.drawLine(b.right, b.bottom - ui.dpf(8f), b.right, b.bottom - arm, corner)

        // a linha sobe e desce a moldura
        val phase = (SystemClock.elapsedRealtime() % 2000) / 2000f
        // triangle wave: phase 0.25 and 0.75 both give the middle, and the 20 dp subtracted keeps
        // a 10 dp margin at top and bottom.
        val y = b.top + ui.dpf(10f) + (b.height() - ui.dpf(20f)) *
            (if (phase < 0.5f) phase * 2 else 2 - phase * 2)
        line.shader = LinearGradient(b.left, 0f, b.right, 0f,
            intArrayOf(0x0022D3EE, 0xFF22D3EE.toInt(), 0x0022D3EE), null, Shader.TileMode.CLAMP)
        c.drawRect(b.left + ui.dpf(14f), y - ui.dpf(1f), b.right - ui.dpf(14f), y + ui.dpf(1f), line)
        // keeps the line moving and lets the flash color expire on a later frame.
        postInvalidateOnAnimation()
    }
}
