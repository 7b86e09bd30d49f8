package com.example.audiobtbridge

import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min

/**
 * A análise dos incidentes do diagnóstico, *puramente sobre os vetores pós-varredura*
 * (startMs/endMs em ms a partir do início do teste; latência em ms).
 *
 * Agrupa as falhas em incidentes, classifica a causa provável e mede se a latência voltou
 * ao normal depois.
 *
 * **Linguagem do relatório: limpa e acessível — sem jargão** (sem "xrun", "underrun",
 * "slug"…). `slug` é uma chave curta e estável (wifi, micro, …); `cause` é o texto amigável
 * ao usuário.
 */
object DiagIncidents {

    /** Um incidente de "o som engasgou" (agrupa falhas sinalizadas a até [JOIN_MS] de distância). */
    class Incident(
        val startMs: Float,
        val endMs: Float,
        val underruns: Int,
        val expands: Int,
        val losses: Int,
        val late: Int,
        val xruns: Int,
        val disconnects: Int,
        val netGaps: Int,
        val netGapMaxMs: Float,
        val cbGaps: Int,
        val pcStalls: Int,
        val slug: String,
        val cause: String,
        val rssi: Float,
        val onScreenPct: Int,
        val recoveryMs: Float,
    ) {
        /** Impacto auditivo (engasgo + queda de conexão pesam mais). */
        val impact get() = underruns * 10 + disconnects * 50 + xruns * 5 + expands + losses + late

        /** Micro-ocultação isolada: inaudível, não entra no tempo perturbado. */
        val isolated get() = slug == "micro"
    }

    /**
     * Resultado da [analyse]: os incidentes audíveis, a latência de regime permanente e o
     * tempo total perturbado.
     */
    class Analysis(
        val incidents: List<Incident>,
        val steadyLatencyMs: Float,
        val disturbedMs: Float,
    ) {
        /** O incidente de maior impacto. */
        val main: Incident? get() = incidents.maxByOrNull { it.impact }
    }

    /** Falhas próximas o bastante no tempo viram um único incidente. */
    const val JOIN_MS = 1500f

    /** Códigos de evento que contam como *falha sinalizada*. */
    private val PROBLEM = setOf(1, 2, 3, 4, 9, 12, 13, 14, 17)

    /** Padrão de varredura: 4 intervalos seguidos de 100–230 ms entre as lacunas. */
    fun scanLike(gapTimes: List<Float>): Boolean {
        var run = 0
        for (i in 1 until gapTimes.size) {
            val d = gapTimes[i] - gapTimes[i - 1]
            // Any interval outside 100–230 ms resets the run, so five consecutive gaps are needed.
            // For example, gaps at 0, 150, 300, 450 and 600 ms match.
            if (d in 100f..230f) run++ else run = 0
            if (run >= 4) return true
        }
        return false
    }

