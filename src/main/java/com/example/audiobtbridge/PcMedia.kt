package com.example.audiobtbridge

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.SystemClock

// Media state and control for the player running on the PC. The native side
// keeps the latest snapshot; poll() copies it in and every visible change
// bumps [revision].
object PcMedia {
    const val CMD_PLAY = 1
    const val CMD_PAUSE = 2
    const val CMD_TOGGLE = 3
    const val CMD_NEXT = 4
    const val CMD_PREV = 5

    const val STATUS_NONE = 0
    const val STATUS_STOPPED = 1
    const val STATUS_PAUSED = 2
    const val STATUS_PLAYING = 3
    const val STATUS_CHANGING = 4

    const val CAP_PLAY = 1
    const val CAP_PAUSE = 2
    const val CAP_NEXT = 4
    const val CAP_PREV = 8
    const val CMD_SEEK = 6

    // Shuffle + repeat commands and capabilities.
    const val CAP_SEEK = 16
    const val CMD_SHUFFLE = 7
    const val CAP_SHUFFLE = 32
    const val CMD_REPEAT = 8
    const val CAP_REPEAT = 64

    // Shuffle: 1 = on, 0 = off. Repeat: 0 = none, 1 = track, 2 = list,
    // -1 = unknown.
    const val REPEAT_NONE = 0
    const val REPEAT_TRACK = 1
    const val REPEAT_LIST = 2

    // Volume mixer: per-app levels, fetched into reused arrays. Pid of the
    // system-sounds entry.
    const val SYSTEM_SOUNDS_PID = -1

    class App(val pid: Int, val name: String, val vol: Int, val mute: Boolean)

    class Mixer(val master: Int, val masterMute: Boolean, val apps: List<App>)

    @Volatile var status = STATUS_NONE
        private set
    @Volatile var caps = 0
        private set
    @Volatile var app = ""
        private set
    @Volatile var title = ""
        private set
    @Volatile var artist = ""
        private set
    @Volatile var album = ""
        private set
    @Volatile var durMs = 0L            // 0 = no known duration
        private set
    @Volatile var posMs = 0L
        private set
    @Volatile var posAt = 0L            // elapsedRealtime when posMs was taken
        private set
    @Volatile var art: Bitmap? = null   // the PC's cover, decoded; null when none
        private set
    @Volatile var artColor: Int? = null // the cover's accent colour (MediaControls.fromArt);
        private set                     // null = no accent
    @Volatile var revision = 0
        private set
    @Volatile var shuffle = -1          // 1 on / 0 off / -1 unknown
        private set
    @Volatile var repeat = -1           // REPEAT_NONE / _TRACK / _LIST, -1 unknown
        private set
    // The last (shuffle, repeat) pair from the PC, and the values of a command
    // in flight with its deadline. MediaControls.shown() picks what to show
    // from them.
    private var srvShuffle = -1; private var srvRepeat = -1
    private var pendShuffle = -1; private var pendRepeat = -1; private var pendUntil = 0L

    @Volatile var mixer: Mixer? = null  // null until the PC sends a mixer snapshot
        private set

    val playing get() = status == STATUS_PLAYING
    // There is media to show when a status is known and something names it.
    val hasMedia get() = status != STATUS_NONE && (title.isNotBlank() || app.isNotBlank())

    /**
     * While playing, the position runs on from the last snapshot and is capped at durMs when a
     * duration is known. E.g. posMs 10000 taken 2500 ms ago gives 12500.
     */
    fun positionNow(): Long = if (playing)
        (posMs + (SystemClock.elapsedRealtime() - posAt)).coerceAtMost(if (durMs > 0) durMs else Long.MAX_VALUE)
    else posMs

    private var seenVersion = -1
    private var seenArt = 0
    private val nums = LongArray(8)
    // Set when the PC's shuffle/repeat pair changes; settled in poll().
    private var srvTogglesChanged = false
    // A change made locally (shuffle/repeat toggles) since the last poll();
    // the next poll() reports it as a change.
    @Volatile private var localChange = false

