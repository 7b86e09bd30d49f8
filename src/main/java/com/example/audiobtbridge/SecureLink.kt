package com.example.audiobtbridge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast

import kotlin.text.Charsets

/** Canal autenticado com o PC pareado.
 *
 * A sessão é derivada do nonce do offer (pcId de 16 bytes + nonce de 16 bytes) e da chave
 * de longo prazo do par. A cada tick o app confere o offer, as estatísticas do nativo e o
 * par no store. Depois abre os frames selados recebidos e sela os enviados.
 */
object SecureLink {
    // tags recebidas do PC
    const val OUT_DECK_RESULT = 1   // [ok] + utf8(msg)
    const val OUT_CLIP        = 2
    const val OUT_FIND        = 3   // [on]
    const val OUT_INPUT_ACK   = 4
    const val OUT_PERF        = 5
    const val OUT_PCSTATE     = 6

    // tags enviadas ao PC
    const val IN_DECK_RUN    = 1
    const val IN_CLIP        = 2
    const val IN_BATTERY     = 3    // [nível][carregando][temp lo][temp hi]
    const val IN_CLIP_REQ    = 4
    const val IN_INPUT       = 5
    const val IN_LASER       = 6
    const val IN_CLIP_SECRET = 7
    const val IN_PERF        = 8

    private val main = Handler(Looper.getMainLooper())

    // Estado da sessão com o PC pareado.
    @Volatile var secure = false; private set      // true ⇒ sessão viva, canal liberado
    @Volatile var pairedPcName = ""; private set   // nome do par cadastrado (vazio = nenhum)
    @Volatile var currentPcId: ByteArray? = null; private set
    private var sealer: LiameCrypto.Sealer? = null
    private var lastNonce: ByteArray? = null

    fun tick(ctx: Context) {
        // offerInfo: [0] = 1 se há offer; [3..19) = pcId; [19..35) = nonce da sessão.
        val info = NativeBridge.offerInfo() ?: ByteArray(35)
        // Bytes 3..34 are copied even when there is no offer; they are only used when info[0] is
        // 1.
        val pcId = info.copyOfRange(3, 3 + 16)
        val nonceB = info.copyOfRange(19, 19 + 16)
        currentPcId = if (info[0] == 1.toByte()) pcId else null
        val pair = if (info[0] == 1.toByte()) Pairing.find(ctx, pcId) else null
        // The session counts as live only while stats slot 0 is at least 2 and slot 47 is zero.
        // Any other reading takes the else branch and drops the sealer.
        val st = FloatArray(55) { 0f }.also(NativeBridge::getStats)
        val masterActive = st[0] >= 2f && st[47] == 0f
        val active = pair != null && masterActive
        if (active) {
            // Nonce igual ⇒ mesma sessão, o Sealer continua; nonce novo ⇒ deriva a chave de novo.
            if (lastNonce == null || !lastNonce!!.contentEquals(nonceB)) {
                sealer = LiameCrypto.Sealer(LiameCrypto.sessionKey(pair!!.key, nonceB), LiameCrypto.DIR_PHONE_TO_PC)
                lastNonce = nonceB
                lastBattery = -1  // nova sessão força reportar a bateria
                RemoteInput.reset()
            }
            secure = true
            pairedPcName = pair!!.name
            // Drains every queued sealed frame on each tick. Frames that fail to open, or that
            // arrive with no sealer, are dropped rather than requeued.
            while (true) {
                val sealed = NativeBridge.pollSealed() ?: break
                val s = sealer ?: continue
                val o = s.open(sealed) ?: continue
                when (o.first) {
                    OUT_DECK_RESULT -> if (o.second.isNotEmpty()) {
                        val ok = o.second[0] == 1.toByte()
                        // The message is everything after the status byte, so a one-byte payload
                        // gives an empty message.
                        val msg = fromPc(String(o.second, 1, o.second.size - 1, Charsets.UTF_8))
                        // Sucessos ficam mudos durante a janela silenciosa do Deck.
                        if (ok && SystemClock.elapsedRealtime() <= DeckSeq.quietUntil) {
                            continue
                        }
                        // Toasts are posted to the main looper so tick can run on any thread.
                        main.post {
                            android.widget.Toast.makeText(ctx, (if (ok) "✓ " else "✗ ") + msg,
                                if (ok) android.widget.Toast.LENGTH_SHORT
                                else android.widget.Toast.LENGTH_LONG).show()
                        }
                    }
                    OUT_CLIP -> ClipSync.onChunk(ctx, o.second)
                    // Any payload other than a leading 1, including an empty one, stops the
                    // search.
                    OUT_FIND -> if (o.second.isNotEmpty() && o.second[0] == 1.toByte()) {
                        FindPhone.start(ctx)
                    } else {
                        FindPhone.stop(ctx, false)
                    }
                    OUT_INPUT_ACK -> RemoteInput.onAck(o.second)
                    OUT_PERF -> PcPerf.onPc(o.second)
                    OUT_PCSTATE -> RemoteInput.onPcState(o.second)
                }
            }
            ClipSync.maintenance()
            reportBattery(ctx)
            PcPerf.tick(ctx)
        } else {
            // Sem par ou sem master ativo: zera a sessão.
            secure = false; sealer = null; lastNonce = null
            // The paired name is kept even while the master is inactive, so a known PC still shows
            // up without a session.
            pairedPcName = pair?.name ?: ""
        }
    }

