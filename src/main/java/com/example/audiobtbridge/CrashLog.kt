package com.example.audiobtbridge

import android.content.Context
import android.content.Intent
import android.util.Log
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Guarda os últimos erros capturados (arquivo no armazenamento do app) para a caixa de erro. */
object CrashLog {
    private const val MAX = 5
    private const val SEP = "\n\u0000\n"

    private fun file(ctx: Context) = File(ctx.applicationContext.filesDir, "crash.log")

    private fun entries(ctx: Context): List<String> =
        file(ctx).takeIf { it.exists() }?.readText()?.split(SEP)?.filter { it.isNotBlank() } ?: emptyList()

    @Synchronized
    fun record(ctx: Context, where: String, t: Throwable) {
        Log.e("Liame", where, t)
        try {
            val sw = StringWriter(); t.printStackTrace(PrintWriter(sw))
            val at = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            val entry = "$at · $where\n$sw"
            file(ctx).writeText((entries(ctx) + entry).takeLast(MAX).joinToString(SEP))
            Profiles.prefs(ctx).edit().putLong("crash_at", System.currentTimeMillis()).apply()
        } catch (_: Exception) { /* o log nunca derruba quem registra */ }
    }

    /** O erro mais recente, ou null. */
    fun last(ctx: Context): String? = entries(ctx).lastOrNull()

    /** Quando o último erro foi gravado (0 = nenhum). */
    fun lastAt(ctx: Context): Long = if (file(ctx).exists()) Profiles.prefs(ctx).getLong("crash_at", 0L) else 0L

    @Synchronized
    fun clear(ctx: Context) {
        file(ctx).delete()
        Profiles.prefs(ctx).edit().remove("crash_at").apply()
    }

    /** Compartilha os erros guardados como texto; null se não há nenhum. */
    fun shareIntent(ctx: Context): Intent? {
        val all = entries(ctx).takeIf { it.isNotEmpty() } ?: return null
        return Intent.createChooser(Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_SUBJECT, "Liame — " + tr("erros"))
            .putExtra(Intent.EXTRA_TEXT, all.joinToString("\n\n")), tr("Compartilhar erro"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    }
}
