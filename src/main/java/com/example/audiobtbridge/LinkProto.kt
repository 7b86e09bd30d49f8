/*
 * Defines the binary link protocol between phone and PC: event, flag, mode and capability codes, a
 * little-endian reader and writer, the payload encoders, and the framing over the encrypted
 * channel. The handshake runs first and returns the Keys. Every later message goes through
 * writeFrame and readFrame, sealed or opened with those keys. Payloads are built with Wr and
 * parsed with Rd, with fields in matching order. webUrl and safeName only clean text received from
 * the peer before it is used.
 */
package com.example.audiobtbridge

import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.security.MessageDigest

/** Protocolo do Liame Link (criptografado). */
object LinkProto {
    /**
     * Sent first in the handshake, ahead of the device id and the phone nonce.
     */
    val MAGIC = "LIAMELINK1".toByteArray()

    // eventos
    const val L_HELLO = 1; const val L_OFFER = 2; const val L_REJECT = 4
    const val L_ACCEPT = 3; const val L_DATA = 5; const val L_END = 6; const val L_DONE = 7
    const val L_CANCEL = 8; const val L_REQ = 9; const val L_TEXT = 10
    const val L_NOTIFY = 11; const val L_PING = 12; const val L_MIRROR = 14
    const val L_REPLY = 15; const val L_DISMISS = 16; const val L_REPLY_RES = 17
    const val L_MODE = 18
    const val L_CALL = 19; const val L_ACTION = 20; const val L_PCNOTE = 21
    const val L_FS_LIST = 22; const val L_FS_ITEMS = 23; const val L_FS_GET = 24
    const val L_CTRL = 25; const val L_CTRL_STATE = 26; const val L_OPEN = 27

    // flags da notificação
    const val NF_CALL = 1; const val NF_CODE = 2; const val NF_REPLY = 4
    const val NF_ACTIONS = 8; const val NF_ICON = 16

    // estado da chamada
    const val CALL_NONE = 0; const val CALL_RINGING = 1; const val CALL_ACTIVE = 2

    // modos (L_MODE)
    const val MODE_NORMAL = 0; const val MODE_GAME = 1; const val MODE_MEETING = 2

    // ações do CTRL
    const val CT_TAP = 1; const val CT_SWIPE = 2; const val CT_LONG = 3
    const val CT_BACK = 4; const val CT_HOME = 5; const val CT_RECENTS = 6
    const val CT_TEXT = 7; const val CT_KEY = 8; const val CT_NOTIFS = 9
    const val CK_ENTER = 1; const val CK_BACKSPACE = 2

    // notas: flags
    const val PCNOTE_SOUND = 1
    const val ACT_ANSWER = 250; const val ACT_DECLINE = 251
    const val MAX_ACTIONS = 3

    // tipo do texto L_TEXT
    const val TEXT_OCR = 1
    const val TEXT_INFO = 2     // bloco informativo (ex: status do Backup no PC)

    // motivo/kind de transferência
    const val  K_FILE = 0; const val K_BACKUP = 1; const val K_SCREENSHOT = 2
    const val K_OCR = 3; const val K_FS_OPEN = 4; const val K_CLIP_IMAGE = 5
    const val K_DIAG = 6; const val CLIP_IMAGE_MAX = 40L * 1024 * 1024
    const val DONE_OK = 0; const val DONE_HASH = 1; const val DONE_IO = 2; const val DONE_CANCELLED = 3

    // pedido ao celular
    const val REQ_SCREENSHOT = 1; const val REQ_PC_LINK = 2

    /**
     * Transfer chunk size (256 KiB), which stays under MAX_FRAME so that a sealed chunk fits in
     * one frame.
     */
    const val CHUNK = 256 * 1024
    const val MAX_FRAME = 1024 * 1024

    // capacidades do Liame Link (bits)
    const val CAP_FILES = 1; const val CAP_SCREENSHOT = 2; const val CAP_OCR = 4
    const val CAP_NOTIFY = 8; const val CAP_MIRROR = 16; const val CAP_ACTIONS = 32
    const val CAP_PCNOTE = 64; const val CAP_FS = 128; const val CAP_CTRL = 256
    const val CAP_CLIP_IMAGE = 512      // PC aceita imagens da área de transferência do celular
    const val CAP_OPEN = 1024
    const val CAP_CLIP_SECRET = 2048

