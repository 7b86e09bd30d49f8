package com.example.audiobtbridge

import android.content.Context
import org.json.JSONObject

/**
 * ⭐ NotifBar — botões do Deck fixados na barra de notificação: o usuário
 * escolhe até [SLOTS] botões e cada slot guarda um botão codificado em JSON.
 */
object NotifBar {
    const val SLOTS = 2

    private val DEFAULTS get() = listOf(
        DeckButton(tr("Mudo do PC"), "", DeckStore.COLORS[0], DeckStore.VOLUME, "mute"),
        DeckButton(tr("Bloquear PC"), "", DeckStore.COLORS[4], DeckStore.SYSTEM, "lock"),
    )

    /** Botões sugeridos no seletor: os padrões mais alguns atalhos comuns. */
    private val SUGGESTED get() = DEFAULTS + listOf(
        DeckButton(tr("Volume −"), "", DeckStore.COLORS[0], DeckStore.VOLUME, "down"),
        DeckButton(tr("Volume +"), "", DeckStore.COLORS[0], DeckStore.VOLUME, "up"),
        DeckButton(tr("Captura"), "", DeckStore.COLORS[2], DeckStore.HOTKEY, "win+shift+s"),
        DeckButton(tr("Área de trabalho"), "", DeckStore.COLORS[7], DeckStore.HOTKEY, "win+d"),
        DeckButton(tr("Desligar tela"), "", DeckStore.COLORS[7], DeckStore.SYSTEM, "monitor_off"),
        DeckButton(tr("Webcam"), "", DeckStore.COLORS[6], DeckStore.L_CAM, ""),
        DeckButton(tr("Print do PC"), "", DeckStore.COLORS[2], DeckStore.L_SHOT, ""),
        DeckButton(tr("Link do PC"), "", DeckStore.COLORS[1], DeckStore.L_PCLINK, ""),
    )

    /** Tipos que precisam da tela; não são permitidos na barra. */
    private val NEEDS_SCREEN = setOf(DeckStore.L_TRACKPAD, DeckStore.L_OCR, DeckStore.L_MIRROR, DeckStore.L_SEND,
        DeckStore.L_PRESENT, DeckStore.L_PHONE_AUDIO, DeckStore.L_CLIP, DeckStore.L_SCANNER)

    private fun key(slot: Int) = "notif_s$slot"

    /** Permitido na barra? */
    fun allowed(b: DeckButton) = b.type !in NEEDS_SCREEN

    /**
     * Slots are 1-based: slot 1 defaults to DEFAULTS[0]. Only a never-written slot gets its
     * default; a slot cleared by set(null), undecodable, or holding a screen-only type reads as
     * null.
     */
    fun get(ctx: Context, slot: Int): DeckButton? =
        Profiles.prefs(ctx).getString(key(slot), null)?.let(::decode)?.takeIf(::allowed)
            ?: if (Profiles.prefs(ctx).getString(key(slot), null) == null) DEFAULTS.getOrNull(slot - 1) else null

    /**
     * Clearing writes an empty string instead of removing the key, so get keeps the slot empty
     * rather than restoring the default.
     */
    fun set(ctx: Context, slot: Int, b: DeckButton?) =
        Profiles.prefs(ctx).edit().putString(key(slot), b?.let(::encode) ?: "").apply()

    /** Candidatos pro seletor, sem repetidos: sugeridos + todos os botões de
     * todas as páginas do usuário. Exclui os tipos que precisam da tela. */
    fun choices(ctx: Context): List<DeckButton> {
        // Dedup ignores labels and compares type plus trimmed, lower-cased arg. The first
        // occurrence wins, with suggestions ahead of user pages.
        val seen = HashSet<String>()
        return (SUGGESTED + DeckStore.load(ctx).flatMap { it.buttons })
            .filter(::allowed)
            .filter { b -> seen.add("${b.type}\u0000${b.arg.trim().lowercase()}") }
    }

    /** Ícone efetivo de um botão escolhido. */
    fun icon(b: DeckButton) = DeckStore.iconFor(b) ?: DeckStore.autoIcon(b.type, b.arg)

    /** Drawable "ni_<nome>" do ícone; se faltar o recurso, usa ic_menu_more. */
    fun iconRes(ctx: Context, name: String): Int =
        ctx.resources.getIdentifier("ni_$name", "drawable", ctx.packageName)
            .takeIf { it != 0 } ?: android.R.drawable.ic_menu_more

    fun encode(b: DeckButton) = JSONObject()
        .put("l", b.label).put("e", b.emoji).put("c", b.color)
        .put("t", b.type).put("a", b.arg).toString()

    fun decode(s: String): DeckButton? = try {
        // Missing l, c or t, or malformed JSON, throws and maps to null.
        if (s.isEmpty()) null else JSONObject(s).let {
            DeckButton(it.getString("l"), it.optString("e"), it.getInt("c"), it.getInt("t"), it.optString("a"))
        }
    } catch (_: Exception) { null }
}
