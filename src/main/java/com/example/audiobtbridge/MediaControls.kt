package com.example.audiobtbridge

import android.content.Context
import kotlin.math.max
import kotlin.math.min
import kotlin.math.pow

/**
 * Lógica pura da barra de mídia do app.
 */
object MediaControls {
    /** Controles distintos por tipo, derivados das capacidades `caps`. */
    enum class Layout { MUSIC, VIDEO, BASIC }

    /**
     * Order matters: a caps value with a 0x60 bit and the 0x10 bit resolves to MUSIC, so caps 0x50
     * gives MUSIC and only 0x10 alone gives VIDEO.
     */
    fun layout(caps: Int): Layout = when {
        caps and (PcMedia.CAP_SHUFFLE or PcMedia.CAP_REPEAT) != 0 -> Layout.MUSIC  // ⏮ · ⏯ · ⏭ (prev+next)
        caps and PcMedia.CAP_SEEK != 0 -> Layout.VIDEO  // ⏯ + avanço/retrocesso em segundos
        else               -> Layout.BASIC  // só ⏯
    }

    /** Posição alvo do avanço: nunca negativa e, com duração conhecida, presa a ela. */
    fun seekTarget(posMs: Long, deltaMs: Long, durMs: Long): Long {
        // The value is clamped to zero first, so 3000 + (−5000) gives 0. A durMs of 0 or less
        // counts as unknown and sets no upper bound, while 9000 + 5000 with a durMs of 10000 gives
        // 10000.
        val t = (posMs + deltaMs).coerceAtLeast(0L)
        return if (durMs > 0) t.coerceAtMost(durMs) else t
    }

    /** Segundos do avanço/retrocesso: 10 se escolhido; qualquer outro valor (e o padrão) → 5 s. */
    const val SKIP_KEY = "media_skip_s"
    /**
     * Any stored value other than exactly 10, such as 7 or 0, falls back to 5.
     */
    fun skipSeconds(ctx: Context): Int =
        if (Profiles.prefs(ctx).getInt(SKIP_KEY, 5) == 10) 10 else 5

    /** Tintura dos controles. `COLOR_MIX` (padrão): anel, ativo e fim do
     *  progresso na cor do app, início do progresso em liame. `COLOR_APP`:
     *  tudo na cor do app. `COLOR_LIAME`: tudo em liame, sem tinta. */
    const val COLOR_KEY = "media_color"
    const val COLOR_MIX = 0
    const val COLOR_APP = 1
    const val COLOR_LIAME = 2
    fun colorMode(ctx: Context): Int =
        Profiles.prefs(ctx).getInt(COLOR_KEY, COLOR_MIX).let {
            // Out-of-range stored values such as 3 or −1 fall back to MIX, so callers only ever
            // see 0..2.
            if (it in 0..2) it else COLOR_MIX
        }

    /** Cor ICÔNICA de um app (logo da marca) — heurística pelo nome do app
     *  ("Spotify", "Apple Music", "VLC"…). Null pra player desconhecido.
     *  Retorna ARGB 0xAARRGGBB. */
    fun brand(app: String): Int? {
        val s = app.lowercase()
        return when {
            "spotify" in s -> 0xFF1ED760.toInt()                  // verde Spotify
            "youtube" in s -> 0xFFFF0033.toInt()                  // vermelho YouTube
            "deezer" in s -> 0xFFA238FF.toInt()                   // roxo Deezer
            "apple music" in s || "applemusic" in s || "itunes" in s ->
                0xFFFA243C.toInt()                                // vermelho Apple Music
            "vlc" in s -> 0xFFFF8800.toInt()                      // laranja VLC
            else -> null                                          // desconhecido
        }
    }

    /** Paleta dos controles pra uma faixa. A cor do app passa por `readable`;
     *  sem cor legível ou com `COLOR_LIAME`, tudo fica em liame, sem tinta.
     *  `tint` = cor do app com alfa 0x1A. */
    data class Colors(val ring: Int, val active: Int, val progressFrom: Int, val progressTo: Int, val tint: Int)

