/*
 * Turns one diagnostic capture into a Portuguese text summary and a hand-built "liame-diag"
 * version 1 JSON document. The capture holds a row-major float table of periodic metric samples, a
 * flat event list of four floats per event and per-metric histograms. build derives latency,
 * jitter, loss and counter deltas from the samples. It then hands per-row times, latencies, RSSI
 * and app state to DiagIncidents.analyse for incident detection, and adds verdict lines plus an
 * optional profile recommendation from recommend. The text, the JSON and the stability verdict are
 * all built from the same locals, so their figures agree; sec, impactText and num format numbers
 * for both outputs.
 */
package com.example.audiobtbridge

import java.io.IOException
import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min
import org.json.JSONObject

/**
 * Texto resumido + JSON completo (formato "liame-diag" versão 1) de uma captura de diagnóstico.
 */
object DiagReport {

    /** Colunas do ring de métricas, na ordem das séries do JSON. */
    val COLUMNS = listOf(
        "t_ms", "state", "buffer_ms",
        "safety_ms", "min_slack_ms", "ppm", "rtt_ms", "out_lat_ms", "out_buf_frames",
        "xruns", "plc", "recovered", "late", "underruns", "packets",
        "cb_int_max_ms", "cb_frames", "render_max_us",
        "net_jit_max_ms", "net_gap_max_ms",
        "srv_cb_max_ms", "srv_proc_max_us", "srv_send_err", "frame_ms", "srv_cb_avg_ms",
        "lookahead_ms", "net_loss_pct",
        // webcam
        "cam_active", "cam_fps", "cam_lost", "cam_keyreq", "cam_kbps", "thermal",
        // microfone
        "mic_active", "mic_buf_ms", "mic_lost", "mic_level",
        "wifi_rssi", "app_state",
    )

    // nomes dos códigos de evento (publicados em event_names)
    val EVENTS = mapOf(
        1 to "underrun",
        2 to "expand",
        3 to "loss",
        4 to "late_packet",
        5 to "skip",
        6 to "stream_reset",
        7 to "safety_up",
        8 to "primed",
        9 to "xrun",
        10 to "output_route",
        11 to "connect",
        12 to "disconnect",
        13 to "net_gap",
        14 to "callback_gap",
        15 to "render_slow",
        16 to "config",
        17 to "pc_capture_stall",
        18 to "user_mark",
        19 to "output_resize",
        20 to "codec_switch",
        21 to "seq_restart",
        22 to "cam_start",
        23 to "cam_stop",
        24 to "thermal",
        25 to "auto_profile",
        26 to "mic_start",
        27 to "mic_stop",
    )

    // janela (ms) antes de cada marca em que os eventos são contados
    private const val GLITCH_WINDOW_MS = 1500f

    // histogramas da captura: (nome, largura do bin em ms)
    private val HIST = listOf(
        "net_jitter_ms" to 0.5f,
        "playout_slack_ms" to 0.5f,
        "callback_interval_ms" to 0.25f,
    )