    /**
     * Builds a 12-byte payload: a 4-byte id followed by an 8-byte value, both little-endian.
     */
    fun idU64(id: Int, x: Long) = Wr(12).u32(id).u64(x).done()

    /**
     * Sequential little-endian reader. When too few bytes remain, each getter returns null and
     * leaves the offset unchanged.
     */
    class Rd(private val b: ByteArray) {
        var o = 0; private set
        private fun need(n: Int) = o + n <= b.size
        fun u8(): Int? { if (!need(1)) return null; return b[o++].toInt() and 0xff }
        fun u16(): Int? { if (!need(2)) return null; val v = (b[o].toInt() and 0xff) or ((b[o + 1].toInt() and 0xff) shl 8); o += 2; return v }
        // Builds the value from bytes o..o+3, least significant first. Values of 2^31 or more come
        // back as negative Int.
        fun u32(): Int? { if (!need(4)) return null; var v = 0; for (i in 0 until 4) v = v or ((b[o + i].toInt() and 0xff) shl (8 * i)); o += 4; return v }
        fun u64(): Long? { if (!need(8)) return null; var v = 0L; for (i in 0 until 8) v = v or ((b[o + i].toLong() and 0xff) shl (8 * i)); o += 8; return v }
        fun bytes(n: Int): ByteArray? { if (n < 0 || !need(n)) return null; val r = b.copyOfRange(o, o + n); o += n; return r }
        // Reads a u16 byte length, then that many bytes as text. If the length is read but the
        // body is short, the offset has already moved 2 bytes before null is returned.
        fun str16(): String? { val n = u16() ?: return null; return String(bytes(n) ?: return null) }
        fun restOffset() = o
    }

    /**
     * Wire order is id u32, size u64, kind u8, mtimeMs u64, name str16, mime str16.
     */
    data class Offer(val id: Int, val size: Long, val kind: Int, val mtimeMs: Long, val name: String, val mime: String) {
        fun encode() = Wr(name.length + 32).u32(id).u64(size).u8(kind).u64(mtimeMs).str16(name).str16(mime).done()
        companion object {
            fun decode(p: ByteArray): Offer? {
                val rd = Rd(p)
                // Arguments are evaluated left to right, so the fields are read in wire order. Any
                // short field makes the whole decode null, and bytes after mime are ignored.
                return Offer(rd.u32() ?: return null, rd.u64() ?: return null, rd.u8() ?: return null, rd.u64() ?: return null, rd.str16() ?: return null, rd.str16() ?: return null)
            }
        }
    }

    /**
     * Little-endian writer whose methods return the writer itself, so calls can be chained. The
     * capacity is only an initial size hint.
     */
    class Wr(cap: Int = 64) {
        private val b = ByteArrayOutputStream(cap)
        fun u8(v: Int) = apply { b.write(v and 0xff) }
        fun u16(v: Int) = apply { b.write(v and 0xff); b.write((v ushr 8) and 0xff) }
        fun u32(v: Int) = apply { for (i in 0 until 4) b.write((v ushr (8 * i)) and 0xff) }
        fun u64(v: Long) = apply { for (i in 0 until 8) b.write(((v ushr (8 * i)) and 0xff).toInt()) }
        fun bytes(x: ByteArray, off: Int = 0, len: Int = x.size) = apply { b.write(x, off, len) }
        /**
         * Strings are written as a u16 byte count followed by the bytes.
         */
        fun str16(s: String) = apply {
            var v = s.toByteArray()
            if (v.size > 4000) {
                var k = 4000
                // If byte 4000 is a continuation byte (10xxxxxx), k moves back to the lead byte of
                // that character, so a multibyte character is dropped whole. For example, with a
                // lead byte at 3999, the result keeps 3999 bytes.
                while (k > 0 && (v[k].toInt() and 0xC0) == 0x80) k--   // evita cortar caractere
                v = v.copyOf(k)
            }
            u16(v.size); b.write(v)
        }
        fun done() = b.toByteArray()
    }

    /**
     * Holds one Sealer for outgoing frames and one for incoming frames.
     */
    class Keys(val send: LiameCrypto.Sealer, val recv: LiameCrypto.Sealer)

