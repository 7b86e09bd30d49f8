/*
 * Writes the profile's preferences to a JSON document and reads them back. Each value is stored
 * with a short type tag beside it, so import can restore it with the matching typed put. export
 * tags the document with a format marker and version. import rejects a document whose marker
 * differs, skips the excluded keys again and applies all restored values through one editor.
 */
package com.example.audiobtbridge

import android.content.Context
import android.net.Uri

import org.json.JSONArray
import org.json.JSONObject

/**
 * Exporta/importa os ajustes do app (SharedPreferences do perfil) num arquivo JSON.
 *
 * Ficam de fora os pareamentos, os ids do aparelho e de mídia e os contadores
 * transitórios de notificação e diagnóstico.
 */
object SettingsBackup {
    private const val FORMAT = "liame-settings"

    /** Chaves que não atravessam aparelhos. */
    private val SKIP = setOf("pairings", "device_id", "bk_img_id", "bk_vid_id",
        "bk_count", "bk_last",
        "notif_seen", "autodiag_n", "autodiag_last", "autodiag_reason", "autodiag_at", "autodiag_uri")

    fun export(ctx: Context, uri: Uri): String {
        val all = Profiles.prefs(ctx).all
        val prefs = JSONObject()
        for ((k, v) in all) {
            if (k in SKIP || v == null) continue
            val enc = JSONObject()
            // For example, a Boolean true under key k becomes "k": {"t":"b","v":true}. A Float is
            // widened to Double for JSON, and values of any other type are dropped by the
            // continue.
            when (v) {
                is Boolean -> enc.put("t", "b").put("v", v)
                is Int -> enc.put("t", "i").put("v", v)
                is Long -> enc.put("t", "l").put("v", v)
                is Float -> enc.put("t", "f").put("v", v.toDouble())
                is String -> enc.put("t", "s").put("v", v)
                is Set<*> -> enc.put("t", "ss").put("v", JSONArray(v.map { it.toString() }))
                else -> continue
            }
            prefs.put(k, enc)
        }
        val doc = JSONObject()
            .put("format", FORMAT)
            .put("version", 1)
            .put("app", AppVersion.name(ctx))
            .put("prefs", prefs)
        // Mode "wt" truncates the target, so a shorter export leaves no old bytes at the end. A
        // null stream makes error throw, and no count is returned.
        ctx.contentResolver.openOutputStream(uri, "wt")?.use {
            it.write(doc.toString(2).toByteArray())
        } ?: error(tr("não foi possível gravar"))
        return trf("{} ajustes exportados", prefs.length())
    }

    fun import(ctx: Context, uri: Uri): String {
        val text = ctx.contentResolver.openInputStream(uri)?.use { it.readCapped(2 * 1024 * 1024) }
            ?.toString(Charsets.UTF_8) ?: error(tr("arquivo ilegível"))
        val doc = JSONObject(text)
        require(doc.optString("format") == FORMAT) { tr("não é um arquivo de ajustes do Liame") }
        val prefs = doc.getJSONObject("prefs")
        // Um put tipado por chave, com o tipo GUARDADO no enc — sem palpite pelo nome da chave.
        val ed = Profiles.prefs(ctx).edit()
        var n = 0
        // Entries that are not objects, or whose tag is unknown, are skipped and not counted. A
        // missing or mistyped "v" makes the org.json getter throw before apply is reached, so
        // nothing from this file is written.
        for (name in prefs.keys()) {
            if (name in SKIP) continue
            val enc = prefs.optJSONObject(name) ?: continue
            when (enc.optString("t")) {
                "b" -> ed.putBoolean(name, enc.getBoolean("v"))
                "i" -> ed.putInt(name, enc.getInt("v"))
                "l" -> ed.putLong(name, enc.getLong("v"))
                "f" -> ed.putFloat(name, enc.getDouble("v").toFloat())
                "s" -> ed.putString(name, enc.getString("v"))
                "ss" -> {
                    val a = enc.getJSONArray("v")
                    ed.putStringSet(name, List(a.length()) { a.getString(it) }.toSet())
                }
                else -> continue
            }
            n++
        }
        // All puts are committed together, and n counts only the entries that were actually put.
        ed.apply()
        return trf("{} ajustes importados", n)
    }
}
