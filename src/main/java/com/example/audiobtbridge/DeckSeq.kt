package com.example.audiobtbridge

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.widget.Toast

import org.json.JSONArray
import org.json.JSONObject

/**
 * Sequências do Deck — vários comandos numa toca só.
 */
object DeckSeq {

    /** Pausas disponíveis, em ms; a maior é o teto de uma pausa. */
    val WAITS = intArrayOf(500, 1000, 2000, 5000, 10000)
    /** Tamanho máximo de uma sequência. */
    const val MAX_STEPS = 20
    /** Intervalo entre ações seguidas, em ms. */
    private const val GAP = 150L
    /** Reentrada no PC de mais tempo que isso conta como reconexão real. */
    private const val RECONNECT = 2 * 60 * 1000L

    /** Um passo: ou um comando a enviar, ou uma pausa. */
    sealed class Step {
        class Run(val b: DeckButton) : Step()
        class Wait(val ms: Int) : Step()
    }

    /**
     * Plano desempacotado: (ms de início cumulativo, botão). Só os MAX_STEPS
     * primeiros passos contam, e um botão de sequência (tipo 113) nunca é
     * agendado dentro de uma sequência.
     */
    fun plan(steps: List<Step>): List<Pair<Long, DeckButton>> {
        val out = ArrayList<Pair<Long, DeckButton>>()
        var at = 0L
        for (st in steps.take(MAX_STEPS)) {
            val gap = when (st) {
                is Step.Wait -> st.ms.coerceIn(0, WAITS.last()).toLong()
                is Step.Run -> {
                    // `continue` skips the 150 ms gap as well, so a nested sequence button costs
                    // no time. For example, Run, Wait 1000, Run is scheduled at 0 and 1150 ms.
                    if (st.b.type == DeckStore.L_SEQ) continue
                    out.add(at to st.b)
                    GAP
                }
            }
            at += gap
        }
        return out
    }

    /** Rótulo humano da pausa ("2 s", "1,5 s"). */
    fun waitLabel(ms: Int): String =
        if (ms % 1000 == 0) "${ms / 1000} s" else "${ms / 1000.0} s".replace('.', ',')

    /** Lê o arg do botão como lista de passos. Ruim vira lista vazia. */
    fun parse(arg: String): List<Step> {
        return try {
            val arr = JSONArray(arg)
            val out = ArrayList<Step>()
            // Entries past MAX_STEPS are ignored. Entries that fail to decode are dropped without
            // replacement. Any JSON error discards the whole list.
            for (i in 0 until minOf(arr.length(), MAX_STEPS)) {
                val o = arr.getJSONObject(i)
                val step: Step? = if (o.has("w")) {
                    Step.Wait(o.getInt("w"))
                } else {
                    NotifBar.decode(o.toString())?.let { Step.Run(it) }
                }
                step?.let { out.add(it) }
            }
            out
        } catch (e: Exception) { emptyList() }
    }

    /** Monta o arg a partir da lista editada. */
    fun encode(steps: List<Step>): String {
        val arr = JSONArray()
        for (st in steps) arr.put(when (st) {
            is Step.Wait -> JSONObject().put("w", st.ms)
            is Step.Run -> JSONObject(NotifBar.encode(st.b))
        })
        return arr.toString()
    }

    // --- desempacotador: agenda os envios ---

    private val main by lazy { Handler(Looper.getMainLooper()) }
    /** Toda rodada ganha um número; agendar outra cancela a anterior. */
    private var runId = 0
    /** Até quando (elapsedRealtime) a última rodada agendada segue em curso, com 3 s de folga. */
    @Volatile var quietUntil = 0L
        private set

