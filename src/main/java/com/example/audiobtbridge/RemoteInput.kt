package com.example.audiobtbridge

import android.os.SystemClock
import kotlin.text.Charsets

/**
 * Remote-input side channel over SecureLink (frame type 5).
 *
 * Every frame body is seq[4 LE] + command bytes:
 *   - unreliable (MOVE/SCROLL, probes, keepalives): seq 0, never resent
 *   - reliable: increasing seq, resent until the PC's ack covers it
 *
 * Until the PC's first ack arrives (the handshake), reliable frames are spooled
 * and empty probes are sent. At most 64 reliable frames may be outstanding.
 */
object RemoteInput {

    const val BTN_LEFT = 0
    const val BTN_RIGHT = 1
    const val BTN_MIDDLE = 2

    /** Injected: how a body leaves as a type-5 frame. Prod = SecureLink. */
    internal var transport: (ByteArray) -> Unit = { SecureLink.send(SecureLink.IN_INPUT, it) }
    /** Injected clock (ms). Prod = elapsedRealtime. */
    internal var clock: () -> Long = { SystemClock.elapsedRealtime() }
    /** Injected link state. Prod = SecureLink.secure. */
    internal var linkUp: () -> Boolean = { SecureLink.secure }

    /** PC master switch, from bit0 of the PC's ack. */
    @Volatile
    var enabled: Boolean = false
        private set
    /** From bit1 of the PC's ack. */
    @Volatile
    var adminForeground: Boolean = false
        private set

    // --- phone-owned small state -------------------------------------------
    @Volatile private var locked = false
    /** Monotonic ms of the last lock report. 0 = none yet. */
    @Volatile private var lockedHeardAt = 0L

    // --- reliable epoch (sender side) --------------------------------------
    private var nextSeq = 1L      // next seq to assign (first reliable of epoch = 1)
    private var base = 1L         // oldest unacked seq
    private var synced = false    // handshake done this epoch
    private var lastSendAt = 0L   // ms — for resend pacing
    private var lastFlush = 0L             // ms — move/scroll flush pacing
    private var lastSyncProbe = 0L         // ms — spaced pre-handshake probes
    private val unacked = ArrayList<Pair<Long, ByteArray>>() // seq → body
    private val pending = ArrayList<Pair<Long, ByteArray>>() // (queuedAt, body) pre-handshake (spooled)

    /** False while a reliable frame awaits the PC's ack (sent but unacked,
     *  or still spooled before the handshake). */
    @Volatile var acked = true
        private set

    // Time of the last ack received this epoch. 0 = no ack this epoch.
    private var lastRecvAck = 0L

    /** Age of this epoch's last ack (ms), or Long.MAX_VALUE if none. */
    val ackAgeMs: Long
        @Synchronized get() = if (lastRecvAck == 0L) Long.MAX_VALUE
            else clock() - lastRecvAck
    /** Consecutive acks that arrived with ackedSeq < base-1. Three of them,
     *  with the streak lasting at least 150 ms (see [behindSince]), force a
     *  renumber. Resets on any in-order ack. */
    private var behindCount = 0
    /** When the current [behindCount] streak started. */
    private var behindSince = 0L

