package com.example.audiobtbridge

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.media.AudioManager
import android.telecom.TelecomManager

/** Atender ou recusar pelo PC a ligação que está tocando no celular. */
object Calls {

    fun allowed(ctx: Context) =
        ctx.checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) ==
            PackageManager.PERMISSION_GRANTED

    fun wanted(ctx: Context) = Profiles.prefs(ctx).getBoolean("calls_from_pc", false)

    /** A notificação é de UMA chamada? Dialer padrão (`TelecomManager.getDefaultDialerPackage`),
     *  os pacotes de telefonia do sistema, ou qualquer `incallui`/`.dialer`. */
    fun isPhoneCall(ctx: Context, pkg: String): Boolean {
        // If the dialer lookup fails, only the fixed package names below can match.
        val dialer = try { ctx.getSystemService(TelecomManager::class.java)?.defaultDialerPackage }
            catch (_: Exception) { null }
        return pkg == dialer || pkg == "com.android.server.telecom" ||
                pkg == "com.android.phone" || pkg.contains("incallui") || pkg.endsWith(".dialer")
    }

    /** Atende (`true`) ou recusa (`false`) a chamada que está tocando no celular. Só age com a
     *  opção ligada, a permissão concedida e o celular TOCANDO.
     *
     *  Retorna `(feito, msg)`. */
    fun telecom(ctx: Context, answer: Boolean): Pair<Boolean, String> {
        // The checks run in this order so the message names the first condition that blocks the
        // action.
        if (!wanted(ctx)) return false to pcText("atender pelo PC está desligado no celular")
        if (!allowed(ctx)) return false to pcText("permita \"ligações\" no app (Ajustes → Notificações no PC)")
        val am = ctx.getSystemService(AudioManager::class.java)
        // It acts only while the audio mode says the phone is ringing, so it never ends a call
        // already in progress.
        if (am == null || am.mode != AudioManager.MODE_RINGTONE)
            return false to pcText("a ligação não está mais tocando")
        val tm = ctx.getSystemService(TelecomManager::class.java)
            ?: return false to pcText("sem telefonia")

        try {
            if (answer) {
                // acceptRingingCall gives no result, so success is reported whenever it does not
                // throw.
                tm.acceptRingingCall()
                return true to pcText("ligação atendida")
            }

            // endCall returning false means nothing was ended.
            return (if (tm.endCall()) true to pcText("ligação recusada")
                    else false to pcText("nenhuma ligação tocando"))
        } catch (e: Exception) {
            // The exception's own message goes to the PC unchanged. The fixed text is used only
            // when there is none.
            return false to (e.message ?: pcText("o celular recusou"))
        }
    }
}