    /**
     * Runs the whole analysis in one pass over the capture and returns a Result holding both
     * texts, the recommendation and the headline stability flags.
     */
    @Throws(IOException::class)
    fun build(c: DiagCapture): Result {
        // Looks up a column name with a linear search in COLUMNS and returns -1 for an unknown
        // name, so only names listed in COLUMNS may be passed.
        val col = { name: String -> COLUMNS.indexOf(name) }
        // Samples are stored row by row with c.cols floats per row, so sample i of a column sits
        // at i * c.cols plus that column's index.
        fun sample(i: Int, name: String) = c.samples[i * c.cols + col(name)]
        // Number of sample rows; the loops below treat zero rows as nothing measured and fall back
        // to 0.
        val n = c.nSamples
        // contadores cumulativos: vale a diferença entre a primeira e a última amostra
        fun delta(name: String) =
            if (n < 2) 0f else (sample(n - 1, name) - sample(0, name))
        // Takes the maximum of a column over all rows, starting from 0, so an empty capture or an
        // all-negative column yields 0.
        fun maxOf(name: String): Float {
            var m = 0f
            for (i in 0 until n) m = max(m, sample(i, name))
            return m
        }

        // percentil q de um histograma: limite superior do bin que alcança q
        fun histPct(h: Int, q: Double): Float {
            // Bin b covers values up to (b + 1) * step, so the returned percentile is always a
            // bin's upper edge, never a value between edges.
            val step = HIST[h].second
            var total = 0L
            // Each histogram owns c.bins consecutive counts in c.hist, and histogram h starts at
            // c.bins * h.
            for (b in 0 until c.bins) total += c.hist[c.bins * h + b]
            if (total == 0L) return 0f
            // Example: counts 0,3,5,2 with step 0.5 give a total of 10; for q = 0.5 the target is
            // 5, the running sum first reaches it at bin 2 (sum 8), so the result is 1.5 ms. The
            // floor of 1 makes a tiny q such as 0.001 on a small total land on the first non-empty
            // bin rather than bin 0.
            val target = (q * total).toLong().coerceAtLeast(1L)
            var acc = 0L
            for (b in 0 until c.bins) {
                acc += c.hist[c.bins * h + b]
                if (acc >= target) return (b + 1) * step
            }
            return c.bins * step
        }

        // latência ponta a ponta estimada: PC + rede (meio RTT) + buffer + saída,
        // só nas amostras em que o streaming está ativo (state >= 3)
        val latencies = ArrayList<Float>(n)
        // Holds the latency of each row, or NaN where streaming is not active, so DiagIncidents
        // can tell rows with a latency estimate from rows without one.
        val latAt = FloatArray(n) { Float.NaN }
        var nLat = 0
        var totSrv = 0f; var totNet = 0f; var totBuf = 0f; var totOut = 0f
        for (i in 0 until n) {
            if (sample(i, "state") < 3f) continue
            val avgCb = sample(i, "srv_cb_avg_ms")
            // The PC share is the server's average callback period when it is above 0.5 ms,
            // otherwise a fixed 10 ms, plus the codec lookahead. Example: srv_cb_avg_ms 0.3 and
            // lookahead 2.5 give 12.5 ms.
            val srv = (if (avgCb > 0.5f) avgCb else 10f) + sample(i, "lookahead_ms")
            // Only one direction of the round trip counts toward the one-way latency.
            val net = sample(i, "rtt_ms") / 2f
            val buf = sample(i, "buffer_ms")
            val out = sample(i, "out_lat_ms")
            val total = srv + net + buf + out
            latencies.add(total)
            latAt[i] = total
            // These running sums feed the per-part averages in the text, in the JSON and in the
            // largest-part verdict line.
            totSrv += srv; totNet += net; totBuf += buf; totOut += out
            nLat++
        }
        // Sorting lets latPct index straight into the list.
        latencies.sort()
        // Nearest-rank percentile rounded up, at index ceil((size - 1) * q). Example: with 11
        // values and q = 0.95, ceil(9.5) = 10 picks the largest value; q = 1.0 always gives the
        // maximum.
        val latPct = { q: Float ->
            if (latencies.isEmpty()) 0f else latencies[ceil((latencies.size - 1) * q).toInt()]
        }
        // Averages divide by the number of streaming rows, not by n, so idle rows do not dilute
        // them.
        val avgOf = { sum: Float -> if (nLat == 0) 0f else sum / nLat }
        // Duration is the last row's t_ms, so it matches the recording length only when t_ms
        // counts from the start of the capture.
        val durSec = if (n > 0) sample(n - 1, "t_ms") / 1000f else 0f

        // trilha de eventos: contagem por código e instantes das marcas do usuário
        val evCount = IntArray(32)
        val marks = ArrayList<Float>()
        // Each event uses four floats, with the time in ms at offset 0 and the event code at
        // offset 1. Codes outside 0..31 are not counted, and code 18 (user_mark) also records its
        // time for the per-mark report.
        for (e in 0 until c.nEvents) {
            val id = c.events[e * 4 + 1].toInt()
            if (id in 0 until 32) evCount[id]++
            if (id == 18) marks.add(c.events[e * 4])
        }

        // Jitter percentiles come from histogram 0; q = 1.0 gives the upper edge of the highest
        // non-empty bin, which is used below as the jitter maximum.
        val netP50 = histPct(0, 0.5)
        val netP99 = histPct(0, 0.99)
        val netP999 = histPct(0, 0.999)
        val netJitMax = histPct(0, 1.0)
        // Slack uses low percentiles because the risk is running out of margin, so p0.1 and p1
        // report the tightest moments.
        val slackP01 = histPct(1, 0.001)
        val slackP1 = histPct(1, 0.01)
        val cbP50 = histPct(2, 0.5)
        val cbP99 = histPct(2, 0.99)
        val cbIntMax = histPct(2, 1.0)

        // Counter columns are cumulative, so each delta is the last row minus the first; with
        // fewer than two rows every count is 0.
        val underruns = delta("underruns").toInt()
        val xruns = delta("xruns").toInt()
        val plc = delta("plc").toInt()
        val recovered = delta("recovered").toInt()
        val late = delta("late").toInt()
        val packetsInSession = delta("packets").toInt()

        // Frame length in ms from the last row, or from the profile when there are no rows; it
        // scales several thresholds below.
        val fm = if (n > 0) sample(n - 1, "frame_ms") else c.profile.frameMs
        // pacotes esperados: tempo entre amostras vizinhas com streaming ativo / frame
        var totFrames = 0f
        // The expected packet count adds up the time gaps between neighbouring rows where both are
        // streaming, each divided by that row's frame length. Example: rows 100 ms apart at 5 ms
        // frames add 20 packets each.
        for (i in 1 until n) {
            val f = sample(i, "frame_ms")
            if (f > 0f && sample(i, "state") >= 3f && sample(i - 1, "state") >= 3f)
                totFrames += (sample(i, "t_ms") - sample(i - 1, "t_ms")) / f
        }
        // A single row has no neighbour pairs, so the count falls back to duration divided by
        // frame length.
        val expected = (if (n == 1 && fm > 0f) durSec * 1000f / fm else totFrames).toInt()
        // Loss is clamped at 0 when more packets arrived than were expected. Example: 1000
        // expected and 990 received give 1.00 %.
        val lossPct = if (expected > 0) max(0f, (expected - packetsInSession) * 100f / expected) else 0f
        val netGapMax = maxOf("net_gap_max_ms")
        val pcGapMax = maxOf("srv_cb_max_ms")
        val renderMax = maxOf("render_max_us")

        var safetySum = 0f; var safetyN = 0
        // Like latency, the safety margin is averaged only over streaming rows.
        for (i in 0 until n) {
            if (sample(i, "state") >= 3f) {
                safetySum += sample(i, "safety_ms")
                safetyN++
            }
        }
        val safetyAvg = if (safetyN == 0) 0f else safetySum / safetyN

        // capturas antigas não têm as colunas wifi_rssi/app_state
        val hasApp = c.cols > col("app_state") && col("app_state") >= 0
        // Builds parallel arrays, one entry per row, in the form DiagIncidents.analyse takes; RSSI
        // and app state are zero-filled when the capture lacks those columns.
        val tArr = FloatArray(n) { sample(it, "t_ms") }
        val rssiArr = FloatArray(n) { if (hasApp) sample(it, "wifi_rssi") else 0f }
        val appArr = FloatArray(n) { if (hasApp) sample(it, "app_state") else 0f }
        // The incidents and the steady latency quoted in the verdict lines come from this call.
        val analysis = DiagIncidents.analyse(c.events, c.nEvents, tArr, latAt, rssiArr, appArr)

        // bit do app_state ligado em alguma amostra dentro do incidente (+100 ms)
        fun ctxBit(inc: DiagIncidents.Incident, bit: Int) = hasApp && (0 until n).any { i ->
            val t = sample(i, "t_ms")
            // Checks rows from the incident start to 100 ms past its end; bit 4 is published as
            // on_cable and bit 8 as power_saver in the incident JSON.
            t in inc.startMs..inc.endMs + 100f && (sample(i, "app_state").toInt() and bit) != 0
        }

        // Isolated incidents are kept out of the verdict text and count only through their
        // expands; the remaining incidents are the audible ones.
        val actionable = analysis.incidents.filter { !it.isolated }
        // economia de energia do celular ligada durante a gravação (bit 8 do app_state)
        val powerSaverSeen = hasApp &&
            (0 until n).any { (sample(it, "app_state").toInt() and 8) != 0 }
        // The main incident is the audible one with the highest impact; it is null when no
        // incident is audible.
        val top = actionable.maxByOrNull { it.impact }
        val isolatedExpands = analysis.incidents.filter { it.isolated }.sumOf { it.expands }
        // Delays count as frequent at six or more isolated expands per minute. Example: 3 expands
        // in 30 s give 3 / 0.5 = 6 per minute, which qualifies.
        val frequentDelays = durSec > 0f && isolatedExpands / (durSec / 60f) >= 6f

        // render lento logo após reset/config do stream não conta
        var lastCfg = -1e9f
        var renderSlow = 0
        // Codes 6 (stream_reset) and 16 (config) restart a grace period, and code 15 (render_slow)
        // counts only when it comes more than 500 ms after the latest of them. lastCfg starts far
        // in the past, so slow renders before any reset are counted.
        for (e in 0 until c.nEvents) {
            val t = c.events[e * 4]
            val id = c.events[e * 4 + 1].toInt()
            if (id == 6 || id == 16) lastCfg = t
            else if (id == 15 && t - lastCfg > 500f) renderSlow++
        }

        // Verdict lines become both the text bullets and the JSON verdict array, in this order;
        // the first line is always the headline.
        val verdictLines = ArrayList<String>()
        verdictLines.add(when {
            // The headline cases are tried in order: no audible incident and no isolated expands;
            // then frequent short delays; then audible incidents; otherwise only a few isolated
            // expands.
            actionable.isEmpty() && isolatedExpands == 0 ->
                String.format("Estável: nenhum problema audível em %.0f s · latência típica %.0f ms.",
                    durSec, analysis.steadyLatencyMs)
            actionable.isEmpty() && frequentDelays ->
                String.format("Atrasos curtos e frequentes: %d micro-ocultações em %.0f s " +
                    "(pausas pequenas da rede) · latência típica %.0f ms.",
                    isolatedExpands, durSec, analysis.steadyLatencyMs)
            actionable.isNotEmpty() -> {
                // top cannot be null here, because actionable is non-empty and maxByOrNull returns
                // one of its elements.
                val cause = top!!.cause.replaceFirstChar { it.lowercase() }
                String.format("%d incidente(s) audível(is) em %.0f s; principal: %s " +
                    "(%s–%s s: %s). Fora deles: latência típica %.0f ms.",
                    actionable.size, durSec, cause,
                    sec(top.startMs), sec(top.endMs), impactText(top), analysis.steadyLatencyMs)
            }
            else -> String.format("Estável: só %d micro-ocultação(ões) isolada(s) em %.0f s " +
                "(inaudíveis) · latência típica %.0f ms.",
                isolatedExpands, durSec, analysis.steadyLatencyMs)
        })
        // Per-incident lines are added only when there are at least two audible incidents, and
        // list at most the first five in analysis order.
        if (actionable.size > 1) for (inc in actionable.take(5))
            verdictLines.add(String.format("Incidente %s–%s s: %s — %s.",
                sec(inc.startMs), sec(inc.endMs), inc.cause, impactText(inc)))
        // Only the slowest recovery that took at least 4 s gets a line of its own.
        actionable.filter { it.recoveryMs >= 4000f }.maxByOrNull { it.recoveryMs }?.let {
            verdictLines.add(String.format(
                "Depois do incidente de %s s a latência levou %.0f s para voltar ao normal.",
                sec(it.startMs), it.recoveryMs / 1000f))
        }
        // Extra advice appears only when the main incident carries the wifi-varredura slug. An
        // onScreenPct from 0 to 49 picks the off-screen text, and any other value picks the
        // on-screen text.
        top?.takeIf { it.slug == "wifi-varredura" }?.let {
            // com o app fora da tela, a varredura pode ter vindo dele mesmo
            val about = if (it.onScreenPct in 0..49)
                "Durante a varredura o Liame estava fora da tela ou a tela desligada: só " +
                "com o Liame na tela o Android segura as varreduras. Desligar " +
                "Localização → Busca por Wi-Fi também ajuda."
            else
                "O Liame estava na tela: a varredura veio do sistema (Busca por Wi-Fi da " +
                "Localização, \"Wi-Fi inteligente\" ou outro app). Desligue-as, ou use o PC " +
                "no cabo e roteador em 5 GHz."
            verdictLines.add(about)
        }
        // Reports the time of the first disconnect event (code 12); the 0 s fallback is never used
        // once the count is positive, because the count and the search read the same events.
        if (evCount[12] > 0) {
            val at = (0 until c.nEvents).firstOrNull {
                c.events[it * 4 + 1].toInt() == 12
            }?.let { c.events[it * 4] } ?: 0f
            verdictLines.add(String.format(
                "A conexão caiu aos %s s: nada mais chegou do PC (áudio, estatísticas e " +
                "respostas). O log do PC do mesmo momento fica no PC em " +
                "Sistema → Registros do celular.",
                sec(at)))
        }
        // Either a row with app-state bit 8 set or the metadata string "true" adds the power-saver
        // line.
        if (powerSaverSeen || c.meta["power_saver"] == "true")
            verdictLines.add("Economia de energia ligada no celular: ela limita o Wi-Fi e o " +
                "processador e costuma aumentar atrasos e quedas. Desligue-a enquanto usa o Liame.")
        if (hasApp) {
            // Only negative RSSI readings are averaged, so zero-filled rows do not raise the mean;
            // the weak-signal line appears at a mean of -70 dBm or below.
            val neg = (0 until n).map { sample(it, "wifi_rssi") }.filter { it < 0f }
            if (neg.isNotEmpty() && neg.average() <= -70.0)
                verdictLines.add(String.format(
                    "Sinal de Wi-Fi fraco no celular (média %.0f dBm, mínimo %.0f): " +
                    "aproxime do roteador ou use 5 GHz sem obstáculos.",
                    neg.average(), neg.minOrNull() ?: 0f))
        }
        // The average output latency over streaming rows is quoted as the Bluetooth headset's
        // share.
        val outAvg = avgOf(totOut)
        if (c.meta["out_route"] == "bluetooth")
            verdictLines.add(String.format(
                "Saída por Bluetooth: %.0f ms da latência vêm do próprio fone Bluetooth " +
                "(o Liame não controla). Para jogo use alto-falante, fone com fio ou USB-C.",
                outAvg))
        // xruns is the change over the recording, not a total for the whole session.
        if (xruns > 0)
            verdictLines.add("Saída Android: " + xruns + " xruns — estalos gerados no " +
                "próprio celular (CPU/escalonamento), não na rede.")
        if (evCount[14] > 0)
            verdictLines.add(String.format("Callbacks de áudio atrasaram %d× (até %.1f ms): o " +
                "Android segurou a thread de áudio.", evCount[14], cbIntMax))
        if (renderSlow > 0)
            verdictLines.add("Render lento " + renderSlow + "× (pico " +
                renderMax.toInt() + " \u00b5s): processamento no limite do período.")
        if (underruns > 0)
            verdictLines.add(String.format("%d re-buffer(s): o buffer esvaziou. Maior lacuna " +
                "de rede %.0f ms, jitter máx %.0f ms.", underruns, netGapMax, netJitMax))
        // Any PC capture stall above 25 ms adds this line; the count shown is the number of code
        // 17 events, which can be 0 even when the line appears.
        if (pcGapMax > 25f)
            verdictLines.add(String.format("PC: captura WASAPI atrasou até %.0f ms (%d×) — " +
                "CPU/driver de áudio do PC.", pcGapMax, evCount[17]))
        // The threshold is three frames or 10 ms, whichever is larger; with 5 ms frames, p99
        // jitter must exceed 15 ms.
        if (netP99 > max(fm * 3f, 10f))
            verdictLines.add(String.format("Jitter de rede alto (p99 %.1f ms): o Wi-Fi é o " +
                "gargalo — 5/6 GHz, PC no cabo, menos distância.", netP99))
        if (recovered > 0)
            verdictLines.add("Redundância recuperou " + recovered + " frame(s) perdidos na rede.")
        // período médio de entrega do PC (valores <= 0,5 ms não são medições reais)
        var hbSum = 0f; var hbN = 0
        // The PC delivery period averages srv_cb_avg_ms only over rows where it exceeds 0.5 ms, so
        // rows with zero do not pull it down.
        for (i in 0 until n) {
            val v = sample(i, "srv_cb_avg_ms")
            if (v > 0.5f) { hbSum += v; hbN++ }
        }
        val hbAvg = if (hbN == 0) 0f else hbSum / hbN
        // Flags delivery blocks of at least one and a half frames, for example 7.5 ms or more at 5
        // ms frames; missing or unparsable engine metadata reads as 0.
        if (hbAvg >= fm * 1.5f) {
            val dflt = c.meta["pc_engine_default_ms"]?.toFloatOrNull() ?: 0f
            val minP = c.meta["pc_engine_min_ms"]?.toFloatOrNull() ?: 0f
            val curP = c.meta["pc_engine_current_ms"]?.toFloatOrNull() ?: 0f
            // Branches in order: no default period reported; minimum period not below the default
            // (within 0.1 ms); current period below the default while blocks stay large; otherwise
            // the engine did not take the minimum period.
            val causa = when {
                dflt <= 0f -> "servidor sem IAudioClient3 (ou versão antiga)"
                minP >= dflt - 0.1f -> String.format(
                    "o driver do dispositivo de saída não permite período menor que %.1f ms. " +
                    "Placa de som da placa-mãe: Liame Server → Sistema → Latência do PC → " +
                    "Reduzir (driver do Windows, ~2,7 ms)", dflt)
                curP < dflt - 0.1f -> String.format("o motor foi para %.1f ms, mas a captura " +
                    "loopback continua em blocos de %.1f ms", curP, hbAvg)
                else -> String.format("o motor não aceitou o período mínimo (%.1f ms)", minP)
            }
            verdictLines.add(String.format("PC entrega áudio em blocos de %.1f ms: %s.", hbAvg, causa))
        }
        // The threshold shown is the larger of three frames and 15 ms, for example 15 ms at 5 ms
        // frames.
        if (evCount[13] > 0)
            verdictLines.add(String.format("Wi-Fi pausou %d× por mais de %.0f ms (pico %.0f ms).",
                evCount[13], max(fm * 3f, 15f), netGapMax))
        // Holds the part averages of the four latency components; the largest is reported only
        // when at least one streaming row exists.
        val parts = listOf(
            "PC" to avgOf(totSrv),
            "rede" to avgOf(totNet),
            "buffer" to avgOf(totBuf),
            "saída Android" to avgOf(totOut),
        )
        val largestPart = parts.maxByOrNull { it.second }
        if (largestPart != null && nLat > 0)
            verdictLines.add(String.format("Maior parcela da latência: %s (%.1f ms em média).",
                largestPart.first, largestPart.second))

        // These metadata fields parse as integers and fall back to 0, so a missing burst size
        // turns off the output-buffer line.
        val startXruns = c.meta["session_xruns_at_start"]?.toIntOrNull() ?: 0
        val outBufferFrames = c.meta["out_buffer_frames"]?.toIntOrNull() ?: 0
        val outBurstFrames = c.meta["out_burst_frames"]?.toIntOrNull() ?: 0
        // Fires when the output buffer holds more than three bursts; frames convert to ms at 48
        // per ms, so 960 frames are shown as 20 ms.
        if (outBurstFrames > 0 && outBufferFrames > outBurstFrames * 3)
            verdictLines.add(String.format(
                "Saída começou com buffer de %d frames (%.0f ms) por %d xruns ANTES da gravação " +
                "(travada da CPU ou do áudio do celular): ele encolhe sozinho quando a saída " +
                "estabiliza.", outBufferFrames, outBufferFrames / 48f, startXruns))

        if (evCount[20] > 0)
            verdictLines.add("Codec trocado automaticamente " + evCount[20] +
                "× por perda na rede.")
        if (evCount[21] > 0)
            verdictLines.add("O PC reiniciou o envio " + evCount[21] +
                "× (servidor ou captura reiniciados, ou outro aparelho disputando a conexão): o " +
                "app se recuperou em cada uma.")

        // recommend returns null for short recordings or when nothing would change; rec drives
        // both the end of the text and the optional JSON recommendation.
        val rec = recommend(c, durSec, lossPct, recovered, evCount, underruns, xruns,
            slackP1, cbP99, isolatedExpands)

        // ── webcam ─────────────────────────────────────────────────────────────
        var camActN = 0; var camFps = 0f; var camKbps = 0f; var camThermal = 0f
        // camLoss0 and micLoss0 use -1 to mean no active row seen yet; the lost counters are
        // cumulative, so the loss is the last active value minus the first.
        var camLoss0 = -1f; var camLossN = 0f
        var camKeyReq = 0; var camKeyLast = -1f
        for (i in 0 until n) {
            // The thermal peak is taken over every row, including rows with the camera off.
            camThermal = max(camThermal, sample(i, "thermal"))
            if (sample(i, "cam_active") < 1f) continue
            camActN++; camFps += sample(i, "cam_fps"); camKbps += sample(i, "cam_kbps")
            if (camLoss0 < 0f) camLoss0 = sample(i, "cam_lost")
            val lost = sample(i, "cam_lost")
            val key = sample(i, "cam_keyreq")
            // contador de pedidos de quadro-chave dá a volta em 256
            if (camKeyLast >= 0f && key != camKeyLast)
                // The key-frame request counter wraps at 256. Example: a previous value of 250 and
                // a current value of 3 give (3 - 250 + 256) % 256 = 9 new requests.
                camKeyReq += ((key - camKeyLast + 256f) % 256f).toInt()
            camKeyLast = key
            camLossN = lost
        }
        val camWinLost = if (camLoss0 < 0f) 0 else max(0f, camLossN - camLoss0).toInt()
        // Each active row counts as a tenth of a second of camera use.
        val camActS = camActN / 10f

        if (camActN > 0) {
            if (camWinLost > 0)
                verdictLines.add(String.format(
                    "Webcam: %d quadro(s) perdido(s) em %.0f s — a taxa de vídeo cai sozinha; " +
                    "persistindo, use 720p ou USB tethering.", camWinLost, camActS))
            // More than 0.1 requests per second, that is more than one per 10 s of camera use,
            // adds the line.
            if (camActS > 0f && camKeyReq / camActS > 0.1f)
                verdictLines.add(String.format(
                    "Webcam: %d pedidos de quadro-chave (%.1f/10 s): perdas de rede no vídeo.",
                    camKeyReq, camKeyReq * 10f / camActS))
        }
        // A level of 3 or more adds the heat line whether or not the camera was active.
        if (camThermal >= 3f)
            verdictLines.add(String.format(
                "Celular aqueceu (nível térmico %.0f): a webcam reduziu a qualidade sozinha " +
                "para proteger o aparelho.", camThermal))
        // This is an index into the per-code count array, so it must stay below 32.
        if (evCount[NativeBridge.DE_AUTO_PROFILE] > 0)
            verdictLines.add("Perfil automático trocou " + evCount[NativeBridge.DE_AUTO_PROFILE] +
                "× durante a gravação.")

        // ── microfone ──────────────────────────────────────────────────────────
        var micActN = 0; var micBufAcc = 0f; var micLossN = 0f; var micLevMax = 0f; var micLoss0 = -1f
        // Same scheme as the camera: only active rows count, the buffer is summed for an average
        // and the level is kept as a peak.
        for (i in 0 until n) {
            if (sample(i, "mic_active") < 1f) continue
            micActN++; micBufAcc += sample(i, "mic_buf_ms")
            micLevMax = max(micLevMax, sample(i, "mic_level"))
            if (micLoss0 < 0f) micLoss0 = sample(i, "mic_lost")
            micLossN = sample(i, "mic_lost")
        }
        val micWinLost = if (micLoss0 < 0f) 0 else max(0f, micLossN - micLoss0).toInt()

        if (micActN > 0) {
            if (micWinLost > 0)
                verdictLines.add(String.format(
                    "Microfone: %d pacote(s) perdido(s) em %.0f s (perdas isoladas são " +
                    "reconstruídas pelo Opus).", micWinLost, micActN / 10f))
            when {
                // A peak of 0.99 or more counts as clipping and a peak between 0.001 and 0.05 as
                // too quiet; a peak of exactly 0 adds nothing.
                micLevMax >= 0.99f -> verdictLines.add(
                    "Microfone saturou (pico 100 %): reduza o ganho no card MICROFONE.")
                micLevMax in 0.001f..0.05f -> verdictLines.add(
                    "Microfone muito baixo (pico abaixo de 5 %): aumente o ganho.")
            }
        }

        // por marca: eventos registrados na janela antes dela (até 100 ms depois)
        val marksTxt = StringBuilder()
        val marksJson = StringBuilder("[")
        // Each mark collects the non-mark events from 1500 ms before it to 100 ms after it, keyed
        // by name in first-seen order; unknown codes are named "e" plus the code. Example: a mark
        // at 10000 ms takes events from 8500 to 10100 ms.
        for ((k, tm) in marks.withIndex()) {
            val pm = LinkedHashMap<String, Int>()
            for (j in 0 until c.nEvents) {
                val te = c.events[j * 4]
                val id = c.events[j * 4 + 1].toInt()
                if (id != 18 && te in tm - GLITCH_WINDOW_MS..tm + 100f) {
                    val name = EVENTS[id] ?: "e$id"
                    pm[name] = (pm[name] ?: 0) + 1
                }
            }
            // From the second mark on, a leading comma keeps the hand-written JSON array valid.
            if (k > 0) marksJson.append(',')
            marksJson.append("{\"t_ms\":").append(num(tm)).append(",\"events_before\":")
                .append(JSONObject(pm).toString()).append('}')
            // Repeated names are written as name×count, and an empty map gets a note that the
            // click came from outside the app or the network.
            val what = if (pm.isEmpty())
                "nenhum evento registrado (estalo provavelmente fora do app/rede)"
            else pm.entries.joinToString { (name, q) -> if (q > 1) "$name×$q" else name }
            marksTxt.append(String.format("\n  • %.1f s: %s", tm / 1000f, what))
        }
        marksJson.append(']')

        // ── texto resumido ────────────────────────────────────────────────────
        val latAvg = if (latencies.isEmpty()) 0f else latencies.average().toFloat()
        // The text gives the headline figures first, then the verdict bullets, the marks and the
        // recommendation block, each line ending with a newline.
        val summaryText = buildString {
            append(String.format("%.0f s gravados%s · %s\n",
                durSec, if (c.interrupted) " (interrompido)" else "", c.profile.describe()))
            append(String.format("Latência estimada: média %.1f · p50 %.1f · p95 %.1f · máx %.1f ms\n",
                latAvg, latPct(0.5f), latPct(0.95f), latPct(1.0f)))
            append(String.format("  PC %.1f + rede %.1f + buffer %.1f + saída %.1f ms\n",
                avgOf(totSrv), avgOf(totNet), avgOf(totBuf), avgOf(totOut)))
            append(String.format("Rede: jitter p50 %.1f / p99 %.1f / p99,9 %.1f ms · perda %.2f %%\n",
                netP50, netP99, netP999, lossPct))
            append(String.format("Falhas: re-buffers %d · xruns %d · ocultados %d · recuperados %d · atrasados %d\n",
                underruns, xruns, plc, recovered, late))
            if (camActN > 0)
                append(String.format("Webcam: %.0f s em uso · %.0f fps · %.0f kbps · perdidos %d · quadros-chave pedidos %d\n",
                    camActS, camFps / camActN, camKbps / camActN, camWinLost, camKeyReq))
            append("\nDiagnóstico:\n")
            for (l in verdictLines) append("• ").append(l).append('\n')
            if (marks.isNotEmpty())
                append("\nMarcações (" + marks.size + "):").append(marksTxt).append('\n')
            if (rec != null) {
                // %+.1f prints the estimated latency change with its sign, for example +2.5 or
                // -1.0.
                append(String.format("\nRecomendação para PERSONALIZADO (≈ %+.1f ms):\n", rec.estDeltaMs))
                for (r in rec.reasons) append("• ").append(r).append('\n')
            } else append("\nA configuração atual já é a recomendada para esta rede/hardware.\n")
        }

        // ── JSON completo (montado à mão para as séries não passarem por uma árvore JSON) ──
        val p = c.profile
        // Preallocates 64 KiB because the series make up most of the size; the builder grows past
        // that when needed.
        val sb = StringBuilder(64 * 1024)
        // Braces and commas are written by hand, so every append below must keep opened and closed
        // objects paired, and keys come out in a fixed order.
        sb.append("{\"format\":\"liame-diag\",\"version\":1,\"started_at_epoch_ms\":")
        sb.append(c.startedAtMs)
        sb.append(",\"meta\":").append(JSONObject(c.meta).toString())
        sb.append(",\"profile\":").append(JSONObject(mapOf(
            "id" to p.id, "codec" to p.codec,
            "frame_code" to p.frameCode, "bitrate" to p.bitrate,
            "complexity" to p.complexity, "redundancy" to p.redundancy,
            "low_delay" to p.lowDelay,
            "min_safety_ms" to p.minSafetyMs.toDouble(), "max_safety_ms" to p.maxSafetyMs.toDouble(),
            "max_ppm" to p.maxPpm.toDouble(),
        )).toString())
        // The recording and summary blocks share one append chain, and the summary object closes
        // just before "cause".
        sb.append(",\"recording\":{\"requested_s\":").append(c.requestedSec)
            .append(",\"duration_s\":").append(num(durSec))
            .append(",\"samples\":").append(n)
            .append(",\"events\":").append(c.nEvents)
            .append(",\"events_dropped\":").append(c.droppedEvents)
            .append(",\"interrupted\":").append(c.interrupted)
            .append("},\"summary\":{\"latency_ms\":{\"avg\":").append(num(latAvg))
            .append(",\"p50\":").append(num(latPct(0.5f)))
            .append(",\"p95\":").append(num(latPct(0.95f)))
            .append(",\"max\":").append(num(latPct(1.0f)))
            .append(",\"pc\":").append(num(avgOf(totSrv)))
            .append(",\"net\":").append(num(avgOf(totNet)))
            .append(",\"buffer\":").append(num(avgOf(totBuf)))
            .append(",\"output\":").append(num(avgOf(totOut)))
            .append(",\"steady\":").append(num(analysis.steadyLatencyMs))
            .append("},\"disturbed_s\":").append(num(analysis.disturbedMs / 1000f))
            .append(",\"net_jitter_ms\":{\"p50\":").append(num(netP50))
            .append(",\"p99\":").append(num(netP99))
            .append(",\"p999\":").append(num(netP999))
            .append(",\"max\":").append(num(netJitMax))
            .append("},\"playout_slack_ms\":{\"p0_1\":").append(num(slackP01))
            .append(",\"p1\":").append(num(slackP1))
            .append("},\"callback_interval_ms\":{\"p50\":").append(num(cbP50))
            .append(",\"p99\":").append(num(cbP99))
            .append(",\"max\":").append(num(cbIntMax))
            .append("},\"counts\":{\"underruns\":").append(underruns)
            .append(",\"xruns\":").append(xruns)
            .append(",\"plc\":").append(plc)
            .append(",\"recovered\":").append(recovered)
            .append(",\"late\":").append(late)
            .append(",\"packets\":").append(packetsInSession)
            .append(",\"expected_packets\":").append(expected)
            .append("},\"loss_pct\":").append(num(lossPct))
            .append(",\"net_gap_max_ms\":").append(num(netGapMax))
            .append(",\"pc_capture_gap_max_ms\":").append(num(pcGapMax))
            .append(",\"webcam\":{\"seconds_active\":").append(num(camActS))
            .append(",\"avg_fps\":").append(num(if (camActN > 0) camFps / camActN else 0f))
            .append(",\"avg_kbps\":").append(num(if (camActN > 0) camKbps / camActN else 0f))
            .append(",\"frames_lost\":").append(camWinLost)
            .append(",\"keyframe_requests\":").append(camKeyReq)
            .append(",\"thermal_max\":").append(num(camThermal))
            .append("},\"mic\":{\"seconds_active\":").append(num(micActN / 10f))
            .append(",\"avg_buffer_ms\":").append(num(if (micActN > 0) micBufAcc / micActN else 0f))
            .append(",\"frames_lost\":").append(micWinLost)
            .append(",\"peak\":").append(num(micLevMax))
            .append("},\"render_max_us\":").append(num(renderMax))
            .append(",\"pc_period_avg_ms\":").append(num(hbAvg))
            .append(",\"safety_avg_ms\":").append(num(safetyAvg))
            .append("},\"cause\":")
        // causa dominante
        sb.append(JSONObject.quote(top?.slug ?: (if (frequentDelays) "atrasos" else "estavel")))
        // All incidents go to the JSON, isolated ones included, with their isolated flag; the
        // verdict text uses only the audible ones.
        sb.append(",\"incidents\":[")
            .append(analysis.incidents.joinToString(",") { inc ->
                JSONObject(mapOf(
                    "start_s" to (inc.startMs / 1000f).toDouble(),
                    "end_s" to (inc.endMs / 1000f).toDouble(),
                    "cause" to inc.cause,
                    "slug" to inc.slug,
                    "impact" to inc.impact,
                    "isolated" to inc.isolated,
                    "recovery_s" to (inc.recoveryMs / 1000f).toDouble(),
                    "underruns" to inc.underruns, "expands" to inc.expands, "losses" to inc.losses,
                    "late" to inc.late, "xruns" to inc.xruns, "disconnects" to inc.disconnects,
                    "net_gaps" to inc.netGaps, "net_gap_max_ms" to inc.netGapMaxMs.toDouble(),
                    "callback_gaps" to inc.cbGaps, "pc_stalls" to inc.pcStalls,
                    "rssi_dbm" to inc.rssi.toDouble(), "on_screen_pct" to inc.onScreenPct,
                    "on_cable" to ctxBit(inc, 4),
                    "power_saver" to ctxBit(inc, 8),
                )).toString()
            })
            .append("],\"verdict\":[")
        // Each verdict line goes through JSONObject.quote, so quotes, backslashes and control
        // characters are escaped.
        sb.append(verdictLines.joinToString(",") { JSONObject.quote(it) }).append("],\"marks\":")
        sb.append(marksJson)
        // The recommendation object is written only when recommend returned one, so readers must
        // treat it as optional.
        if (rec != null) {
            val rp = rec.profile
            sb.append(",\"recommendation\":{\"codec\":").append(rp.codec)
                .append(",\"frame_code\":").append(rp.frameCode)
                .append(",\"bitrate\":").append(rp.bitrate)
                .append(",\"redundancy\":").append(rp.redundancy)
                .append(",\"low_delay\":").append(rp.lowDelay)
                .append(",\"auto_codec\":").append(rp.autoCodec)
                .append(",\"min_safety_ms\":").append(num(rp.minSafetyMs))
                .append(",\"output_bursts\":").append(rp.outputBursts)
                .append(",\"est_delta_ms\":").append(num(rec.estDeltaMs))
                .append(",\"reasons\":[")
                .append(rec.reasons.joinToString(",") { JSONObject.quote(it) })
                .append("]}")
        }
        // JSON object keys must be strings, so the event codes are converted before the map is
        // built.
        sb.append(",\"event_names\":").append(JSONObject(EVENTS.mapKeys { it.key.toString() }).toString())
        sb.append(",\"series\":{")
        // Series come out in COLUMNS order, one array per column, each holding n values.
        for ((ci, name) in COLUMNS.withIndex()) {
            if (ci > 0) sb.append(',')
            sb.append('"').append(name).append("\":[")
            for (i in 0 until n) {
                if (i > 0) sb.append(',')
                // Series are written column by column, reading each row's cell at c.cols * i + ci.
                // Columns an older capture lacks (ci >= c.cols) are written as 0.
                sb.append(num(if (ci < c.cols) c.samples[c.cols * i + ci] else 0f))
            }
            sb.append(']')
        }
        sb.append("},\"events\":[")
        // Each event is written as an array of time, code, third value and fourth value, with the
        // code as an integer and the other three formatted by num.
        for (i in 0 until c.nEvents) {
            if (i > 0) sb.append(',')
            sb.append('[').append(num(c.events[i * 4])).append(',')
                .append(c.events[i * 4 + 1].toInt()).append(',')
                .append(num(c.events[i * 4 + 2])).append(',')
                .append(num(c.events[i * 4 + 3])).append(']')
        }
        sb.append("],\"histograms\":{")
        for (hi in HIST.indices) {
            if (hi > 0) sb.append(',')
            // last_bin_is_overflow is written as true for every histogram.
            sb.append('"').append(HIST[hi].first).append("\":{\"step_ms\":").append(num(HIST[hi].second))
                .append(",\"last_bin_is_overflow\":true,\"counts\":[")
            // corta a cauda de zeros mas guarda pelo menos 1 bin
            var last = c.bins - 1
            // Trailing empty bins are trimmed while bin 0 is always kept, so readers must treat
            // missing bins as zero.
            while (last > 0 && c.hist[c.bins * hi + last] == 0) last--
            for (b in 0..last) {
                if (b > 0) sb.append(',')
                sb.append(c.hist[c.bins * hi + b])
            }
            sb.append("]}")
        }
        sb.append("},\"stats_at_end\":[")
        // statsAtEnd elements are written with toString and left unquoted.
        sb.append(c.statsAtEnd.joinToString(",") { it.toString() }).append("]}")

        // estável: sem re-buffers nem xruns e poucas ocultações por minuto
        // (as logo após um reset do stream não contam)
        var lastReset = -1e9f
        var resetExpands = 0
        // An expand (code 2) within 1000 ms after the most recent stream_reset (code 6) earlier in
        // the event list is excused from the stability count.
        for (e in 0 until c.nEvents) {
            val t = c.events[e * 4]
            val id = c.events[e * 4 + 1].toInt()
            if (id == 6) lastReset = t
            else if (id == 2 && t - lastReset < 1000f) resetExpands++
        }
        // Example: 9 concealments with 3 excused over 60 s give 6 per minute, which is not stable;
        // the difference is floored at 0.
        val plcPerMin = if (durSec > 0f) max(0, plc - resetExpands) / (durSec / 60f) else 0f
        val stable = underruns == 0 && xruns == 0 && plcPerMin < 6f

        // A stable result reports an empty slug and cause; otherwise it reports the main
        // incident's, or the frequent-delay fallback when no incident is audible.
        val causeSlug = if (stable) "" else top?.slug ?: "atrasos"
        val cause = if (stable) "" else top?.cause
            ?: "pacotes chegaram atrasados várias vezes (micro-ocultações frequentes)"
        // True when any audible incident ends within the last 3 s of the recording.
        val endsInIncident = actionable.any { it.endMs >= durSec * 1000f - 3000f }

        // The steady latency, slug, cause and end flag fill the optional fields of Result.
        return Result(summaryText, sb.toString(), rec, latAvg, stable,
            analysis.steadyLatencyMs, causeSlug, cause, endsInIncident)
    }

