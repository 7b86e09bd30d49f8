package com.example.audiobtbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.graphics.drawable.Icon
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator

/**
 * "Achar o celular" pedido pelo PC (SecureLink.OUT_FIND): toca o alarme no volume máximo e
 * vibra até o PC encerrar ou o usuário tocar em Parar na notificação.
 */
object FindPhone {
    private const val NOTIF = 9
    private var ring: Ringtone? = null
    private var volBefore = -1
    // Parado no celular: por 30 s, o pedido que o PC ainda repetir não volta a tocar.
    private var quietUntil = 0L

    private var ringing = false

    @Synchronized
    fun start(ctx: Context) {
        if (ringing || SystemClock.elapsedRealtime() < quietUntil) return
        ringing = true
        val app = ctx.applicationContext
        val am = app.getSystemService(AudioManager::class.java)
        try {
            volBefore = am.getStreamVolume(AudioManager.STREAM_ALARM)
            am.setStreamVolume(AudioManager.STREAM_ALARM, am.getStreamMaxVolume(AudioManager.STREAM_ALARM), 0)
        } catch (_: Exception) { volBefore = -1 }
        // Sem som de alarme tocável, a vibração e a notificação seguem.
        try {
            val uri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_ALARM)
                ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)
            ring = RingtoneManager.getRingtone(app, uri)?.apply {
                audioAttributes = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_ALARM)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build()
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                play()
            }
        } catch (e: Exception) { CrashLog.record(app, "achar o celular", e) }
        app.getSystemService(Vibrator::class.java)
            ?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 800, 400), 0))
        val nm = app.getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel("liame_find") == null) {
            nm.createNotificationChannel(NotificationChannel("liame_find", tr("Achar o celular"),
                NotificationManager.IMPORTANCE_HIGH))
        }
        val stop = PendingIntent.getService(app, NOTIF,
            Intent(app, AudioService::class.java).setAction(AudioService.FIND_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
        val n = Notification.Builder(app, "liame_find")
            .setSmallIcon(R.drawable.ic_stat_liame)
            .setContentTitle(tr("O PC está procurando este celular"))
            .setContentText(tr("Toque para parar"))
            .setCategory(Notification.CATEGORY_ALARM)
            .setOngoing(true)
            .setContentIntent(stop)
            .addAction(Notification.Action.Builder(Icon.createWithResource(app, R.drawable.ni_close),
                tr("Parar"), stop).build())
            .build()
        try { nm.notify(NOTIF, n) } catch (_: SecurityException) {}
    }

    /** Para o toque. [byUser]: parado no celular (notificação); false = o PC encerrou a busca. */
    @Synchronized
    fun stop(ctx: Context, byUser: Boolean) {
        quietUntil = if (byUser) SystemClock.elapsedRealtime() + 30_000 else 0L
        if (!ringing) return
        ringing = false
        val app = ctx.applicationContext
        ring?.stop(); ring = null
        app.getSystemService(Vibrator::class.java)?.cancel()
        if (volBefore >= 0) try {
            app.getSystemService(AudioManager::class.java)
                .setStreamVolume(AudioManager.STREAM_ALARM, volBefore, 0)
        } catch (_: Exception) {}
        volBefore = -1
        app.getSystemService(NotificationManager::class.java).cancel(NOTIF)
    }
}