    fun colors(mode: Int, appColor: Int?, liame: Int): Colors {
        /**
         * readable returns null for low-saturation colors, so a grey app color behaves the same as
         * no color.
         */
        val b = appColor?.let { readable(it) }
        return when {
            mode == COLOR_LIAME || b == null ->
                Colors(liame, liame, liame, liame, 0)   // liame; sem tinta
            // The tint keeps the RGB of b and replaces its alpha with 0x1A, so 0xFF3366CC becomes
            // 0x1A3366CC.
            mode == COLOR_APP -> Colors(b, b, b, b, (b and 0x00FFFFFF) or 0x1A000000)
            else -> Colors(b, b, liame, b, (b and 0x00FFFFFF) or 0x1A000000)
        }
    }

    /** Extrai a cor PREDOMINANTE de uma capa por um HISTOGRAMA DE MATIZ ponderado
     *  por saturação — assim uma capa em GRADIENTE (ex.: vermelho→dourado)
     *  devolve a faixa de cor que ocupa mais área, e não a média de todas.
     *  Capas dominadas por preto/cinza → null. `px` = ARGB. */
    fun fromArt(px: IntArray): Int? {
        val nb = 36                     // bins de 10° no círculo cromático
        val count = FloatArray(nb); val sr = FloatArray(nb)
        val sg = FloatArray(nb); val sb = FloatArray(nb)
        var colored = 0
        for (p in px) {
            // Skipped pixels still count in px.size, so mostly transparent art can fall under the
            // 5% threshold below.
            if ((p ushr 24) < 128) continue              // transparente
            val r = (p shr 16) and 255; val g = (p shr 8) and 255; val b = p and 255
            val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
            // This avoids a division by zero when computing sat for pure black.
            if (mx == 0) continue
            val sat = (mx - mn).toFloat() / mx
            val v = mx / 255f
            if (sat < 0.30f || v < 0.25f) continue       // descarta cinza/escuro
            colored++
            val h = hue(r, g, b); val bin = ((h / 360f) * nb).toInt().coerceIn(0, nb - 1)
            val w = sat * v                              // peso = vividez
            count[bin] += w; sr[bin] += r * w; sg[bin] += g * w; sb[bin] += b * w
        }
        // With 1000 pixels, at least 50 must be colored. An empty array returns null here.
        if (px.isEmpty() || colored < px.size * 0.05f) return null   // quase nada colorido
        // matiz mais frequente, janela de ±1 bin pra agrupar o gradiente
        var best = 0; var bestScore = -1f
        for (i in 0 until nb) {
            // The window wraps around the circle, so bin 0 sums bins 35, 0 and 1. The strict >
            // means a tie keeps the lowest index.
            val s = count[(i - 1 + nb) % nb] + count[i] + count[(i + 1) % nb]
            if (s > bestScore) { bestScore = s; best = i }
        }
        var c = 0f; var rR = 0f; var rG = 0f; var rB = 0f
        for (i in best - 1..best + 1) { val k = (i + nb) % nb; c += count[k]; rR += sr[k]; rG += sg[k]; rB += sb[k] }
        if (c <= 0f) return null
        // The result is the vividness-weighted mean of the three winning bins, a blend spanning
        // about 30° of hue.
        return rgb((rR / c).toInt(), (rG / c).toInt(), (rB / c).toInt())
    }

    /** Garante legibilidade contra o fundo escuro (#162033): eleva a
     *  LUMINÂNCIA do accent (preserva a matiz). Sem isso, cores escuras
     *  saturadas somem no fundo. null = sem cor legível. */
    fun readable(c: Int): Int? {
        val hsl = toHsl(c)
        // Saturation below 0.25 is treated as neutral and yields null, which makes colors() fall
        // back to liame.
        if (hsl[1] < 0.25f) return null                  // cinza/preto neutro
        val s = hsl[1].coerceAtLeast(0.55f)              // sempre saturado o suficiente
        // The loop below may raise lightness past this ceiling, but only while the contrast is
        // short of 3:1.
        var l = hsl[2].coerceIn(0.50f, 0.66f)            // teto evita branco estourado
        var out = fromHsl(hsl[0], s, l)
        // Each step adds 0.02 until l reaches 0.86. If that limit is hit first, the color is
        // returned even if it is still below 3:1.
        while (contrast(out, 0xFF162033.toInt()) < 3.0 && l < 0.86f) {
            l += 0.02f; out = fromHsl(hsl[0], s, l)
        }
        return out
    }

