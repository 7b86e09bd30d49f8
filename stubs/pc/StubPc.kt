package com.example.audiobtbridge.stubpc

import com.example.audiobtbridge.LiameCrypto
import com.example.audiobtbridge.Link
import com.example.audiobtbridge.LinkProto
import com.example.audiobtbridge.Pairing
import com.example.audiobtbridge.X25519
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit

/**
 * Substituto do programa do PC (o Liame Server do Windows), só para testes e para o início sob o
 * Robolectric. Escuta em loopback nas portas que o app usa e faz o lado do PC de:
 *  - pareamento (LIAMEPAIR1, porta Pairing.PORT): X25519 + HKDF com as contas do próprio app
 *    (LiameCrypto/X25519), mostra o código em [lastCode] e confirma se [confirmPairing];
 *  - Liame Link (LIAMELINK1, porta Link.PORT): handshake com a chave do par, HELLO com [caps] e
 *    [pcFolder], arquivos nos dois sentidos (OFFER/ACCEPT/DATA/END/DONE), L_TEXT para o OCR,
 *    L_OPEN, L_REQ (print, link copiado), e os pedidos L_FS_LIST/L_FS_GET à memória do celular;
 *  - atualização (LIAMEAPK1, porta 12345): serve [apk].
 * Os arquivos recebidos do celular vão para [folder]. O app chega aqui só pelo seu ajuste de
 * endereço do PC (Profiles.manualIp, que o nativo substituto devolve em serverIp()).
 * Formato de fio tirado de LinkClient.kt, LinkProto.kt, LiameCrypto.kt e UpdateManager.kt.
 */
class StubPc(val folder: File, private val host: String = "127.0.0.1") : AutoCloseable {
    companion object { const val UPDATE_PORT = 12345 }

    /** Identidade do PC (vai no pareamento e no offer do canal selado). */
    val pcId: ByteArray = LiameCrypto.random(16)
    @Volatile var caps = LinkProto.CAP_FILES or LinkProto.CAP_SCREENSHOT or LinkProto.CAP_OCR or
        LinkProto.CAP_NOTIFY or LinkProto.CAP_MIRROR or LinkProto.CAP_ACTIONS or LinkProto.CAP_PCNOTE or
        LinkProto.CAP_FS or LinkProto.CAP_CTRL or LinkProto.CAP_CLIP_IMAGE or LinkProto.CAP_OPEN
    @Volatile var pcFolder = "C:\\Users\\pc\\Downloads\\Liame"

    // ---- pareamento ----
    /** O "CONFIRMAR" do PC. */
    @Volatile var confirmPairing = true
    /** Código de 6 dígitos que o PC mostrou no último pareamento. */
    @Volatile var lastCode: Int? = null
    /** Celulares pareados: deviceId (hex) → chave; e o nome que cada um mandou. */
    val keys = java.util.concurrent.ConcurrentHashMap<String, ByteArray>()
    val phoneNames = java.util.concurrent.ConcurrentHashMap<String, String>()

    // ---- link ----
    /** Texto que o "OCR do PC" devolve para uma foto (kind 3); null = falha. */
    @Volatile var ocr: (ByteArray) -> String? = { null }
    /** Print que o PC manda quando o celular pede (L_REQ REQ_SCREENSHOT); null = nenhum. */
    @Volatile var screenshot: ByteArray? = null
    /** Link copiado no PC que vai ao celular por L_OPEN quando pedido (REQ_PC_LINK). */
    @Volatile var pcLink: String? = null
    /** APK servido na porta de atualização. */
    @Volatile var apk: ByteArray? = null

    class Received(val name: String, val kind: Int, val mime: String, val file: File)
    class FsItems(val req: Int, val ok: Boolean, val path: String, val more: Boolean,
                  val items: List<LinkProto.FsItem>, val error: String)

    /** Arquivos recebidos por inteiro, na ordem. */
    val received: MutableList<Received> = java.util.Collections.synchronizedList(ArrayList())
    /** Frames recebidos que não são de transferência: (tipo, payload). */
    val frames: MutableList<Pair<Int, ByteArray>> = java.util.Collections.synchronizedList(ArrayList())
    /** Links pedidos pelo celular (L_OPEN). */
    val opened: MutableList<String> = java.util.Collections.synchronizedList(ArrayList())

    @Volatile var connected = false; private set
    @Volatile var phoneCaps = 0; private set

    private val servers = ArrayList<ServerSocket>()
    @Volatile private var out: OutputStream? = null
    @Volatile private var sealer: LiameCrypto.Sealer? = null
    @Volatile private var sock: Socket? = null
    private val acks = LinkedBlockingQueue<Pair<Int, ByteArray>>()
    private val fsAnswers = LinkedBlockingQueue<FsItems>()
    private var nextId = 1000
    private var nextReq = 1

