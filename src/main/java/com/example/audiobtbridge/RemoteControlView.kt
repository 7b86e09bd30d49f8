/*
 * Builds a phone screen that drives a remote computer's mouse and keyboard, and turns touches,
 * phone motion, volume keys and the system keyboard into RemoteInput calls. Touches on the inner
 * PadView go to onPad, which keeps its gesture state in fields and sends moves, clicks, drags and
 * scrolls. A hidden EditText receives the soft keyboard; its text changes become text or key taps,
 * and latched modifiers are added to the next key. Preferences are read by loadPrefs and pushed to
 * the pad, the AirMouse and the buttons. start() and stop() bracket a main-thread ticker that
 * keeps the link alive and repaints the status line.
 */
package com.example.audiobtbridge

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Typeface
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.text.Editable
import android.text.InputType
import android.text.TextUtils
import android.text.TextWatcher
import android.view.Gravity
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.Surface
import android.view.View
import android.view.WindowInsets
import android.view.WindowManager
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Controle remoto: trackpad, botões do mouse, teclado e atalhos para o PC.
 *
 * Gestos de mouse:
 * - 1 dedo: move. Toque: clique esq. Toque 2x e segure: arrasta
 * - 2 dedos: rola. Toque com 2 dedos: clique direito. 3 dedos: meio
 * - Faixa lateral do pad: rolagem com 1 dedo
 *
 * Teclas de volume (conforme os ajustes): Volume+ e Volume- viram
 * cliques do mouse enquanto esta tela está aberta.
 */
