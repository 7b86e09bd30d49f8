/*
 * Gathers device conditions for diagnostics: Wi-Fi link details, foreground and screen state,
 * power saver, and UsbTether's cable flag. tick pushes RSSI and a packed state bitmask into
 * NativeBridge stats, throttled through next; meta builds an insertion-ordered string map of the
 * same facts for capture metadata. Power-manager and Wi-Fi lookups fall back to false or null when
 * they throw.
 */
package com.example.audiobtbridge

import android.app.ActivityManager
import android.content.Context
import android.net.wifi.WifiInfo
import android.net.wifi.WifiManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock

object DiagContext {
    /**
     * Elapsed-realtime deadline for the next publish; it starts at 0, so the first tick always
     * publishes.
     */
    private var next = 0L

    // Publishes the stats at most once per second
    fun tick(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        if (now < next) return
        next = now + 1000
        NativeBridge.setStat(NativeBridge.ST_WIFI_RSSI, rssi(ctx).toFloat())
        val saver = try {
            ctx.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        } catch (_: Exception) {
            false
        }
        // Bits: 1 app on screen, 2 screen on, 4 USB cable, 8 power saver
        NativeBridge.setStat(NativeBridge.ST_APP_STATE, (appState(ctx) or (if (UsbTether.onCable) 4 else 0) or (if (saver) 8 else 0)).toFloat())
    }

    fun wifi(ctx: Context): WifiInfo? {
        return try {
            val wifiManager = ctx.applicationContext.getSystemService(WifiManager::class.java)
            // Info whose RSSI is -127 or lower is discarded, so callers get null.
            wifiManager?.connectionInfo?.takeIf { it.rssi > -127 }
        } catch (_: Exception) {
            null
        }
    }

    fun rssi(ctx: Context): Int {
        val wi = wifi(ctx)
        // Only RSSI from -126 to -1 is reported; anything else becomes 0, so 0 marks no valid
        // reading.
        return if (wi != null && wi.rssi in -126..<0) wi.rssi else 0
    }

    fun appState(ctx: Context): Int {
        val pi = ActivityManager.RunningAppProcessInfo()
        ActivityManager.getMyMemoryState(pi)
        // Bit 1 needs foreground importance; an app that is visible but not foreground leaves it
        // clear.
        val uiOpen = pi.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
        val screenOn = try {
            ctx.getSystemService(PowerManager::class.java)?.isInteractive == true
        } catch (_: Exception) {
            false
        }
        var flags = 0
        if (uiOpen) flags = flags or 1
        if (screenOn) flags = flags or 2
        return flags
    }

    fun meta(ctx: Context): Map<String, String> {
        val map = LinkedHashMap<String, String>()
        val wi = wifi(ctx)
        var standard = "?"
        if (wi != null) {
            val freq = wi.frequency
            // Frequency is in MHz, so 5180 falls in 4900..5900 and gives 5 GHz; gaps between
            // ranges give ?.
            map.put("wifi_band", if (freq in 2400..2500) "2.4 GHz" else if (freq in 4900..5900) "5 GHz" else if (freq in 5925..7125) "6 GHz" else "?")
            map.put("wifi_link_mbps", wi.linkSpeed.toString())
            map.put("wifi_rssi_dbm", wi.rssi.toString())
            // wifiStandard exists only from API 30, so older devices omit this key; unmapped codes
            // keep ?.
            if (Build.VERSION.SDK_INT >= 30) {
                when (wi.wifiStandard) {
                    1 -> standard = "legado"
                    4 -> standard = "Wi-Fi 4"
                    5 -> standard = "Wi-Fi 5"
                    6 -> standard = "Wi-Fi 6"
                    8 -> standard = "Wi-Fi 7"
                }
                map.put("wifi_standard", standard)
            }
        }
        val state = appState(ctx)
        map.put("liame_on_screen", (state and 1 != 0).toString())
        map.put("screen_on", (state and 2 != 0).toString())
        val saver = try {
            ctx.getSystemService(PowerManager::class.java)?.isPowerSaveMode == true
        } catch (_: Exception) {
            false
        }
        map.put("power_saver", saver.toString())
        map.put("liame_power_saving", Power.saving.toString())
        map.put("path", if (UsbTether.onCable) "cabo USB" else "Wi-Fi/rede")
        return map
    }
}
