package com.example.audiobtbridge

import android.content.Context

/** Ajustes do mouse e teclado (nas preferências do app). */
object InputPrefs {
    private fun p(ctx: Context) = Profiles.prefs(ctx)

    /** Modo salvo: 0 trackpad, 1 movimento, 2 teclado. */
    fun mode(ctx: Context) = p(ctx).getInt("ctl_mode", 0)
    fun sens(ctx: Context) = p(ctx).getInt("in_sens", 18) / 10f
    fun accel(ctx: Context) = p(ctx).getInt("in_accel", 1)
    fun scroll(ctx: Context) = p(ctx).getInt("in_scroll", 10) / 10f
    fun natural(ctx: Context) = p(ctx).getBoolean("in_natural", false)
    fun lefty(ctx: Context) = p(ctx).getBoolean("in_lefty", false)
    fun echo(ctx: Context) = p(ctx).getBoolean("in_echo", false)
    fun haptic(ctx: Context) = p(ctx).getBoolean("in_haptic", true)
    fun volClick(ctx: Context) = p(ctx).getInt("in_volclick", 1)
    fun airHold(ctx: Context) = p(ctx).getInt("air_mode", 0) == 0
    fun airSens(ctx: Context) = p(ctx).getInt("air_sens", 10) / 10f
    fun screenOn(ctx: Context) = p(ctx).getBoolean("in_screen_on", false)

    fun put(ctx: Context, key: String, v: Int) { p(ctx).edit().putInt(key, v).apply() }
    fun put(ctx: Context, key: String, v: Boolean) { p(ctx).edit().putBoolean(key, v).apply() }
}