    /** segundos com 1 casa, a partir de ms */
    private fun sec(ms: Float) = "%.1f".format(ms / 1000f)

    /** impacto medido que acompanha a causa: "12 re-buffer(s), 4 ocultação(ões), pausa máx. 70 ms" */
    private fun impactText(inc: DiagIncidents.Incident) = listOfNotNull(
        inc.underruns.takeIf { it > 0 }?.let { "$it re-buffer(s)" },
        inc.expands.takeIf { it > 0 }?.let { "$it ocultação(ões)" },
        inc.xruns.takeIf { it > 0 }?.let { "$it xrun(s)" },
        inc.netGapMaxMs.takeIf { it > 0f }?.let { "pausa máx. %.0f ms".format(it) },
    ).joinToString(", ")

    // ── recomendação de perfil ────────────────────────────────────────────────

    class Recommendation(val profile: Profile, val reasons: List<String>, val estDeltaMs: Float)

    /**
     * Bundles both outputs with the headline figures; steadyLatencyMs defaults to the average
     * latency when it is not given.
     */
    class Result(
        val summaryText: String,
        val json: String,
        val recommendation: Recommendation?,
        val avgLatencyMs: Float,
        val stable: Boolean,
        val steadyLatencyMs: Float = avgLatencyMs,
        val causeSlug: String = "",
        val cause: String = "",
        val endsInIncident: Boolean = false,
    )

