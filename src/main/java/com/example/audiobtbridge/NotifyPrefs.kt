package com.example.audiobtbridge

import android.app.Activity
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.os.Build
import android.widget.Toast

/**
 * Preferências do espelhamento de notificações para o PC, lidas de Profiles.prefs.
 */
object NotifyPrefs {

    private fun prefs(ctx: Context): SharedPreferences = Profiles.prefs(ctx)

    /**
     * Every option defaults to on until the user changes it.
     */
    fun enabled(ctx: Context) = prefs(ctx).getBoolean("notif_pc", true)
    fun showText(ctx: Context) = prefs(ctx).getBoolean("notif_text", true)
    fun calls(ctx: Context) = prefs(ctx).getBoolean("notif_calls", true)
    fun codes(ctx: Context) = prefs(ctx).getBoolean("notif_codes", true)
    fun reply(ctx: Context) = prefs(ctx).getBoolean("notif_reply", true)
    fun buttons(ctx: Context) = prefs(ctx).getBoolean("notif_buttons", true)

    fun set(ctx: Context, key: String, v: Boolean) =
        prefs(ctx).edit().putBoolean(key, v).apply()

    // --- app filter (blocklist of packages that must not be forwarded to the PC) ---
    fun blocked(ctx: Context): Set<String> =
        prefs(ctx).getStringSet("notif_block", emptySet()) ?: emptySet()

    fun setBlocked(ctx: Context, pkg: String, block: Boolean) {
        // Copied first because the set returned by getStringSet must not be modified in place.
        val s = blocked(ctx).toMutableSet()
        if (block) s.add(pkg) else s.remove(pkg)
        prefs(ctx).edit().putStringSet("notif_block", s).apply()
    }

    // Apps vistos entregando notificacao, mais recente primeiro, max 60.
    // Guarda o ultimo pacote gravado para nao reescrever as preferencias quando repete.
    @Volatile private var lastSeenWrite = ""

    /**
     * Blank entries are filtered out, so a missing or empty value yields an empty list.
     */
    fun seen(ctx: Context): List<String> =
        (prefs(ctx).getString("notif_seen", "") ?: "").split('\n').filter { it.isNotBlank() }

    fun noteSeen(ctx: Context, pkg: String) {
        // Only a consecutive repeat is skipped. A, A writes once, while A, B, A writes three
        // times. The marker lives in memory, so the first note after a restart always writes.
        if (lastSeenWrite == pkg) return
        lastSeenWrite = pkg
        val cur = seen(ctx).toMutableList()
        // Removing before inserting at the front keeps each package once. take(60) then drops the
        // oldest.
        cur.remove(pkg)
        cur.add(0, pkg)
        prefs(ctx).edit().putString("notif_seen", cur.take(60).joinToString("\n")).apply()
    }

    /** Acesso a notificações de outros apps é concedido nas configurações. Detecta via
     *  NotificationManager.isNotificationListenerAccessGranted. */
    fun hasAccess(ctx: Context): Boolean = try {
        // Any failure here counts as no access.
        ctx.getSystemService(NotificationManager::class.java)
            .isNotificationListenerAccessGranted(ComponentName(ctx, NotifyListener::class.java))
    } catch (_: Exception) { false }

    /** Abre a tela de "acesso a notificações" para o usuário habilitar o NotifyListener. */
    fun openAccess(a: Activity) {
        // On API 30 and above this opens the detail screen for this component. Older versions open
        // the general list.
        val i = if (Build.VERSION.SDK_INT >= 30)
            Intent("android.settings.NOTIFICATION_LISTENER_DETAIL_SETTINGS")
                .putExtra("android.provider.extra.NOTIFICATION_LISTENER_COMPONENT_NAME",
                    ComponentName(a, NotifyListener::class.java).flattenToString())
        else Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")
        try { a.startActivity(i) } catch (_: Exception) {
            // sem o atalho do detail: abre a lista geral
            try { a.startActivity(Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS")) }
            catch (_: Exception) {
                Toast.makeText(a, tr("Este celular não oferece acesso às notificações para outros apps"), Toast.LENGTH_LONG).show()
            }
        }
    }

    // Nome legivel do app (cache).
    private val labels = HashMap<String, String>()
    fun label(ctx: Context, pkg: String, info: android.content.pm.ApplicationInfo? = null): String =
        synchronized(labels) { labels.getOrPut(pkg) {
            try {
                val pm = ctx.packageManager
                (info ?: pm.getApplicationInfo(pkg, 0)).loadLabel(pm).toString()
            } catch (_: Exception) {
                pkg.substringAfterLast('.').replaceFirstChar { it.uppercase() }
            }
        } }
}