    fun start(): StubPc {
        // Uma porta ocupada fecha as já abertas: nada fica escutando sem dono.
        try {
            listen(Pairing.PORT) { pairPeer(it) }
            listen(Link.PORT) { linkPeer(it) }
            listen(UPDATE_PORT) { updatePeer(it) }
        } catch (e: IOException) { close(); throw e }
        return this
    }

    override fun close() {
        servers.forEach { try { it.close() } catch (_: Exception) {} }
        try { sock?.close() } catch (_: Exception) {}
    }

    private fun listen(port: Int, serve: (Socket) -> Unit) {
        val ss = ServerSocket().apply { reuseAddress = true; bind(InetSocketAddress(host, port)) }
        servers.add(ss)
        Thread({
            while (!ss.isClosed) {
                val s = try { ss.accept() } catch (_: IOException) { break }
                Thread({ try { s.use(serve) } catch (_: Exception) {} }, "stubpc-$port").apply { isDaemon = true }.start()
            }
        }, "stubpc-listen-$port").apply { isDaemon = true }.start()
    }

    private fun hex(b: ByteArray) = b.joinToString("") { "%02x".format(it) }

    /** Pareia um celular sem passar pelo fluxo (como se já estivesse pareado). */
    fun addPairing(deviceId: ByteArray, key: ByteArray) { keys[hex(deviceId)] = key }

    // ---- LIAMEPAIR1: lado do PC de LiameCrypto.pair ----
    private fun pairPeer(s: Socket) {
        s.soTimeout = 80_000
        val inp = DataInputStream(s.getInputStream()); val o = s.getOutputStream()
        val magic = ByteArray(11).also { inp.readFully(it) }
        if (String(magic) != "LIAMEPAIR1\n") return
        val phonePub = ByteArray(32).also { inp.readFully(it) }
        val deviceId = ByteArray(16).also { inp.readFully(it) }
        val name = String(ByteArray(inp.readUnsignedByte()).also { inp.readFully(it) })
        val priv = LiameCrypto.random(32)
        val pcPub = X25519.publicKey(priv)
        o.write(pcPub); o.write(pcId); o.flush()
        val (key, sas) = LiameCrypto.pairKeys(X25519.scalarMult(priv, phonePub), pcPub, phonePub)
        lastCode = sas
        val resp = ByteArray(17).also { inp.readFully(it) }
        val phoneOk = resp[0].toInt() == 1 &&
            MessageDigest.isEqual(resp.copyOfRange(1, 17), LiameCrypto.hmac(key, "confirm-phone".toByteArray()).copyOf(16))
        val ok = phoneOk && confirmPairing
        // Guarda antes de responder: quando o celular recebe o "ok", o par já vale aqui.
        if (ok) { keys[hex(deviceId)] = key; phoneNames[hex(deviceId)] = name }
        o.write(byteArrayOf(if (ok) 1 else 0) +
            (if (ok) LiameCrypto.hmac(key, "confirm-pc".toByteArray()).copyOf(16) else ByteArray(16)))
        o.flush()
    }

    // ---- LIAMEAPK1: lado do PC de UpdateManager.start ----
    private fun updatePeer(s: Socket) {
        val inp = DataInputStream(s.getInputStream())
        val magic = ByteArray(10).also { inp.readFully(it) }
        val a = apk
        if (String(magic) != "LIAMEAPK1\n" || a == null) return
        val o = s.getOutputStream()
        o.write(LinkProto.Wr(8).u64(a.size.toLong()).done()); o.write(a); o.flush()
    }

    fun apkSha(): ByteArray? = apk?.let { MessageDigest.getInstance("SHA-256").digest(it) }