    /** Handshake único; devolve os selos por direção. Lança ao falhar. */
    fun handshake(out: OutputStream, inp: DataInputStream, deviceId: ByteArray, pairKey: ByteArray): Keys {
        /**
         * Order matters: the phone sends its material and reads the PC nonce, then sends its own
         * proof before checking the PC's proof. The shared secret depends on both 16-byte nonces.
         */
        val phoneNonce = LiameCrypto.random(16)
        out.write(MAGIC); out.write(deviceId); out.write(phoneNonce); out.flush()
        val pcNonce = ByteArray(16); inp.readFully(pcNonce)
        val s = LiameCrypto.hkdf(pairKey, "link".toByteArray(), phoneNonce, pcNonce)
        out.write(LiameCrypto.hmac(s, "link-phone".toByteArray()).copyOf(16)); out.flush()
        val confirm = ByteArray(16); inp.readFully(confirm)
        /**
         * Only the first 16 bytes of each HMAC are exchanged. A mismatch aborts with IOException,
         * and a short read fails in readFully before this point.
         */
        if (!MessageDigest.isEqual(confirm, LiameCrypto.hmac(s, "link-pc".toByteArray()).copyOf(16)))
            throw IOException(tr("o PC não comprovou a chave"))
        return Keys(LiameCrypto.Sealer(s, LiameCrypto.DIR_PHONE_TO_PC), LiameCrypto.Sealer(s, LiameCrypto.DIR_PHONE_TO_PC))
    }

    /**
     * Frame is a 4-byte little-endian length of the sealed bytes, then the sealed bytes. The flush
     * sends each frame at once.
     */
    fun writeFrame(out: OutputStream, s: LiameCrypto.Sealer, t: Int, payload: ByteArray) {
        val c = s.seal(t, payload)
        val n = c.size
        val l = byteArrayOf((n and 0xff).toByte(), ((n ushr 8) and 0xff).toByte(), ((n ushr 16) and 0xff).toByte(), ((n ushr 24) and 0xff).toByte())
        out.write(l)
        out.write(c)
        out.flush()
    }

    fun readFrame(inp: DataInputStream, s: LiameCrypto.Sealer): Pair<Int, ByteArray>? {
        // Returns null only on a clean end of stream before the first length byte. An end of
        // stream inside a frame makes readFully throw.
        val b0 = inp.read()
        if (b0 < 0) return null
        val rest = ByteArray(3); inp.readFully(rest)
        // Reassembles the little-endian length: infix and/shl evaluate left to right, so each byte
        // is masked and then shifted.
        val n = (b0 or (rest[0].toInt() and 0xff shl 8) or (rest[1].toInt() and 0xff shl 16) or (rest[2].toInt() and 0xff shl 24))
        // Lengths below 29 or above MAX_FRAME + 64 are rejected before any buffer is allocated.
        if (n < 29 || n > MAX_FRAME + 64)
            throw IOException(tr("frame inválido"))
        val c = ByteArray(n); inp.readFully(c)
        return s.open(c) ?: throw IOException(tr("frame não autenticado"))
    }

    /** Notificação (Liame Notify): ícone opcional (≤ 48 KB). */
    fun notify(app: String, title: String, text: String, call: Boolean,
               code: String?, key: String?, canReply: Boolean, actions: List<String>,
               pkg: String? = null, icon: ByteArray = ByteArray(0)): ByteArray {
        // Each flag marks an optional field that follows. For example, call=true with code "123"
        // and key=null gives flags 3, with no key and no action list, even if actions is
        // non-empty.
        var flags = 0
        if (call) flags = flags or NF_CALL
        if (code != null) flags = flags or NF_CODE
        if (key != null && canReply) flags = flags or NF_REPLY
        if (key != null && actions.isNotEmpty()) flags = flags or NF_ACTIONS
        if (pkg != null) flags = flags or NF_ICON
        val wr = Wr(text.length + 96 + icon.size).u8(flags).str16(app).str16(title).str16(text)
        if (code != null) wr.str16(code)
        // The key is written once, whether reply, actions or both are flagged.
        if (key != null && flags and (NF_REPLY or NF_ACTIONS) != 0) wr.str16(key)
        // At most MAX_ACTIONS actions are sent, with each label cut to 40 characters and the count
        // in a u8.
        if (flags and NF_ACTIONS != 0) {
            val acts = actions.take(MAX_ACTIONS)
            wr.u8(acts.size)
            acts.forEach { wr.str16(it.take(40)) }
        }
        if (pkg != null) {
            // An icon over 48 KiB is replaced by an empty one, but pkg and a zero length are still
            // written because NF_ICON is set.
            val ic = if (icon.size > 48 * 1024) ByteArray(0) else icon
            wr.str16(pkg).u16(ic.size).bytes(ic)
        }
        return wr.done()
    }

