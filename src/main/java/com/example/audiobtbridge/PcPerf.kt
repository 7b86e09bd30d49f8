package com.example.audiobtbridge

import android.app.ActivityManager
import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.PowerManager
import android.os.StatFs
import android.os.SystemClock

// Performance numbers both ways: the PC's report comes in through onPc(),
// and tick() sends the phone's own numbers to the PC.
object PcPerf {
    // Latest PC report.
    @Volatile var cpu: Int = -1; private set   // percent, -1 = not yet heard
    @Volatile var ram: Int = -1; private set
    @Volatile var gpu: Int = -1; private set   // -1 = none reported
    @Volatile private var at = 0L              // elapsedRealtime of the last report

    // While wanted (6 s after want()), the phone's report goes out at the
    // shorter interval.
    @Volatile private var wantedUntil = 0L
    fun want() { wantedUntil = SystemClock.elapsedRealtime() + 6_000 }

    // Send interval: 3 s while wanted, 10 s otherwise.
    private const val WANT_MS = 3_000
    private const val IDLE_MS = 10_000
    private var sentAt = 0L

    /**
     * Long.MAX_VALUE until the first report arrives.
     */
    fun ageMs(): Long = if (cpu < 0) Long.MAX_VALUE else SystemClock.elapsedRealtime() - at

    // Decodes the PC's report: cpu, ram, gpu bytes, then the total RAM in MB
    // as a little-endian u32.
    fun onPc(b: ByteArray) {
        // Shorter reports are dropped and the previous values kept. Extra bytes are ignored.
        if (b.size < 7) return
        cpu = b[0].toInt() and 0xFF
        ram = b[1].toInt() and 0xFF
        // A value above 100 is read as no GPU (-1).
        gpu = (b[2].toInt() and 0xFF).let { if (it > 100) -1 else it }
        // E.g. bytes 00 40 00 00 give 0x4000 = 16384 MB. A set top bit makes it negative.
        totalMb = (b[3].toInt() and 0xFF) or ((b[4].toInt() and 0xFF) shl 8) or
            ((b[5].toInt() and 0xFF) shl 16) or ((b[6].toInt() and 0xFF) shl 24)
        at = SystemClock.elapsedRealtime()
    }
    @Volatile var totalMb: Int = 0; private set

    fun tick(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        val wanted = now < wantedUntil
        // E.g. while wanted, a tick 2 s after the last send returns; one at 3 s sends.
        if (now - sentAt < if (wanted) WANT_MS else IDLE_MS) return
        sentAt = now
        // Used RAM in percent.
        val mi = ActivityManager.MemoryInfo()
        ctx.getSystemService(ActivityManager::class.java).getMemoryInfo(mi)
        // Multiplied before dividing, in Long. E.g. 8 GB total with 2 GB free gives 75.
        val usedPct = if (mi.totalMem > 0) (100 * (mi.totalMem - mi.availMem) / mi.totalMem).toInt() else 0
        // Free and total space on the data partition, in MB.
        val stat = try { StatFs(Environment.getDataDirectory().path) } catch (_: Exception) { null }
        // If StatFs fails, free and total space go out as 0.
        val freeMb = ((stat?.availableBytes ?: 0L) / (1024 * 1024)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val diskMb = ((stat?.totalBytes ?: 0L) / (1024 * 1024)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        val pm = ctx.getSystemService(PowerManager::class.java)
        // The thermal status exists from API 29 on; older systems send 0.
        val thermal = if (Build.VERSION.SDK_INT >= 29) pm?.currentThermalStatus ?: 0 else 0
        // Total RAM in MB.
        val totalMb = (mi.totalMem / (1024 * 1024)).coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
        // Wi-Fi numbers only when not on the USB cable.
        val wi = if (UsbTether.onCable) null else DiagContext.wifi(ctx)
        // Values outside -126..-1 go out as 0, and the rest fit a signed byte.
        val rssi = wi?.rssi?.takeIf { it in -126..-1 } ?: 0
        // Clamped to fit the u16 fields below.
        val linkMbps = (wi?.linkSpeed ?: 0).coerceIn(0, 0xFFFF)
        val freqMhz = (wi?.frequency ?: 0).coerceIn(0, 0xFFFF)
        // Bit 0 is the USB cable, bit 1 is power-save mode.
        val flags = (if (UsbTether.onCable) 1 else 0) or
            (if (pm?.isPowerSaveMode == true) 2 else 0)
        fun u32(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte(), (v shr 16).toByte(), (v shr 24).toByte())
        fun u16(v: Int) = byteArrayOf(v.toByte(), (v shr 8).toByte())
        // 21 bytes, multi-byte fields little-endian: wanted, RAM %, free MB, disk MB, thermal,
        // total MB, RSSI, link, frequency, flags.
        SecureLink.send(
            SecureLink.IN_PERF,
            byteArrayOf(if (wanted) 1 else 0, usedPct.coerceIn(0, 100).toByte()) +
                u32(freeMb) + u32(diskMb) + byteArrayOf(thermal.coerceIn(0, 6).toByte()) +
                u32(totalMb) + byteArrayOf(rssi.toByte()) +
                u16(linkMbps) + u16(freqMhz) + byteArrayOf(flags.toByte())
        )
    }

    /**
     * sentAt = 0 lets the next tick() send at once.
     */
    fun reset() { cpu = -1; ram = -1; gpu = -1; at = 0; sentAt = 0 }
}