    // Copies the native media snapshot in when its version changed. Returns
    // whether anything visible changed, and bumps revision when it did.
    fun poll(): Boolean {
        // Read and cleared before the version check, so a local toggle is reported even when the
        // native version has not moved.
        var changed = localChange
        localChange = false
        val v = NativeBridge.mediaVersion()
        // With an unchanged version the fields stay as they are, but the shuffle/repeat settling
        // and the cover check below still run.
        if (v != seenVersion) {
            seenVersion = v
            val ss = NativeBridge.mediaFetch(nums).let { a -> List(4) { a?.getOrNull(it) ?: "" } }
            val newPos = nums[2] + nums[5]
            // Did a visible field change? Position only counts when it jumps
            // away from the locally derived one.
            var vis = nums[0].toInt() != status || nums[1].toInt() != caps ||
                nums[3] != durMs || ss[1] != title || ss[2] != artist || ss[0] != app ||
                ss[3] != album ||
                Math.abs(newPos - positionNow()) > 1500
            // The PC's shuffle/repeat pair; a change of it is settled below.
            if (nums[6].toInt() != srvShuffle || nums[7].toInt() != srvRepeat)
                srvTogglesChanged = true
            srvShuffle = nums[6].toInt(); srvRepeat = nums[7].toInt()
            // The fields are overwritten only after vis is computed, because that comparison and
            // positionNow() need the previous values.
            status = nums[0].toInt()
            caps = nums[1].toInt()
            durMs = nums[3]
            app = ss[0]
            title = ss[1]
            artist = ss[2]
            album = ss[3]
            posMs = newPos
            // posAt must move together with posMs, or positionNow() would add time that has
            // already passed.
            posAt = SystemClock.elapsedRealtime()
            // No cover in the snapshot. seenArt goes back to 0 so the same id is fetched again if
            // it returns.
            if (nums[4] == 0L) {
                if (art != null) { art = null; artColor = null; changed = true }
                seenArt = 0
            }
            if (vis) changed = true
        }
        // Settle the shown shuffle/repeat between a pending command and the
        // PC's values; the pending command expires at pendUntil.
        if (srvTogglesChanged || pendUntil != 0L) {
            val now = SystemClock.elapsedRealtime()
            val s = MediaControls.shown(pendShuffle, pendUntil, srvShuffle, now)
            val r = MediaControls.shown(pendRepeat, pendUntil, srvRepeat, now)
            // Expiry uses the same now as the two shown() calls, so a command is dropped only
            // after it has been weighed once more.
            if (now >= pendUntil) { pendShuffle = -1; pendRepeat = -1; pendUntil = 0L }
            if (s != shuffle || r != repeat) { shuffle = s; repeat = r; changed = true }
            // Cleared so later polls skip this block unless a command is still pending.
            srvTogglesChanged = false
        }
        // Fetch the cover only when its id changes and matches the snapshot.
        val id = NativeBridge.artId()
        // Uses the last fetched snapshot even when the version is unchanged, so a cover that
        // arrives late is still picked up. It is taken only when its id matches the snapshot's.
        val want = nums[4].toInt()
        if (id != 0 && id != seenArt && id == want) {
            seenArt = id
            // seenArt is already set, so a failed fetch or decode leaves art null and is not
            // retried for this id.
            art = NativeBridge.artFetch()?.let(::decode)
            artColor = art?.let(::coverColor)
            changed = true
        }
        if (changed) revision++
        return changed
    }

    // The volume mixer, behind its own version: true when a new Mixer was
    // built from a changed snapshot.
    private var seenVol = -1
    /**
     * Master level and mute, then three ints per app for up to 64 apps. App i reads pid, level and
     * mute at 2+3i, 3+3i and 4+3i, e.g. i = 1 gives 5, 6, 7.
     */
    private val vnums = IntArray(2 + 64 * 3)
    fun pollMixer(): Boolean {
        val v = NativeBridge.volumeVersion()
        if (v == seenVol) return false
        seenVol = v
        val ss = NativeBridge.volumeFetch(vnums).orEmpty().map { it ?: "" }
        // The app count comes from the number of returned names.
        mixer = Mixer(vnums[0], vnums[1] != 0,
            (0 until ss.size).map { i -> App(vnums[2 + i * 3], ss[i], vnums[3 + i * 3], vnums[4 + i * 3] != 0) })
        return true
    }
    // Asks the PC for a fresh mixer snapshot.
    fun requestMixer() = NativeBridge.volumeRequest()
    // No local state is kept; the next mixer snapshot carries the result.
    fun setVolume(pid: Int, vol: Int) = NativeBridge.volumeSet(pid, vol.coerceIn(0, 100), -1)
    fun setMute(pid: Int, mute: Boolean) = NativeBridge.volumeSet(pid, -1, if (mute) 1 else 0)