    private var lastBattery = -1
    // Último envio e última leitura da bateria.
    private var lastBatteryAt = 0L
    private var batteryCheckAt = 0L

    /** Libera todo o estado desta sessão. */
    fun reset() {
        secure = false; sealer = null; lastNonce = null; currentPcId = null
        pairedPcName = ""; lastBattery = -1; lastBatteryAt = 0L; batteryCheckAt = 0L
        RemoteInput.offline(); PcPerf.reset()
    }

    /** Envia um frame selado. false = sem sessão ativa. */
    fun send(inner: Int, payload: ByteArray): Boolean {
        // Both a sealer and the secure flag are needed. After reset or a dropped session, nothing
        // goes out unsealed.
        val s = sealer ?: return false
        if (!secure) return false
        NativeBridge.sendRaw(s.seal(inner, payload))
        return true
    }

    private fun reportBattery(ctx: Context) {
        val elapsed = SystemClock.elapsedRealtime()
        // Lê a bateria no máximo a cada 5 s.
        if (lastBattery >= 0 && elapsed - batteryCheckAt < 5_000) return
        batteryCheckAt = elapsed
        val b = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED)) ?: return
        // Scales the level to a percentage, e.g. level 45 of scale 50 gives 90. coerceAtLeast(1)
        // avoids a division by zero.
        val level = b.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) * 100 /
            b.getIntExtra(BatteryManager.EXTRA_SCALE, 100).coerceAtLeast(1)
        val charging = b.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
        // Temperatura em décimos de grau; 0 = desconhecida.
        val temp = b.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0)
        val now = SystemClock.elapsedRealtime()
        // Packs level and charging into one key, e.g. 80% while charging gives 161. Temperature is
        // not part of it, so a change in temperature alone does not trigger a resend.
        val sig = level * 2 + (if (charging) 1 else 0)
        // O mesmo nível/estado é reenviado no máximo a cada 60 s.
        if (sig == lastBattery && now - lastBatteryAt < 60_000) return
        lastBattery = sig; lastBatteryAt = now

        // Temperature goes low byte first, e.g. 315 is sent as 0x3B, 0x01.
        send(IN_BATTERY, byteArrayOf(level.toByte(), (if (charging) 1 else 0).toByte(),
            (temp and 0xFF).toByte(), ((temp shr 8) and 0xFF).toByte()))
        // BatteryGuard only hears levels that passed the dedupe and were reported.
        BatteryGuard.onLevel(ctx, level, charging)
    }
}
