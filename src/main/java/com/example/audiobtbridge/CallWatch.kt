package com.example.audiobtbridge

import android.content.Context
import android.media.AudioManager
import android.os.Build
import android.os.SystemClock

/** Diz ao PC se há ligação tocando (1) ou em curso (2) no celular, pelo modo de áudio. */
object CallWatch {

    private var last = 0
    private var lastSent = 0L

    fun tick(ctx: Context) {
        val am = ctx.getSystemService(AudioManager::class.java) ?: return
        val state = when (am.mode) {
            AudioManager.MODE_RINGTONE -> LinkProto.CALL_RINGING
            AudioManager.MODE_IN_CALL -> LinkProto.CALL_ACTIVE
            // Com o microfone do Liame transmitindo, o modo de comunicação vem dele, não de uma ligação.
            AudioManager.MODE_IN_COMMUNICATION -> if (MicController.streaming) LinkProto.CALL_NONE else LinkProto.CALL_ACTIVE
            AudioManager.MODE_CALL_SCREENING -> LinkProto.CALL_ACTIVE
            else -> if (Build.VERSION.SDK_INT >= 33 && am.mode >= AudioManager.MODE_CALL_REDIRECT)
                LinkProto.CALL_ACTIVE else LinkProto.CALL_NONE
        }
        // Retransmite em MUDANÇA de estado ou a CADA 5 s com o celular tocando/em curso; só
        // registra o envio se ele saiu (ou se o estado não mudou).
        val now = SystemClock.elapsedRealtime()
        // Idle (0) is sent only on change. Ringing or in-call is resent at most every 5 s.
        if (state != last || (state != LinkProto.CALL_NONE && now - lastSent > 5_000)) {
            // A failed send on a change leaves last unchanged, so the next tick retries. A failed
            // repeat still waits another 5 s.
            if (Link.client.send(LinkProto.L_CALL, byteArrayOf(state.toByte())) || state == last) {
                last = state; lastSent = now
            }
        }
    }
}