    /** Extração do PRIMEIRO link web (http:// ou https://) do texto recebido.
     *  Esta função não navega nem resolve nada, só recorta e valida. Só aceita
     *  http/https e rejeita host vazio. Limita o tamanho (2048 bytes).
     *  Retorna a URL recortada ou null se não houver link válido. */
    fun webUrl(s: String): String? {
        // The lowercase copy is used only to find the scheme. The cut is taken from the original
        // text, and the earlier of the two schemes wins.
        val l = s.lowercase()
        val start = listOf(l.indexOf("https://"), l.indexOf("http://"))
            .filter { it >= 0 }
            .minOrNull() ?: return null
        var url = s.substring(start)
        // para no primeiro caractere de controle/whitespace/delimitador que
        // normalmente não faz parte de uma URL válida em texto livre
        val cut = url.indexOfFirst { it.isWhitespace() || it.isISOControl() || it == '<' || it == '>' || it == '"' }
        if (cut >= 0) url = url.substring(0, cut)
        // remove pontuação final comum que encosta na URL em frases
        url = url.trimEnd('.', ',', ';', ':', '!', '?', ')', ']', '}', '\'')
        // host vazio após o esquema é inválido
        val afterScheme = url.substringAfter("://")
        val hostEnd = afterScheme.indexOfFirst { it == '/' || it == '?' || it == '#' }
        val host = if (hostEnd >= 0) afterScheme.substring(0, hostEnd) else afterScheme
        if (host.isEmpty()) return null
        // The limit is 2048 UTF-8 bytes, counted after trimming.
        if (url.toByteArray().size > 2048) return null
        return url
    }

    /** Entradas de uma listagem: metadado apenas, sem conteúdo. */
    class FsItem(val name: String, val dir: Boolean, val size: Long, val mtimeMs: Long)

    fun fsItems(req: Int, path: String, more: Boolean, items: List<FsItem>): ByteArray {
        /**
         * Listing layout: req u32, status 1, path, a more flag (1 if further pages follow), a u16
         * count, then name, dir flag, size and mtimeMs for each item.
         */
        val wr = Wr(items.size * 40 + 64).u32(req).u8(1).str16(path).u8(if (more) 1 else 0).u16(items.size)
        items.forEach { wr.str16(it.name).u8(if (it.dir) 1 else 0).u64(it.size).u64(it.mtimeMs) }
        return wr.done()
    }

    /**
     * Same req and status-byte layout as fsItems, with status 0 followed only by the message.
     */
    fun fsError(req: Int, msg: String) = Wr(msg.length + 16).u32(req).u8(0).str16(msg).done()

    /**
     * Nome seguro para criar em disco. Tira caminho, nome reservado do
     * Windows, caracteres de controle e pontos finais.
     */
    private val RESERVED = setOf("CON", "PRN", "AUX", "NUL") +
        (1..9).map { "COM$it" } + (1..9).map { "LPT$it" }

    /**
     * Example: "../CON.txt" becomes "CON.txt", whose stem CON is reserved, giving "_CON.txt". "
     * a?b. " becomes "a_b".
     */
    fun safeName(raw: String): String {
        var n = raw.substringAfterLast('/').substringAfterLast('\\')
        n = n.map { if (it.isISOControl() || "<>:\"/\\|?*".indexOf(it) >= 0) '_' else it }.joinToString("")
        n = n.trim().trim('.').trim()   // sem ponto/espaço final (problemático no Windows)
        if (n.isEmpty()) n = "arquivo"
        // The stem is the part before the first dot, so "nul.tar.gz" is also prefixed.
        val stem = n.substringBefore('.').uppercase()
        if (stem in RESERVED) n = "_$n"
        // The test counts UTF-8 bytes, but take(150) counts characters. An extension is kept only
        // if it has 1 to 10 characters.
        if (n.toByteArray().size > 180) {
            val ext = n.substringAfterLast('.', "").takeIf { it.isNotEmpty() && it.length <= 10 }
            n = n.take(150) + if (ext != null) ".$ext" else ""
        }
        return n
    }
}