    // — cor: contraste WCAG —
    private fun lum(c: Int): Double {
        // This is the sRGB linearization used by the WCAG relative luminance formula.
        fun ch(v: Int): Double { val x = v / 255.0; return if (x <= 0.03928) x / 12.92 else ((x + 0.055) / 1.055).pow(2.4) }
        return 0.2126 * ch((c shr 16) and 255) + 0.7152 * ch((c shr 8) and 255) + 0.0722 * ch(c and 255)
    }
    /** Razão de contraste WCAG entre duas cores ARGB (≥3 = legível como grande). */
    fun contrast(c: Int, bg: Int): Double {
        val la = lum(c); val lb = lum(bg)
        // The result lies in 1..21 and does not depend on argument order. The +0.05 keeps it
        // finite for black.
        return (max(la, lb) + 0.05) / (min(la, lb) + 0.05)
    }

    // — cor: HSL (matiz 0..360, sat 0..1, luz 0..1) —
    private fun rgb(r: Int, g: Int, b: Int): Int =
        (0xFF shl 24) or (r.coerceIn(0, 255) shl 16) or (g.coerceIn(0, 255) shl 8) or b.coerceIn(0, 255)

    private fun hue(r: Int, g: Int, b: Int): Float {
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b); val d = (mx - mn).toFloat()
        if (d == 0f) return 0f
        // The red branch can go negative and is wrapped below. For r=255, g=0, b=128 it gives
        // −30.1°, which becomes 329.9°.
        var h = when (mx) { r -> ((g - b) / d) % 6f; g -> (b - r) / d + 2f; else -> (r - g) / d + 4f }
        h *= 60f; if (h < 0) h += 360f
        return h
    }

    /** RGB → [matiz°, saturação 0..1, luminância 0..1]. */
    fun toHsl(c: Int): FloatArray {
        val r = ((c shr 16) and 255) / 255f; val g = ((c shr 8) and 255) / 255f; val b = (c and 255) / 255f
        val mx = maxOf(r, g, b); val mn = minOf(r, g, b)
        val l = (mx + mn) / 2f; val d = mx - mn
        // Greys get s=0, which avoids a division by zero at l=0 or l=1.
        val s = if (d == 0f) 0f else d / (1f - kotlin.math.abs(2f * l - 1f))
        // The hue is taken from channels truncated back to 0..255, so tiny rounding differences
        // are possible.
        return floatArrayOf(hue((r * 255).toInt(), (g * 255).toInt(), (b * 255).toInt()), s.coerceIn(0f, 1f), l)
    }

    /** [matiz°, saturação, luminância] → cor ARGB opaca. */
    fun fromHsl(h: Float, s: Float, l: Float): Int {
        val cc = (1f - kotlin.math.abs(2f * l - 1f)) * s
        val x = cc * (1f - kotlin.math.abs((h / 60f) % 2f - 1f))
        val m = l - cc / 2f
        // coerceIn sends h=360 to sector 5 instead of out of range.
        val (r, g, b) = when ((h / 60f).toInt().coerceIn(0, 5)) {
            0 -> Triple(cc, x, 0f); 1 -> Triple(x, cc, 0f); 2 -> Triple(0f, cc, x)
            3 -> Triple(0f, x, cc); 4 -> Triple(x, 0f, cc); else -> Triple(cc, 0f, x)
        }
        return rgb(Math.round((r + m) * 255), Math.round((g + m) * 255), Math.round((b + m) * 255))
    }

    /** Próximo modo de repetição ao tocar: 0 → 2 → 1 → 0. */
    fun nextRepeat(r: Int): Int = when (r) {
        // Any value outside 0..2 goes to 2.
        PcMedia.REPEAT_TRACK -> PcMedia.REPEAT_NONE
        PcMedia.REPEAT_LIST -> PcMedia.REPEAT_TRACK
        else -> PcMedia.REPEAT_LIST
    }

    /** Guarda anti-snap-back do toggle otimista: até o prazo, mostra o estado
     *  pendente do toque mesmo que o servidor mande o contrário.
     *  pending<0 = nada pendente; após o prazo o servidor manda. */
    fun shown(pending: Int, until: Long, server: Int, now: Long): Int =
        if (pending >= 0 && now < until && server != pending) pending else server
}
