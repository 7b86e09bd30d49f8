/*
 * Quick Settings tile for mouse control. Whenever the panel starts listening, it redraws the
 * label, icon, state and subtitle from SecureLink.secure and AudioService.running, and a tap opens
 * the control screen in the InputPrefs mode.
 */
package com.example.audiobtbridge

import android.app.PendingIntent
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.Icon
import android.os.Build
import android.service.quicksettings.Tile
import android.service.quicksettings.TileService

/**
 * Tile do mouse: mostra o estado do link e abre o controle no modo de
 * entrada salvo.
 */
class MouseTile : TileService() {
    override fun onStartListening() {
        val t = qsTile ?: return
        t.label = tr("Liame Mouse")
        t.icon = Icon.createWithBitmap(Icons.bitmap("mouse", Color.WHITE, 96))
        val ativo = SecureLink.secure
        t.state = if (ativo) Tile.STATE_ACTIVE else Tile.STATE_INACTIVE
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // The subtitle needs API 29, and a running service without a secure link asks the user
            // to pair first.
            t.subtitle = tr(if (ativo) "Trackpad" else if (AudioService.running) "Pareie primeiro" else "Desconectado")
        }
        t.updateTile()
    }

    override fun onClick() {
        val i = Shortcuts.controlIntent(this, InputPrefs.mode(this))
        // No Android 14+ startActivityAndCollapse exige um PendingIntent.
        if (Build.VERSION.SDK_INT >= 34) {
            // The fixed request code 20 with FLAG_UPDATE_CURRENT reuses one PendingIntent and
            // refreshes its extras on each tap.
            startActivityAndCollapse(
                PendingIntent.getActivity(
                    this,
                    20,
                    i,
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                ),
            )
        } else {
            legacyCollapse(i)
        }
    }

    /**
     * Keeps the deprecation suppression limited to this one call.
     */
    private fun legacyCollapse(i: Intent) {
        @Suppress("DEPRECATION")
        startActivityAndCollapse(i)
    }
}
