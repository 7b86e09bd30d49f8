/*
 * Turns the phone into a slide remote: the buttons and volume keys send key taps through
 * RemoteInput, but only while SecureLink is secure. Holding the pad turns the laser on, and
 * AirMouse gyroscope deltas then pile up in acc. Every 16 ms laserTicker empties acc and sends the
 * deltas as laser packets over SecureLink. A separate 500 ms ticker redraws the elapsed-time clock
 * and the status line. onResume starts the sensor and both tickers, and onPause turns the laser
 * off and stops them.
 */
package com.example.audiobtbridge

import android.app.Activity
import android.graphics.Typeface
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.HapticFeedbackConstants
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Modo apresentação: avança e volta slides e mostra o laser do celular no
 * monitor do PC enquanto o botão do laser está apertado (mover o celular move o
 * ponteiro — mesmo motor do AirMouse).
 */
class PresentationActivity : Activity() {

    private val main = Handler(Looper.getMainLooper())
    /**
     * Base time for the clock shown by tick(). It is reset by tapping the clock or by the F5
     * button.
     */
    private var started = SystemClock.elapsedRealtime()

    /**
     * Set only by laser(). laserTicker reads it every 16 ms to decide whether to empty acc and
     * send.
     */
    @Volatile
    private var laserOn = false

    /** dx/dy do giroscópio acumulados entre envios (janela de 16 ms). */
    private val acc = IntArray(2)
    /**
     * Time of the last laser packet. laserTicker uses it to resend after 250 ms with no movement.
     */
    private var lastLaserSend = 0L

