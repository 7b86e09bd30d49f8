package com.example.audiobtbridge

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.util.Base64

/**
 * Pareamentos com PCs: o que [LiameCrypto.pair] devolve, guardado em Profiles.prefs sob
 * "pairings" (JSON: [{"id": pcId, "key": chave, "name": nome}], bytes em base64) e o id do
 * aparelho em "device_id" (16 bytes, base64). O nativo recebe a lista por
 * NativeBridge.setPairings(deviceId, lista): entradas pcId(16) + chave(32) concatenadas.
 */
object Pairing {
    /** Porta TCP do pareamento (LIAMEPAIR1) no PC. */
    const val PORT = 12346

    class Entry(val pcId: ByteArray, val key: ByteArray, val name: String)

    private fun b64(b: ByteArray) = Base64.getEncoder().encodeToString(b)
    private fun unb64(s: String) = Base64.getDecoder().decode(s)

    /** Id deste celular para o PC; criado na primeira vez. */
    @Synchronized
    fun deviceId(ctx: Context): ByteArray {
        val p = Profiles.prefs(ctx)
        p.getString("device_id", null)?.let { return unb64(it) }
        val id = LiameCrypto.random(16)
        p.edit().putString("device_id", b64(id)).apply()
        return id
    }

    fun list(ctx: Context): List<Entry> {
        val a = JSONArray(Profiles.prefs(ctx).getString("pairings", null) ?: "[]")
        return List(a.length()) { i -> a.getJSONObject(i).let {
            Entry(unb64(it.getString("id")), unb64(it.getString("key")), it.optString("name")) } }
    }

    fun find(ctx: Context, pcId: ByteArray): Entry? = list(ctx).firstOrNull { it.pcId.contentEquals(pcId) }

    private fun save(ctx: Context, l: List<Entry>) {
        val a = JSONArray()
        l.forEach { a.put(JSONObject().put("id", b64(it.pcId)).put("key", b64(it.key)).put("name", it.name)) }
        Profiles.prefs(ctx).edit().putString("pairings", a.toString()).apply()
        sync(ctx)
    }

    /** Guarda (ou troca) o par com este PC e avisa o nativo. */
    @Synchronized
    fun add(ctx: Context, r: LiameCrypto.PairResult, name: String) =
        save(ctx, list(ctx).filterNot { it.pcId.contentEquals(r.pcId) } + Entry(r.pcId, r.key, name))

    /** Esquece o PC: tira da lista e apaga a sequência automática dele no Deck. */
    @Synchronized
    fun remove(ctx: Context, pcId: ByteArray) {
        save(ctx, list(ctx).filterNot { it.pcId.contentEquals(pcId) })
        DeckSeq.forgetPc(ctx, pcId)
    }

    /** Entrega ao nativo a lista atual: pcId(16) + chave(32) por entrada. */
    fun sync(ctx: Context) = NativeBridge.setPairings(deviceId(ctx),
        list(ctx).fold(ByteArray(0)) { acc, e -> acc + e.pcId + e.key })
}
