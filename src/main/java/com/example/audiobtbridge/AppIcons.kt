package com.example.audiobtbridge

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.SystemClock

import java.io.ByteArrayOutputStream

/**
 * App icon → PNG bytes for the PC, cached on the phone. An icon is handed out
 * again only after RESEND_MS has passed or after notSent was called for it.
 */
object AppIcons {
    private const val SIZE = 96
    private val png = HashMap<String, ByteArray>()
    // When each icon was last handed out.
    private val sentAt = HashMap<String, Long>()
    private const val RESEND_MS = 600_000L

    @Synchronized
    fun forPc(ctx: Context, pkg: String): ByteArray {
        val now = SystemClock.elapsedRealtime()
        if (now - (sentAt[pkg] ?: -RESEND_MS) < RESEND_MS) return ByteArray(0)
        val b = png[pkg] ?: render(ctx, pkg)?.also {
            if (png.size > 64) png.clear()
            png[pkg] = it
        } ?: return ByteArray(0)
        sentAt[pkg] = now
        return b
    }

    @Synchronized
    fun notSent(pkg: String) { sentAt.remove(pkg) }

    private fun render(ctx: Context, pkg: String): ByteArray? = try {
        val d: Drawable = ctx.packageManager.getApplicationIcon(pkg)
        val bmp = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888)
        d.setBounds(0, 0, SIZE, SIZE)
        d.draw(Canvas(bmp))
        ByteArrayOutputStream().also { bmp.compress(Bitmap.CompressFormat.PNG, 100, it); bmp.recycle() }.toByteArray()
    } catch (e: Exception) { null }
}
