package com.example.audiobtbridge

import android.app.ActivityManager
import android.content.Context

/**
 * Decide recursos "leves" pela MEMÓRIA real do aparelho (não pela marca/clock).
 * Os resultados são memoizados no processo.
 *
 * Critério:
 *  - ActivityManager.isLowRamDevice → o Android marcou o aparelho como pouca RAM.
 *  - OU memoryClass (heap máx por-app em MB) ≤ 192 → aperto mesmo sem a flag.
 */
object Hw {
    /**
     * A null value means not yet computed. Two threads racing here both read the same system
     * value, so the cached result agrees.
     */
    @Volatile private var go: Boolean? = null
    @Volatile private var tight: Boolean? = null

    private fun am(ctx: Context): ActivityManager? =
        ctx.getSystemService(ActivityManager::class.java)

    /** Aparelho com pouca RAM (decisão do próprio Android). */
    fun isGo(ctx: Context): Boolean {
        go?.let { return it }
        val v = am(ctx)?.isLowRamDevice ?: false
        go = v
        return v
    }

    /** Pouca RAM ou heap por-app modesto (limiar de 192 MB). */
    fun tightMemory(ctx: Context): Boolean {
        tight?.let { return it }
        // If ActivityManager is unavailable this yields false, and that false stays cached for the
        // process.
        val v = isGo(ctx) || (am(ctx)?.let { it.memoryClass <= 192 } ?: false)
        tight = v
        return v
    }
}