    // ---- LIAMELINK1: lado do PC de LinkProto.handshake e do LinkClient ----
    private fun linkPeer(s: Socket) {
        s.tcpNoDelay = true; s.soTimeout = 60_000
        val inp = DataInputStream(BufferedInputStream(s.getInputStream(), 256 * 1024 + 64))
        val o = BufferedOutputStream(s.getOutputStream(), 256 * 1024 + 64)
        val magic = ByteArray(10).also { inp.readFully(it) }
        if (!magic.contentEquals(LinkProto.MAGIC)) return
        val deviceId = ByteArray(16).also { inp.readFully(it) }
        val phoneNonce = ByteArray(16).also { inp.readFully(it) }
        val key = keys[hex(deviceId)] ?: return
        val pcNonce = LiameCrypto.random(16)
        o.write(pcNonce); o.flush()
        val sk = LiameCrypto.hkdf(key, "link".toByteArray(), phoneNonce, pcNonce)
        val proof = ByteArray(16).also { inp.readFully(it) }
        if (!MessageDigest.isEqual(proof, LiameCrypto.hmac(sk, "link-phone".toByteArray()).copyOf(16))) return
        o.write(LiameCrypto.hmac(sk, "link-pc".toByteArray()).copyOf(16)); o.flush()
        val recv = LiameCrypto.Sealer(sk, LiameCrypto.DIR_PC_TO_PHONE)
        synchronized(this) {
            try { sock?.close() } catch (_: Exception) {}
            sock = s; out = o; sealer = LiameCrypto.Sealer(sk, LiameCrypto.DIR_PC_TO_PHONE)
            acks.clear(); connected = true
        }
        send(LinkProto.L_HELLO, LinkProto.Wr().u32(caps).str16(pcFolder).done())
        val pinger = Thread({
            try { while (sock === s) { Thread.sleep(15_000); if (sock === s) send(LinkProto.L_PING, ByteArray(0)) } }
            catch (_: Exception) {}
        }, "stubpc-ping").apply { isDaemon = true; start() }
        try { readLoop(inp, recv) } finally {
            synchronized(this) { if (sock === s) { sock = null; out = null; sealer = null; connected = false } }
            pinger.interrupt()
        }
    }

    // Recebimento de um arquivo do celular (um por vez, como o LinkClient manda).
    private class Incoming(val o: LinkProto.Offer, val tmp: File, val os: FileOutputStream,
                           val md: MessageDigest, var pos: Long = 0)

    private fun readLoop(inp: DataInputStream, recv: LiameCrypto.Sealer) {
        var cur: Incoming? = null
        while (true) {
            val f = LinkProto.readFrame(inp, recv) ?: return
            val r = LinkProto.Rd(f.second)
            when (f.first) {
                LinkProto.L_OFFER -> {
                    val o = LinkProto.Offer.decode(f.second) ?: return
                    cur?.let { it.os.close(); it.tmp.delete() }
                    folder.mkdirs()
                    val tmp = File(folder, ".part-${o.id}")
                    cur = Incoming(o, tmp, FileOutputStream(tmp), MessageDigest.getInstance("SHA-256"))
                    send(LinkProto.L_ACCEPT, LinkProto.idU64(o.id, 0))
                }
                LinkProto.L_DATA -> {
                    val id = r.u32() ?: return; val off = r.u64() ?: return
                    val c = cur ?: continue
                    if (c.o.id != id || off != c.pos) continue
                    val n = f.second.size - r.restOffset()
                    c.os.write(f.second, r.restOffset(), n); c.md.update(f.second, r.restOffset(), n); c.pos += n
                }
                LinkProto.L_END -> {
                    val id = r.u32() ?: return; val sha = r.bytes(32)
                    val c = cur
                    if (c == null) { done(id, LinkProto.DONE_IO, "nada em andamento"); continue }
                    cur = null; c.os.close()
                    if (c.pos != c.o.size || sha == null || !MessageDigest.isEqual(sha, c.md.digest())) {
                        c.tmp.delete(); done(id, LinkProto.DONE_HASH, "verificação falhou"); continue
                    }
                    val dest = unique(LinkProto.safeName(c.o.name))
                    c.tmp.renameTo(dest)
                    received.add(Received(c.o.name, c.o.kind, c.o.mime, dest))
                    done(id, LinkProto.DONE_OK, "salvo no PC")
                    if (c.o.kind == LinkProto.K_OCR) {
                        val text = ocr(dest.readBytes())
                        send(LinkProto.L_TEXT, LinkProto.Wr().u8(LinkProto.TEXT_OCR).u8(if (text != null) 1 else 0)
                            .str16(text ?: "o PC não leu texto na foto").done())
                    }
                }
                LinkProto.L_CANCEL -> { cur?.let { it.os.close(); it.tmp.delete() }; cur = null }
                LinkProto.L_ACCEPT, LinkProto.L_REJECT, LinkProto.L_DONE -> acks.offer(f)
                LinkProto.L_FS_ITEMS -> {
                    val req = r.u32() ?: continue; val ok = (r.u8() ?: 0) != 0
                    fsAnswers.offer(if (!ok) FsItems(req, false, "", false, emptyList(), r.str16() ?: "") else {
                        val path = r.str16() ?: ""; val more = (r.u8() ?: 0) != 0; val n = r.u16() ?: 0
                        FsItems(req, true, path, more, List(n) {
                            LinkProto.FsItem(r.str16() ?: "", (r.u8() ?: 0) != 0, r.u64() ?: 0, r.u64() ?: 0) }, "")
                    })
                }
                LinkProto.L_OPEN -> r.str16()?.let { opened.add(it) }
                LinkProto.L_REQ -> {
                    frames.add(f)
                    when (r.u8()) {
                        LinkProto.REQ_SCREENSHOT -> screenshot?.let { shot ->
                            Thread({ try { sendFile("print.png", shot, LinkProto.K_SCREENSHOT, "image/png") } catch (_: Exception) {} },
                                "stubpc-shot").apply { isDaemon = true }.start()
                        }
                        LinkProto.REQ_PC_LINK -> pcLink?.let { openOnPhone(it) }
                    }
                }
                LinkProto.L_PING -> {}
                else -> frames.add(f)
            }
        }
    }

