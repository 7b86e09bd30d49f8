package com.example.audiobtbridge

import android.content.Context
import android.os.SystemClock

/**
 * Microfone do celular → PC. Gerido por tick(): liga sozinho quando o PC
 * recebe pelo microfone virtual, respeita mudo/permissão, e devolve o estado
 * para a UI.
 */
class MicController(private val ctx: Context) {
    private var runningMode: Int = -1
    private var retryAt = 0L

    /**
     * getStats fills this array. Indices 42..46 are read here, so the size must cover them.
     */
    private val st = FloatArray(NativeBridge.ST_COUNT)

    fun tick() {
        val s = MicSettings.load(ctx)
        val perm = s.enabled && MicSettings.hasPermission(ctx)
        NativeBridge.micConfig(perm, s.always)
        NativeBridge.getStats(st)
        val pcReceiving = st[NativeBridge.ST_MIC_ACTIVE] > 0f
        val installState = st[NativeBridge.ST_MIC_STATE].toInt()
        val now = SystemClock.elapsedRealtime()
        val want = perm && pcReceiving

        // The mic restarts only when the wanted mode differs from the running one, so a mode
        // change stops it and then starts it. A failed start backs off for 3 s.
        if (want && runningMode != s.mode && now >= retryAt) {
            if (runningMode >= 0) stop()
            if (NativeBridge.micStart(s.mode)) {
                runningMode = s.mode
                streaming = true
                NativeBridge.diagEvent(NativeBridge.DE_MIC_START, s.mode.toFloat(), 0f)
            } else {
                retryAt = now + 3000   // mic ocupado: tenta de novo depois
            }
        } else if (!want && runningMode >= 0) {
            stop()
        }

        // Gain and mute are re-sent on every tick, but only while streaming. A gainPct of 100
        // becomes 1.0.
        if (streaming) {
            NativeBridge.micSetGain(s.gainPct / 100f)
            NativeBridge.micSetMuted(muted)
        }
        // Anti-eco: o mudo do som do celular é DERIVADO aqui, não setado pelo
        // botão — garante soltar quando o mic para por qualquer caminho.
        NativeBridge.setSpeakerMutedForMic(streaming && s.antiEcho && !muted)
        // The level reads 0 whenever the mic is not streaming, so the UI never shows a stale
        // value.
        level = if (streaming) st[NativeBridge.ST_MIC_LEVEL] else 0f
        // The branch order picks the message: disabled shows "", and missing permission wins over
        // install state, muting and backoff.
        status = when {
            !s.enabled -> ""
            !MicSettings.hasPermission(ctx) -> tr("Permita o uso do microfone para ativar.")
            installState == 0 -> tr("PC sem microfone virtual: use \"Instalar microfone virtual\" na janela do servidor.")
            installState == 2 -> tr("PC: reinicie o computador para concluir a instalação do VB-CABLE.")
            streaming && muted -> tr("MUDO · o PC não recebe nada")
            streaming -> String.format(tr("Em uso pelo PC · buffer %.0f ms · perdas %d"),
                st[NativeBridge.ST_MIC_BUF_MS], st[NativeBridge.ST_MIC_LOST].toInt())
            now < retryAt -> tr("Microfone ocupado no celular (ligação ou outro app). Nova tentativa em 3 s.")
            else -> tr("Pronto: liga sozinho quando um app do PC usar \"CABLE Output\".")
        }
    }

    fun stop() {
        NativeBridge.micStop()
        // The event is sent only if something was running. stop() can be called while idle.
        if (runningMode >= 0) NativeBridge.diagEvent(NativeBridge.DE_MIC_STOP, 0f, 0f)
        runningMode = -1
        streaming = false
        // Mic parado por QUALQUER caminho solta o mudo do som do celular.
        NativeBridge.setSpeakerMutedForMic(false)
    }

    /** Desliga o microfone por completo. */
    fun release() {
        stop()
        // Unlike stop(), this also turns off the native mic config.
        NativeBridge.micConfig(false, false)
    }

    companion object {
        /** Estado para a UI. */
        @Volatile var status: String = ""
            private set
        @Volatile var streaming: Boolean = false
            private set
        /** Mudo: o PC não recebe som, mas a captura continua. */
        @Volatile var muted: Boolean = false
        @Volatile var level: Float = 0f
            private set
    }
}
