package com.example.audiobtbridge

import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.Rect
import android.graphics.SweepGradient
import android.graphics.drawable.Drawable

/**
 * O disco do botao de tocar: aro na cor [ring] sobre um halo translucido da mesma
 * cor, e centro metalico em gradiente de varredura.
 */
class PlayDisc(private val density: Float) : Drawable() {
    private val paint = Paint(Paint.ANTI_ALIAS_FLAG)
    /**
     * This depends on the bounds' center, so it is built in onBoundsChange. Until then it is null
     * and the center is filled with the ring color.
     */
    private var metal: SweepGradient? = null
    // Opacidade pedida por setAlpha, aplicada ao disco inteiro (as cores abaixo trazem alfa proprio).
    private var fade = 255

    var ring: Int = 0xFF22D3EE.toInt()
        set(v) { if (field != v) { field = v; invalidateSelf() } }

    override fun onBoundsChange(bounds: Rect) {
        // Tons escuros e claros alternados ao redor do centro: aspecto de metal.
        metal = SweepGradient(bounds.exactCenterX(), bounds.exactCenterY(),
            intArrayOf(0xFF22252B.toInt(), 0xFF4B5059.toInt(), 0xFF22252B.toInt(),
                0xFF5A5F69.toInt(), 0xFF22252B.toInt()), null)
    }

    override fun draw(c: Canvas) {
        val b = bounds
        val cx = b.exactCenterX()
        val cy = b.exactCenterY()
        // The radius comes from the shorter side, so the disc fits bounds that are not square.
        val r = minOf(b.width(), b.height()) / 2f
        val ringW = 6f * density
        val inset = 3.2f * density
        val layer = if (fade < 255) c.saveLayerAlpha(null, fade) else c.save()

        // Halo largo e translucido na cor do aro, com o aro fino por cima.
        val ringR = r - ringW / 2f
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = ringW
        // 0x33 is 51 of 255, about 20% alpha, applied to the ring's own RGB.
        paint.color = 0x33000000 or (ring and 0x00FFFFFF)   // mesma cor, 20% de opacidade
        c.drawCircle(cx, cy, ringR, paint)
        paint.strokeWidth = inset
        paint.color = ring
        c.drawCircle(cx, cy, ringR, paint)

        // Centro preenchido com o gradiente metalico.
        paint.style = Paint.Style.FILL
        paint.shader = metal
        // This leaves a 2.5 dp gap inside the thin ring. Example at density 2: 18 - 3.2 - 5 = 9.8
        // px.
        c.drawCircle(cx, cy, ringR - inset / 2f - 2.5f * density, paint)
        // Contorno claro e fino do centro.
        paint.shader = null
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = density
        paint.color = 0x22FFFFFF
        c.drawCircle(cx, cy, ringR - inset / 2f - 2.5f * density, paint)
        c.restoreToCount(layer)
    }

    override fun setAlpha(alpha: Int) { if (fade != alpha) { fade = alpha; invalidateSelf() } }
    override fun setColorFilter(cf: ColorFilter?) { paint.colorFilter = cf }
    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
