package com.example.audiobtbridge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.SystemClock
import java.net.Inet4Address
import java.net.NetworkInterface

/*
 * Tracks whether the bridge talks to the PC over a USB tether or over the manual (Wi-Fi) address.
 *
 * A wired link can exist before anything answers on it, so link-up alone is not taken as "the
 * bridge is ready": [tick] falls back when nothing connects within [NO_ANSWER_MS].
 *
 * [decide] is pure: no Android API, no clocks, no sockets, so the switching rules can be tested
 * without a device.
 */
object UsbTether {

    /** How long the cable may go without a connection before falling back. See [tick]. */
    const val NO_ANSWER_MS = 6_000L

    /** Which transport the user picked, or null to follow the preference. Cleared by [end]. */
    @Volatile var wanted: Boolean? = null
        private set

    /** Whether the bridge is currently riding the cable. Written by [choose]/[begin]/[tick]/[end] only. */
    @Volatile var onCable = false
        private set

    private var since = 0L
    private var autoBlocked = false
    private val NAMES = listOf("rndis", "ncm", "usb")

    data class Link(val iface: String, val address: String, val broadcast: String)

    /** First USB tethering interface that is up and has an IPv4 address, with its subnet broadcast. */
    fun find(): Link? = try {
        NetworkInterface.getNetworkInterfaces()?.toList().orEmpty()
            .filter { ni -> NAMES.any { ni.name.startsWith(it) } && runCatching { ni.isUp }.getOrDefault(true) }
            .firstNotNullOfOrNull { ni ->
                val a = ni.interfaceAddresses.firstOrNull { it.address is Inet4Address } ?: return@firstNotNullOfOrNull null
                val ip = a.address.address.fold(0L) { acc, b -> (acc shl 8) or (b.toLong() and 0xFFL) }
                // Prefix lengths outside 8..30 fall back to /24. For /24 the mask is 0xFFFFFF00
                // once it is cut to 32 bits; the shift leaves higher bits set, and these are
                // masked off on the next line.
                val mask = (a.networkPrefixLength.toInt().takeIf { it in 8..30 } ?: 24).let { 0xFFFFFFFFL shl (32 - it) }
                val broadcast = (ip and mask and 0xFFFFFFFFL) or (mask.inv() and 0xFFFFFFFFL)
                Link(ni.name, a.address.hostAddress ?: "", "${broadcast ushr 24 and 0xFFL}.${broadcast ushr 16 and 0xFFL}.${broadcast ushr 8 and 0xFFL}.${broadcast and 0xFFL}")
            }
    } catch (e: Exception) { null }

    fun active(): Boolean = find() != null

    /** Whether the battery reports being plugged into USB, i.e. a cable to a computer. */
    fun cableToPc(ctx: Context): Boolean = try {
        // A null receiver only returns the last sticky battery intent and registers nothing. With
        // no intent, the result is false.
        ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) == BatteryManager.BATTERY_PLUGGED_USB
    } catch (e: Exception) { false }

    fun prefer(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("usb_prefer", true)

    fun setPrefer(ctx: Context, on: Boolean) { Profiles.prefs(ctx).edit().putBoolean("usb_prefer", on).apply() }

    /**
     * What to do about the state just observed. Pure, total and ordered -- the order of the rules
     * matters: facts (cable lost, no answer) are checked before intent (switch to the cable).
     */
    internal fun decide(
        onCable: Boolean, tether: Boolean, wanted: Boolean?, prefer: Boolean,
        connected: Boolean, msOnCable: Long, blocked: Boolean,
    ): Event = when {
        onCable && !tether -> Event.CABLE_LOST
        // An explicit cable choice turns off the no-answer fallback, so only losing the link moves
        // it off the cable.
        onCable && !connected && wanted != true && msOnCable >= NO_ANSWER_MS -> Event.NO_ANSWER
        // The block stops an automatic return to the cable on the next tick after a no-answer
        // fallback. An explicit cable choice ignores it.
        !onCable && tether && (wanted == true || (wanted == null && prefer && !blocked)) -> Event.TO_CABLE
        else -> Event.NONE
    }

    enum class Event { NONE, TO_CABLE, CABLE_LOST, NO_ANSWER }

    private fun now() = SystemClock.elapsedRealtime()

    /**
     * Records the user's choice of transport. [end] clears it again. null leaves the decision to
     * the preference.
     */
    fun choose(cable: Boolean?) {
        wanted = cable
        autoBlocked = false
        // Choosing no cable leaves it at once. Choosing the cable only switches if the link is up.
        if (cable == false) { onCable = false }
        // Choosing the cable while the link is already up switches at once instead of on the next tick.
        if (cable == true && !onCable && active()) { onCable = true; since = now() }
    }

    /** What the pipe is on when supervision starts. */
    fun begin(ctx: Context) {
        onCable = (wanted == true || (wanted == null && prefer(ctx))) && active()
        since = now(); autoBlocked = false
    }

    fun end() { onCable = false; wanted = null; autoBlocked = false }

    /** Runs one [decide] on the current state, applies it and returns the event so the caller can react. */
    fun tick(ctx: Context, connected: Boolean): Event {
        val t = now()
        val tether = active()
        // Once the link is gone, the block is lifted so that replugging tries the cable again.
        if (!tether) autoBlocked = false
        // The time counts from the last switch or from [begin], not from link-up.
        return decide(onCable, tether, wanted, prefer(ctx), connected, t - since, autoBlocked).also {
            when (it) {
                Event.TO_CABLE -> { onCable = true; since = t }
                Event.CABLE_LOST -> { onCable = false; since = t }
                Event.NO_ANSWER -> { onCable = false; since = t; autoBlocked = true }
                Event.NONE -> {}
            }
        }
    }

    /** The cable link's broadcast address while on the cable, otherwise the manual IP if one is set. */
    fun target(ctx: Context): String? = (if (onCable) find()?.broadcast else null) ?: Profiles.manualIp(ctx)?.takeIf { it.isNotBlank() }
}