    private lateinit var kit: Ui
    private lateinit var status: TextView
    private lateinit var clock: TextView
    private lateinit var laserPad: TextView
    private lateinit var air: AirMouse

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.refresh(this)
        kit = Ui(this)
        window.statusBarColor = -16051938
        window.navigationBarColor = -16051938
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)

        air = AirMouse(this) { dx, dy ->
            synchronized(acc) {
                acc[0] += dx
                acc[1] += dy
            }
        }.apply { gain = InputPrefs.airSens(this@PresentationActivity) }

        // build() assigns the lateinit views (status, clock, laserPad) that tick(), paint() and
        // laser() use. It must run before onResume posts the tickers.
        setContentView(build())
    }

    private fun build(): View {
        val root = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setBackgroundColor(-16051938)
            setPadding(kit.dp(16), kit.dp(14), kit.dp(16), kit.dp(16))
        }

        // ======== Barra: ícone · título · relógio ========
        val bar = kit.row()
        bar.addView(kit.chip("present", -671125, 40, iconSz = 20))
        val titleBox = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            setPadding(kit.dp(12), 0, 0, 0)
            addView(kit.text(tr("Apresentação"), 18f, -1511688, bold = true))
            status = kit.text("", 12f, -7694674)
            addView(status)
        }
        bar.addView(titleBox, kit.lp(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f))
        clock = kit.text("00:00", 22f, -1511688, bold = true).apply {
            typeface = Typeface.MONOSPACE
            setOnClickListener {
                started = SystemClock.elapsedRealtime()
                // Redraws at once instead of waiting up to 500 ms for clockTicker.
                tick()
            }
            contentDescription = tr("Tempo (toque para zerar)")
        }
        bar.addView(clock)
        root.addView(bar)

        // ======== Palco do laser (segure e aponte) ========
        laserPad = kit.text(
            tr("Segure aqui e aponte o celular:\nlaser na tela do PC"), 15f, -3550235, true
        ).apply {
            gravity = Gravity.CENTER
            background = kit.round(-15327181, 24, 0x55FF5252)
            // Returning true consumes ACTION_DOWN, which is what lets this listener receive the
            // matching UP or CANCEL that turns the laser off.
            setOnTouchListener { v, ev ->
                when (ev.actionMasked) {
                    MotionEvent.ACTION_DOWN -> {
                        laser(true)
                        v.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
                    }
                    MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> laser(false)
                }
                true
            }
        }
        root.addView(laserPad, kit.lp(-1, 0, 1f, top = 14))

        // ======== Navegação principal ========
        val nav = kit.row()
        nav.addView(
            kit.button(tr("Anterior"), Ui.Kind.SECONDARY, "prev", 16f) { key(VK_LEFT) },
            kit.lp(0, kit.dp(84), 1f)
        )
        nav.addView(
            kit.button(tr("Próximo"), Ui.Kind.PRIMARY, "next", 16f) { key(VK_RIGHT) },
            kit.lp(0, kit.dp(84), 1.4f, left = 10)
        )
        root.addView(nav, kit.lp(top = 14))

        // ======== Utilidades ========
        val util = kit.row()
        util.addView(
            kit.button(tr("Iniciar (F5)"), Ui.Kind.QUIET, "play", 13f) {
                // F5 inicia a apresentação e zera o relógio.
                key(RemoteInput.VK.f(5))
                // No tick() call here, so the clock shows the reset on the next clockTicker run,
                // within 500 ms.
                started = SystemClock.elapsedRealtime()
            },
            kit.lp(0, kit.dp(46), 1f)
        )
        util.addView(
            kit.button(tr("Tela preta"), Ui.Kind.QUIET, "moon", 13f) { key(VK_BLACK) },
            kit.lp(0, kit.dp(46), 1f, left = 8)
        )
        util.addView(
            kit.button(tr("Sair (Esc)"), Ui.Kind.QUIET, "close", 13f) { key(VK_ESC) },
            kit.lp(0, kit.dp(46), 1f, left = 8)
        )
        root.addView(util, kit.lp(top = 10))

        root.addView(
            kit.text(tr("Teclas de volume: + próximo · − anterior"),
                11.5f, -7694674).apply { gravity = Gravity.CENTER },
            kit.lp(top = 8)
        )
        return root
    }

    // ---- ações ----

    private fun key(vk: Int) {
        // When not paired, nothing is sent. paint() shows the connect hint right away rather than
        // on the next 500 ms tick.
        if (!SecureLink.secure) {
            paint()
            return
        }
        RemoteInput.tap(vk, emptyList())
        if (InputPrefs.haptic(this)) {
            window.decorView.performHapticFeedback(HapticFeedbackConstants.VIRTUAL_KEY)
        }
    }

    private fun laser(on: Boolean) {
        // Only turning on is refused without a gyroscope, and laserOn then stays false. Turning
        // off always goes through.
        if (on && !air.available) {
            status.text = tr("Este celular não tem giroscópio: o laser não está disponível")
            return
        }
        laserOn = on
        air.engaged = on
        // Clears movement gathered before the press or release, then sends a zero-delta packet so
        // the new on or off state goes out at once.
        synchronized(acc) {
            acc[0] = 0; acc[1] = 0
        }
        sendLaser(on, 0, 0)
        laserPad.setTextColor(if (on) -44462 else -3550235)
    }

    private fun sendLaser(on: Boolean, dx: Int, dy: Int) {
        // Five bytes: the on flag, then dx and dy, each clamped to 16 bits and stored low byte
        // first. Example: dx = -3 gives 0xFD, 0xFF, and dx = 40000 is clamped to 32767, giving
        // 0xFF, 0x7F.
        val body = byteArrayOf(
            (if (on) 1 else 0).toByte(),
            dx.coerceIn(-32768, 32767).toByte(), (dx.coerceIn(-32768, 32767) shr 8).toByte(),
            dy.coerceIn(-32768, 32767).toByte(), (dy.coerceIn(-32768, 32767) shr 8).toByte()
        )
        SecureLink.send(SecureLink.IN_LASER, body)
        lastLaserSend = SystemClock.elapsedRealtime()
    }

    private fun tick() {
        // Whole seconds since started. Example: 125,400 ms gives s = 125, shown as "02:05".
        // Minutes are not capped, so 100 minutes shows three digits.
        val s = (SystemClock.elapsedRealtime() - started) / 1000
        clock.text = "%02d:%02d".format(s / 60, s % 60)
    }

    private fun paint() {
        // Checked in priority order: not paired, then input switched off on the PC, then the PC
        // lacking laser support, then ready. The second case applies only once ackAgeMs differs
        // from Long.MAX_VALUE.
        val (txt, color) = when {
            !SecureLink.secure -> tr("Conecte e pareie com o PC") to -30080
            !RemoteInput.enabled && RemoteInput.ackAgeMs != Long.MAX_VALUE ->
                tr("Mouse e teclado desligados no PC (Liame Server → Celular)") to -30080
            !PcCaps.laser() ->
                tr("Slides prontos · atualize o Liame Server para o laser") to -671125
            else -> tr("Pronto · slides e laser") to -14494738
        }
        // Skips setting identical text on each 500 ms refresh.
        if (status.text != txt) status.text = txt
        status.setTextColor(color)
    }

    // ---- ciclo de vida ----

    private val laserTicker = object : Runnable {
        override fun run() {
            // Runs every 16 ms whether or not the laser is on.
            RemoteInput.tick()
            if (laserOn) {
                val dx: Int
                val dy: Int
                synchronized(acc) {
                    // Reads and zeroes in one locked step, so each delta is sent at most once.
                    dx = acc[0]; dy = acc[1]; acc[0] = 0; acc[1] = 0
                }
                // Janela de 16 ms: envia o delta; com o celular parado,
                // reenvia a cada 250 ms.
                if (dx != 0 || dy != 0 ||
                    SystemClock.elapsedRealtime() - lastLaserSend > 250
                ) {
                    // Example: the phone is held still for 300 ms while pressed. dx and dy are 0,
                    // but more than 250 ms have passed since the last send, so an on packet with
                    // no movement goes out.
                    sendLaser(true, dx, dy)
                }
            }
            // Reschedules itself. Only onPause stops the chain.
            main.postDelayed(this, 16)
        }
    }

    private val clockTicker = object : Runnable {
        override fun run() {
            tick()
            paint()
            main.postDelayed(this, 500)
        }
    }

    /**
     * Paired with onPause, which removes both runnables, so each ticker has a single chain while
     * the activity is resumed.
     */
    override fun onResume() {
        super.onResume()
        air.start()
        main.post(laserTicker)
        main.post(clockTicker)
    }

    override fun onPause() {
        // Switches off first, so an off packet is sent and air.engaged is cleared before the
        // sensor stops.
        if (laserOn) laser(false)
        air.stop()
        main.removeCallbacks(laserTicker)
        main.removeCallbacks(clockTicker)
        super.onPause()
    }

    /** Volume vira passador de slide enquanto a tela está aberta. */
    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Both volume keys are consumed on down and up, so the system volume never changes here.
        // Only the first down (repeatCount 0) sends a key, so holding a button does not flip
        // through slides.
        when (event.keyCode) {
            KeyEvent.KEYCODE_VOLUME_UP -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) key(VK_RIGHT)
                return true
            }
            KeyEvent.KEYCODE_VOLUME_DOWN -> {
                if (event.action == KeyEvent.ACTION_DOWN && event.repeatCount == 0) key(VK_LEFT)
                return true
            }
        }
        return super.dispatchKeyEvent(event)
    }

    private companion object {
        const val VK_LEFT = 0x25
        const val VK_RIGHT = 0x27
        const val VK_ESC = 0x1B
        const val VK_BLACK = 0x42 // tecla B = tela preta
    }
}
