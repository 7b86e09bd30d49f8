/*
 * Keeps one authenticated TCP connection to a PC endpoint and moves files and small control frames
 * both ways over it. A connection thread dials with backoff, runs the handshake, publishes a
 * Session and then reads frames until the link drops. A per-session writer thread drains that
 * Session's outbound queue and adds pings. A sender thread pulls queued sources only while a
 * Session is published, streams each with a running SHA-256 and waits for replies that the read
 * loop routes into the Session's ack queue. The queue, the session, the id counter and the
 * wake-ups are coordinated through one lock, and nothing is sent until start has run.
 */
package com.example.audiobtbridge

import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.DataInputStream
import java.io.IOException
import java.io.OutputStream
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.LinkedBlockingQueue
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.collections.ArrayDeque

/**
 * LiAME link transport (phone as TCP client). One long-lived connection set up
 * by a handshake; files are pushed from a single sender thread, and a transfer
 * cut by a dropped connection is retried once the connection is re-established.
 */
class LinkClient(
    private val host: LinkHost,
    private val endpoint: () -> Endpoint?
) {

    /**
     * Target address and the credentials passed to the handshake; the endpoint supplier may return
     * null, in which case the connect loop waits a second and asks again.
     */
    class Endpoint(val ip: String, val port: Int, val deviceId: ByteArray, val key: ByteArray)

    /**
     * The PC's replies to transfers this side offered, matched to the waiting transfer by id in
     * waitAck.
     */
    private sealed class Ack(val id: Int) {
        class Accept(id: Int, val off: Long) : Ack(id)
        class Reject(id: Int, val why: String) : Ack(id)
        class Done(id: Int, val st: Int, val msg: String) : Ack(id)
    }

    /**
     * Guards the queue, session publication and nextId, and is the monitor the sender waits on;
     * enqueue, connect, cleanup and stop call notifyAll on it to wake that sender.
     */
    private val lock = Object()
    @Volatile private var running = false
    private val queue = ArrayDeque<LinkSource>()
    /**
     * Checked once per chunk by sendOne and set by cancel or cancelWhere; the sender clears it
     * before each item, so a cancel raised while nothing is sending has no effect on the next
     * item.
     */
    private val cancel = AtomicBoolean(false)
    /**
     * The item the sender is working on; cancelWhere compares its tag to decide whether to raise
     * the cancel flag.
     */
    @Volatile private var current: LinkSource? = null
    @Volatile private var session: Session? = null
    @Volatile private var busy = false
    @Volatile private var line = ""
    @Volatile private var progress = 0f
    @Volatile private var pcCaps = 0
    @Volatile private var pcFolder = ""

    /**
     * Byte offset the last outgoing transfer resumed from, after clamping to the file size.
     */
    @Volatile var lastResumeOffset = 0L
        private set

    /**
     * Seeded from the low 30 bits of nanoTime so ids vary between runs; sendOne advances it under
     * the lock.
     */
    private var nextId = (System.nanoTime() and 0x3fffffff).toInt()
    private var threads: List<Thread> = emptyList()

    class Status(
        val connected: Boolean,
        val line: String,
        val busy: Boolean,
        val progress: Float,
        val queued: Int,
        val pcCaps: Int,
        val pcFolder: String
    )

    /**
     * Snapshot taken under the lock, but setLine writes line, busy and progress without it, so the
     * three may come from neighbouring updates.
     */
    fun status(): Status = synchronized(lock) {
        Status(session != null, line, busy, progress, queue.size, pcCaps, pcFolder)
    }

    val connected: Boolean get() = session != null

    // Receiving side of the single in-flight transfer
    private var inSink: LinkSink? = null
    /**
     * Incoming-transfer state: inSink, inOffer and inHash are set together once a sink opens and
     * cleared together. All of it is touched only on the connection thread, which is why there is
     * no locking.
     */
    private var inOffer: LinkProto.Offer? = null
    private var inHash: MessageDigest? = null
    private var inPos = 0L
    /**
     * Timestamp of the last receive progress update, used to limit updates to one per 200 ms.
     */
    private var inLastUi = 0L

    /**
     * Does nothing while already running. Otherwise it starts one daemon connection thread and one
     * daemon sender thread, both tied to a new generation number.
     */
    fun start() {
        synchronized(lock) {
            if (running) return
            running = true
            // Bumping the generation before starting the threads makes loops left over from an
            // earlier start see a mismatch in live() and exit.
            gen++
            val g = gen
            val conn = Thread({ connectLoop(g) }, "liame-link"); conn.isDaemon = true
            val send = Thread({ senderLoop(g) }, "liame-link-send"); send.isDaemon = true
            threads = listOf(conn, send)
            threads.forEach { it.start() }
        }
    }

    // Each start() bumps the generation; loops from a previous generation exit.
    @Volatile private var gen = 0
    /**
     * A loop keeps going only while the client runs and its generation is still the latest one.
     */
    private fun live(g: Int) = running && gen == g

    /**
     * The queue is left intact, so items still waiting are sent after the next start. Closing the
     * session ends the blocking read, and the interrupts break sleeps and waits.
     */
    fun stop() {
        synchronized(lock) { running = false; lock.notifyAll() }
        session?.close()
        threads.forEach { it.interrupt() }
        threads = emptyList()
    }

    /** Drop the current connection so the loop reconnects. */
    fun kick() { session?.close() }

    /**
     * Items still waiting wake the sender, which proceeds only once a session exists.
     */
    fun enqueue(src: LinkSource) {
        synchronized(lock) {
            // Once 2000 items are waiting, further sources are not added and get no onFinished
            // call.
            if (queue.size < 2000) queue.addLast(src)
            if (session == null) line = trf("{} na fila: envia quando o PC conectar", queue.size)
            lock.notifyAll()
        }
    }

    fun queuedTags(): List<Any?> = synchronized(lock) { queue.map { it.tag } }

    /**
     * Matching queued items are removed under the lock, but their callbacks run after it is
     * released so they can call back into this client.
     */
    fun cancelWhere(match: (Any?) -> Boolean) {
        val drop: List<LinkSource>
        synchronized(lock) {
            drop = queue.filter { match(it.tag) }
            queue.removeAll(drop)
        }
        // The in-flight item is stopped only through the cancel flag; its onFinished comes later
        // from the sender loop.
        if (current?.let { match(it.tag) } == true) cancel.set(true)
        drop.forEach { it.onFinished?.invoke(false, "cancelado") }
    }

    /**
     * Always aborts the in-flight item. With all set, it also empties the queue and reports every
     * removed item as cancelled.
     */
    fun cancel(all: Boolean = false) {
        val drop: List<LinkSource>
        synchronized(lock) {
            drop = if (all) { val l = queue.toList(); queue.clear(); l } else emptyList()
        }
        cancel.set(true)
        drop.forEach { it.onFinished?.invoke(false, "cancelado") }
    }

    /** Best-effort frame send over the live session. */
    fun send(t: Int, payload: ByteArray): Boolean = session?.put(t, payload, 200) ?: false

    // ---- Connection loop ----

    private fun connectLoop(g: Int) {
        // Delay grows 1, 2, 4, 8 and then 10 seconds across failed attempts and drops back to 1
        // second after a session that was actually established.
        var backoff = 1000L
        while (live(g)) {
            val ep = endpoint()
            // A missing endpoint is polled once a second without touching the backoff.
            if (ep == null) { sleep(1000); continue }
            // A fresh Socket is created for every attempt, because a closed socket cannot be
            // connected again.
            when (connectOnce(ep, Socket(), g)) {
                Outcome.STOPPED -> return
                Outcome.CONNECTED -> backoff = 1000L   // had a good session -> retry fast
                Outcome.FAILED -> {}
            }
            if (live(g)) { sleep(backoff); backoff = (backoff * 2).coerceAtMost(10000L) }
        }
    }

    private enum class Outcome { CONNECTED, FAILED, STOPPED }

    /**
     * The order matters: connect with a 4 s limit, handshake under a 10 s read timeout, switch to
     * 45 s, start the writer, then publish the session. It returns STOPPED if the client stopped
     * during the handshake, FAILED if any exception occurred, and CONNECTED once a published
     * session has ended.
     */
    private fun connectOnce(ep: Endpoint, socket: Socket, g: Int): Outcome {
        var sess: Session? = null
        try {
            socket.tcpNoDelay = true
            socket.connect(InetSocketAddress(ep.ip, ep.port), 4000)
            // This read timeout bounds how long the handshake may wait for the PC.
            socket.soTimeout = 10000
            val input = DataInputStream(BufferedInputStream(socket.getInputStream(), LinkProto.CHUNK + 64))
            val output = BufferedOutputStream(socket.getOutputStream(), LinkProto.CHUNK + 64)
            val keys = LinkProto.handshake(output, input, ep.deviceId, ep.key)
            // After the handshake, a read that sees no frame for 45 s throws inside readLoop and
            // ends the session.
            socket.soTimeout = 45000

            val newSession = Session(socket, keys)
            sess = newSession
            // The writer starts before the session is published, so frames queued the moment the
            // sender wakes are drained at once.
            val writer = Thread({ writeLoop(newSession, output) }, "liame-link-write")
            writer.isDaemon = true
            writer.start()

            var placed = false
            synchronized(lock) {
                // Rechecking under the lock keeps a stop that raced with the handshake from
                // leaving a published session behind.
                if (live(g)) {
                    session = newSession; placed = true
                    if (!busy) line = tr("Conectado ao PC")
                    lock.notifyAll()
                }
            }
            // The session is closed here so its writer thread ends as well.
            if (!placed) { newSession.close(); writer.interrupt(); return Outcome.STOPPED }

            host.onConnected(true)
            // readLoop catches its own exceptions, so reaching the next line means the session was
            // up and counts as CONNECTED.
            readLoop(newSession, input)   // blocks until the connection drops
            newSession.close()
            writer.interrupt()
            return Outcome.CONNECTED
        } catch (e: Exception) {
            host.log("link: ${e.message}")
            return Outcome.FAILED
        } finally {
            // Runs for every outcome, including the early STOPPED return.
            try { socket.close() } catch (_: Exception) {}
            cleanup(sess)
        }
    }

    /**
     * Clears the published session only if it is the one that just ended; sess is null when the
     * handshake failed. The notifyAll still runs in every case so the sender rechecks its
     * condition.
     */
    private fun cleanup(sess: Session?) {
        val was = synchronized(lock) {
            val w = sess != null && session === sess
            if (w) {
                session = null; busy = false; progress = 0f
                line = if (queue.isEmpty()) "" else trf("{} na fila: envia quando o PC conectar", queue.size)
            }
            lock.notifyAll()
            w
        }
        // Host callbacks run outside the lock and only for a session that had been published.
        if (was) { host.onConnected(false); host.onMirror(false) }
    }

    /**
     * An interrupt only cuts the pause short; callers recheck live() afterwards.
     */
    private fun sleep(ms: Long) { try { Thread.sleep(ms) } catch (_: InterruptedException) {} }

    /**
     * The only thread that writes to the socket, so frames never interleave. A write error ends
     * the loop and closes the session, which in turn makes the reader fail.
     */
    private fun writeLoop(s: Session, out: OutputStream) {
        var lastPing = System.nanoTime()
        try {
            while (s.alive) {
                // Milliseconds until the next ping is due. For example, if the last ping was 14.2
                // s ago, the poll waits at most 800 ms. Pings follow a fixed 15 s rhythm even
                // while data flows.
                val left = 15_000L - (System.nanoTime() - lastPing) / 1_000_000
                val pkt = if (left > 0) s.out.poll(left, TimeUnit.MILLISECONDS) else null
                if (pkt != null) LinkProto.writeFrame(out, s.keys.send, pkt.first, pkt.second)
                if ((System.nanoTime() - lastPing) / 1_000_000 >= 15_000) {
                    // keep-alive ping
                    LinkProto.writeFrame(out, s.keys.send, LinkProto.L_PING, ByteArray(0))
                    lastPing = System.nanoTime()
                }
            }
        } catch (_: Exception) {}
        s.close()
    }

    // ---- Read loop (runs on the connection thread; owns the in-flight receive) ----

    private fun dropIncoming() {
        // Abort errors are ignored so the state reset below always happens.
        try { inSink?.abort() } catch (_: Exception) {}
        inSink = null; inOffer = null; inHash = null
    }

    /**
     * Each DONE reply carries the transfer id, a status byte and a message. Its 5 s enqueue limit
     * means a queue that stays full that long closes the session.
     */
    private fun Session.done(id: Int, st: Int, msg: String): Boolean =
        put(LinkProto.L_DONE, LinkProto.Wr().u32(id).u8(st).str16(msg).done(), 5000L)

    /**
     * Frames are dispatched by type and unknown types are ignored. A null frame ends the loop, and
     * so does a missing id in OFFER, DATA, END or a reply, which drops the whole connection; most
     * other frames just skip missing fields.
     */
    private fun readLoop(s: Session, input: DataInputStream) {
        try {
            while (s.alive) {
                // The reader returns null at the end of the stream; malformed input surfaces as an
                // exception caught below.
                val f = LinkProto.readFrame(input, s.keys.recv) ?: return
                when (f.first) {
                    LinkProto.L_HELLO -> {
                        val r = LinkProto.Rd(f.second)
                        // Missing fields fall back to defaults instead of discarding the whole HELLO.
                        pcCaps = r.u32() ?: 0
                        pcFolder = r.str16() ?: ""
                        host.onHello(pcCaps, pcFolder)
                    }

                    LinkProto.L_OFFER -> { // offer
                        // An undecodable offer ends the session rather than being rejected.
                        val o = LinkProto.Offer.decode(f.second) ?: return
                        // A new offer replaces any unfinished incoming transfer and aborts its
                        // sink.
                        dropIncoming()
                        try {
                            val sink = host.openSink(o)
                            // The transfer state is set only after openSink succeeds; if openSink
                            // throws, a REJECT carrying its message is sent instead.
                            inSink = sink; inOffer = o; inHash = MessageDigest.getInstance("SHA-256")
                            // Incoming transfers always start at byte 0: the ACCEPT announces
                            // offset 0, so nothing is resumed on this side.
                            inPos = 0
                            setLine(trf("Recebendo {}…", o.name), true, 0f)
                            s.put(LinkProto.L_ACCEPT, LinkProto.idU64(o.id, 0), 5000L)
                        } catch (e: Exception) {
                            s.put(LinkProto.L_REJECT,
                                LinkProto.Wr().u32(o.id).str16(e.message ?: pcText("recusado")).done(), 5000L)
                        }
                    }

                    LinkProto.L_DATA -> { // data chunk
                        val r = LinkProto.Rd(f.second)
                        val id = r.u32() ?: return
                        val off = r.u64() ?: return
                        val o = inOffer; val sink = inSink
                        // Chunks for another id, or arriving while nothing is in progress, are
                        // ignored without a reply.
                        if (o == null || sink == null || o.id != id) continue
                        // File bytes start where the reader stopped after the id and offset
                        // fields.
                        val restOffset = r.restOffset()
                        val n = f.second.size - restOffset
                        // Chunks must arrive contiguously and stay within the announced size. For
                        // example, with size 100 and 80 bytes already received, a 30-byte chunk
                        // would end at 110 and aborts the transfer with DONE_IO.
                        if (off != inPos || inPos + n > o.size) {
                            dropIncoming(); s.done(id, LinkProto.DONE_IO, pcText("dados fora de ordem")); continue
                        }
                        try {
                            sink.write(f.second, restOffset, n)
                        } catch (e: Exception) {
                            dropIncoming(); s.done(id, LinkProto.DONE_IO, e.message ?: pcText("erro ao gravar")); continue
                        }
                        // The hash is updated only after the write succeeded, so the digest covers
                        // exactly the bytes written.
                        inHash?.update(f.second, restOffset, n)
                        inPos += n
                        val now = System.nanoTime()
                        // Progress is shown at most every 200 ms and always on the last chunk. For
                        // example, 50 of 200 bytes shows 25%, and a size of 0 shows 100%.
                        if (now - inLastUi > 200_000_000L || inPos == o.size) {
                            inLastUi = now
                            setLine(trf("Recebendo {} · {}%", o.name,
                                if (o.size > 0) (inPos * 100 / o.size).toInt() else 100),
                                true, if (o.size > 0) inPos.toFloat() / o.size else 1f)
                        }
                    }

                    LinkProto.L_END -> { // end of file with its SHA-256
                        val r = LinkProto.Rd(f.second)
                        val id = r.u32() ?: return
                        // Null if fewer than 32 digest bytes follow the id.
                        val sha = r.bytes(32)
                        val o = inOffer; val sink = inSink
                        // An END for an unknown transfer is answered with DONE_IO, so the PC is
                        // not left waiting.
                        if (o == null || sink == null || o.id != id) {
                            s.done(id, LinkProto.DONE_IO, pcText("nada em andamento")); continue
                        }
                        // Both the byte count and the SHA-256 must match. inHash is non-null here
                        // because it is set and cleared together with inOffer.
                        if (inPos == o.size && sha != null && MessageDigest.isEqual(sha, inHash!!.digest())) {
                            // The folder returned by commit is passed on to onReceived. After a
                            // successful commit the state is cleared without calling abort.
                            val folder = try { sink.commit() } catch (e: Exception) {
                                dropIncoming(); s.done(id, LinkProto.DONE_IO, e.message ?: pcText("erro ao salvar")); continue
                            }
                            inSink = null; inOffer = null; inHash = null
                            setLine(trf("Recebido: {}", o.name), false, 1f)
                            // The PC gets its OK before the host is told about the file.
                            s.done(id, LinkProto.DONE_OK, pcText("salvo no celular"))
                            host.onReceived(o, folder)
                        } else {
                            // A short file or a digest mismatch discards the received data.
                            dropIncoming()
                            setLine(trf("Falha ao receber {} (verificação)", o.name), false, 0f)
                            s.done(id, LinkProto.DONE_HASH, pcText("verificação falhou"))
                        }
                    }

                    // The payload is not inspected; whatever incoming transfer is in progress gets
                    // dropped.
                    LinkProto.L_CANCEL -> { // cancel
                        val o = inOffer
                        if (o != null) setLine(trf("Cancelado pelo PC: {}", o.name), false, 0f)
                        dropIncoming()
                    }

                    // Replies to this side's own offers go to the session's ack queue for waitAck.
                    // A missing resume offset means 0, and a missing status means DONE_IO.
                    LinkProto.L_ACCEPT, LinkProto.L_REJECT, LinkProto.L_DONE -> { // accept / reject / done for our own transfer
                        val r = LinkProto.Rd(f.second)
                        val id = r.u32() ?: return
                        // The ack queue holds 64 entries; offer does not block, so a reply
                        // arriving when it is full is discarded.
                        s.acks.offer(when (f.first) {
                            LinkProto.L_ACCEPT -> Ack.Accept(id, r.u64() ?: 0)
                            LinkProto.L_REJECT -> Ack.Reject(id, r.str16() ?: "")
                            else -> Ack.Done(id, r.u8() ?: LinkProto.DONE_IO, r.str16() ?: "")
                        })
                    }

                    LinkProto.L_TEXT -> {
                        val r = LinkProto.Rd(f.second)
                        // A text frame without its kind byte is skipped; a missing clipboard flag
                        // means false, and missing text means empty.
                        val kind = r.u8() ?: continue
                        val clipboard = (r.u8() ?: 0) != 0; val text = r.str16() ?: ""
                        host.onText(kind, clipboard, text)
                    }
                    LinkProto.L_MIRROR -> {
                        // An empty payload reads as 0 and turns mirroring off.
                        val kf = f.second.firstOrNull() ?: 0
                        // Value 2 requests a key-frame; anything else switches mirroring on or off.
                        if (kf == 2.toByte()) host.onMirrorKeyframe()
                        else host.onMirror(kf != 0.toByte())
                    }
                    // In these handlers return@let leaves only the lambda, so a frame with missing
                    // required fields is skipped and the session continues.
                    LinkProto.L_DISMISS -> LinkProto.Rd(f.second).str16()?.let { host.onDismiss(it) }
                    LinkProto.L_REPLY -> LinkProto.Rd(f.second).let {
                        val key = it.str16() ?: return@let
                        host.onReply(key, it.str16() ?: "")
                    }
                    LinkProto.L_MODE -> host.onMode(f.second.firstOrNull()?.toInt() ?: 0)
                    // A URL is forwarded only if webUrl returns it unchanged.
                    LinkProto.L_OPEN -> LinkProto.Rd(f.second).str16()
                        ?.takeIf { LinkProto.webUrl(it) == it }?.let { host.onOpen(it) }
                    LinkProto.L_ACTION -> LinkProto.Rd(f.second).let { r ->
                        val key = r.str16() ?: return@let
                        host.onAction(key, r.u8() ?: return@let)
                    }
                    LinkProto.L_FS_LIST -> LinkProto.Rd(f.second).let { r ->
                        val id = r.u32() ?: return@let
                        host.onFsList(id, r.str16() ?: "")
                    }
                    LinkProto.L_FS_GET -> LinkProto.Rd(f.second).let { r ->
                        val kind = r.u8() ?: return@let
                        host.onFsGet(kind, r.str16() ?: return@let)
                    }
                    LinkProto.L_PCNOTE -> LinkProto.Rd(f.second).let { r ->
                        val flags = r.u8() ?: return@let
                        host.onPcNote(flags, r.str16() ?: "", r.str16() ?: "")
                    }
                    // Control frames with an empty payload are ignored.
                    LinkProto.L_CTRL -> if (f.second.isNotEmpty()) host.onCtrl(f.second)
                }
            }
        } catch (e: Exception) {
            // Read timeouts, decode errors and socket closure all end the loop here; connectOnce
            // then closes the session.
            host.log("link read: ${e.message}")
        } finally {
            // Whatever incoming transfer was unfinished when the connection ended has its sink
            // aborted.
            dropIncoming()
        }
    }

    /**
     * Writes three volatile fields without the lock; readers may briefly see a line from one
     * update with progress from another.
     */
    private fun setLine(text: String, busy: Boolean, progress: Float) {
        line = text; this.busy = busy; this.progress = progress
    }

    // ---- Sender ----

    private fun senderLoop(g: Int) {
        while (live(g)) {
            // The item and the session are taken together under the lock, so the transfer stays
            // bound to that connection even if a newer one is published while it runs.
            val pair = synchronized(lock) {
                while (live(g) && (queue.isEmpty() || session == null)) {
                    // An interrupt while still live is ignored and the wait resumes.
                    try { lock.wait() } catch (_: InterruptedException) {
                        if (!live(g)) return
                    }
                }
                if (!live(g)) return
                // The wait above only ends while live with a non-empty queue and a published
                // session, so both calls have something to return.
                queue.removeFirst() to session!!
            }
            val (item, sess) = pair
            // Cleared before each item, so only cancels raised during this item stop it.
            cancel.set(false)
            current = item
            // IOException, including the one waitAck throws on timeout, means retry; any other
            // exception fails the item with its message or class name.
            val result: Result = try {
                sendOne(item, sess)
            } catch (_: IOException) {
                Result.Retry
            } catch (e: Exception) {
                Result.Fail(e.message ?: e.javaClass.simpleName)
            }
            when (result) {
                is Result.Ok -> {
                    setLine(if (item.kind == LinkProto.K_BACKUP)
                        "Backup: ${item.name}" else trf("Enviado ao PC: {}", item.name), false, 1f)
                    item.onFinished?.invoke(true, result.msg)
                }
                is Result.Retry -> {
                    // A cancel during a broken transfer is reported as cancelled instead of being
                    // requeued.
                    if (cancel.get()) {
                        setLine(trf("Cancelado: {}", item.name), false, 0f)
                        item.onFinished?.invoke(false, "cancelado")
                    } else {
                        // Connection died mid-transfer: keep it queued (front)
                        // and send it again once reconnected.
                        synchronized(lock) { queue.addFirst(item) }
                        // While the dead session is still published, put on it returns false at
                        // once and yields Retry again; this pause keeps that from spinning.
                        sleep(500)
                    }
                }
                is Result.Fail -> {
                    setLine(trf("Não enviado ({}): {}", item.name, result.why), false, 0f)
                    item.onFinished?.invoke(false, result.why)
                }
            }
            current = null
        }
    }

    private sealed class Result {
        class Ok(val msg: String) : Result()
        class Fail(val why: String) : Result()
        object Retry : Result()
    }

    /**
     * Polls in slices of at most 500 ms so a closed session is noticed quickly, and discards
     * replies whose id does not match. On timeout or a dead session it closes the session and
     * throws IOException, which the sender turns into a retry.
     */
    private fun waitAck(s: Session, id: Int, timeoutMs: Long): Ack {
        val end = System.currentTimeMillis() + timeoutMs
        while (true) {
            val left = end - System.currentTimeMillis()
            if (left <= 0 || !s.alive) break
            // Replies left over from earlier transfers are consumed and dropped here.
            val a = s.acks.poll(minOf(left, 500L), TimeUnit.MILLISECONDS)
            if (a != null && a.id == id) return a
        }
        s.close()
        throw IOException(tr("sem resposta do PC"))
    }

    /**
     * The exchange runs OFFER, wait, DATA chunks, END with the SHA-256, then a final wait. A DONE
     * answer to the offer means the PC needs no data and counts as success; a REJECT fails the
     * item.
     */
    private fun sendOne(src: LinkSource, s: Session): Result {
        val id = synchronized(lock) {
            // Ids stay within 1..0x7fffffff; for example, 0x7fffffff plus 1 masks to 0, which is
            // then replaced by 1.
            nextId = (nextId + 1) and 0x7fffffff
            if (nextId == 0) nextId = 1
            nextId
        }
        val name = LinkProto.safeName(src.name)
        // Replies still in the queue from earlier transfers are discarded before the new offer
        // goes out.
        s.acks.clear()
        // A 10 s limit, which is at least 5 s, so a full outbound queue closes the session and the
        // item is retried.
        if (!s.put(LinkProto.L_OFFER,
                LinkProto.Offer(id, src.size, src.kind, src.mtimeMs, name, src.mime).encode(), 10_000))
            return Result.Retry

        val offer = when (val a = waitAck(s, id, 30_000)) {
            is Ack.Reject -> return Result.Fail(fromPc(a.why))
            is Ack.Done -> return Result.Ok(fromPc(a.msg))
            is Ack.Accept -> a
        }
        // Clamp the PC's resume offset to the file; the skipped part is still hashed
        // so the final digest covers the whole file.
        val skip = offer.off.coerceIn(0, src.size)
        // After clamping, a PC offset below 0 becomes 0 and one beyond the file becomes its size,
        // so the skip below never needs negative or extra bytes.
        lastResumeOffset = skip
        val hash = MessageDigest.getInstance("SHA-256")
        val buf = ByteArray(LinkProto.CHUNK)
        // use closes the source on every exit, including the early returns.
        src.open().use { input ->
            var skipLeft = skip
            while (skipLeft > 0) {
                // The skipped prefix is read at most one buffer at a time and hashed, so the END
                // digest covers the whole file and not just the resent part.
                val r = input.read(buf, 0, minOf(buf.size.toLong(), skipLeft).toInt())
                // A source shorter than its announced size fails the item outright instead of
                // retrying.
                if (r < 0) return Result.Fail(tr("o arquivo mudou"))
                hash.update(buf, 0, r)
                skipLeft -= r
            }
            var pos = skip
            var lastUi = 0L
            while (pos < src.size) {
                // Cancel is checked once per chunk. The CANCEL frame's 2 s limit is under 5 s, so
                // failing to queue it does not close the session.
                if (cancel.get()) {
                    s.put(LinkProto.L_CANCEL, LinkProto.Wr().u32(id).done(), 2_000)
                    return Result.Fail("cancelado")
                }
                val n = minOf(LinkProto.CHUNK.toLong(), src.size - pos).toInt()
                // header + bytes in one packet, then patch the 12-byte header in place
                val pkt = ByteArray(12 + n)
                var got = 0
                // Reads are repeated until the chunk is full; a premature end of stream leaves got
                // short.
                while (got < n) {
                    val r = input.read(pkt, 12 + got, n - got)
                    if (r < 0) break
                    got += r
                }
                if (got < n) return Result.Fail(tr("o arquivo mudou durante o envio"))
                // The header is built at its exact 12-byte size and copied over the reserved
                // space.
                val hdr = LinkProto.Wr(12).u32(id).u64(pos).done()
                System.arraycopy(hdr, 0, pkt, 0, 12)
                hash.update(pkt, 12, n)
                // Uses put's default 30 s limit; a failure there closes the session, and on retry
                // the PC's ACCEPT offset decides where sending resumes.
                if (!s.put(LinkProto.L_DATA, pkt)) return Result.Retry
                pos += n
                val now = System.nanoTime()
                if (now - lastUi > 200_000_000L || pos == src.size) {
                    lastUi = now
                    setLine((if (src.kind != LinkProto.K_BACKUP) tr(if (src.kind != LinkProto.K_OCR) "Enviando" else "Enviando foto") else "Backup") +
                        " ${src.name} · " +
                        (if (src.size > 0) (pos * 100 / src.size).toInt() else 100) + "%",
                        true, if (src.size > 0) pos.toFloat() / src.size else 1f)
                }
            }
            // A zero-byte file sends no chunks, so this is the only progress shown before END.
            if (src.size == 0L) setLine(trf("Enviando {}…", src.name), true, 1f)
        }
        // Sized for the 4-byte id plus the 32-byte SHA-256 digest.
        if (!s.put(LinkProto.L_END,
                LinkProto.Wr(36).u32(id).bytes(hash.digest()).done())) return Result.Retry
        // The PC answers only after finishing the file: allow more time for large files
        val done = waitAck(s, id, 30_000 + (src.size / (20 * 1024 * 1024)) * 1000)
        // Any status other than DONE_OK fails the item, with a default message if the PC's text is
        // empty. An ACCEPT at this stage is also treated as a failure.
        return when (done) {
            is Ack.Done -> if (done.st == LinkProto.DONE_OK) Result.Ok(fromPc(done.msg))
                else Result.Fail(fromPc(done.msg).ifEmpty { tr("falhou no PC") })
            is Ack.Reject -> Result.Fail(fromPc(done.why))
            is Ack.Accept -> Result.Fail(tr("resposta inesperada do PC"))
        }
    }

    /**
     * One per connection. The connection thread reads from it, its writer thread drains out, and
     * the sender fills out and waits on acks.
     */
    private inner class Session(val sock: Socket, val keys: LinkProto.Keys) {
        /**
         * Holds at most 8 frames, which bounds how far producers can run ahead of the writer.
         */
        val out = ArrayBlockingQueue<Pair<Int, ByteArray>>(8)
        val acks = LinkedBlockingQueue<Ack>(64)
        @Volatile var alive = true
        /**
         * Can be called more than once. Closing the socket unblocks both the reader and the
         * writer.
         */
        fun close() { alive = false; try { sock.close() } catch (_: Exception) {} }
        /**
         * Returns false if the session is already closed or if the queue stayed full for the whole
         * timeout.
         */
        fun put(type: Int, payload: ByteArray, timeoutMs: Long = 30_000): Boolean {
            if (!alive) return false
            return try {
                out.offer(type to payload, timeoutMs, TimeUnit.MILLISECONDS)
            } catch (_: InterruptedException) { false }.let {
                // Only waits of 5 s or more close the session on failure; shorter ones, such as
                // send's 200 ms or cancel's 2 s, just report false.
                if (!it && timeoutMs >= 5000) close()   // waited a real timeout and gave up: link is dead
                it
            }
        }
    }
}