    private fun unique(name: String): File {
        var f = File(folder, name); var n = 1
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        while (f.exists()) f = File(folder, "${name.removeSuffix(ext)} (${n++})$ext")
        return f
    }

    private fun done(id: Int, st: Int, msg: String) =
        send(LinkProto.L_DONE, LinkProto.Wr().u32(id).u8(st).str16(msg).done())

    /** Manda um frame ao celular; false sem conexão. */
    fun send(type: Int, payload: ByteArray): Boolean = synchronized(this) {
        val o = out ?: return false; val s = sealer ?: return false
        try { LinkProto.writeFrame(o, s, type, payload); true } catch (_: IOException) { false }
    }

    /** Abre um link no celular (L_OPEN). */
    fun openOnPhone(url: String) = send(LinkProto.L_OPEN, LinkProto.Wr().str16(url).done())

    /**
     * Manda um arquivo ao celular e espera o DONE: devolve (status, mensagem); status -1 =
     * recusado (REJECT) ou sem resposta.
     */
    fun sendFile(name: String, data: ByteArray, kind: Int = LinkProto.K_FILE,
                 mime: String = "application/octet-stream", timeoutMs: Long = 30_000): Pair<Int, String> {
        val id = synchronized(this) { nextId++ }
        if (!send(LinkProto.L_OFFER, LinkProto.Offer(id, data.size.toLong(), kind, System.currentTimeMillis(), name, mime).encode()))
            return -1 to "sem conexão"
        val a = ack(id, timeoutMs) ?: return -1 to "sem resposta"
        if (a.first == LinkProto.L_REJECT) return -1 to (LinkProto.Rd(a.second).apply { u32() }.str16() ?: "")
        var off = LinkProto.Rd(a.second).apply { u32() }.u64()?.toInt() ?: 0
        while (off < data.size) {
            val n = minOf(LinkProto.CHUNK, data.size - off)
            send(LinkProto.L_DATA, LinkProto.Wr(12 + n).u32(id).u64(off.toLong()).bytes(data, off, n).done())
            off += n
        }
        send(LinkProto.L_END, LinkProto.Wr(36).u32(id).bytes(MessageDigest.getInstance("SHA-256").digest(data)).done())
        val d = ack(id, timeoutMs) ?: return -1 to "sem resposta"
        val r = LinkProto.Rd(d.second).apply { u32() }
        return if (d.first == LinkProto.L_DONE) (r.u8() ?: 2) to (r.str16() ?: "") else -1 to (r.str16() ?: "")
    }

    private fun ack(id: Int, timeoutMs: Long): Pair<Int, ByteArray>? {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            val a = acks.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (LinkProto.Rd(a.second).u32() == id) return a
        }
    }

    /** Pede a listagem de uma pasta do celular (L_FS_LIST) e espera a resposta. */
    fun fsList(path: String, timeoutMs: Long = 10_000): FsItems? {
        val req = synchronized(this) { nextReq++ }
        if (!send(LinkProto.L_FS_LIST, LinkProto.Wr().u32(req).str16(path).done())) return null
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0) return null
            val a = fsAnswers.poll(left, TimeUnit.MILLISECONDS) ?: return null
            if (a.req == req) return a
        }
    }

    /**
     * Pede um arquivo do celular (L_FS_GET); ele chega como um envio comum em [received].
     * Uma recusa chega como L_FS_ITEMS de erro com req 0 (ver [fsError]).
     */
    fun fsGet(path: String, kind: Int = LinkProto.K_FS_OPEN) =
        send(LinkProto.L_FS_GET, LinkProto.Wr().u8(kind).str16(path).done())

    /** A próxima recusa de L_FS_GET (req 0), ou null no tempo dado. */
    fun fsError(timeoutMs: Long = 10_000): FsItems? = fsAnswers.poll(timeoutMs, TimeUnit.MILLISECONDS)

    /** Espera até [cond] dar não nulo (verificando a cada 20 ms). */
    fun <T> waitFor(timeoutMs: Long, cond: () -> T?): T? {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) { cond()?.let { return it }; Thread.sleep(20) }
        return cond()
    }
}
