package com.example.audiobtbridge

import android.content.ClipData
import android.content.ClipDescription
import android.content.ClipboardManager
import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.webkit.MimeTypeMap
import android.widget.Toast
import java.io.ByteArrayOutputStream

/**
 * Área de transferência ↔ PC pelo canal selado (SecureLink). O texto vai em pedaços, nos dois
 * sentidos: id[u16] + índice[u16] + total[u16] + bytes utf-8 (LE, como o LinkProto). IN_CLIP /
 * IN_CLIP_SECRET levam o texto ao PC; OUT_CLIP traz o do PC para o celular.
 */
object ClipSync {
    private const val CHUNK = 1000            // bytes de texto por frame selado
    private const val STALE_MS = 10_000L      // pedaço sem os irmãos depois disso é descartado

    private val main = Handler(Looper.getMainLooper())
    private var nextId = 0

    private class Partial(val n: Int) {
        val at = SystemClock.elapsedRealtime()
        val got = HashMap<Int, ByteArray>()
    }
    private val parts = HashMap<Int, Partial>()

    /** Manda o texto à área de transferência do PC. [secret]: o PC não guarda no histórico.
     *  false = sem sessão segura com o PC. */
    @Synchronized
    fun sendText(text: String, secret: Boolean = false): Boolean {
        if (!SecureLink.secure) return false
        val tag = if (secret) SecureLink.IN_CLIP_SECRET else SecureLink.IN_CLIP
        val b = text.toByteArray(Charsets.UTF_8)
        val n = maxOf(1, (b.size + CHUNK - 1) / CHUNK)
        if (n > 0xFFFF) return false
        val id = ++nextId and 0xFFFF
        for (i in 0 until n) {
            val off = i * CHUNK
            val body = LinkProto.Wr(CHUNK + 6).u16(id).u16(i).u16(n)
                .bytes(b, off, minOf(CHUNK, b.size - off)).done()
            if (!SecureLink.send(tag, body)) return false
        }
        return true
    }

    /** A área de transferência do celular está marcada como sensível (senha, código)? */
    fun sensitive(ctx: Context): Boolean = try {
        ctx.getSystemService(ClipboardManager::class.java).primaryClipDescription
            ?.extras?.getBoolean(ClipDescription.EXTRA_IS_SENSITIVE) == true
    } catch (_: Exception) { false }

    /** Um pedaço OUT_CLIP do PC; com todos os pedaços, o texto vai à área de transferência. */
    fun onChunk(ctx: Context, b: ByteArray) {
        val rd = LinkProto.Rd(b)
        val id = rd.u16() ?: return
        val idx = rd.u16() ?: return
        val n = rd.u16() ?: return
        if (idx >= n) return
        val whole = ByteArrayOutputStream()
        synchronized(parts) {
            // Um total diferente com o mesmo id é outro envio: recomeça.
            val p = parts[id]?.takeIf { it.n == n } ?: Partial(n).also { parts[id] = it }
            p.got[idx] = b.copyOfRange(rd.restOffset(), b.size)
            if (p.got.size < n) return
            parts.remove(id)
            for (i in 0 until n) whole.write(p.got.getValue(i))
        }
        val text = whole.toString("UTF-8")
        val app = ctx.applicationContext
        main.post {
            try {
                app.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newPlainText("Liame", text))
            } catch (e: Exception) { CrashLog.record(app, "área de transferência", e) }
        }
    }

    /** A cada tique seguro: descarta envios do PC que ficaram pela metade. */
    fun maintenance() {
        val now = SystemClock.elapsedRealtime()
        synchronized(parts) { parts.values.removeAll { now - it.at > STALE_MS } }
    }
}

/** Imagem da área de transferência do celular → área de transferência do PC (Link, K_CLIP_IMAGE). */
object ClipImages {
    private val main = Handler(Looper.getMainLooper())

    /**
     * null = a área de transferência não tem imagem (o chamador segue com o texto); senão, o
     * aviso a mostrar. A leitura e o envio correm numa thread; [notify]: uma falha no fim do
     * envio aparece num Toast.
     */
    fun sendIfImage(ctx: Context, notify: Boolean): String? {
        val clip = try { ctx.getSystemService(ClipboardManager::class.java).primaryClip } catch (_: Exception) { null }
        val uri = clip?.takeIf { it.itemCount > 0 }?.getItemAt(0)?.uri ?: return null
        val mime = (try { ctx.contentResolver.getType(uri) } catch (_: Exception) { null })
            ?: clip.description.getMimeType(0)
        if (!mime.startsWith("image/")) return null
        if (!Link.ready) return LinkActivity.notReady()
        if (Link.caps() and LinkProto.CAP_CLIP_IMAGE == 0) return tr("Atualize o Liame Server no PC")
        val app = ctx.applicationContext
        fun fail(msg: String) { if (notify) main.post { Toast.makeText(app, msg, Toast.LENGTH_LONG).show() } }
        Thread({
            // Acima de CLIP_IMAGE_MAX readCapped devolve null.
            val data = try {
                app.contentResolver.openInputStream(uri)?.use { it.readCapped(LinkProto.CLIP_IMAGE_MAX.toInt()) }
            } catch (_: Exception) { null }
            if (data == null) { fail(tr("Imagem ilegível ou acima de 40 MB")); return@Thread }
            val ext = MimeTypeMap.getSingleton().getExtensionFromMimeType(mime) ?: "png"
            Link.sendBytes("imagem.$ext", data, LinkProto.K_CLIP_IMAGE, mime) { ok, why -> if (!ok) fail(why) }
        }, "liame-clip-image").start()
        return tr("Imagem indo para a área de transferência do PC")
    }
}