    /**
     * A análise, sobre os vetores de saída da varredura ([ev] empacotado 4-a-4 com
     * tempo/tipo/a/b, [n] eventos; [t] = tempo de cada amostra de latência em ms;
     * [lat]/[rssi]/[appState] alinhados a [t]).
     *
     * A **latência de regime (steady)** é a mediana das amostras *fora* das zonas perturbadas
     * pelos incidentes audíveis; sem amostras assim, vale a linha de base (mediana fora de
     * qualquer falha ±2 s).
     */
    fun analyse(
        ev: FloatArray,
        n: Int,
        t: FloatArray,
        lat: FloatArray,
        rssi: FloatArray,
        appState: FloatArray,
    ): Analysis {
        fun type(i: Int) = ev[i * 4 + 1].toInt()

        // 1) falhas sinalizadas; um evento 2 até 1 s depois de um evento 6 só conta se houver
        // um evento 13 a até 300 ms dele.
        val resetTimes = (0 until n).filter { type(it) == 6 }.map { ev[it * 4] }
        val netGapTimes = (0 until n).filter { type(it) == 13 }.map { ev[it * 4] }
        val fails = (0 until n).filter { i ->
            val ty = type(i)
            val tt = ev[i * 4]
            // A type 2 event up to 1000 ms after a type 6 event is dropped, unless some type 13
            // event lies within 300 ms of it.
            ty in PROBLEM && !(ty == 2 && resetTimes.any { tt - it in 0f..1000f } && netGapTimes.none { abs(it - tt) <= 300f })
        }

        // 2) agrupa falhas em incidentes (gap-based)
        val clusters = ArrayList<MutableList<Int>>()
        for (i in fails) {
            val last = clusters.lastOrNull()
            // Each failure is compared with the cluster's latest one, so a chain of failures 1500
            // ms apart joins into one incident however long it runs. This relies on events
            // arriving in time order.
            if (last != null && ev[i * 4] - ev[last.last() * 4] <= JOIN_MS) last.add(i)
            else clusters.add(mutableListOf(i))
        }

        // 3) linha de base: a mediana das amostras FORA de qualquer falha ±2 s.
        val baseMs = t.indices.filter { i ->
            !lat[i].isNaN() && clusters.none { t[i] in ev[it.first() * 4] - 2000f..ev[it.last() * 4] + 2000f }
        }.map { lat[it] }.let { median(it) }
            ?: median(lat.filter { !it.isNaN() })
            ?: 0f

        val out = ArrayList<Incident>()
        for (cluster in clusters) {
            val cs = ev[cluster.first() * 4]
            val ce = ev[cluster.last() * 4]
            val netGaps = cluster.filter { type(it) == 13 }
            // This is the largest field a among type 13 events, stored as netGapMaxMs.
            val netGapMaxMs = netGaps.map { ev[it * 4 + 2] }.maxOrNull() ?: 0f
            val windowSamples = t.indices.filter { t[it] >= cs && t[it] <= ce + 100f }
            // Only negative RSSI readings are averaged; 0 means no reading.
            val r = windowSamples.map { rssi[it] }.filter { it < 0 }.let { if (it.isEmpty()) 0f else it.average().toFloat() }
            // This gives the share of samples with both low bits of appState set, using integer
            // division: 2 of 3 gives 66. The value is -1 when no samples fall in the window.
            val on = if (windowSamples.isEmpty()) -1 else 100 * windowSamples.count { (appState[it].toInt() and 3) == 3 } / windowSamples.size

            // recuperação: do fim do incidente até as 10 amostras seguintes ficarem a até 3 ms da linha de base
            var rec = ((t.lastOrNull() ?: ce) - ce)
            for (i in t.indices) {
                // The negated test also skips NaN times.
                if (!(t[i] > ce)) continue
                // Near the end the tail holds fewer than 10 samples and can still pass.
                val tail = (i until min(t.size, i + 10))
                if (tail.all { j -> !lat[j].isNaN() && lat[j] <= baseMs + 3f }) { rec = max(0f, t[i] - ce); break }
            }

            val underruns = cluster.count { type(it) == 1 }
            val expands = cluster.count { type(it) == 2 }
            val losses = cluster.count { type(it) == 3 }
            val late = cluster.count { type(it) == 4 }
            val xruns = cluster.count { type(it) == 9 }
            val disconnects = cluster.count { type(it) == 12 }
            val cbGaps = cluster.count { type(it) == 14 }
            val pcStalls = cluster.count { type(it) == 17 }
            val netIssues = netGaps.size + losses + late

            val (slug, cause) = when {
                disconnects > 0 -> "queda" to "Conexão com o PC caiu"
                scanLike(netGaps.map { ev[it * 4] }) ->
                    "wifi-varredura" to "Varredura de Wi-Fi do celular (o Android saiu do canal para procurar redes)"
                (xruns > 0 || cbGaps > 0) && netGaps.isEmpty() -> "celular" to "Áudio do Android atrasou (CPU ou agendamento do celular)"
                pcStalls > 0 && netGaps.isEmpty() -> "pc" to "Captura de áudio do PC atrasou (CPU ou driver de áudio do PC)"
                // The r < 0 check keeps the 0 "no reading" value out of this branch.
                netIssues > 0 && r < 0f && r <= -72f -> "wifi-sinal" to "Sinal de Wi-Fi fraco (%.0f dBm)".format(r)
                netIssues > 0 -> "wifi" to "Wi-Fi atrasou ou perdeu pacotes (interferência ou rede ocupada)"
                // This is reached only when there are no disconnects, gap scans or network issues.
                expands <= 2 && underruns == 0 -> "micro" to "Micro-ocultação isolada (um pacote atrasou alguns ms)"
                else -> "atrasos" to "Pacotes chegaram atrasados várias vezes (pausas curtas da rede ou do PC)"
            }
            out.add(Incident(
                cs, ce, underruns, expands, losses, late, xruns,
                disconnects, netGaps.size, netGapMaxMs, cbGaps, pcStalls,
                slug, cause, r, on, if (slug == "micro") 0f else rec
            ))
        }

        // A cluster holding only types 13, 14 or 17 has impact 0 and is dropped here.
        val inc = out.filter { it.impact > 0 }         // só incidentes AUDÍVEIS contam no relatório
        // Micro incidents are excluded; their recovery is already 0.
        val disturbedMs = inc.filter { !it.isolated }.sumOf { (it.endMs - it.startMs + it.recoveryMs).toDouble() }.toFloat()
        // Zones start 200 ms before the incident and include its recovery.
        val audZones = inc.map { (it.startMs - 200f)..(it.endMs + it.recoveryMs) }
        val steadyMs = t.indices.filter { i -> !lat[i].isNaN() && audZones.none { t[i] in it } }
            .map { lat[it] }.let { median(it) } ?: baseMs
        return Analysis(inc, steadyMs, disturbedMs)
    }

    /**
     * For an even count this picks the upper middle value: [1, 2, 3, 4] gives 3.
     */
    private fun median(v: List<Float>): Float? =
        if (v.isEmpty()) null else v.sorted()[v.size / 2]
}