    /**
     * Agenda a sequência inteira de uma vez.
     * [quiet] é a rodada da reentrada no PC: pula o que não está liberado.
     */
    fun run(ctx: Context, b: DeckButton, quiet: Boolean = false): String {
        val all = plan(parse(b.arg))
        // Filtering happens after plan(), so the kept steps keep their original start times.
        // Dropped steps leave gaps instead of pulling later ones forward.
        val todo = if (quiet) all.filter { NotifBar.allowed(it.second) } else all
        if (todo.isEmpty()) return tr("Sequência vazia: edite o botão")
        val id = ++runId
        // Delayed callbacks can outlive the caller by the whole plan length, so they keep only the
        // application context.
        val app = ctx.applicationContext
        // This is the last start time plus 3 s. A plan whose last step starts at 2150 ms stays in
        // course until 5150 ms from now.
        quietUntil = SystemClock.elapsedRealtime() + todo.last().first + 3000
        for ((at, step) in todo) {
            main.postDelayed({
                // A later run() or cancel() bumps runId. Callbacks from older rounds still fire
                // but do nothing.
                if (runId != id) return@postDelayed
                try {
                    DeckStore.run(app, step)?.takeIf { it.isNotEmpty() }?.let {
                        Toast.makeText(app, it, Toast.LENGTH_SHORT).show()
                    }
                } catch (e: Exception) { CrashLog.record(app, "sequência", e) }
            }, at)
        }
        return if (quiet) trf("Sequência ao conectar: {}", b.label)
               else trf("{}: {} ações", b.label, todo.size)
    }

    // --- auto por PC: uma sequência tocada sozinha a cada reconexão ---

    private fun key(pcId: ByteArray) = "seq_auto_" +
        pcId.joinToString("") { "%02x".format(it) }

    /** A sequência automática deste PC, com seu snapshot completo. */
    fun auto(ctx: Context, pcId: ByteArray?): DeckButton? {
        if (pcId == null) return null
        val raw = Profiles.prefs(ctx).getString(key(pcId), null) ?: return null
        return NotifBar.decode(raw)
    }

    /**
     * True se esta sequência exata (rótulo e conteúdo) está marcada para o PC atual.
     */
    fun isAuto(ctx: Context, b: DeckButton): Boolean =
        auto(ctx, SecureLink.currentPcId)?.let { it.label == b.label && it.arg == b.arg } ?: false

    fun setAuto(ctx: Context, pcId: ByteArray, b: DeckButton, on: Boolean,
                was: DeckButton? = null) {
        // Ao desmarcar, a chave só cai se a sequência marcada ainda for [was]
        // (ou [b], quando não há [was]).
        val au = auto(ctx, pcId)
        val p = Profiles.prefs(ctx).edit()
        if (on) {
            p.putString(key(pcId), NotifBar.encode(b))
        } else if (au != null && au.label == (was ?: b).label && au.arg == (was ?: b).arg) {
            p.remove(key(pcId))
        }
        p.apply()
    }

    /** Aborta a sequência em curso e zera o estado de reconexão. */
    fun cancel() { runId++; quietUntil = 0L; wasSecure = false; lastSecureAt = 0L }

    /** Apaga a sequência automática associada a um PC. */
    fun forgetPc(ctx: Context, pcId: ByteArray) {
        Profiles.prefs(ctx).edit().remove(key(pcId)).apply()
    }

    /** A sequência ainda existe nas abas do Deck (pelo conteúdo)? */
    private fun stillInDeck(ctx: Context, b: DeckButton) =
        DeckStore.load(ctx).any { page -> page.buttons.any {
            it.type == DeckStore.L_SEQ && it.label == b.label && it.arg == b.arg
        } }

    // --- o loop: a cada reconexão ---

    private var wasSecure = false
    private var lastSecureAt = 0L

    /**
     * Chame isto a cada tique. A passagem para seguro, depois de mais de
     * RECONNECT sem conexão segura, é a reentrada no PC.
     */
    fun tick(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        val secure = SecureLink.secure
        if (secure && !wasSecure) {
            // Zero means no secure tick since start or cancel(), so the first connection counts as
            // a re-entry. A drop of 90 s does not trigger; 3 min does.
            if (lastSecureAt == 0L || now - lastSecureAt > RECONNECT) {
                val pcId = SecureLink.currentPcId
                auto(ctx, pcId)?.let { au ->
                    if (!stillInDeck(ctx, au)) {
                        // A sequência sumiu das abas: aposenta a chave em vez de
                        // tocar o snapshot antigo.
                        pcId?.let { forgetPc(ctx, it) }
                    } else {
                        // Em main: o Toast exige o looper principal.
                        main.post {
                            try {
                                Toast.makeText(ctx, run(ctx, au, quiet = true),
                                    Toast.LENGTH_SHORT).show()
                            } catch (e: Exception) {
                                CrashLog.record(ctx, "sequência", e)
                            }
                        }
                    }
                }
            }
        }
        wasSecure = secure
        // This is refreshed on every secure tick, so the 2-minute gap is measured from the last
        // secure tick, not from when the connection began.
        if (secure) lastSecureAt = now
    }
}