    // Sends a command; posMs is clamped to the Int range. A seek moves the
    // local position at once.
    fun command(cmd: Int, posMs: Long = 0) {
        // A negative position is sent as 0.
        NativeBridge.mediaCommand(cmd, posMs.coerceIn(0, Int.MAX_VALUE.toLong()).toInt())
        if (cmd == CMD_SEEK) {
            // Optimistic; the next snapshot from the PC corrects it.
            this.posMs = posMs
            posAt = SystemClock.elapsedRealtime()
            // Bumped here because poll() will not report this change.
            revision++
        }
    }

    // Seeks by [seconds] from the current position, if the player can seek.
    fun skip(seconds: Int) {
        // Infix and binds tighter than ==, so this tests the seek bit.
        if (caps and CAP_SEEK == 0) return
        command(CMD_SEEK, MediaControls.seekTarget(positionNow(), seconds * 1000L, durMs))
    }

    // Shuffle: optimistic flip plus one command; the PC's echo confirms or
    // overrides it.
    fun toggleShuffle() {
        if (caps and CAP_SHUFFLE == 0) return
        // An unknown (-1) state counts as off, so the first toggle turns shuffle on.
        val on = if (shuffle == 1) 0 else 1
        NativeBridge.mediaCommand(CMD_SHUFFLE, on)
        // pendUntil is shared with repeat, so either toggle renews the 2500 ms window for both.
        pendShuffle = on; shuffle = on; pendUntil = SystemClock.elapsedRealtime() + 2500
        // localChange makes the next poll() return true as well.
        revision++; localChange = true
    }

    // Repeat: advances to MediaControls.nextRepeat, optimistically like shuffle.
    fun cycleRepeat() {
        if (caps and CAP_REPEAT == 0) return
        val next = MediaControls.nextRepeat(repeat)
        NativeBridge.mediaCommand(CMD_REPEAT, next)
        pendRepeat = next; repeat = next; pendUntil = SystemClock.elapsedRealtime() + 2500
        revision++; localChange = true
    }

    // Clears all media and mixer state.
    fun reset() {
        status = STATUS_NONE; caps = 0
        app = ""; title = ""; artist = ""; album = ""; durMs = 0; posMs = 0; art = null; artColor = null
        // The seen markers go back to their start values, so the next snapshots are copied in
        // again.
        mixer = null; seenVersion = -1; seenArt = 0; seenVol = -1
        shuffle = -1; repeat = -1; srvShuffle = -1; srvRepeat = -1
        pendShuffle = -1; pendRepeat = -1; pendUntil = 0
        revision++
    }

    // The cover's accent colour, from a 24x24 downscale handed to
    // MediaControls.fromArt; null on any failure.
    private fun coverColor(b: Bitmap): Int? = runCatching {
        // createScaledBitmap may hand back the source itself; the !== check keeps the cover from
        // being recycled.
        val s = Bitmap.createScaledBitmap(b, 24, 24, true)
        val px = IntArray(24 * 24)
        s.getPixels(px, 0, 24, 0, 0, 24, 24)
        if (s !== b) s.recycle()
        MediaControls.fromArt(px)
    }.getOrNull()

    // Decodes the cover, halving it while both sides stay at least 512 px.
    private fun decode(b: ByteArray): Bitmap? = runCatching {
        val o = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        BitmapFactory.decodeByteArray(b, 0, b.size, o)
        var sample = 1
        // E.g. 2000x1500: sample 2 gives 1000x750, and sample 4 would give 500 wide, so it stops
        // at 2. Unreadable bounds leave sample at 1, and the second decode then fails.
        while (o.outWidth / (sample * 2) >= 512 && o.outHeight / (sample * 2) >= 512) sample *= 2
        BitmapFactory.decodeByteArray(b, 0, b.size, BitmapFactory.Options().apply { inSampleSize = sample })
    }.getOrNull()
}
