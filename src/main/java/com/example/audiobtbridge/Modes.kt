package com.example.audiobtbridge

import android.content.Context
import android.os.SystemClock

/**
 * ⭐ Modes — o modo de operação do app (Normal/Jogo/Reunião) num só lugar.
 *
 * Só muda quando alguém chama [set]; não há tick nem agendamento aqui.
 * [changedAt] registra o instante da última troca real de modo.
 */
object Modes {
    /** Se os pipelines devem seguir o modo atual (preferência "modes_follow"). */
    fun follow(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("modes_follow", true)

    /**
     * Written only by set(); volatile so other threads read the latest mode.
     */
    @Volatile var current = LinkProto.MODE_NORMAL // 0=Normal, 1=Jogo, 2=Reunião
        private set

    /** SystemClock.elapsedRealtime() da última [set] para um modo DIFERENTE. */
    @Volatile var changedAt = 0L
        private set

    /** Aplica uma troca de modo e registra [changedAt]. Re-setar o mesmo
     * modo não faz nada. */
    fun set(m: Int) {
        // Early return keeps changedAt at the last real switch; re-setting the same mode never
        // refreshes it.
        if (m == current) return
        current = m
        changedAt = SystemClock.elapsedRealtime()
    }

    /** Verdadeiro quando há um modo pesado ativo e o app deve segui-lo. */
    fun busy(ctx: Context): Boolean = current != LinkProto.MODE_NORMAL && follow(ctx)

    /**
     * Any value other than 1 or 2 is labelled Normal.
     */
    fun label(m: Int = current): String = when (m) {
        LinkProto.MODE_GAME -> tr("Jogo"); LinkProto.MODE_MEETING -> tr("Reunião"); else -> tr("Normal")
    }
}
