package com.example.audiobtbridge

import android.content.Context
import android.content.SharedPreferences
import org.json.JSONObject

/**
 * Perfil de áudio: os mesmos campos que NativeBridge.start/setConfig recebem.
 * [codec] 0 = Opus, 1 = PCM; [frameCode] em passos de 2,5 ms; [label] é o msgid do tr().
 */
data class Profile(
    val id: String,
    val name: String,
    val label: String,
    val codec: Int,
    val frameCode: Int,
    val bitrate: Int,
    val complexity: Int,
    val redundancy: Boolean,
    val lowDelay: Boolean,
    val autoCodec: Boolean,
    val minSafetyMs: Float,
    val maxSafetyMs: Float,
    val maxPpm: Float,
    val outputBursts: Int,
) {
    val frameMs: Float get() = frameCode * 2.5f

    /** Atraso do codec: o PCM não tem; o Opus tem 2,5 ms no modo de baixo atraso e 6,5 ms fora dele. */
    val lookaheadMs: Float get() = if (codec == 1) 0f else if (lowDelay) 2.5f else 6.5f

    /** Bits de flags para o nativo: 1 redundância, 2 baixo atraso, 4 troca automática de codec. */
    val flags: Int get() = (if (redundancy) 1 else 0) or (if (lowDelay) 2 else 0) or (if (autoCodec) 4 else 0)

    fun describe(): String = trf("{} · {} ms · margem {}–{} ms · {} burst(s)",
        if (codec == 1) "PCM" else "Opus ${bitrate / 1000} kbps", "%.1f".format(frameMs),
        "%.1f".format(minSafetyMs), "%.0f".format(maxSafetyMs), outputBursts) +
        (if (redundancy) tr(" · redundância") else "") + (if (autoCodec) tr(" · codec automático") else "")

    /** Mesmos ajustes, ignorando id e nome. */
    fun sameSettings(o: Profile) = copy(id = o.id, name = o.name, label = o.label) == o
}

/** Os perfis prontos, o perfil escolhido e as preferências do app. */
object Profiles {
    /** Jogo: menor atraso, Opus em quadros curtos com redundância. */
    val GAME = Profile("game", "JOGO", n_("Jogo"), 0, 2, 128_000, 5, true, true, false, 3f, 20f, 300f, 1)
    /** Música: quadros maiores e margem folgada, qualidade máxima do Opus. */
    val MUSIC = Profile("music", "MÚSICA", n_("Música"), 0, 8, 256_000, 10, true, false, false, 8f, 40f, 500f, 2)
    /** Sem perdas: PCM, volta ao Opus sozinho se a rede perder pacotes. */
    val LOSSLESS = Profile("lossless", "LOSSLESS", n_("Sem perdas"), 1, 2, 256_000, 10, false, false, true, 5f, 30f, 300f, 2)

    private const val KEY = "profile"
    private const val CUSTOM = "custom_profile"

    fun prefs(ctx: Context): SharedPreferences =
        ctx.applicationContext.getSharedPreferences("liame", Context.MODE_PRIVATE)

    fun currentId(ctx: Context): String = prefs(ctx).getString(KEY, GAME.id) ?: GAME.id

    fun setCurrent(ctx: Context, id: String) { prefs(ctx).edit().putString(KEY, id).apply() }

    fun current(ctx: Context): Profile = when (currentId(ctx)) {
        MUSIC.id -> MUSIC
        LOSSLESS.id -> LOSSLESS
        "custom" -> custom(ctx)
        else -> GAME
    }

    /** O perfil PERSONALIZADO salvo (parte do JOGO enquanto não há um). */
    fun custom(ctx: Context): Profile {
        val base = GAME.copy(id = "custom", name = "PERSONALIZADO", label = n_("Personalizado"))
        val s = prefs(ctx).getString(CUSTOM, null) ?: return base
        return try {
            val j = JSONObject(s)
            base.copy(codec = j.getInt("codec"), frameCode = j.getInt("frameCode"), bitrate = j.getInt("bitrate"),
                complexity = j.getInt("complexity"), redundancy = j.getBoolean("redundancy"),
                lowDelay = j.getBoolean("lowDelay"), autoCodec = j.getBoolean("autoCodec"),
                minSafetyMs = j.getDouble("minSafetyMs").toFloat(), maxSafetyMs = j.getDouble("maxSafetyMs").toFloat(),
                maxPpm = j.getDouble("maxPpm").toFloat(), outputBursts = j.getInt("outputBursts"))
        } catch (e: Exception) { base }
    }

    /** Guarda o PERSONALIZADO e passa a usá-lo. */
    fun saveCustom(ctx: Context, p: Profile) {
        val j = JSONObject().put("codec", p.codec).put("frameCode", p.frameCode).put("bitrate", p.bitrate)
            .put("complexity", p.complexity).put("redundancy", p.redundancy).put("lowDelay", p.lowDelay)
            .put("autoCodec", p.autoCodec).put("minSafetyMs", p.minSafetyMs.toDouble())
            .put("maxSafetyMs", p.maxSafetyMs.toDouble()).put("maxPpm", p.maxPpm.toDouble())
            .put("outputBursts", p.outputBursts)
        prefs(ctx).edit().putString(CUSTOM, j.toString()).putString(KEY, "custom").apply()
    }

    /** Endereço do PC digitado pelo usuário (vazio/null = descobrir sozinho). */
    fun manualIp(ctx: Context): String? = prefs(ctx).getString("manual_ip", null)
}
