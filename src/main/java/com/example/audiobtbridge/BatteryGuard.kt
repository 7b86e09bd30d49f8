package com.example.audiobtbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context

/** Avisa por notificacao quando a bateria cai pra 20% ou menos fora do carregador, se a webcam
 *  ou o microfone ESTA transmitindo. Avisa uma vez ate a bateria subir ou o carregador voltar. */
object BatteryGuard {

    private var warned = false

    fun onLevel(ctx: Context, level: Int, plugged: Boolean) {
        // Charging or a level above 20 re-arms the warning, so the next drop warns again.
        if (plugged || level > 20) { warned = false; return }
        // warned stays false while nothing streams, so starting a stream at low battery still
        // warns.
        if (warned || (!WebcamController.streaming && !MicController.streaming)) return
        warned = true
        val nm = ctx.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel("liame_battery") == null) {
            nm.createNotificationChannel(
                NotificationChannel("liame_battery", tr("Bateria"),
                    NotificationManager.IMPORTANCE_DEFAULT))
        }
        val n = Notification.Builder(ctx, "liame_battery")
            .setSmallIcon(R.drawable.ic_stat_liame)
            .setContentTitle(trf("Bateria em {}%", level))
            .setContentText(tr("A webcam/microfone do Liame está em uso: conecte o carregador."))
            .build()
        // A refused notification is ignored, but warned stays set.
        try { nm.notify(8, n) } catch (_: SecurityException) {}
    }
}