    /**
     * Sugere um perfil PERSONALIZADO a partir do que a captura mediu; null se a gravação
     * for curta demais ou nada mudar.
     */
    private fun recommend(
        c: DiagCapture, durS: Float, lossPct: Float, recovered: Int,
        // contagem de eventos por código
        counts: IntArray, under: Int, xr: Int,
        // em ms
        slackP1: Float, cbP99: Float,
        isolatedExpands: Int,
    ): Recommendation? {
        // Recordings shorter than 20 s get no recommendation at all.
        if (durS < 20) return null // janela curta demais não embasa ajuste
        val cur = c.profile
        // The recommendation starts as a copy of the current profile renamed to the custom one, so
        // settings no rule touches carry over.
        var rec = cur.copy(id = "custom", name = "PERSONALIZADO")
        val reasons = ArrayList<String>()
        var delta = 0f
        // Isolated expands per minute; for example, 4 in 120 s give 2 per minute.
        val expPerMin = isolatedExpands / (durS / 60f)

        // Switches to codec 1 (PCM, per the reason text) only from codec 0 in low-delay mode with
        // loss under 0.05 %, no recovered frames and no loss events (code 3); the estimate drops
        // by the profile's lookahead.
        if (cur.codec == 0 && cur.lowDelay && lossPct < 0.05f && recovered == 0 && counts[3] == 0) {
            // rede sem perdas: PCM, com troca automática de volta para Opus se começar a perder
            rec = rec.copy(codec = 1, frameCode = 2, redundancy = false, lowDelay = false, autoCodec = true)
            delta -= cur.lookaheadMs
            reasons.add("0 perdas em %.0f s: PCM sem compressão tira %.1f ms de codec e alivia a CPU. Se a rede começar a perder pacotes, volta sozinho para Opus + redundância.".format(durS, cur.lookaheadMs))
        } else if (cur.codec == 1 && lossPct >= 0.5f) {
            // PCM perdendo pacotes: Opus com redundância
            rec = rec.copy(codec = 0, frameCode = 2, bitrate = 256_000, complexity = 10,
                redundancy = true, lowDelay = true)
            reasons.add("Perda de %.2f %%: Opus + redundância recupera os pacotes que o PCM não consegue.".format(lossPct))
            // The opposite switch, from PCM with at least 0.5 % loss, adds a fixed 2.5 ms to the
            // estimate.
            delta += 2.5f
        }

        // PCM tolerates fewer isolated expands before the margin is raised: 0.5 per minute against
        // 1.5.
        val sporadicRate = if (rec.codec == 1) 0.5f else 1.5f
        if (isolatedExpands >= 2 && expPerMin > sporadicRate) {
            // ocultações recorrentes: sobe a margem mínima em 1 ms (até 20 ms)
            val newMin = min(rec.minSafetyMs + 1.0f, 20f)
            // Raises the minimum margin by 1 ms, up to 20 ms, and the estimate grows by the step
            // actually taken: from 2.0 ms it adds 1.0, from 19.5 ms only 0.5.
            delta += newMin - rec.minSafetyMs
            reasons.add("%.1f micro-ocultações/min: margem mínima %.1f → %.1f ms para não haver cortes.".format(
                expPerMin, rec.minSafetyMs, newMin))
            rec = rec.copy(minSafetyMs = newMin)
        } else if (counts[2] == 0 && under == 0 && slackP1 > 3f && rec.minSafetyMs > 1.5f) {
            // folga sobrando: desce a margem mínima em 0,5 ms (até 1,5 ms)
            val newMin = max(rec.minSafetyMs - 0.5f, 1.5f)
            // Lowers the margin by 0.5 ms, never below 1.5 ms, only with no expand events (code
            // 2), no underruns and a 1 % slack above 3 ms; the estimate shrinks by the step
            // actually taken.
            delta += newMin - rec.minSafetyMs
            reasons.add("Nenhum atraso e folga de %.1f ms: margem mínima %.1f → %.1f ms.".format(
                slackP1, rec.minSafetyMs, newMin))
            rec = rec.copy(minSafetyMs = newMin)
        }

        // bursts do buffer de saída do Android (frames a 48 kHz)
        val outBurstFrames = c.meta["out_burst_frames"]?.toFloatOrNull() ?: 0f
        // Burst length in ms at 48 frames per ms; missing metadata gives 0, which turns off the
        // one-burst branch.
        val outBurstMs = outBurstFrames / 48f
        // Any xrun asks for two bursts and adds one burst to the estimate, for example 4 ms with
        // 192-frame bursts.
        if (xr > 0 && rec.outputBursts < 2) {
            rec = rec.copy(outputBursts = 2)
            delta += outBurstMs
            reasons.add("$xr xruns na saída: buffer do Android com 2 bursts.")
        } else if (xr == 0 && outBurstMs > 0f && cbP99 <= 1.4f * outBurstMs && rec.outputBursts > 1) {
            // Moving to one burst needs no xruns and a callback p99 within 1.4 bursts (5.6 ms for
            // 4 ms bursts); the estimate drops by every burst removed.
            delta -= (rec.outputBursts - 1) * outBurstMs
            reasons.add("Saída estável (callbacks p99 %.2f ms, 0 xruns): buffer do Android com 1 burst.".format(cbP99))
            rec = rec.copy(outputBursts = 1)
        }

        // Returns a recommendation only if some rule fired and the resulting settings differ from
        // the current profile.
        if (reasons.isNotEmpty() && !rec.sameSettings(cur)) return Recommendation(rec, reasons, delta)
        return null
    }

    /**
     * Maps the three built-in profile ids to their file tags; any other id, including the custom
     * one, gives PERSONALIZADO.
     */
    fun fileTag(p: Profile): String = when (p.id) {
        Profiles.GAME.id -> "JOGO"
        Profiles.MUSIC.id -> "MUSICA"
        Profiles.LOSSLESS.id -> "LOSSLESS"
        else -> "PERSONALIZADO"
    }

    /** número para o JSON com até 3 casas; NaN/infinito viram 0 */
    fun num(f: Float): String {
        // NaN and infinities are not valid JSON numbers, so they are written as 0.
        if (f.isNaN() || f.isInfinite()) return "0"
        // Rounds to three decimals in double precision; for example, 1.23456 becomes 1.235.
        val d = Math.round(f * 1000.0) / 1000.0
        // Whole values print without a decimal part, so 2.0 is written as "2"; the 1e15 bound
        // keeps the Long conversion within its exact range.
        return if (d == Math.rint(d) && abs(d) < 1e15) d.toLong().toString() else d.toString()
    }
}
