package com.example.audiobtbridge

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.BatteryManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import kotlin.math.max

/**
 * Modo econômico automático do TRANSMISSOR: liga sozinho quando o celular está
 * quente (Android 10+) ou com bateria baixa sem estar na tomada.
 *
 * Power.tick() atualiza o estado no máximo a cada 5 s.
 */
object Power {
    @Volatile var saving = false
        private set
    @Volatile var reason = ""
        private set

    private var nextCheck = 0L

    fun auto(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("power_auto", true)

    fun tick(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        // Checks run at most every 5 s; the first call always runs because nextCheck starts at 0.
        if (now < nextCheck) return
        nextCheck = now + 5000
        if (!auto(ctx)) { saving = false; reason = ""; return }

        // A null receiver only reads the sticky battery broadcast and registers nothing.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
        // A missing battery intent yields level -1, so pct goes negative and never counts as low.
        // max(1, …) avoids division by zero, e.g. level 45 of scale 200 gives 22.
        val pct = (bat?.getIntExtra(BatteryManager.EXTRA_LEVEL, -1) ?: -1) * 100 /
                max(1, (bat?.getIntExtra(BatteryManager.EXTRA_SCALE, 100) ?: 100))
        val plugged = (bat?.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) ?: 0) != 0
        val pm = if (Build.VERSION.SDK_INT >= 29) ctx.getSystemService(PowerManager::class.java) else null
        val thermal = Build.VERSION.SDK_INT >= 29 && pm != null &&
                pm.currentThermalStatus >= PowerManager.THERMAL_STATUS_SEVERE

        val low = pct in 0..20 && !plugged
        // Histerese: só libera com 25%, pra não ficar alternando em 21%/22%
        val lowStill = saving && reason == "bateria baixa" && pct in 0..24 && !plugged
        val want = thermal || low || lowStill
        saving = want
        // Heat outranks low battery when both apply.
        reason = when {
            thermal -> n_("celular quente")
            low || lowStill -> n_("bateria baixa")
            else -> ""
        }
    }
}
