package com.example.audiobtbridge

import android.annotation.SuppressLint
import android.app.Service
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioFormat
import android.media.AudioPlaybackCaptureConfiguration
import android.media.AudioRecord
import android.media.projection.MediaProjection
import android.os.IBinder
import android.os.SystemClock
import kotlin.concurrent.thread

/**
 * Som do celular no PC (Android 10+): captura o que os apps tocam (AudioPlaybackCapture sobre a
 * MediaProjection) e entrega o PCM ao motor nativo (paStart/paPush/paStop). Enquanto dura, o som
 * do PC no alto-falante do celular fica mudo, para não voltar ao PC.
 */
class PhoneAudioService : Service() {
    private var proj: MediaProjection? = null
    private var rec: AudioRecord? = null
    private var worker: Thread? = null

    override fun onBind(intent: Intent?): IBinder? = null

    @SuppressLint("MissingPermission", "NewApi")
    override fun onStartCommand(i: Intent?, flags: Int, startId: Int): Int {
        if (active) return START_NOT_STICKY
        captureForeground(this, 12, tr("Som do celular indo para o PC"), LinkActivity.MODE_AUDIO)
        try {
            val p = consentedProjection(this, i)
            proj = p
            val cfg = AudioPlaybackCaptureConfiguration.Builder(p)
                .addMatchingUsage(AudioAttributes.USAGE_MEDIA)
                .addMatchingUsage(AudioAttributes.USAGE_GAME)
                .addMatchingUsage(AudioAttributes.USAGE_UNKNOWN).build()
            val r = AudioRecord.Builder().setAudioPlaybackCaptureConfig(cfg)
                .setAudioFormat(AudioFormat.Builder().setEncoding(AudioFormat.ENCODING_PCM_16BIT)
                    .setSampleRate(RATE).setChannelMask(AudioFormat.CHANNEL_IN_STEREO).build())
                .setBufferSizeInBytes(maxOf(AudioRecord.getMinBufferSize(RATE,
                    AudioFormat.CHANNEL_IN_STEREO, AudioFormat.ENCODING_PCM_16BIT), FRAMES * 4) * 2)
                .build()
            rec = r
            r.startRecording()
            if (!NativeBridge.paStart(BITRATE)) error("paStart recusado")
            NativeBridge.setSpeakerMutedForPhoneAudio(true)
            active = true
            worker = thread(name = "liame-pa") { pump(r) }
        } catch (e: Exception) { CrashLog.record(this, "som no PC", e); stopSelf() }
        return START_NOT_STICKY
    }

    /** Lê blocos de 20 ms (estéreo intercalado) e os entrega; o status sai das estatísticas a cada 1 s. */
    private fun pump(r: AudioRecord) {
        val buf = ShortArray(FRAMES * 2)
        val st = FloatArray(NativeBridge.ST_COUNT)
        var next = 0L
        while (active) {
            val n = r.read(buf, 0, buf.size)
            if (n < 0) { stopSelf(); break }
            if (n > 0) NativeBridge.paPush(buf, n / 2)
            val now = SystemClock.elapsedRealtime()
            if (now >= next) {
                next = now + 1000
                NativeBridge.getStats(st)
                status = String.format(tr("Som do celular no PC · buffer %.0f ms · perdas %d"),
                    st[NativeBridge.ST_PA_BUF_MS], st[NativeBridge.ST_PA_LOST].toInt())
            }
        }
    }

    override fun onDestroy() {
        val was = active
        active = false
        // stop() solta o read() bloqueado; só então o PCM para de chegar ao motor.
        rec?.let { try { it.stop() } catch (_: IllegalStateException) {} }
        worker?.join(1000)
        rec?.release()
        if (was) { NativeBridge.paStop(); NativeBridge.setSpeakerMutedForPhoneAudio(false) }
        proj?.stop()
        status = ""
        super.onDestroy()
    }

    companion object {
        private const val RATE = 48000
        private const val FRAMES = RATE / 50
        private const val BITRATE = 128_000

        @Volatile var active = false
            private set
        /** Linha de estado para a UI ("" até a primeira leitura). */
        @Volatile var status = ""
            private set

        fun start(ctx: Context, resultCode: Int, data: Intent) {
            ctx.startForegroundService(Intent(ctx, PhoneAudioService::class.java)
                .putExtra("code", resultCode).putExtra("data", data))
        }

        fun stop(ctx: Context) { ctx.stopService(Intent(ctx, PhoneAudioService::class.java)) }
    }
}
