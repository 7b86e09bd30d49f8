package com.example.audiobtbridge

import android.accessibilityservice.AccessibilityService
import android.accessibilityservice.GestureDescription
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Path
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.util.DisplayMetrics
import android.view.WindowManager
import android.view.accessibility.AccessibilityEvent
import android.view.accessibility.AccessibilityNodeInfo

/**
 * Controle do celular pela janela de espelhamento do PC (serviço de acessibilidade).
 * Quadro L_CTRL: u8 CT_* e, conforme o comando (coordenadas u16, 0..65535 da largura/altura da tela):
 * TAP/LONG x y · SWIPE x1 y1 x2 y2 ms(u16) · TEXT str16 · KEY u8 CK_* · BACK/HOME/RECENTS/NOTIFS nada.
 * Só age com "ctrl_from_pc" ligado e enquanto a tela é espelhada.
 */
class PhoneControl : AccessibilityService() {
    public override fun onServiceConnected() { svc = this; reportState() }

    override fun onUnbind(intent: Intent?): Boolean {
        svc = null; reportState()
        return super.onUnbind(intent)
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent?) {}
    override fun onInterrupt() {}

    private fun act(p: ByteArray) {
        val r = LinkProto.Rd(p)
        when (r.u8()) {
            // Toque = traço parado de 60 ms; longo = 700 ms.
            LinkProto.CT_TAP -> { val x = r.u16() ?: return; val y = r.u16() ?: return; gesture(60, x, y, x, y) }
            LinkProto.CT_LONG -> { val x = r.u16() ?: return; val y = r.u16() ?: return; gesture(700, x, y, x, y) }
            LinkProto.CT_SWIPE -> {
                val x1 = r.u16() ?: return; val y1 = r.u16() ?: return
                val x2 = r.u16() ?: return; val y2 = r.u16() ?: return
                gesture(maxOf(1, r.u16() ?: 300).toLong(), x1, y1, x2, y2)
            }
            LinkProto.CT_BACK -> performGlobalAction(GLOBAL_ACTION_BACK)
            LinkProto.CT_HOME -> performGlobalAction(GLOBAL_ACTION_HOME)
            LinkProto.CT_RECENTS -> performGlobalAction(GLOBAL_ACTION_RECENTS)
            LinkProto.CT_NOTIFS -> performGlobalAction(GLOBAL_ACTION_NOTIFICATIONS)
            LinkProto.CT_TEXT -> edit(r.str16() ?: return, false)
            LinkProto.CT_KEY -> when (r.u8()) {
                LinkProto.CK_BACKSPACE -> edit("", true)
                LinkProto.CK_ENTER -> if (Build.VERSION.SDK_INT >= 30)
                    findFocus(AccessibilityNodeInfo.FOCUS_INPUT)
                        ?.performAction(AccessibilityNodeInfo.AccessibilityAction.ACTION_IME_ENTER.id)
                else edit("\n", false)
            }
        }
    }

    private fun gesture(ms: Long, x1: Int, y1: Int, x2: Int, y2: Int) {
        val dm = DisplayMetrics()
        @Suppress("DEPRECATION")
        getSystemService(WindowManager::class.java).defaultDisplay.getRealMetrics(dm)
        val sx = (dm.widthPixels - 1) / 65535f; val sy = (dm.heightPixels - 1) / 65535f
        val path = Path().apply { moveTo(x1 * sx, y1 * sy); lineTo(x2 * sx, y2 * sy) }
        dispatchGesture(GestureDescription.Builder()
            .addStroke(GestureDescription.StrokeDescription(path, 0, ms)).build(), null, null)
    }

    /** Escreve [t] no cursor do campo focado (troca a seleção); [back] apaga o caractere antes. */
    private fun edit(t: String, back: Boolean) {
        val n = findFocus(AccessibilityNodeInfo.FOCUS_INPUT) ?: return
        val cur = if (n.isShowingHintText) "" else n.text?.toString().orEmpty()
        var a = n.textSelectionStart.let { if (it in 0..cur.length) it else cur.length }
        val b = n.textSelectionEnd.let { if (it in a..cur.length) it else a }
        if (back && a == b && a > 0) a--
        n.performAction(AccessibilityNodeInfo.ACTION_SET_TEXT, Bundle().apply {
            putCharSequence(AccessibilityNodeInfo.ACTION_ARGUMENT_SET_TEXT_CHARSEQUENCE, cur.substring(0, a) + t + cur.substring(b))
        })
        n.performAction(AccessibilityNodeInfo.ACTION_SET_SELECTION, Bundle().apply {
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_START_INT, a + t.length)
            putInt(AccessibilityNodeInfo.ACTION_ARGUMENT_SELECTION_END_INT, a + t.length)
        })
    }

    companion object {
        @Volatile private var svc: PhoneControl? = null

        fun wanted(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("ctrl_from_pc", false)

        /** O serviço está ativo em Acessibilidade (conectado). */
        fun serviceOn(): Boolean = svc != null

        /** Diz ao PC (L_CTRL_STATE) se ele pode controlar o celular: 1 = sim, 0 = não. */
        fun reportState() {
            val s = svc
            Link.client.send(LinkProto.L_CTRL_STATE, byteArrayOf(if (s != null && wanted(s)) 1 else 0))
        }

        fun openSettings(a: Activity) {
            a.startActivity(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS))
        }

        /** Comando L_CTRL do PC. */
        fun onCtrl(p: ByteArray) {
            val s = svc ?: return
            if (wanted(s) && MirrorService.active)
                try { s.act(p) } catch (e: Exception) { CrashLog.record(s, "controle pelo PC", e) }
        }
    }
}
