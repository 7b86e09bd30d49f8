package com.example.audiobtbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.hardware.display.DisplayManager
import android.hardware.display.VirtualDisplay
import android.media.MediaCodec
import android.media.projection.MediaProjection
import android.media.projection.MediaProjectionManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.util.DisplayMetrics
import android.view.Surface
import android.view.WindowManager

/**
 * Espelhamento da tela no PC: MediaProjection → tela virtual → codificador H.264 na qualidade
 * escolhida → motor nativo. Para com stop(), quando o PC desliga o espelhamento ou quando o
 * Android encerra a captura.
 */
class MirrorService : Service() {
    class Quality(private val msg: String, val width: Int, val height: Int, val fps: Int, val bitrate: Int) {
        val label: String get() = tr(msg)
    }

    private var proj: MediaProjection? = null
    private var display: VirtualDisplay? = null
    private var surface: Surface? = null
    private var thread: HandlerThread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (active) return START_NOT_STICKY
        captureForeground(this, 11, tr("Espelhando a tela no PC"), LinkActivity.MODE_MIRROR)
        try {
            val p = consentedProjection(this, i)
            proj = p
            // Economia (Power): o espelhamento fica mais leve.
            val q = if (Power.saving) QUALITIES.last() else quality(this)
            val dm = DisplayMetrics()
            @Suppress("DEPRECATION")
            getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
            // Mantém a proporção da tela dentro de q (ex.: 1080×2400 em 1080p → 864×1920).
            val s = minOf(1f, q.height.toFloat() / minOf(dm.widthPixels, dm.heightPixels),
                q.width.toFloat() / maxOf(dm.widthPixels, dm.heightPixels))
            val w = (dm.widthPixels * s).toInt() / 16 * 16; val h = (dm.heightPixels * s).toInt() / 16 * 16
            val th = HandlerThread("liame-mirror").apply { start() }; thread = th
            val e = h264(w, h, q.fps, q.bitrate, Handler(th.looper)) { stopSelf() }
            enc = e
            val sf = e.createInputSurface(); surface = sf
            e.start()
            display = p.createVirtualDisplay("liame-mirror", w, h, dm.densityDpi,
                DisplayManager.VIRTUAL_DISPLAY_FLAG_AUTO_MIRROR, sf, null, null)
            active = true
            Link.client.send(LinkProto.L_MIRROR, byteArrayOf(1))
        } catch (e: Exception) { CrashLog.record(this, "espelhamento", e); stopSelf() }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        if (active) Link.client.send(LinkProto.L_MIRROR, byteArrayOf(0))
        active = false
        display?.release()
        enc?.let { try { it.stop() } catch (_: IllegalStateException) {}; it.release() }; enc = null
        surface?.release()
        proj?.stop()
        thread?.quitSafely()
        super.onDestroy()
    }

    companion object {
        val QUALITIES = listOf(
            Quality(n_("Máxima"), 1920, 1080, 60, 12_000_000),
            Quality(n_("Equilibrada"), 1280, 720, 60, 8_000_000),
            Quality(n_("Leve"), 1280, 720, 30, 4_000_000))

        @Volatile var active = false
            private set
        @Volatile private var enc: MediaCodec? = null

        fun quality(ctx: Context): Quality =
            QUALITIES.getOrElse(Profiles.prefs(ctx).getInt("mirror_quality", 0)) { QUALITIES[0] }

        fun start(ctx: Context, resultCode: Int, data: Intent) {
            ctx.startForegroundService(Intent(ctx, MirrorService::class.java)
                .putExtra("code", resultCode).putExtra("data", data))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, MirrorService::class.java)) }

        /** O PC perdeu quadros: o próximo sai como quadro-chave. */
        fun requestKeyframe() {
            try { enc?.setParameters(Bundle().apply { putInt(MediaCodec.PARAMETER_KEY_REQUEST_SYNC_FRAME, 0) }) }
            catch (_: IllegalStateException) {}
        }
    }
}

/** A captura consentida (extras "code" e "data"); se o sistema a encerra, o serviço para junto. */
internal fun consentedProjection(s: Service, i: Intent?): MediaProjection {
    @Suppress("DEPRECATION")
    val data = i?.getParcelableExtra<Intent>("data") ?: error("sem consentimento")
    return s.getSystemService(MediaProjectionManager::class.java).getMediaProjection(i.getIntExtra("code", 0), data)
        .also { it.registerCallback(object : MediaProjection.Callback() { override fun onStop() { s.stopSelf() } }, Handler(s.mainLooper)) }
}

/** Aviso fixo das capturas (tela e som); tocar nele reabre o modo [mode], que para a captura. */
internal fun captureForeground(s: Service, id: Int, title: String, mode: String) {
    val nm = s.getSystemService(NotificationManager::class.java)
    if (nm.getNotificationChannel("liame_capture") == null)
        nm.createNotificationChannel(NotificationChannel("liame_capture", tr("Captura"), NotificationManager.IMPORTANCE_LOW))
    val tap = PendingIntent.getActivity(s, id, Intent(s, LinkActivity::class.java)
        .putExtra(LinkActivity.EXTRA_MODE, mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), PendingIntent.FLAG_IMMUTABLE)
    val n = Notification.Builder(s, "liame_capture").setSmallIcon(R.drawable.ic_stat_liame)
        .setContentTitle(title).setContentText(tr("Toque para parar")).setContentIntent(tap).setOngoing(true).build()
    if (Build.VERSION.SDK_INT >= 29) s.startForeground(id, n, ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PROJECTION)
    else s.startForeground(id, n)
}
