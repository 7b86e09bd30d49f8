package com.example.audiobtbridge

import android.Manifest
import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.pm.ServiceInfo
import android.graphics.drawable.Icon
import android.os.Build
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.SystemClock
import android.widget.Toast

/**
 * Serviço em primeiro plano do Liame: liga o motor nativo com o perfil escolhido, o Link de
 * arquivos e o laço de 250 ms que roda os tiques do app (canal selado, ligações, backup, cabo
 * USB, economia, diagnóstico, Deck, microfone) e a notificação com os dois botões do Deck.
 */
class AudioService : Service() {
    private var thread: HandlerThread? = null
    private var loop: Handler? = null
    private var mic: MicController? = null
    private val st = FloatArray(NativeBridge.ST_COUNT)
    private var usbAt = 0L
    private var notifAt = 0L
    private var notifSig = ""
    private var saving = false

    override fun onBind(intent: Intent?): IBinder? = null

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        try {
            when (intent?.action) {
                START -> start()
                APPLY -> if (running) { foreground(); apply() }
                STOP -> { shutdown(); stopSelf() }
                FIND_STOP -> FindPhone.stop(this, true)
                DECK -> NotifBar.get(this, intent.getIntExtra(EXTRA_SLOT, 0))?.let { b ->
                    DeckStore.run(this, b)?.takeIf { it.isNotEmpty() }?.let {
                        Toast.makeText(this, it, Toast.LENGTH_SHORT).show()
                    }
                }
            }
        } catch (e: Exception) { CrashLog.record(this, "serviço", e) }
        return START_NOT_STICKY
    }

    override fun onDestroy() {
        shutdown()
        super.onDestroy()
    }

    private fun start() {
        foreground()
        if (running) { apply(); return }
        NativeBridge.setAppVersion(AppVersion.name(this))
        Pairing.sync(this)
        UsbTether.begin(this)
        val p = Profiles.current(this)
        if (!NativeBridge.start(p.codec, p.frameCode, p.bitrate, p.complexity, p.flags, p.minSafetyMs,
                p.maxSafetyMs, p.maxPpm, p.outputBursts, UsbTether.target(this) ?: "")) {
            UsbTether.end()
            Toast.makeText(this, tr("Não foi possível iniciar o áudio"), Toast.LENGTH_LONG).show()
            stopForeground(STOP_FOREGROUND_REMOVE); stopSelf()
            return
        }
        running = true
        Link.start(this)
        mic = MicController(this)
        apply()
        saving = Power.saving
        // O laço só posta o próximo tique se já achar o loop atribuído.
        loop = Handler(HandlerThread("liame-loop").also { thread = it; it.start() }.looper)
        loop?.post(tick)
    }

    /** Perfil atual (setConfig), microfone (micConfig) e webcam; o IP segue o cabo USB ou o manual. */
    private fun apply() {
        val p = Profiles.current(this)
        NativeBridge.setConfig(p.codec, p.frameCode, p.bitrate, p.complexity, p.flags, p.minSafetyMs,
            p.maxSafetyMs, p.maxPpm, p.outputBursts, UsbTether.target(this) ?: "")
        val m = MicSettings.load(this)
        NativeBridge.micConfig(m.enabled && MicSettings.hasPermission(this), m.always)
        WebcamController.apply(this)
    }

    // Para tudo o que start() ligou; sem efeito se já parado.
    private fun shutdown() {
        if (!running) return
        running = false; pcAudio = false
        loop?.removeCallbacksAndMessages(null)
        thread?.quitSafely(); thread?.join(2000)
        thread = null; loop = null
        mic?.release(); mic = null
        AutoDiag.cancel(); DeckSeq.cancel()   // o próximo START conta como conexão nova
        FindPhone.stop(this, false)
        Link.stop()
        UsbTether.end()
        SecureLink.reset()
        NativeBridge.stop()
        WebcamController.apply(this)   // com o serviço parado, a webcam desliga
        stopForeground(STOP_FOREGROUND_REMOVE)
    }

    // O laço: cada tique se limita sozinho (Power 5 s, PhotoBackup 30 s, DiagContext 1 s…).
    private val tick = object : Runnable {
        override fun run() {
            try { step() } catch (e: Exception) { CrashLog.record(this@AudioService, "serviço", e) }
            if (running) loop?.postDelayed(this, TICK_MS)
        }
    }

    private fun step() {
        val now = SystemClock.elapsedRealtime()
        NativeBridge.getStats(st)
        pcAudio = NativeBridge.audioState() and NativeBridge.AUDIO_ON != 0
        SecureLink.tick(this)      // frames do PC, bateria (BatteryGuard) e PcPerf
        CallWatch.tick(this)
        PhotoBackup.tick(this)
        if (now >= usbAt) {
            usbAt = now + 1000
            // Entrou ou saiu do cabo: o motor passa a mirar o novo endereço.
            if (UsbTether.tick(this, st[NativeBridge.ST_STATE] >= 2f) != UsbTether.Event.NONE) apply()
        }
        Power.tick(this)
        // A economia muda o fps da webcam.
        if (Power.saving != saving) { saving = Power.saving; WebcamController.apply(this) }
        DiagContext.tick(this)
        AutoDiag.tick(this, st)
        DeckSeq.tick(this)
        mic?.tick()
        if (now >= notifAt) {
            notifAt = now + 1000
            val n = notification()
            if (n.second != notifSig) {
                notifSig = n.second
                try { getSystemService(NotificationManager::class.java).notify(NOTIF, n.first) } catch (_: SecurityException) {}
            }
        }
    }

    private fun foreground() {
        val n = notification()
        notifSig = n.second
        if (Build.VERSION.SDK_INT >= 29) {
            var types = ServiceInfo.FOREGROUND_SERVICE_TYPE_MEDIA_PLAYBACK
            if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED)
                types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
            if (CamSettings.hasPermission(this)) types = types or ServiceInfo.FOREGROUND_SERVICE_TYPE_CAMERA
            startForeground(NOTIF, n.first, types)
        } else startForeground(NOTIF, n.first)
    }

    /** A notificação do serviço (estado + os slots notif_s1/notif_s2 do Deck) e sua assinatura. */
    private fun notification(): Pair<Notification, String> {
        val nm = getSystemService(NotificationManager::class.java)
        if (nm.getNotificationChannel(CHANNEL) == null) {
            nm.createNotificationChannel(NotificationChannel(CHANNEL, tr("Conexão com o PC"),
                NotificationManager.IMPORTANCE_LOW))
        }
        val text = when {
            SecureLink.secure -> trf("Conectado a {}", SecureLink.pairedPcName)
            SecureLink.pairedPcName.isNotEmpty() -> trf("Procurando {}…", SecureLink.pairedPcName)
            else -> tr("Procurando o PC…")
        }
        val slots = (1..NotifBar.SLOTS).map { it to NotifBar.get(this, it) }
        val b = Notification.Builder(this, CHANNEL)
            .setSmallIcon(R.drawable.ic_stat_liame)
            .setContentTitle("Liame")
            .setContentText(text)
            .setOngoing(true)
            .setContentIntent(packageManager.getLaunchIntentForPackage(packageName)?.let {
                PendingIntent.getActivity(this, 0, it, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            })
        for ((slot, btn) in slots) {
            if (btn == null) continue
            val pi = PendingIntent.getService(this, 100 + slot,
                Intent(this, AudioService::class.java).setAction(DECK).putExtra(EXTRA_SLOT, slot),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT)
            b.addAction(Notification.Action.Builder(
                Icon.createWithResource(this, NotifBar.iconRes(this, NotifBar.icon(btn))), btn.label, pi).build())
        }
        return b.build() to text + slots.joinToString("") { "\u0000" + (it.second?.let(NotifBar::encode) ?: "") }
    }

    companion object {
        const val START = "liame.START"
        const val APPLY = "liame.APPLY"
        const val STOP = "liame.STOP"
        internal const val FIND_STOP = "liame.FIND_STOP"   // "Parar" da notificação do FindPhone
        private const val DECK = "liame.DECK"             // botão do Deck na notificação (EXTRA_SLOT)
        private const val EXTRA_SLOT = "slot"
        private const val CHANNEL = "liame_service"
        private const val NOTIF = 1
        private const val TICK_MS = 250L

        /** Entre liame.START e liame.STOP: motor, Link e laço ligados. */
        @Volatile var running = false
            private set
        /** O motor está tocando o som do PC (audioState com AUDIO_ON). */
        @Volatile var pcAudio = false
            private set

        /** Manda uma ação ao serviço; só START o cria (em primeiro plano). */
        fun send(ctx: Context, action: String) {
            val i = Intent(ctx, AudioService::class.java).setAction(action)
            if (action == START) ctx.startForegroundService(i) else if (running) ctx.startService(i)
        }
    }
}