class RemoteControlView(
    private val act: Activity,
    /** Avisa a Activity quando a barra do sistema deve ficar escondida. */
    private val onHideNav: (Boolean) -> Unit = {},
) : LinearLayout(act) {

    // Every delayed job (ticker, echoHide, hideToast) is posted on this main-thread handler, so
    // the state they touch is only changed on the UI thread.
    private val main = Handler(Looper.getMainLooper())
    // Widget factory; its dp helpers turn density-independent sizes into pixels for every view and
    // threshold in this class.
    private val ui = Ui(act)
    // Gyroscope mouse; it is started only in mode 1 while started is true, and its engaged flag
    // decides whether phone motion moves the cursor.
    private val air = AirMouse(act)

    // ---- estado ----
    private var mode = InputPrefs.mode(act).let {
        // celular sem giroscópio nunca começa em Movimento
        if (it == 1 && !air.available) 0 else it
    }
    // Guards start/stop so repeated calls do nothing; handleKey also ignores volume keys while it
    // is false.
    private var started = false
    // Placeholder until loadPrefs, which runs in init and on every start, overwrites this and the
    // other preference fields below.
    private var sens = 1.8f
    /** Curva de aceleração do trackpad (0=fixa, 1=suave, 2=forte). */
    private var accelMode = 1
    private var scrollGain = 1.0f
    private var natural = false
    private var lefty = false
    private var haptic = true
    /** Mostrar no celular o que acabou de ir ao PC. */
    private var showEcho = false
    /** 0=desligado, 1=volume só no Movimento, 2=sempre. */
    private var volClick = 1
    /** true=precisa segurar a tela pra mexer; false=sempre livre. */
    private var airHold = true
    /** Teclado do sistema aberto. */
    private var imeShown = false
    /** Fileira de teclas mostra F1 a F12 em vez da navegação. */
    private var fn = false

    // trackpad
    private var downX = 0f; private var downY = 0f
    /** ponto do último movimento (toque 1 dedo ou foco 2 dedos) */
    private var lastX = 0f; private var lastY = 0f
    // Both hold MotionEvent.eventTime in milliseconds; downT times the tap limit and lastMoveT
    // gives the interval for the speed estimate.
    private var downT = 0L; private var lastMoveT = 0L
    /** último toque fora da faixa: um segundo toque logo em seguida vira arrasto */
    private var lastTapUp = 0L
    /** botão esquerdo segurado pelo toque duplo (ver lastTapUp) */
    private var dragging = false
    /** aceleração EMA: velocidade suave decide a curva */
    private var speedEma = 0f
    /** acumuladores de fração */
    private var remX = 0f; private var remY = 0f
    // Scroll fractions are not reset on ACTION_DOWN, unlike remX/remY, so leftover sub-unit scroll
    // carries into the next gesture.
    private var remWv = 0f; private var remWh = 0f
    // Set once the finger goes more than 8 dp from where it landed (or scrolls); a moved gesture
    // never counts as a tap.
    private var moved = false
    // Highest pointer count seen in the gesture; on release it picks the button: 1 left, 2 right,
    // 3 or more middle.
    private var maxPointers = 1
    // Average position of the first two fingers at the last two-finger event, the base for the
    // next scroll step.
    private var twoLastX = 0f; private var twoLastY = 0f
    // Two-finger distance since the last pointer went down; scrolling begins only after it passes
    // 6 dp.
    private var twoTravel = 0f
    /** dedo pousou na faixa de scroll (decidido no DOWN, vale o gesto todo) */
    private var inStrip = false
    // Volume físico: tecla -> botão do mouse segurado por ela.
    private val volHeld = HashMap<Int, Int>() // KEYCODE_VOLUME_* -> botão
    // elapsedRealtime of the last keep-alive; the ticker uses it to do that work at most once per
    // 500 ms.
    private var lastKeepAlive = 0L
    // Last status message painted; paintStatus compares against it to skip repainting the same
    // text.
    private var lastStatus = ""

    // ---- views que mudam por modo/orientação ----
    private lateinit var modeSeg: Segmented
    /** Ícone do modo de destino da troca; só aparece em paisagem com giroscópio. */
    private lateinit var modeBtn: View
    private lateinit var btnL: TextView
    private lateinit var btnR: TextView
    private lateinit var btnM: View
    /** Botão de teclado na linha dos botões do mouse (só em paisagem). */
    private lateinit var kbdMini: View
    // Decides where the keyboard button sits and which rows are hidden; updated only in
    // onConfigurationChanged.
    private var landscape = false
    private lateinit var bottom: LinearLayout
    private lateinit var kbdBtn: TextView
    private lateinit var echo: TextView
    private lateinit var keyBar: LinearLayout
    private lateinit var latchText: TextView
    private lateinit var strip: HorizontalScrollView
    private lateinit var sensChip: TextView

    // Status dot next to the title, recoloured by paintStatus along with statusText.
    private val dot: View
    private val statusText: TextView
    // Touch surface; it draws the hints and the scroll strip, and onPad handles its events.
    private val pad: PadView
    // Short confirmation bubble over the pad, shown by flash and hidden by hideToast.
    private val toast: TextView
    // 1×1 EditText that takes focus so the system keyboard has a target; its contents are never
    // shown.
    private val hidden: EditText

    // Maps each latchable modifier code to its key view, in the order Ctrl, Shift, Alt, Win, so
    // labels and colours can be found by code.
    private val sticky = linkedMapOf<Int, TextView>()
    // Latched modifiers in the order they were tapped; that order is sent with the next key and
    // shown in the latch and echo text.
    private val stuck = linkedSetOf<Int>()
    // Text shown in the echo strip; echoShow trims it to its last 40 characters.
    private val echoBuf = StringBuilder()
    // Holds either the navigation keys or F1–F12; paintFnRow empties and refills it.
    private val fnRow: LinearLayout
    // Row of mouse buttons; layoutButtons rebuilds it because its order depends on lefty and
    // landscape.
    private val btnRow = ui.row()

    // Main-thread loop that reposts itself every 8 ms: RemoteInput.tick runs on each pass, and
    // keepAlive plus a status repaint run at most every 500 ms.
    private val ticker = object : Runnable {
        override fun run() {
            try {
                RemoteInput.tick()
                val ts = SystemClock.elapsedRealtime()
                if (ts - lastKeepAlive >= 500) {
                    lastKeepAlive = ts
                    RemoteInput.keepAlive()
                    paintStatus()
                }
            } catch (e: Exception) {
                CrashLog.record(act, "Controle", e)
            }
            // Reposting happens after the catch, so one failing pass is logged and the loop keeps
            // running; only stop() removes it.
            main.postDelayed(this, 8L)
        }
    }

    // The views are all built first because loadPrefs, applyMode and applyImeUi at the end touch
    // sensChip, btnRow, modeBtn, keyBar and pad.
    init {
        orientation = VERTICAL
        setBackgroundColor(0xFF0B111E.toInt())
        setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12))

        // ---- cabeçalho ----
        val head = ui.row()
        val meta = LinearLayout(act).apply { orientation = VERTICAL }
        statusText = ui.text("…", 12f, 0xFF8A96AE.toInt())
        val top = ui.row()
        dot = View(act).apply { background = ui.round(0xFF22D3EE.toInt(), 4) }
        top.addView(dot, LinearLayout.LayoutParams(ui.dp(8), ui.dp(8)).apply { rightMargin = ui.dp(8) })
        top.addView(ui.text(tr("Mouse e teclado"), 16f, 0xFFE8EEF8.toInt(), true))
        meta.addView(top)
        statusText.setPadding(ui.dp(16), ui.dp(2), 0, 0)
        statusText.maxLines = 2
        meta.addView(statusText)
        head.addView(meta, ui.lp(0, LayoutParams.WRAP_CONTENT, 1f))
        modeBtn = ui.iconButton("air", tr("Alternar trackpad / movimento do celular")) {
            // mode is only 0 or 1, so 1 - mode flips it; setMode refuses mode 1 on a phone without
            // a gyroscope.
            setMode(1 - mode)
        }.apply { visibility = View.GONE } // só aparece quando isso faz sentido
        head.addView(modeBtn)
        head.addView(ui.iconButton("barcode", tr("Leitor de código: digita no PC")) {
            act.startActivity(Intent(act, ScannerActivity::class.java))
        }, ui.lp(ui.dp(44), ui.dp(44), left = 6))
        head.addView(ui.iconButton("present", tr("Apresentação: passar slides e laser")) {
            act.startActivity(Intent(act, PresentationActivity::class.java))
        }, ui.lp(ui.dp(44), ui.dp(44), left = 6))
        head.addView(ui.iconButton("sliders", tr("Ajustes do mouse e teclado")) { showSettings() },
            ui.lp(ui.dp(44), ui.dp(44), left = 6))
        addView(head)

        modeSeg = Segmented(act, listOf(
            tr("Trackpad") to null, tr("Movimento do celular") to null)) { idx -> setMode(idx) }
        addView(modeSeg, ui.lp(top = 10))

        // ---- pad com dica de gestos (some após os primeiros usos) ----
        val padFrame = FrameLayout(act)
        pad = PadView(act)
        padFrame.addView(pad, FrameLayout.LayoutParams(
            LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        toast = ui.text("", 12.5f, 0xFF0B111E.toInt(), true).apply {
            background = ui.round(0xFFE8EEF8.toInt(), 16)
            setPadding(ui.dp(14), ui.dp(7), ui.dp(14), ui.dp(7))
            visibility = View.GONE
            setCompoundDrawablesRelativeWithIntrinsicBounds(
                Icons.drawable("check", 0xFF0B111E.toInt(), ui.dp(15)), null, null, null)
            compoundDrawablePadding = ui.dp(6)
        }
        padFrame.addView(toast, FrameLayout.LayoutParams(
            LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT,
            Gravity.TOP or Gravity.CENTER_HORIZONTAL).apply {
            topMargin = ui.dp(14)
        })
        addView(padFrame, ui.lp(-1, 0, 1f, 10))
        // Returning true on every event, including after an error, keeps the pad receiving the
        // rest of the gesture through ACTION_UP.
        pad.setOnTouchListener { _, e ->
            // uma falha no gesto é registrada sem derrubar o listener
            try { onPad(e) } catch (err: Exception) { CrashLog.record(act, "trackpad", err) }
            true
        }

        // ---- botões de mouse / teclado (visibilidade por orientação) ----
        btnL = mouseBtn(tr("Esquerdo"), RemoteInput.BTN_LEFT)
        btnR = mouseBtn(tr("Direito"), RemoteInput.BTN_RIGHT)
        btnM = ui.iconButton("scroll", tr("Botão do meio"), 0xFF8A96AE.toInt(),
            0xFF162033.toInt(), 56, 20) { click(RemoteInput.BTN_MIDDLE, tr("Clique do meio")) }
        kbdMini = ui.iconButton("keyboard", tr("Teclado"), 0xFF06202A.toInt(),
            0xFF22D3EE.toInt(), 56, 22) {
            if (imeShown) closeKeyboard() else openKeyboard()
        }
        addView(btnRow, ui.lp(top = 8))

        // ---- eco do teclado: o que foi digitado, toque para limpar ----
        echo = ui.text("", 12.5f, 0xFFE8EEF8.toInt()).apply {
            background = ui.round(0xFF162033.toInt(), 12)
            setPadding(ui.dp(12), 0, ui.dp(12), 0)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            visibility = View.GONE
            ellipsize = TextUtils.TruncateAt.START
            contentDescription = tr("Digitado (toque para limpar)")
            setOnClickListener {
                // Cancels the pending hide and runs it at once, so a tap clears the buffer and
                // hides the strip straight away.
                main.removeCallbacks(echoHide); echoHide.run()
            }
        }
        addView(echo, ui.lp(-1, ui.dp(40), top = 8))

        // ---- teclas especiais + modificadores (só com teclado) ----
        keyBar = LinearLayout(act).apply { orientation = VERTICAL }
        latchText = ui.text("", 11.5f, 0xFF22D3EE.toInt())
        fnRow = LinearLayout(act).apply { orientation = HORIZONTAL }
        // Needs latchText and fnRow, which are created just above, because buildKeyBar adds them
        // to keyBar.
        buildKeyBar()
        keyBar.visibility = View.GONE
        addView(keyBar, ui.lp(top = 8))

        // ---- atalhos em um toque (somem com o teclado aberto ou em paisagem) ----
        strip = HorizontalScrollView(act).apply {
            isHorizontalScrollBarEnabled = false
            val row = LinearLayout(act).apply { orientation = HORIZONTAL }
            for (s in SHORTCUTS) row.addView(shortcutChip(s),
                LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, ui.dp(58))
                    .apply { rightMargin = ui.dp(8) })
            addView(row)
        }
        addView(strip, ui.lp(top = 8))

        // ---- linha de baixo: teclado + sensibilidade ----
        bottom = ui.row()
        kbdBtn = ui.button(tr("Teclado"), Ui.Kind.PRIMARY, "keyboard", 14.5f) {
            if (imeShown) closeKeyboard() else openKeyboard()
        }
        bottom.addView(kbdBtn, ui.lp(0, ui.dp(52), 1f))
        sensChip = ui.text("", 12f, 0xFFC9D3E5.toInt()).apply {
            gravity = Gravity.CENTER
            background = ui.press(0xFF162033.toInt(), 16)
            isClickable = true
            setOnClickListener { showSettings() }
        }
        bottom.addView(sensChip, ui.lp(ui.dp(96), ui.dp(52), left = 8))
        addView(bottom, ui.lp(top = 8))

        // ---- campo oculto que recebe o teclado do sistema ----
        hidden = EditText(act).apply {
            // Suggestions are off so the keyboard composes less and text changes stay small, plain
            // inserts or deletes.
            inputType = InputType.TYPE_CLASS_TEXT or InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS
            imeOptions = EditorInfo.IME_ACTION_NONE or EditorInfo.IME_FLAG_NO_EXTRACT_UI
            // Transparent background and text plus no cursor keep the field invisible while it
            // holds focus.
            setBackgroundColor(0)
            setTextColor(0)
            isCursorVisible = false
            // repassa ao PC o que o IME insere ou apaga; o campo é zerado
            // ao passar de 200 caracteres
            addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                // Sends only the part past the replaced range. Typing "c" after "ab" gives
                // start=2, before=0, count=1, so "c" is sent; a composition that rewrites "ab" as
                // "abc" gives start=0, before=2, count=3, and "c" is sent too.
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                    if (count > before) {
                        // composição/autocomplete inseriu texto: manda os inseridos
                        typed(s!!.subSequence(start + before, start + count).toString())
                    } else if (before > count) {
                        // One remote backspace per character that went away: before=3, count=1
                        // sends two backspaces and drops two echo characters.
                        repeat(before - count) { RemoteInput.tap(RemoteInput.VK.BACK, emptyList()); echoBack() }
                    }
                    // The listener is removed while the field is cleared, so dropping the 200+
                    // characters does not turn into 200+ backspaces on the computer.
                    if ((s?.length ?: 0) > 200) { removeTextChangedListener(this); setText(""); addTextChangedListener(this) }
                }
                override fun afterTextChanged(s: Editable?) {}
            })
            // The editor action is always consumed and sent as Enter, whatever action id the
            // keyboard reports.
            setOnEditorActionListener { _, _, _ -> special(RemoteInput.VK.ENTER); true }
            // Only key-down events are handled; key-ups return false and go on to the EditText.
            setOnKeyListener { _, code, e ->
                if (e.action != KeyEvent.ACTION_DOWN) false
                else when (code) {
                    KeyEvent.KEYCODE_ENTER -> { special(RemoteInput.VK.ENTER); true }
                    KeyEvent.KEYCODE_DEL ->
                        // backspace só com o campo vazio
                        if (text.isNullOrEmpty()) { special(RemoteInput.VK.BACK); true } else false
                    else -> false
                }
            }
        }
        // A 1×1 size keeps the field laid out and focusable, which showSoftInput needs.
        addView(hidden, LayoutParams(1, 1))

        // detecta fechamento do teclado (sistema/voltar) e ajusta a UI
        viewTreeObserver.addOnGlobalLayoutListener {
            val vis = imeVisible()
            if (vis != imeShown) { imeShown = vis; applyImeUi(); onHideNav(imeShown || landscape) }
        }

        // estado inicial de orientação/teclado
        landscape = resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE
        loadPrefs()
        modeSeg.select(mode)
        applyMode()
        applyImeUi()
    }

    // ---- ciclo de vida ----

    fun start() {
        // Callers never see an exception; failures are recorded by CrashLog.
        try {
            startUnsafe()
        } catch (e: Exception) {
            CrashLog.record(act, "Controle", e)
        }
    }

    private fun startUnsafe() {
        // started is set before any other work, so a second start() returns at once.
        if (started) return
        started = true
        loadPrefs()
        // Clearing the cache makes the next paintStatus write its message even if it matches the
        // old one.
        lastStatus = "" // toda entrada repinta o status
        RemoteInput.keepAlive()
        // Ticker starts right away; stop() removes it.
        main.post(ticker)
        // Runs after started is true so that, in mode 1, applyMode really starts the AirMouse.
        applyMode()
        // Keep-screen-on follows the saved preference; stop() always clears it.
        if (InputPrefs.screenOn(act)) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    fun stop() {
        if (!started) return
        started = false
        // The ticker and echo timer are removed and all remote input released before stopUnsafe,
        // so they happen even if a later step throws.
        main.removeCallbacks(ticker)
        main.removeCallbacks(echoHide)
        RemoteInput.releaseAll()
        try {
            stopUnsafe()
        } catch (e: Exception) {
            CrashLog.record(act, "Controle", e)
        }
    }

    private fun stopUnsafe() {
        // Stops the gyroscope mouse; it is restarted only by applyMode with started true.
        air.stop()
        // releaseAll has already run in stop, so only the local drag flag is left to clear.
        if (dragging) dragging = false
        // Forgets volume keys still held; with started false, handleKey stops consuming their
        // key-ups.
        volHeld.clear()
        // One more tick after releaseAll.
        RemoteInput.tick()
        // Drops latched modifiers and repaints their keys.
        clearStuck()
        if (imeShown) closeKeyboard()
        act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    }

    // The first matching case wins, in this order: not paired, no reply for over 3 s, disabled on
    // the computer, computer locked, admin window in focus, no gyroscope in motion mode; otherwise
    // it shows the connected computer's name.
    private fun paintStatus() {
        val secure = SecureLink.secure
        val (msg, ok) = when {
            !secure -> tr("Pareie o celular com o PC (Ajustes) para usar") to false
            RemoteInput.ackAgeMs > 3000L -> tr("Aguardando o PC responder…") to false
            !RemoteInput.enabled -> tr("Desligado na janela do Liame no PC") to false
            RemoteInput.pcLocked -> tr("PC bloqueado: desbloqueie no PC para usar o mouse e o teclado") to false
            RemoteInput.adminForeground -> tr("Janela de administrador em foco: o Windows bloqueia o controle") to false
            mode == 1 && !air.available -> tr("Este celular não tem giroscópio") to false
            else -> trf("Conectado · {}", SecureLink.pairedPcName) to true
        }
        if (msg == lastStatus) return // só repinta quando muda
        lastStatus = msg
        statusText.text = msg
        statusText.setTextColor(if (ok) 0xFF8A96AE.toInt() else 0xFFFFAA5A.toInt())
        // The dot and text share one colour scheme: cyan and grey when connected, orange for any
        // problem.
        dot.background = ui.round(if (ok) 0xFF22D3EE.toInt() else 0xFFFFAA5A.toInt(), 4)
    }

    // ---- modo ----

    fun setMode(m: Int) {
        // Without a gyroscope, motion mode is refused with a message and the segment is set back
        // to trackpad.
        if (m == 1 && !air.available) { flash(tr("Sem giroscópio neste celular")); modeSeg.select(0); return }
        mode = m
        // Saved under "ctl_mode", the value InputPrefs.mode reads at construction time.
        InputPrefs.put(act, "ctl_mode", m)
        // Also refreshes the sensitivity chip, since the chip shows a different preference in each
        // mode.
        loadPrefs()   // o chip mostra a sensibilidade do modo novo
        applyMode()
    }

    // Brings the views and the AirMouse in line with mode; safe to call again, since in the else
    // branch it just stops the AirMouse.
    private fun applyMode() {
        modeSeg.select(mode)
        // o ícone mostra o modo para o qual o botão troca
        (modeBtn as? ImageView)?.setImageDrawable(
            Icons.drawable(if (mode == 1) "mouse" else "air", 0xFFC9D3E5.toInt()))
        // The pad draws the motion screen or the trackpad hints from this value.
        pad.mode = mode
        if (mode == 1 && started) {
            // Gain and curve are set before air.start() so the first samples use the current
            // settings.
            air.gain = InputPrefs.airSens(act)
            air.accelMode = accelMode
            air.start()
            air.engaged = !airHold // sempre-ativo já começa movendo; segurar começa parado
        } else {
            air.stop()
        }
        // The pad's outline and title follow the AirMouse state; in trackpad mode it takes
        // air.engaged as stopped.
        pad.engaged = air.engaged
        pad.invalidate()
    }

    // Called at init, on start and after each settings change, so every preference takes effect at
    // once; it also rebuilds the button row.
    private fun loadPrefs() {
        sens = InputPrefs.sens(act)
        accelMode = InputPrefs.accel(act)
        scrollGain = InputPrefs.scroll(act)
        natural = InputPrefs.natural(act)
        lefty = InputPrefs.lefty(act)
        haptic = InputPrefs.haptic(act)
        showEcho = InputPrefs.echo(act)
        volClick = InputPrefs.volClick(act)
        airHold = InputPrefs.airHold(act)
        air.gain = InputPrefs.airSens(act)
        air.accelMode = accelMode
        // Shows the motion sensitivity in mode 1 and the trackpad sensitivity otherwise, e.g. 1.8
        // gives "1.8×" over the word.
        sensChip.text = "${fmtX(if (mode == 1) InputPrefs.airSens(act) else sens)}\nsensibilidade"
        pad.lefty = lefty
        pad.airHold = airHold
        pad.volClick = volClick
        // Gestures left before the pad hint goes away; 12 when nothing was saved.
        pad.hintLeft = Profiles.prefs(act).getInt("pad_hint_left", 12)
        // canhoto: a ordem dos botões se inverte
        layoutButtons()
        pad.invalidate()
    }

    // One decimal place plus "×", e.g. 1.8 becomes "1.8×" in the app's number format.
    private fun fmtX(v: Float) = I18n.dec(v.toDouble(), 1) + "×"

    private fun layoutButtons() {
        // Views must be detached before they are re-added, because a child with a parent cannot be
        // added to a second one.
        btnRow.removeAllViews()
        // Left-handed swaps the outer buttons: right button first, left button last.
        val (first, second) = if (lefty) btnR to btnL else btnL to btnR
        first.background = ui.press(0xFF1F2C44.toInt(), 18)
        second.background = ui.press(0xFF1F2C44.toInt(), 18)
        // Weights 2:1:2 make each outer button twice as wide as the middle one.
        btnRow.addView(first, ui.lp(0, ui.dp(56), 2f))
        btnRow.addView(btnM, ui.lp(0, ui.dp(56), 1f, left = 6))
        btnRow.addView(second, ui.lp(0, ui.dp(56), 2f, left = 6))
        // em paisagem o botão de teclado fica na linha dos botões do mouse
        if (landscape) btnRow.addView(kbdMini, ui.lp(ui.dp(64), ui.dp(56), left = 6))
    }

    // Only an orientation change does anything; other configuration changes return early.
    override fun onConfigurationChanged(newConfig: Configuration?) {
        super.onConfigurationChanged(newConfig)
        val newLand = newConfig?.orientation == Configuration.ORIENTATION_LANDSCAPE
        if (newLand == landscape) return
        landscape = newLand
        layoutButtons()
        applyImeUi()
        // Tells the Activity the same rule wantsNavHidden gives: hide the bars while the keyboard
        // is open or in landscape.
        onHideNav(imeShown || landscape)
    }

    // Lets the Activity ask for the current nav-bar rule, e.g. after focus changes.
    fun wantsNavHidden() = imeShown || landscape

    // ---- ajustes ----

    fun showSettings() {
        val body = LinearLayout(act).apply { orientation = VERTICAL }
        // Thin wrapper over sliderRow; loadPrefs runs inside sliderRow after the value is saved.
        fun seek(label: String, min: Int, max: Int, v: Int, fmt: (Int) -> String, apply: (Int) -> Unit) =
            sliderRow(label, min, max, v, fmt) { apply(it) }

        body.addView(ui.label(tr("TRACKPAD")))
        // Sliders work in tenths: 5..40 means 0.5×..4.0×, and a sensitivity of 1.8 starts the
        // thumb at 18.
        body.addView(seek(tr("Sensibilidade"), 5, 40, (sens * 10).toInt(),
            { fmtX(it / 10f) }) { InputPrefs.put(act, "in_sens", it) })
        body.addView(ui.text(tr("Aceleração"), 14f, 0xFFE8EEF8.toInt(), true), ui.lp(top = 10))
        val accelSeg = Segmented(act, listOf(
            tr("Desligada") to null, tr("Suave") to null, tr("Forte") to null)) {
            // applyMode also runs so a running AirMouse gets the new curve.
            InputPrefs.put(act, "in_accel", it); loadPrefs(); applyMode()
        }
        // Selects the current curve: 0 off, 1 smooth, 2 strong, the same values padAccel takes.
        accelSeg.select(accelMode)
        body.addView(accelSeg, ui.lp(top = 6))
        body.addView(ui.text(tr("Suave: devagar é preciso, rápido atravessa a tela. Vale também para o movimento."),
            11.5f, 0xFF8A96AE.toInt()), ui.lp(top = 4))
        // Scroll speed in tenths, 3..30 meaning 0.3×..3.0×, read back as scrollGain by scrollBy.
        body.addView(seek(tr("Velocidade da rolagem"), 3, 30, (scrollGain * 10).toInt(),
            { fmtX(it / 10f) }) { InputPrefs.put(act, "in_scroll", it) })

        val sw = ui.card(12, radius = 18).apply { setPadding(ui.dp(14), ui.dp(2), ui.dp(14), ui.dp(2)) }
        sw.addView(ui.switchRow(tr("Rolagem natural"), tr("Como no celular: o conteúdo segue o dedo"), natural) {
            // loadPrefs updates natural, which flips the scroll direction in scrollBy.
            InputPrefs.put(act, "in_natural", it); loadPrefs()
        })
        sw.addView(ui.divider())
        sw.addView(ui.switchRow(tr("Modo canhoto"), tr("Inverte a posição dos botões e da faixa de rolagem"), lefty) {
            // loadPrefs passes lefty to the pad, which moves the strip, and layoutButtons swaps
            // the buttons.
            InputPrefs.put(act, "in_lefty", it); loadPrefs()
        })
        sw.addView(ui.divider())
        sw.addView(ui.switchRow(tr("Mostrar o que foi digitado"),
            tr("Faixa acima do teclado com o que acabou de ir ao PC (some sozinha)"), showEcho) {
            // applyImeUi also runs so turning the echo off clears and hides the strip.
            InputPrefs.put(act, "in_echo", it); loadPrefs(); applyImeUi()
        })
        body.addView(sw, ui.lp(top = 10))

        body.addView(ui.label(tr("MOVIMENTO DO CELULAR")))
        // Without a gyroscope only a notice is shown; the motion controls are never built.
        if (!air.available) {
            body.addView(ui.text(
                tr("Este celular não tem giroscópio: o modo Movimento fica indisponível."), 12.5f, 0xFFFF8A80.toInt()))
        } else {
            // Motion sensitivity in tenths, 0.3×..3.0×, saved under "air_sens".
            body.addView(seek(tr("Sensibilidade"), 3, 30, (InputPrefs.airSens(act) * 10).toInt(),
                { fmtX(it / 10f) }) { InputPrefs.put(act, "air_sens", it) })
            body.addView(ui.text(tr("Como ativar"), 14f, 0xFFE8EEF8.toInt(), true), ui.lp(top = 10))
            // Index 0 means hold to move (airHold true) and 1 means always active, matching the
            // select call below.
            val mSeg = Segmented(act, listOf(
                tr("Segurar o polegar") to null, tr("Sempre ativo") to null)) { idx ->
                InputPrefs.put(act, "air_mode", idx); loadPrefs(); applyMode()
            }
            mSeg.select(if (airHold) 0 else 1)
            body.addView(mSeg, ui.lp(top = 6))
            body.addView(ui.text(tr("Segurar: o cursor só anda com o polegar na tela (mais preciso, nada se mexe ao pousar o celular). Sempre ativo: segure o polegar para pausar e reposicionar a mão."),
                11.5f, 0xFF8A96AE.toInt()), ui.lp(top = 4))
        }

        body.addView(ui.label(tr("TECLAS DE VOLUME")))
        val volSeg = Segmented(act, listOf(
            tr("Desligadas") to null, tr("No Movimento") to null, tr("Sempre") to null)) {
            // Redraws the pad so its motion screen shows or hides the volume-key line.
            InputPrefs.put(act, "in_volclick", it); loadPrefs(); pad.invalidate()
        }
        // 0 off, 1 only in motion mode, 2 always; handleKey reads the same values.
        volSeg.select(volClick)
        body.addView(volSeg)
        body.addView(ui.text(tr(
            "Volume + = clique esquerdo · Volume − = clique direito · segure para arrastar. Com o celular deitado na horizontal elas ficam sob o indicador; se virar para o outro lado, a ordem se ajusta sozinha. Só valem com esta tela aberta."),
            11.5f, 0xFF8A96AE.toInt()), ui.lp(top = 4))

        body.addView(ui.label(tr("GERAL")))
        val sw2 = ui.card(12, radius = 18).apply { setPadding(ui.dp(14), ui.dp(2), ui.dp(14), ui.dp(2)) }
        sw2.addView(ui.switchRow(tr("Vibrar ao clicar"), tr("Confirmação tátil curta"), haptic) {
            InputPrefs.put(act, "in_haptic", it); loadPrefs()
        })
        sw2.addView(ui.divider())
        sw2.addView(ui.switchRow(tr("Manter tela ligada"), tr("Enquanto o Controle estiver aberto"),
            InputPrefs.screenOn(act)) {
            InputPrefs.put(act, "in_screen_on", it)
            // The flag is added only while the screen is started; otherwise it is cleared, and
            // start() adds it later if the preference is on.
            if (it && started) act.window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
            else act.window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        })
        body.addView(sw2)

        val resetBtn = ui.button(tr("Mostrar as dicas de gestos de novo"),
            Ui.Kind.QUIET, "info", 13f) {
            // Puts back the default of 12 gestures; loadPrefs pushes it to the pad so the hints
            // reappear.
            Profiles.prefs(act).edit().putInt("pad_hint_left", 12).apply()
            loadPrefs()
        }
        body.addView(resetBtn, ui.lp(-1, ui.dp(46), top = 12))
        ui.sheet(tr("Mouse e teclado"), tr("Mudanças valem na hora"), body).show()
    }

    // Slider rows with an offset range: the seek bar goes 0..max-min and min is added back, e.g.
    // min 5, max 40, value 18 puts the thumb at 13 of 35.
    private fun sliderRow(
        label: String, min: Int, max: Int, value: Int,
        fmt: (Int) -> String, onChange: (Int) -> Unit,
    ): View {
        val col = LinearLayout(act).apply {
            orientation = VERTICAL
            setPadding(0, ui.dp(8), 0, ui.dp(4))
        }
        val head = ui.row()
        head.addView(ui.text(label, 14f, 0xFFE8EEF8.toInt(), true),
            ui.lp(0, LayoutParams.WRAP_CONTENT, 1f))
        val out = ui.text(fmt(value), 14f, 0xFF22D3EE.toInt(), true)
        head.addView(out)
        col.addView(head)
        // The first callback only updates the label while dragging; the second saves and reloads
        // when the value is committed.
        col.addView(ui.seek(max - min, value - min,
            { v, _ -> out.text = fmt(v + min) },
            { v -> onChange(v + min); loadPrefs() }), ui.lp(top = 4))
        return col
    }

    // ---- mouse ----

    private fun buzz() {
        // The haptic preference can turn off every click buzz.
        if (!haptic) return
        try {
            val v = act.getSystemService(Context.VIBRATOR_SERVICE) as Vibrator
            // An 8 ms one-shot at amplitude 80; any failure is swallowed, so vibration problems
            // never stop a click.
            v.vibrate(VibrationEffect.createOneShot(8, 80))
        } catch (_: Exception) {}
    }

    // A single press and release of the given button, with optional buzz and toast.
    private fun click(btn: Int, label: String? = null) {
        RemoteInput.click(btn); buzz()
        if (label != null) flash(label)
    }

    // Sends press on down and release on up or cancel, so holding the view holds the mouse button
    // and lets the pad drag meanwhile.
    private fun mouseBtn(label: String, btn: Int): TextView = TextView(act).apply {
        text = label; textSize = 13.5f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(0xFFE8EEF8.toInt())
        isClickable = true
        isFocusable = true
        setOnTouchListener { v, e ->
            when (e.actionMasked) {
                MotionEvent.ACTION_DOWN -> {
                    v.isPressed = true; RemoteInput.button(btn, true); buzz()
                }
                MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                    v.isPressed = false; RemoteInput.button(btn, false)
                }
            }
            // Consuming every event keeps the ACTION_UP coming here, so the button is always
            // released.
            true
        }
    }

    // Current screen rotation, read through the deprecated default-display API.
    private fun displayRotation(): Int =
        @Suppress("DEPRECATION") act.windowManager.defaultDisplay.rotation

    private fun volButton(code: Int): Int {
        // Key direction is compared with which side the top of the phone faces to pick the button.
        val upIsVolUp = code == KeyEvent.KEYCODE_VOLUME_UP
        // Movimento: a gravidade no sensor diz para que lado o celular está
        // virado; fora dele vale a rotação da tela
        val upIsLeft = if (mode == 1 && air.available) (air.upX < -0.5f)
                       else (displayRotation() == Surface.ROTATION_270)
        // Returns BTN_LEFT when the key and upIsLeft disagree. Upright, Volume+ gives 0 and
        // Volume− gives 1. At ROTATION_270, or with air.upX below -0.5 in Movement, the two swap.
        return if (upIsVolUp != upIsLeft) RemoteInput.BTN_LEFT else RemoteInput.BTN_RIGHT
    }

    /**
     * Teclas de volume como botões do mouse; devolve true quando o evento
     * foi consumido.
     */
    fun handleKey(e: KeyEvent): Boolean = try {
        handleKeyUnsafe(e)
    } catch (err: Exception) {
        // On error the key is reported as not handled, so the system treats it as a normal volume
        // key.
        CrashLog.record(act, "teclas de volume", err); false
    }

    private fun handleKeyUnsafe(e: KeyEvent): Boolean {
        // Before start() or after stop(), volume keys keep their normal role.
        if (!started) return false
        if (e.keyCode != KeyEvent.KEYCODE_VOLUME_UP && e.keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false
        // The volume setting and the secure pairing must both allow it: setting 1 works only in
        // motion mode, 2 always, 0 never.
        val enabled = when (volClick) {
            1 -> mode == 1
            2 -> true
            else -> false
        } && SecureLink.secure
        // uma tecla ainda segurada sempre recebe o seu key-up
        if (!enabled && e.keyCode !in volHeld) return false
        if (e.action == KeyEvent.ACTION_DOWN) {
            // segurar a tecla repete o key-down: só o primeiro aperta o botão
            if (e.repeatCount == 0 && enabled) {
                val b = volButton(e.keyCode)
                // Records the button chosen at press time, so the release goes to the same button
                // even if the rotation changes before key-up.
                volHeld[e.keyCode] = b
                RemoteInput.button(b, true)
                buzz()
            }
        } else if (e.action == KeyEvent.ACTION_UP) {
            volHeld.remove(e.keyCode)?.let { RemoteInput.button(it, false) }
        }
        // Also consumes auto-repeats and key-ups, so the phone volume does not change while the
        // keys act as mouse buttons.
        return true
    }

    // ---- trackpad — gestos ----

    private fun avg(e: MotionEvent, xs: Boolean): Float {
        // Only the first two pointers count, so a third finger does not shift the scroll focus.
        val n = minOf(e.pointerCount, 2)
        var s = 0f; for (i in 0 until n) s += if (xs) e.getX(i) else e.getY(i); return s / n
    }

    /** Média dos ponteiros que ficam quando um deles sobe (o que subiu
     * ainda aparece no evento, no índice da ação). */
    private fun avgExcept(e: MotionEvent, xs: Boolean): Float {
        // The index of the pointer that is lifting; with three fingers down and index 1 lifting,
        // pointers 0 and 2 are averaged.
        val skip = e.actionIndex
        var s = 0f; var n = 0
        for (i in 0 until e.pointerCount) {
            if (i == skip) continue
            s += if (xs) e.getX(i) else e.getY(i); n++
            if (n == 2) break // só os 2 primeiros contam
        }
        // Returns 0 when no other pointer is left.
        return if (n == 0) 0f else s / n
    }

    private fun scrollBy(dx: Float, dy: Float) {
        // Default scrolling is the opposite of finger motion; natural scrolling follows the
        // finger.
        val sign = if (natural) 1f else -1f
        // Finger pixels are halved and scaled: dy=10, gain 1.0, natural off gives -5 vertical
        // units, with any fraction kept in remWv.
        val dv = (remWv + dy * sign / 2f * scrollGain)
        // Horizontal uses the opposite sign to vertical; dx=3 gives 1.5, so 1 is sent now and 0.5
        // is kept in remWh.
        val dh = (remWh + dx * -sign / 2f * scrollGain)
        val sV = dv.toInt(); remWv = dv - sV
        val sH = dh.toInt(); remWh = dh - sH
        // limita cada passo a ±240
        if (sV != 0 || sH != 0) RemoteInput.scroll(sV.coerceIn(-240, 240), sH.coerceIn(-240, 240))
    }

    // The strip counts as hit within 44 dp of the side edge, the right side by default and the
    // left when left-handed.
    private fun stripHit(ex: Float) = if (lefty) ex < ui.dp(44) else ex > pad.width - ui.dp(44)

    private fun onPad(e: MotionEvent) {
        // Event time in milliseconds, compared with downT, lastMoveT and lastTapUp for taps and
        // speed.
        val t = e.eventTime
        when (e.actionMasked) {
            MotionEvent.ACTION_DOWN -> {
                downX = e.x; downY = e.y; lastX = e.x; lastY = e.y
                // Per-gesture state starts fresh; the speed estimate restarts from zero so a new
                // stroke does not inherit old acceleration.
                downT = t; lastMoveT = t; moved = false; maxPointers = 1; speedEma = 0f
                remX = 0f; remY = 0f // descarta a fração do gesto anterior
                // Decided once here, so a finger that lands in the strip scrolls for the whole
                // gesture even if it slides out.
                inStrip = stripHit(e.x)
                // In motion mode, touching outside the strip holds the cursor live when
                // hold-to-move is set; in always-active mode the same touch pauses it.
                if (mode == 1 && !inStrip) {
                    air.engaged = airHold
                    pad.engaged = air.engaged
                    pad.invalidate()
                }
                // toque duplo e segura = arrasta (nunca na faixa de rolagem)
                if (!inStrip && mode == 0 && t - lastTapUp < 250L) {
                    dragging = true; RemoteInput.button(RemoteInput.BTN_LEFT, true)
                }
            }
            MotionEvent.ACTION_POINTER_DOWN -> {
                // pointerCount counts all fingers down, so the maximum says how many fingers the
                // tap used.
                maxPointers = maxOf(maxPointers, e.pointerCount)
                // nova base para o próximo MOVE de dois dedos
                twoLastX = avg(e, true); twoLastY = avg(e, false); twoTravel = 0f
                // A second finger always pauses motion mode so scrolling does not also move the
                // cursor.
                if (mode == 1) { air.engaged = false; pad.engaged = false; pad.invalidate() }
            }
            MotionEvent.ACTION_MOVE -> {
                if (e.pointerCount >= 2) {
                    val fx = avg(e, true); val fy = avg(e, false)
                    // Distance is summed over moves, so small movements add up to the 6 dp start
                    // threshold.
                    twoTravel += Math.hypot((fx - twoLastX).toDouble(), (fy - twoLastY).toDouble()).toFloat()
                    // só rola depois de 6 dp de deslocamento acumulado
                    if (twoTravel > ui.dp(6)) { scrollBy(fx - twoLastX, fy - twoLastY); moved = true }
                    // The base moves even before the threshold, so the first scroll step is only
                    // the last small change.
                    twoLastX = fx; twoLastY = fy
                    // Two-finger moves never move the cursor or touch the one-finger fields.
                    return
                }
                if (inStrip) {
                    // faixa de rolagem: 1 dedo rola na vertical
                    scrollBy(0f, e.y - lastY)
                    lastX = e.x; lastY = e.y
                    // Strip movement over 8 dp only marks the gesture as moved.
                    if (Math.abs(e.y - downY) > ui.dp(8)) moved = true
                    return
                }
                val dx = e.x - lastX; val dy = e.y - lastY
                val dist = Math.hypot(dx.toDouble(), dy.toDouble()).toFloat()
                // Measured from the landing point, not per move, so tiny jitter during a tap does
                // not cancel the click.
                if (Math.hypot((e.x - downX).toDouble(), (e.y - downY).toDouble())
                    > ui.dp(8)) moved = true
                // Only trackpad mode moves the cursor from the finger; in motion mode a single
                // finger just updates the tracking points below.
                if (mode == 0 && dist > 0.3f) {
                    // EMA da velocidade -> curva de aceleração
                    val dtMs = (t - lastMoveT).coerceAtLeast(4).toFloat()
                    // Speed in dp per millisecond, so the curve acts the same on any screen
                    // density.
                    val v = (dist / ui.dpf(1f) / dtMs)
                    // The first sample is taken as is; after that each sample is half new and half
                    // old.
                    speedEma = if (speedEma == 0f) v else speedEma * 0.5f + v * 0.5f
                    // E.g. sensitivity 1.8, smooth curve, speed 1.0: padAccel gives
                    // 0.62+0.75=1.37, so factor is about 2.47.
                    val factor = sens * padAccel(accelMode, speedEma)
                    // With that factor, dx=10 px gives 24.66: 24 is sent and 0.66 is kept for the
                    // next move.
                    val rx = remX + dx * factor; val ry = remY + dy * factor
                    val ix = rx.toInt(); val iy = ry.toInt()
                    remX = rx - ix; remY = ry - iy
                    if (ix != 0 || iy != 0) RemoteInput.move(ix, iy)
                }
                // Updated in every mode, so switching back to trackpad does not give a jump from a
                // stale point.
                lastX = e.x; lastY = e.y; lastMoveT = t
            }
            // The lifting pointer still appears in this event, so the base is rebuilt from the
            // fingers that stay.
            MotionEvent.ACTION_POINTER_UP -> {
                // base nova a partir dos ponteiros que ficam
                twoLastX = avgExcept(e, true); twoLastY = avgExcept(e, false)
                // Continues from the other of the first two pointers: if index 0 lifts, index 1 is
                // used; otherwise index 0.
                val idx = if (e.actionIndex == 0) 1 else 0
                lastX = e.getX(idx); lastY = e.getY(idx)
            }
            MotionEvent.ACTION_UP, MotionEvent.ACTION_CANCEL -> {
                // Gesture length from first touch to release.
                val held = t - downT
                // Lifting the finger returns motion mode to its resting state: paused when hold is
                // needed, moving when always active.
                if (mode == 1) { air.engaged = !airHold; pad.engaged = air.engaged; pad.invalidate() }
                // The drag from a double tap ends on release, and that release is never also
                // counted as a tap.
                if (dragging) {
                    RemoteInput.button(RemoteInput.BTN_LEFT, false); dragging = false
                } else if (e.actionMasked == MotionEvent.ACTION_UP && !moved && held < 250L && !inStrip) {
                    when (maxPointers) {
                        // Only a one-finger tap arms the double-tap drag window.
                        1 -> { RemoteInput.click(RemoteInput.BTN_LEFT); lastTapUp = t; buzz() }
                        2 -> { RemoteInput.click(RemoteInput.BTN_RIGHT); buzz() }
                        else -> { RemoteInput.click(RemoteInput.BTN_MIDDLE); buzz() }
                    }
                }
                // só gestos de verdade (movimento ou vários dedos) gastam a dica
                if (pad.hintLeft > 0 && (moved || maxPointers > 1)) {
                    // The remaining count is saved so the hint keeps fading across sessions; at 0
                    // the pad redraws without the text.
                    pad.hintLeft--
                    Profiles.prefs(act).edit().putInt("pad_hint_left", pad.hintLeft).apply()
                    if (pad.hintLeft == 0) pad.invalidate()
                }
            }
        }
    }

    // ---- teclado ----

    fun openKeyboard() {
        // The hidden field must have focus, or showSoftInput has no view to target.
        hidden.requestFocus()
        val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        imm.showSoftInput(hidden, InputMethodManager.SHOW_IMPLICIT)
    }

    fun closeKeyboard() {
        val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Hides through the field's window token, then drops focus so a later key press is not
        // routed to it.
        imm.hideSoftInputFromWindow(hidden.windowToken, 0)
        hidden.clearFocus()
    }

    // On API 30+ the IME inset visibility is used; older versions estimate it from the visible
    // frame.
    private fun imeVisible(): Boolean = if (Build.VERSION.SDK_INT >= 30) {
        rootWindowInsets?.isVisible(WindowInsets.Type.ime()) ?: false
    } else {
        val r = Rect(); getWindowVisibleDisplayFrame(r)
        val h = rootView.height
        // The keyboard counts as open when over 20% of the root height is covered: root 2000 px
        // with visible bottom at 1500 gives 500 > 400.
        h > 0 && h - r.bottom > h * 0.2f
    }

    /** Reflete o estado do teclado e da orientação na UI. */
    private fun applyImeUi() {
        keyBar.visibility = if (imeShown) View.VISIBLE else View.GONE
        // eco só faz sentido com o teclado aberto
        if (!imeShown || !showEcho) { echoBuf.setLength(0); echo.visibility = View.GONE }
        // Shortcuts and the mode selector share one rule: hidden while typing or in landscape.
        strip.visibility = if (imeShown || landscape) View.GONE else View.VISIBLE
        modeSeg.visibility = if (imeShown || landscape) View.GONE else View.VISIBLE
        // In landscape the bottom row goes away; layoutButtons then puts the small keyboard button
        // in the mouse row.
        bottom.visibility = if (landscape) View.GONE else View.VISIBLE
        // em paisagem o seletor de modo vira um botão no cabeçalho
        modeBtn.visibility = if (landscape && air.available) View.VISIBLE else View.GONE
        (modeBtn as? ImageView)?.setImageDrawable(
            Icons.drawable(if (mode == 1) "mouse" else "air", 0xFFC9D3E5.toInt()))
        // o botão do rodapé vira fechar/abrir, espelhando o teclado
        kbdBtn.text = tr(if (imeShown) "Fechar teclado" else "Teclado")
        kbdBtn.setCompoundDrawablesRelativeWithIntrinsicBounds(
            Icons.drawable(if (imeShown) "down" else "keyboard", 0xFF06202A.toInt(), ui.dp(19)),
            null, null, null)
        sensChip.visibility = if (imeShown) View.GONE else View.VISIBLE
        // fechar o teclado solta os modificadores fixos
        if (!imeShown) clearStuck()
    }

    // Builds the keyboard bar once: a modifier row with Esc and Tab, the scrolling Fn row, and the
    // latch notice.
    private fun buildKeyBar() {
        // modificadores FIXOS (latch) + Esc/Tab numa linha própria
        val modRow = LinearLayout(act).apply { orientation = HORIZONTAL }
        for ((code, label) in listOf(
            RemoteInput.VK.CTRL to tr("Ctrl"), RemoteInput.VK.SHIFT to tr("Shift"),
            RemoteInput.VK.ALT to tr("Alt"), RemoteInput.VK.WIN to tr("Win"),
        )) {
            val b = mkKey(label, trf("{} (fixa até a próxima tecla)", label)) { v ->
                val on = if (stuck.contains(code)) { stuck.remove(code); false }
                         else { stuck.add(code); true }
                paintMod(v, on); paintLatch()
            }
            // Registered by code so paintLatch, special and clearStuck can find the view.
            sticky[code] = b
            // Every key but the first gets a 5 dp left gap; weights share the row equally.
            modRow.addView(b, ui.lp(0, ui.dp(44), 1f, left = if (modRow.childCount > 0) 5 else 0))
        }
        for ((lab, code) in listOf(tr("Esc") to RemoteInput.VK.ESC, tr("Tab") to RemoteInput.VK.TAB)) {
            // Esc and Tab are sent at once with any latched modifiers, not latched themselves.
            val b = mkKey(lab, lab) { special(code) }
            b.background = ui.press(0xFF162033.toInt(), 11)
            modRow.addView(b, ui.lp(0, ui.dp(44), 1f, left = 5))
        }
        keyBar.addView(modRow)

        // The Fn row scrolls sideways because ten or thirteen keys do not fit the width.
        val fnScroll = HorizontalScrollView(act).apply {
            isHorizontalScrollBarEnabled = false
            addView(fnRow)
        }
        keyBar.addView(fnScroll, ui.lp(top = 6))

        latchText.visibility = View.GONE
        keyBar.addView(latchText, ui.lp(top = 6))
        // Fills the row for the first time; later calls come from the Fn toggle.
        paintFnRow()
    }

    // Shared look for the modifier, Esc and Tab keys; the click hands the view over so its colour
    // can change.
    private fun mkKey(label: String, desc: String, onClick: (TextView) -> Unit) = TextView(act).apply {
        text = label; textSize = 13f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(0xFFE8EEF8.toInt())
        contentDescription = desc
        background = ui.press(0xFF1F2C44.toInt(), 11)
        isClickable = true
        setPadding(ui.dp(10), 0, ui.dp(10), 0)
        minWidth = ui.dp(44)
        setOnClickListener { onClick(this) }
    }

    /** Fileira de navegação/edição, ou F1 a F12 com o Fn ligado. */
    private fun paintFnRow() {
        // Rebuilt from scratch on each Fn toggle, so the tile list always matches fn.
        fnRow.removeAllViews()
        fun add(label: String, desc: String, bg: Int, fg: Int, onTap: () -> Unit) {
            val tile = TextView(act).apply {
                text = label; textSize = 13f
                typeface = Typeface.DEFAULT_BOLD
                gravity = Gravity.CENTER
                setTextColor(fg)
                contentDescription = desc
                background = ui.press(bg, 11)
                isClickable = true
                setPadding(ui.dp(12), 0, ui.dp(12), 0)
                minWidth = ui.dp(44)
                setOnClickListener { onTap() }
            }
            fnRow.addView(tile, LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
                ui.dp(44)).apply { rightMargin = ui.dp(5) })
        }
        add(tr(if (fn) "Fn ✓" else "Fn"), tr("Alternar teclas F1 a F12"),
            if (fn) 0xFF2B3B5C.toInt() else 0xFF13283A.toInt(),
            0xFF22D3EE.toInt()) { fn = !fn; paintFnRow() }
        // F1..F12 take their codes from RemoteInput.VK.f; the other set is the arrows, editing
        // keys and Enter.
        val items = if (fn) (1..12).map { "F$it" to RemoteInput.VK.f(it) }
            else listOf("←" to RemoteInput.VK.LEFT, "↑" to RemoteInput.VK.UP,
                "↓" to RemoteInput.VK.DOWN, "→" to RemoteInput.VK.RIGHT,
                tr("Del") to RemoteInput.VK.DEL, tr("Home") to RemoteInput.VK.HOME,
                tr("End") to RemoteInput.VK.END,
                "PgUp" to RemoteInput.VK.PGUP, "PgDn" to RemoteInput.VK.PGDN,
                tr("Enter") to RemoteInput.VK.ENTER)
        // Each tile sends its key through special, so latched modifiers apply and then clear.
        for ((lab, code) in items) add(lab, lab, 0xFF162033.toInt(), 0xFFE8EEF8.toInt()) { special(code) }
    }

    private fun paintMod(b: TextView, on: Boolean) {
        // The latched look is a cyan fill with dark text; unlatched matches the other keys.
        b.background = ui.press(if (on) 0xFF22D3EE.toInt() else 0xFF1F2C44.toInt(), 11)
        b.setTextColor(if (on) 0xFF06202A.toInt() else 0xFFE8EEF8.toInt())
    }

    private fun paintLatch() {
        // With nothing latched the notice is hidden and its text left as it was.
        if (stuck.isEmpty()) { latchText.visibility = View.GONE; return }
        latchText.text = trf("{} fixo · a próxima tecla vai junto (toque de novo para soltar)",
            stuck.joinToString(" + ") { sticky[it]?.text ?: "" })
        latchText.visibility = View.VISIBLE
    }

    private fun clearStuck() {
        // Iterates over a copy, then clears the set, so every latched key is repainted as off.
        for (c in stuck.toList()) sticky[c]?.let { paintMod(it, false) }
        stuck.clear(); paintLatch()
    }

    /** Tecla especial com os modificadores fixos; o eco mostra a combinação. */
    private fun special(code: Int) {
        // Modifiers go in latch order with the key, in a single tap call.
        RemoteInput.tap(code, stuck.toList())
        val key = keyName(code)
        // Default joinToString uses ", ", so Enter with Ctrl latched echoes "[Ctrl, Enter]"; with
        // none it is "[Enter]".
        echoAdd("[" + (if (stuck.isNotEmpty())
            (stuck.map { sticky[it]?.text } + key).joinToString() else key) + "]")
        // Latches are one-shot: any special key clears them.
        clearStuck(); buzz()
    }

    private fun typed(s: String) {
        // com um modificador fixo além do Shift, um caractere vira atalho
        // (tecla + modificadores); o resto vai como texto
        val single = s.length == 1
        // Only a single character can map to a virtual key; longer inserts always go as text.
        val charKey = if (single) RemoteInput.VK.ofChar(s[0]) else null
        val nonShiftLatched = stuck.any { it != RemoteInput.VK.SHIFT }
        // E.g. Ctrl latched and "c" typed: if ofChar maps it, a Ctrl+key tap is sent instead of
        // the letter. With only Shift latched, the letter still goes as text.
        if (charKey != null && nonShiftLatched) { special(charKey); return }
        RemoteInput.text(s)
        echoAdd(s)
        // Any latch, Shift alone included, is spent by the next typed text.
        if (stuck.isNotEmpty()) clearStuck()
    }

    // Echo label for a virtual key; ranges come after the named keys, so a named key in a range
    // keeps its name.
    private fun keyName(code: Int): String = when (code) {
        RemoteInput.VK.ENTER -> tr("Enter"); RemoteInput.VK.TAB -> tr("Tab"); RemoteInput.VK.ESC -> tr("Esc")
        RemoteInput.VK.BACK -> "⌫"; RemoteInput.VK.DEL -> tr("Del")
        RemoteInput.VK.UP -> "↑"; RemoteInput.VK.DOWN -> "↓"; RemoteInput.VK.LEFT -> "←"; RemoteInput.VK.RIGHT -> "→"
        RemoteInput.VK.HOME -> tr("Home"); RemoteInput.VK.END -> tr("End")
        RemoteInput.VK.PGUP -> "PgUp"; RemoteInput.VK.PGDN -> "PgDn"
        in 0x70..0x7B -> "F${code - 0x70 + 1}"
        in 0x30..0x39, in 0x41..0x5A -> code.toChar().toString()
        else -> "?"
    }

    /** Mostra só os últimos 40 caracteres e some após 3 s. */
    private fun echoShow() {
        // Nothing shows unless the echo setting is on and the keyboard is open.
        if (!showEcho || !imeShown) return
        // Drops from the front so the newest 40 characters stay; the view also ellipsizes at the
        // start.
        if (echoBuf.length > 40) echoBuf.delete(0, echoBuf.length - 40)
        echo.text = echoBuf
        echo.visibility = if (echoBuf.isEmpty()) View.GONE else View.VISIBLE
        main.removeCallbacks(echoHide)
        // The timer restarts on each call, so the strip vanishes 3 s after the last key.
        main.postDelayed(echoHide, 3000)
    }

    private val echoHide = Runnable {
        // Clears the buffer as well as hiding, so text does not come back on the next key.
        echoBuf.setLength(0); echo.visibility = View.GONE
    }

    // Appends only when the echo is enabled, so no text builds up while it is off.
    private fun echoAdd(s: String) { if (showEcho) { echoBuf.append(s); echoShow() } }

    private fun echoBack() {
        // Removes one character per backspace sent, matching the deleted count from onTextChanged.
        if (showEcho && echoBuf.isNotEmpty()) { echoBuf.setLength(echoBuf.length - 1); echoShow() }
    }

    // One shortcut chip: label and icon to show, key and modifiers to tap, and the combo text used
    // in the toast and accessibility description.
    private class Shortcut(
        val label: String, val icon: String, val vk: Int, val mods: List<Int>, val combo: String,
    )

    // Chips stack the icon above the label and send one key tap with fixed modifiers.
    private fun shortcutChip(s: Shortcut): TextView = TextView(act).apply {
        text = s.label; textSize = 11.5f
        typeface = Typeface.DEFAULT_BOLD
        gravity = Gravity.CENTER
        setTextColor(0xFFE8EEF8.toInt())
        contentDescription = s.label + " (" + s.combo + ")"
        // ícone em cima, rótulo embaixo
        setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, Icons.drawable(s.icon, 0xFF22D3EE.toInt(), ui.dp(18)), null, null)
        compoundDrawablePadding = ui.dp(4)
        background = ui.press(0xFF162033.toInt(), 16)
        isClickable = true
        setPadding(ui.dp(12), ui.dp(8), ui.dp(12), ui.dp(6))
        minWidth = ui.dp(76)
        setOnClickListener {
            // Without a secure pairing the chip only shows a message and sends nothing.
            if (!SecureLink.secure) { flash(tr("Pareie com o PC primeiro")); return@setOnClickListener }
            RemoteInput.tap(s.vk, s.mods)
            buzz(); flash(s.combo) // o aviso mostra a combinação enviada
        }
    }

    // ---- feedback ----

    private val hideToast = Runnable { toast.visibility = View.GONE }

    // Each call replaces the text and restarts the 1.1 s hide timer, so quick flashes do not cut
    // each other short.
    private fun flash(msg: String) {
        toast.text = msg
        toast.visibility = View.VISIBLE
        main.removeCallbacks(hideToast)
        main.postDelayed(hideToast, 1100)
    }

    // ---- view do trackpad ----

    private inner class PadView(ctx: Context) : View(ctx) {
        /**
         * Copies of the outer view's state used only for drawing; loadPrefs, applyMode and onPad
         * set them and then call invalidate.
         */
        var mode = 0
        var lefty = false
        var airHold = true
        var volClick = 1
        /** Quantos gestos ainda mostram a dica. */
        var hintLeft = 12
        /**
         * True while phone motion moves the cursor; draws the cyan outline and picks the title.
         */
        var engaged = false
        /**
         * Paints and icons are made once here rather than on every frame.
         */
        private val bgP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0xFF111A2C.toInt() }
        private val dotP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x14FFFFFF }
        private val stripP = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = 0x0BFFFFFF }
        private val tickP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF33415C.toInt(); strokeWidth = ui.dpf(2f); strokeCap = Paint.Cap.ROUND
        }
        private val ringP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE; strokeWidth = ui.dpf(2f)
            color = 0xFF22D3EE.toInt()
        }
        private val titleP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFFE8EEF8.toInt(); textSize = ui.dpf(15f)
            typeface = Typeface.DEFAULT_BOLD; textAlign = Paint.Align.CENTER
        }
        private val subP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF8A96AE.toInt(); textSize = ui.dpf(12.5f); textAlign = Paint.Align.CENTER
        }
        private val hintP = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            color = 0xFF9FB0C9.toInt(); textSize = ui.dpf(12.5f); textAlign = Paint.Align.CENTER
        }
        private val up = IconDrawable("up", 0xFF6F7C96.toInt())
        private val down = IconDrawable("down", 0xFF6F7C96.toInt())
        private val airIcon = IconDrawable("air", 0xFF6F7C96.toInt())
        /**
         * One RectF reused for the background, strip and outline to avoid allocating in onDraw.
         */
        private val rect = RectF()

        init {
            isClickable = true; contentDescription = tr("Área do trackpad")
        }

        /**
         * Draws the background, dot texture and scroll strip, then either the motion-mode screen
         * or the trackpad hint lines.
         */
        override fun onDraw(c: Canvas) {
            val w = width.toFloat(); val h = height.toFloat()
            val rc = ui.dpf(24f)
            rect.set(0f, 0f, w, h)
            c.drawRoundRect(rect, rc, rc, bgP)

            // textura de pontos
            val step = ui.dpf(18f); val r0 = ui.dpf(1f)
            // Dots every 18 dp, starting half a step in so the grid is centred on the edges.
            var y = step / 2
            while (y < h) {
                var x = step / 2
                while (x < w) { c.drawCircle(x, y, r0, dotP); x += step }
                y += step
            }

            // faixa de rolagem (lado: direito normal, esquerdo no canhoto)
            val stripW = ui.dpf(30f)
            // Local inset; inside onDraw this name hides the outer class's pad property.
            val pad = ui.dpf(8f)
            // Drawn strip is 30 dp wide at an 8 dp inset, so it sits inside the 44 dp touch zone
            // that stripHit uses.
            val sx = if (lefty) pad else w - pad - stripW
            rect.set(sx, pad + ui.dpf(4f), sx + stripW, h - pad - ui.dpf(4f))
            c.drawRoundRect(rect, stripW / 2, stripW / 2, stripP)
            val iconSize = ui.dp(16)
            val cx = (sx + stripW / 2).toInt()
            // Up and down icons sit 8 dp inside the strip's top and bottom ends.
            up.setBounds(cx - iconSize / 2, rect.top.toInt() + ui.dp(8),
                cx + iconSize / 2, rect.top.toInt() + ui.dp(8) + iconSize); up.draw(c)
            down.setBounds(cx - iconSize / 2, rect.bottom.toInt() - ui.dp(8) - iconSize,
                cx + iconSize / 2, rect.bottom.toInt() - ui.dp(8)); down.draw(c)
            // Five grip ticks 7 dp apart, centred vertically in the strip.
            for (i in -2..2) {
                val ty = h / 2 + i * ui.dpf(7f)
                c.drawLine(cx - ui.dpf(6f), ty, cx + ui.dpf(6f), ty, tickP)
            }

            // textos centrados na área livre, ao lado da faixa de rolagem
            val baseX = if (lefty) (stripW + w + pad) / 2 else (w - stripW - pad) / 2
            // Motion mode always draws its screen; the trackpad text appears only while hints
            // remain.
            if (mode == 1) {
                if (engaged) { // contorno enquanto o movimento está ativo
                    rect.set(ui.dpf(1f), ui.dpf(1f), w - ui.dpf(1f), h - ui.dpf(1f))
                    c.drawRoundRect(rect, rc, rc, ringP)
                }
                airIcon.setColor(if (engaged) 0xFF22D3EE.toInt() else 0xFF6F7C96.toInt())
                val r = ui.dp(56)
                airIcon.setBounds((baseX - r / 2).toInt(), (h / 2 - ui.dpf(70f)).toInt(),
                    (baseX + r / 2).toInt(), (h / 2 - ui.dpf(70f)).toInt() + r)
                airIcon.draw(c)
                // Title by state: moving with hold, moving always-on, waiting for the thumb, or
                // paused.
                val title = tr(when {
                    engaged && airHold -> "Movendo o cursor"
                    engaged -> "Movendo · segure para pausar"
                    airHold -> "Segure o polegar aqui"
                    else -> "Pausado"
                })
                // Only the waiting state gets a different second line, asking the user to tilt the
                // phone.
                val sub = tr(when {
                    engaged && airHold -> "toque = clique · 2 dedos = rolar"
                    engaged -> "toque = clique · 2 dedos = rolar"
                    airHold -> "e vire ou incline o celular"
                    else -> "toque = clique · 2 dedos = rolar"
                })
                c.drawText(title, baseX, h / 2 + ui.dpf(14f), titleP)
                c.drawText(sub, baseX, h / 2 + ui.dpf(36f), subP)
                // Any non-zero volume setting shows the button mapping line on the motion screen.
                if (volClick >= 1) {
                    c.drawText(tr("Volume + clique esq. · Volume − clique dir."),
                        baseX, h / 2 + ui.dpf(58f), subP)
                }
            } else if (hintLeft > 0) {
                val lines = listOf(
                    tr("1 dedo move · toque = clique"),
                    tr("2 dedos rolam · toque = direito"),
                    tr("3 dedos: toque = meio"),
                    tr("2 toques e segure = arrastar"),
                    tr("borda: rolagem com 1 dedo"),
                )
                var ly = h / 2 - ui.dpf(44f)
                for (ln in lines) { c.drawText(ln, baseX, ly, hintP); ly += ui.dpf(22f) }
            }
        }
    }

    // Shortcut list and the trackpad acceleration curve, kept out of the instance.
    private companion object {
        /**
         * A getter, so a new list with freshly translated labels is built on each read; init reads
         * it once.
         */
        val SHORTCUTS: List<Shortcut> get() = listOf(
            Shortcut(tr("Copiar"), "copy", 67, listOf(RemoteInput.VK.CTRL), "Ctrl+C"),
            Shortcut(tr("Colar"), "paste", 86, listOf(RemoteInput.VK.CTRL), "Ctrl+V"),
            Shortcut(tr("Desfazer"), "undo", 90, listOf(RemoteInput.VK.CTRL), "Ctrl+Z"),
            Shortcut("Alt+Tab", "alttab", RemoteInput.VK.TAB, listOf(RemoteInput.VK.ALT), "Alt+Tab"),
            Shortcut(tr("Desktop"), "desktop", 68, listOf(RemoteInput.VK.WIN), "Win+D"),
            Shortcut(tr("Janelas"), "layers", RemoteInput.VK.TAB, listOf(RemoteInput.VK.WIN), "Win+Tab"),
            Shortcut(tr("Captura"), "cut", 83, listOf(RemoteInput.VK.WIN, RemoteInput.VK.SHIFT), "Win+Shift+S"),
            Shortcut(tr("Tudo"), "text", 65, listOf(RemoteInput.VK.CTRL), "Ctrl+A"),
        )

        /**
         * Pointer speed in dp per ms to a gain factor, clamped at both ends.
         */
        fun padAccel(mode: Int, v: Float): Float = when (mode) {
            // Curve off: motion scales by sensitivity alone.
            0 -> 1.0f // linear
            // Strong: speed 0 gives 0.45, speed 2 gives 2.65, and speed 3 would be 3.75 but is
            // clamped to 2.8.
            2 -> (0.45f + v * 1.1f).coerceIn(0.45f, 2.8f) // forte
            else -> (0.62f + v * 0.75f).coerceIn(0.62f, 1.9f) // suave (padrão)
        }
    }

}
