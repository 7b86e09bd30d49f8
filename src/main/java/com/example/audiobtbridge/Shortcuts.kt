/*
 * Builds dynamic launcher shortcuts that open MainActivity on a given tab or control mode, or that
 * open ScannerActivity. Each shortcut gets an adaptive icon drawn into a bitmap from a named
 * glyph. install replaces the whole dynamic shortcut list in one assignment and swallows any
 * exception, so shortcuts are best effort.
 */
package com.example.audiobtbridge

import android.content.Context
import android.content.Intent
import android.content.pm.ShortcutInfo
import android.content.pm.ShortcutManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Icon

/** Atalhos dinâmicos do ícone (pressão longa no launcher). */
object Shortcuts {
    /** Abre a aba de controle no modo pedido. */
    fun controlIntent(ctx: Context, mode: Int) = Intent(ctx, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).putExtra("liame.tab", "control")
        .putExtra("liame.mode", mode)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /**
     * Uses the same flags as controlIntent: NEW_TASK lets a non-activity context start it, and
     * CLEAR_TOP drops activities above an existing MainActivity.
     */
    private fun tabIntent(ctx: Context, tab: String) = Intent(ctx, MainActivity::class.java)
        .setAction(Intent.ACTION_VIEW).putExtra("liame.tab", tab)
        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)

    /** Ícone adaptativo: fundo escuro e o glifo centrado dentro da zona segura. */
    fun adaptive(name: String): Icon {
        // 216 px is the 108 dp adaptive canvas at 2 px per dp. The glyph box from 70 to 146 is 76
        // px wide and centred, since 70 + 76 + 70 = 216, so it stays inside the safe zone.
        val bmp = Bitmap.createBitmap(216, 216, Bitmap.Config.ARGB_8888)
        val cv = Canvas(bmp)
        cv.drawColor(0xFF13283A.toInt())
        IconDrawable(name, 0xFF22D3EE.toInt())
            .also { it.setBounds(70, 70, 146, 146) }.draw(cv)
        return Icon.createWithAdaptiveBitmap(bmp)
    }

    /** Publica os 5 atalhos: trackpad, movimento, teclado, leitor, deck. */
    fun install(ctx: Context) {
        try {
            val sm = ctx.getSystemService(ShortcutManager::class.java) ?: return
            // Ranks 0 to 4 set the menu order. The trackpad, motion and keyboard shortcuts pass
            // control modes 0, 1 and 2.
            val items = arrayListOf(
                shortcut(ctx, "trackpad", tr("Trackpad"),
                    tr("Mouse: trackpad"), "mouse",
                    controlIntent(ctx, 0), 0),
                shortcut(ctx, "air", tr("Movimento"), tr("Mouse: movimento do celular"), "air",
                    controlIntent(ctx, 1), 1),
                shortcut(ctx, "keyboard", tr("Teclado"), tr("Teclado do PC"), "keyboard",
                    controlIntent(ctx, 2), 2),
                shortcut(ctx, "scan", tr("Leitor"),
                    tr("Leitor de código → PC"), "barcode",
                    Intent(ctx, ScannerActivity::class.java)
                        .setAction(Intent.ACTION_VIEW), 3),
                shortcut(ctx, "deck", "Deck", tr("Deck do Liame"), "deck",
                    tabIntent(ctx, "deck"), 4))
            // Assigning dynamicShortcuts replaces the previously published set, so repeated
            // install calls do not pile up duplicates.
            sm.dynamicShortcuts = items
        } catch (e: Exception) { /* atalhos indisponíveis — ignora */ }
    }

    private fun shortcut(ctx: Context, id: String, short: String, long: String,
                      icon: String, intent: Intent, rank: Int) = ShortcutInfo.Builder(ctx, id)
        .setShortLabel(short).setLongLabel(long)
        .setIcon(adaptive(icon)).setIntent(intent).setRank(rank).build()
}
