package com.example.audiobtbridge

import android.app.Activity
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.WindowInsets

/** Tela própria do controle remoto (aberta pelo Deck): hospeda o [RemoteControlView]. */
class TrackpadActivity : Activity() {

    private lateinit var rc: RemoteControlView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.refresh(this)
        window.statusBarColor = 0xFF0B111E.toInt()
        window.navigationBarColor = 0xFF0B111E.toInt()
        rc = RemoteControlView(this) { hideBars(it) }
        setContentView(rc)
    }

    override fun onResume() {
        super.onResume()
        rc.start()
        hideBars(rc.wantsNavHidden())
    }

    override fun onPause() {
        rc.stop()
        super.onPause()
    }

    /** Teclas de volume viram cliques do mouse (conforme os ajustes). */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean =
        rc.handleKey(event) || super.dispatchKeyEvent(event)

    /** Esconde as barras do sistema com o teclado aberto ou em paisagem; mostra de novo fora disso. */
    private fun hideBars(hide: Boolean) {
        if (Build.VERSION.SDK_INT >= 30) {
            val c = window.insetsController ?: return
            if (hide) c.hide(WindowInsets.Type.systemBars()) else c.show(WindowInsets.Type.systemBars())
        } else {
            @Suppress("DEPRECATION")
            window.decorView.systemUiVisibility = if (hide) View.SYSTEM_UI_FLAG_HIDE_NAVIGATION or
                View.SYSTEM_UI_FLAG_FULLSCREEN or View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY else 0
        }
    }
}