    // Signed 16-bit little-endian write, clamped to the Short range.
    private fun writeInt16(b: ByteArray, o: Int, v: Int) {
        val c = v.coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt())
        b[o] = (c and 0xFF).toByte(); b[o + 1] = ((c shr 8) and 0xFF).toByte()
    }

    // Pending pointer accumulators — flushed by [tick] at most every 8 ms as
    // one coalesced MOVE frame.
    private var pendDx = 0
    private var pendDy = 0
    // Pending scroll accumulators (same flush, one SCROLL frame).
    private var pendWv = 0
    private var pendWh = 0

    /** Pointer delta, accumulated and sent from [tick]. */
    @Synchronized fun move(dx: Int, dy: Int) { pendDx += dx; pendDy += dy }

    /** Scroll, accumulated and drained in [tick]. v = vertical, h = horizontal. */
    @Synchronized fun scroll(v: Int, h: Int) {
        pendWv += v
        pendWh += h
    }

    /** Unreliable frame: seq 0, not tracked and never resent. */
    private fun sendUnreliable(body: ByteArray) {
        val framed = ByteArray(4 + body.size)
        System.arraycopy(body, 0, framed, 4, body.size)
        transport(framed)
    }

    /** Reliable frame: 4-byte LE seq prefix + body. */
    private fun packet(seq: Long, body: ByteArray): ByteArray {
        val framed = ByteArray(4 + body.size)
        framed[0] = seq.toInt().toByte(); framed[1] = (seq shr 8).toInt().toByte()
        framed[2] = (seq shr 16).toInt().toByte(); framed[3] = (seq shr 24).toInt().toByte()
        System.arraycopy(body, 0, framed, 4, body.size)
        return framed
    }

    /** Reliable send. Returns false when 64 frames are already outstanding or
     *  the link is down. Before the handshake the frame is spooled and a probe
     *  is sent instead. */
    @Synchronized fun sendReliable(body: ByteArray): Boolean {
        if (unacked.size + pending.size >= 64) return false   // ring full — don't send
        if (!linkUp()) return false
        acked = false
        if (!synced) {
            pending.add(clock() to body)
            probe(force = pending.size == 1)
            return true
        }
        val seq = nextSeq++
        val framed = ByteArray(4 + body.size)
        framed[0] = (seq and 0xFF).toByte(); framed[1] = ((seq shr 8) and 0xFF).toByte()
        framed[2] = ((seq shr 16) and 0xFF).toByte(); framed[3] = ((seq shr 24) and 0xFF).toByte()
        System.arraycopy(body, 0, framed, 4, body.size)
        unacked.add(seq to body)
        transport(framed)
        lastSendAt = clock()
        return true
    }

    /** Empty seq-0 frame that prompts the PC's ack; at most one per 100 ms
     *  unless forced. */
    private fun probe(force: Boolean) {
        val now = clock()
        if (!force && now - lastSyncProbe < 100) return
        lastSyncProbe = now
        sendUnreliable(ByteArray(0)) // seq-0 first frame = probe
    }

    /** Mouse button press/release, sent reliably: 'B', button, state (1 down / 0 up). */
    fun button(btn: Int, down: Boolean): Boolean =
        sendReliable(byteArrayOf(0x42, btn.toByte(), if (down) 1 else 0))

    fun click(btn: Int) { button(btn, true); button(btn, false) }

    /** Key press/release, sent reliably: 'K', virtual-key code (LE16), state (1 down / 0 up). */
    fun key(vk: Int, down: Boolean): Boolean =
        sendReliable(ByteArray(4).also { it[0] = 0x4B; writeInt16(it, 1, vk); it[3] = if (down) 1 else 0 })

    /** Press a key: modifiers down, key down, key up, modifiers up in reverse order. */
    fun tap(vk: Int, mods: List<Int>) {
        for (m in mods) key(m, true)
        key(vk, true); key(vk, false)
        for (m in mods.asReversed()) key(m, false)
    }

    // TEXT = ONE reliable frame: 'T', UTF-8 length (LE16), bytes.
    // Empty text or more than 1000 bytes is not sent.
    fun text(s: String) {
        val bytes = s.toByteArray(Charsets.UTF_8)
        if (bytes.isEmpty() || bytes.size > 1000) return
        val b = ByteArray(3 + bytes.size)
        b[0] = 0x54; b[1] = (bytes.size and 0xFF).toByte(); b[2] = ((bytes.size shr 8) and 0xFF).toByte()
        bytes.copyInto(b, 3)
        sendReliable(b)
    }

    /** Release every button and key held on the PC: 'R', sent reliably. */
    fun releaseAll(): Boolean = sendReliable(byteArrayOf(0x52))

    /** Empty unreliable frame to keep the link alive. */
    fun keepAlive() { sendUnreliable(ByteArray(0)) }

    /** PC ack: ackedSeq[4 LE] + flags (bit0 enabled, bit1 adminForeground, bit2 locked). */
    @Synchronized fun onAck(body: ByteArray) {
        if (body.size < 5) return
        val ackedSeq = (body[0].toLong() and 0xFF) or ((body[1].toLong() and 0xFF) shl 8) or
                ((body[2].toLong() and 0xFF) shl 16) or ((body[3].toLong() and 0xFF) shl 24)
        val flags = body[4].toInt()
        enabled = (flags and 1) != 0
        adminForeground = (flags and 2) != 0
        val now = clock()
        locked = (flags and 4) != 0
        lockedHeardAt = now
        lastRecvAck = now
        if (!synced) { // first contact: adopt this epoch, flush what we buffered
            renumber(ackedSeq)
            return
        }
        if (ackedSeq > nextSeq - 1) { // PC is ahead of us
            renumber(ackedSeq)
            return
        }
        if (ackedSeq < base - 1) {
            // Backward ack: only renumber once the streak is sustained.
            if (behindCount++ == 0) behindSince = now
            if (behindCount >= 3 && now - behindSince >= 150L) {
                renumber(ackedSeq)
            }
            return
        }
        behindCount = 0
        unacked.removeAll { it.first <= ackedSeq }
        base = ackedSeq + 1
        acked = unacked.isEmpty() && pending.isEmpty()
    }

    /**
     * Adopt the PC's ack as the new epoch: unacked frames plus spooled ones
     * no older than 1.5 s are renumbered from ackedSeq + 1 and resent.
     */
    private fun renumber(ackedSeq: Long) {
        val now = clock()
        val keep = unacked.map { it.second } +
            pending.filter { now - it.first <= 1500 }.map { it.second }
        unacked.clear(); pending.clear()
        nextSeq = ackedSeq + 1; base = nextSeq; synced = true
        behindCount = 0
        for (f in keep) {
            val seq = nextSeq++
            unacked.add(seq to f)
            val pkt = ByteArray(4 + f.size)
            pkt[0] = (seq and 0xFF).toByte(); pkt[1] = ((seq shr 8) and 0xFF).toByte()
            pkt[2] = ((seq shr 16) and 0xFF).toByte(); pkt[3] = ((seq shr 24) and 0xFF).toByte()
            System.arraycopy(f, 0, pkt, 4, f.size)
            transport(pkt)
        }
        if (keep.isNotEmpty()) lastSendAt = clock()
        acked = unacked.isEmpty()
    }

    /** PC state report: bit0 = locked. */
    fun onPcState(body: ByteArray) {
        if (body.isEmpty()) return
        locked = (body[0].toInt() and 1) != 0
        lockedHeardAt = clock()
    }

    /** True while the PC reported itself locked within the last 12 s. */
    val pcLocked: Boolean
        get() = locked && clock() - lockedHeardAt < 12_000

    /** Periodic pump: flushes pending motion (at most every 8 ms), probes
     *  before the handshake, and resends unacked frames after 60 ms of quiet. */
    @Synchronized
    fun tick() {
        val now = clock()
        if (now - lastFlush >= 8 && (pendDx != 0 || pendDy != 0 || pendWv != 0 || pendWh != 0)) {
            lastFlush = now
            val out = ArrayList<Byte>(10)
            if (pendDx != 0 || pendDy != 0) {
                val b = ByteArray(5)
                b[0] = 0x4D // 'M'
                writeInt16(b, 1, pendDx)
                writeInt16(b, 3, pendDy)
                out.addAll(b.toList())
                pendDx = 0; pendDy = 0
            }
            if (pendWv != 0 || pendWh != 0) {
                val b = ByteArray(5)
                b[0] = 0x57 // 'W'
                writeInt16(b, 1, pendWv)
                writeInt16(b, 3, pendWh)
                out.addAll(b.toList())
                pendWv = 0; pendWh = 0
            }
            sendUnreliable(out.toByteArray())
        }
        if (!synced) {
            if (pending.isNotEmpty()) probe(false)
            return
        }
        if (unacked.isNotEmpty() && now - lastSendAt > 60) {
            for ((seq, body) in unacked) {
                transport(packet(seq, body))
            }
            lastSendAt = now
        }
    }

    /** Forget the epoch, queued frames and pending motion. */
    @Synchronized
    fun reset() {
        synced = false
        unacked.clear(); pending.clear()
        acked = true
        lastRecvAck = 0L
        behindCount = 0
        pendDx = 0; pendDy = 0; pendWv = 0; pendWh = 0
    }

    /** Link down: reset and clear the PC-reported flags. */
    @Synchronized
    fun offline() {
        reset()
        enabled = false
        adminForeground = false
        locked = false
    }

    /** Virtual-key codes. */
    object VK {
        const val BACK = 8
        const val TAB = 9
        const val ENTER = 13
        const val SHIFT = 16
        const val CTRL = 17
        const val ALT = 18
        const val ESC = 27
        const val PGUP = 33
        const val PGDN = 34
        const val END = 35
        const val HOME = 36
        const val LEFT = 37
        const val UP = 38
        const val RIGHT = 39
        const val DOWN = 40
        const val DEL = 46
        const val WIN = 91

        /** Key code for a letter or digit, else null. */
        fun ofChar(c: Char): Int? {
            val upper = c.uppercaseChar()
            return if (upper in 'A'..'Z' || upper in '0'..'9') upper.code else null
        }

        /** Key code of function key F[n]. */
        fun f(n: Int): Int = n + 111
    }
}
