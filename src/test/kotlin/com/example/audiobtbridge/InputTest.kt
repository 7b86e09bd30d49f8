/*
 * Drives the app's input screens (trackpad, typing field, presentation, scanner, quick-settings
 * tile and launcher shortcuts) under Robolectric and checks what reaches the PC by reading the
 * sealed frames that TestPc captures. live() opens a session and feeds the PC's first ack, so
 * later input is sent at once. frames() parses each IN_INPUT payload (a 4-byte little-endian seq
 * followed by one-letter commands) into readable strings, and input() flattens them while counting
 * a resent seq only once. Tests mix synthetic touches and keys with idling the main looper, so the
 * app's timers fire on Robolectric's clock. Teardown clears the static SecureLink and NativePeer
 * state and requires an empty CrashLog, because that state carries over between tests.
 */
package com.example.audiobtbridge

import android.app.Activity
import android.app.Application
import android.content.pm.ShortcutManager
import android.graphics.ImageFormat
import android.hardware.Sensor
import android.hardware.SensorManager
import android.media.Image
import android.os.Looper
import android.os.SystemClock
import android.service.quicksettings.Tile
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.TextView
import com.example.audiobtbridge.stubpc.StubPc
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import java.io.File
import java.nio.ByteBuffer
import java.time.Duration

/**
 * Trackpad, teclado, apresentação, leitor, tile e atalhos chegando ao PC: o substituto nativo
 * faz o PC do canal selado (TestPc) e os testes leem o que o app selou, comando a comando
 * ('M', 'W', 'T', 'B', 'K', 'R' de RemoteInput).
 */
@RunWith(RobolectricTestRunner::class)
class InputTest {
    /**
     * Set before each test from TestHost.prepare(); every system service and pref in the tests is
     * read through it.
     */
    private lateinit var ctx: Application
    /**
     * Advancing this looper with idle or idleFor runs the app's posted work and timers on
     * Robolectric's clock.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    /**
     * Holds the seqs input() has already returned, so a resend of the same nonzero seq later in a
     * test is dropped.
     */
    private val seen = HashSet<Long>()

    @Before fun host() { ctx = TestHost.prepare() }

    /** As telas guardam no CrashLog o que falha em gestos e tiques: nada pode ter falhado. */
    @After fun down() {
        // The reset comes before the CrashLog check, so a failing check still leaves the next test
        // with fresh SecureLink and NativePeer state.
        SecureLink.reset(); NativePeer.reset()
        // Null means the screens logged no failure from a gesture or tick during the test.
        assertEquals(null, CrashLog.last(ctx))
    }

    /** Sessão viva e o primeiro ack do PC (entrada ligada): o app passa a mandar direto. */
    private fun live() {
        // The session exists from here, but input stays held until the PC's ack is read on the
        // next tick.
        TestPc.session(ctx)
        // The ack's first four bytes are the acked seq (little-endian) and the last byte switches
        // input on; 0 in that byte gives the "turn it on" message in the scanner test.
        TestPc.push(SecureLink.OUT_INPUT_ACK, byteArrayOf(0, 0, 0, 0, 1))
        // This tick consumes the queued ack; without it input stays held and only empty probes go
        // out.
        SecureLink.tick(ctx)
        // sent() hands back only frames not read before, so this drain keeps the probes and ack
        // traffic out of the test's first frames() read.
        TestPc.sent()
    }

    /**
     * Reads a signed little-endian 16-bit value: the low byte is masked and the high byte keeps
     * its sign through toShort. For example, bytes 0xFE, 0xFF give 0xFFFE, which is -2.
     */
    private fun s16(b: ByteArray, i: Int) = ((b[i].toInt() and 0xFF) or (b[i + 1].toInt() shl 8)).toShort().toInt()

    /** Frames de entrada que o PC recebeu, abertos: (seq, comandos legíveis). */
    private fun frames(sent: List<Pair<Int, ByteArray>> = TestPc.sent()): List<Pair<Long, List<String>>> =
        sent.filter { it.first == SecureLink.IN_INPUT }.map { (_, b) ->
            val out = ArrayList<String>()
            // Bytes 0..3 hold the seq, read by the fold below, so commands start at offset 4.
            var i = 4
            // Each letter fixes its length. M and W carry two int16 values (5 bytes), B carries
            // button and state (3 bytes), K carries an int16 key and a down flag (4 bytes), T
            // carries an int16 byte count and UTF-8 text, and R is a single byte. For "T olá", n
            // is 4 because á takes two bytes, so i advances 7. An unknown letter fails the test,
            // so a misaligned parse is caught.
            while (i < b.size) when (b[i].toInt().toChar()) {
                'M', 'W' -> { out += "${b[i].toInt().toChar()} ${s16(b, i + 1)} ${s16(b, i + 3)}"; i += 5 }
                'B' -> { out += "B ${b[i + 1]} ${b[i + 2]}"; i += 3 }
                'K' -> { out += "K ${s16(b, i + 1)} ${b[i + 3]}"; i += 4 }
                'T' -> { val n = s16(b, i + 1); out += "T " + String(b, i + 3, n, Charsets.UTF_8); i += 3 + n }
                'R' -> { out += "R"; i++ }
                else -> error("comando desconhecido ${b[i]}")
            }
            (0..3).fold(0L) { a, k -> a or ((b[k].toLong() and 0xFF) shl (8 * k)) } to out
        }

    /** Os comandos em ordem; um reenvio (mesmo seq) conta uma vez. */
    private fun input(): List<String> = frames().filter { it.first == 0L || seen.add(it.first) }.flatMap { it.second }

    /**
     * Depth-first search that returns the view itself when it matches, otherwise the first match
     * among its children in child order, or null.
     */
    private fun find(v: View, pred: (View) -> Boolean): View? = if (pred(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pred) } }

    /**
     * The !! makes a missing view fail the test at once.
     */
    private fun Activity.view(pred: (View) -> Boolean) = find(window.decorView, pred)!!
    /**
     * Matches the whole text exactly and takes the first such TextView in tree order.
     */
    private fun Activity.text(s: String) = view { it is TextView && it.text.toString() == s } as TextView

    /** Um evento de toque com [xs] pontos (x, y) no [v]. */
    private fun touch(v: View, down: Long, at: Long, action: Int, vararg xs: Pair<Float, Float>) {
        // Pointer ids equal their index, so the second pair in xs is pointer 1, matching the
        // pointer-index bits the tests put into the action.
        val props = Array(xs.size) { MotionEvent.PointerProperties().apply { id = it; toolType = MotionEvent.TOOL_TYPE_FINGER } }
        val coords = Array(xs.size) { MotionEvent.PointerCoords().apply { x = xs[it].first; y = xs[it].second } }
        // Meta state, button state, device, edge flags, source and flags are all 0, with precision
        // 1.
        val e = MotionEvent.obtain(down, at, action, xs.size, props, coords, 0, 0, 1f, 1f, 0, 0, 0, 0)
        // Dispatch returns after the view has handled the event, so recycling right after is fine.
        v.dispatchTouchEvent(e); e.recycle()
    }

    /** Celular com giroscópio e gravidade (o AirMouse e o laser dependem deles). */
    private fun gyroPhone(): SensorManager = ctx.getSystemService(SensorManager::class.java).also {
        // Gyroscope and gravity are registered so that getDefaultSensor finds them and the
        // activities can subscribe when they are built afterwards.
        shadowOf(it).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE))
        shadowOf(it).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GRAVITY))
    }

    @Test fun padDragMovesTapClicksLeftTwoFingerTapClicksRight() {
        live()
        val act = Robolectric.buildActivity(TrackpadActivity::class.java).setup().get()
        val pad = act.view { it.contentDescription == tr("Área do trackpad") }
        // Starting at one third of the width and half the height leaves room for the +100, +50
        // drag below.
        val x = pad.width / 3f; val y = pad.height / 2f
        // Longe do "toque anterior" (lastTapUp começa em 0): o primeiro toque não vira arrasto.
        var t = SystemClock.uptimeMillis() + 1000
        touch(pad, t, t, MotionEvent.ACTION_DOWN, x to y)
        // Five moves 16 ms apart add up to +100 in x and +50 in y before the up at 100 ms.
        for (i in 1..5) touch(pad, t, t + 16 * i, MotionEvent.ACTION_MOVE, x + 20 * i to y + 10 * i)
        touch(pad, t, t + 100, MotionEvent.ACTION_UP, x + 100 to y + 50)
        // Idling 30 ms lets movement the pad queued go out before the frames are read.
        main.idleFor(Duration.ofMillis(30))
        val drag = input()
        val moves = drag.filter { it.startsWith("M") }.map { it.split(" ") }
        assertTrue(drag.toString(), drag.none { it.startsWith("B") })
        // Only the signs of the summed dx and dy are checked, since the pad scales finger motion;
        // both must be positive for a move right and down.
        assertTrue(drag.toString(), moves.sumOf { it[1].toInt() } > 0 && moves.sumOf { it[2].toInt() } > 0)

        // A further second keeps the next down from counting as a second tap of a double tap.
        t += 1000
        touch(pad, t, t, MotionEvent.ACTION_DOWN, x to y)
        touch(pad, t, t + 60, MotionEvent.ACTION_UP, x to y)
        // Keeping both B and M entries means any cursor movement during a 60 ms tap would also
        // break the equality.
        assertEquals(listOf("B 0 1", "B 0 0"), input().filter { it[0] in "BM" })

        t += 1000
        touch(pad, t, t, MotionEvent.ACTION_DOWN, x to y)
        // The pointer index 1 shifted into the action marks the second finger, 80 px to the right.
        touch(pad, t, t + 20, MotionEvent.ACTION_POINTER_DOWN or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 80 to y)
        touch(pad, t, t + 80, MotionEvent.ACTION_POINTER_UP or (1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT), x to y, x + 80 to y)
        touch(pad, t, t + 90, MotionEvent.ACTION_UP, x to y)
        // Button 1 is the right button, pressed and released for a two-finger tap.
        assertEquals(listOf("B 1 1", "B 1 0"), input().filter { it[0] in "BM" })
    }

    @Test fun typedWordGoesAsTextAndEnterAsKey() {
        live()
        val act = Robolectric.buildActivity(TrackpadActivity::class.java).setup().get()
        val field = act.view { it is EditText } as EditText
        // Committing through the InputConnection acts like a soft keyboard, so the word goes out
        // as one T command.
        field.onCreateInputConnection(EditorInfo())!!.commitText("olá", 1)
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER))
        field.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER))
        // The Android Enter key reaches the PC as key 13, down then up.
        assertEquals(listOf("T olá", "K 13 1", "K 13 0"), input())
    }

    @Test fun ctrlLatchedPlusCSendsTheShortcutOnce() {
        live()
        val act = Robolectric.buildActivity(TrackpadActivity::class.java).setup().get()
        val ic = (act.view { it is EditText } as EditText).onCreateInputConnection(EditorInfo())!!
        // The Ctrl toggle is found by its translated label.
        act.text(tr("Ctrl")).performClick()
        ic.commitText("c", 1)
        // A latched Ctrl turns the next letter into a key chord (Ctrl down, C down and up, Ctrl
        // up) with no T command.
        assertEquals(listOf("K 17 1", "K 67 1", "K 67 0", "K 17 0"), input())
        // O Ctrl fixo vale para uma tecla só: o próximo "c" é texto.
        ic.commitText("c", 1)
        assertEquals(listOf("T c"), input())
    }

    @Test fun presentationNextSendsRightArrowAndLaserStreamsWhileHeld() {
        live()
        // Sensors must exist before the activity is built, since it looks them up during setup.
        val sm = gyroPhone()
        val act = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        // "Next" sends key 39 down then up.
        act.text(tr("Próximo")).performClick()
        assertEquals(listOf("K 39 1", "K 39 0"), input())

        val pad = act.text(tr("Segure aqui e aponte o celular:\nlaser na tela do PC"))
        val t = SystemClock.uptimeMillis()
        // Holding the laser area is what starts the laser stream.
        touch(pad, t, t, MotionEvent.ACTION_DOWN, 10f to 10f)
        // Celular deitado girando em torno da vertical: o laser anda na horizontal.
        val gravity = sm.getDefaultSensor(Sensor.TYPE_GRAVITY)
        val gyro = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
        // Gravity along z means the phone lies flat, and the gyro then turns it around z at 1
        // rad/s in ten samples 5 ms apart (timestamps are in nanoseconds).
        shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gravity)
            .setValues(floatArrayOf(0f, 0f, 9.8f)).setTimestamp(1).build())
        for (i in 1..10) shadowOf(sm).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro)
            .setValues(floatArrayOf(0f, 0f, 1f)).setTimestamp(i * 5_000_000L).build())
        // Idling 20 ms flushes the laser frames produced by the rotation.
        main.idleFor(Duration.ofMillis(20))
        // Parado e ainda segurando: o laser se reafirma a cada 250 ms.
        main.idleFor(Duration.ofMillis(300))
        // Lifting at 400 ms ends the hold, and the stream must close with an off frame.
        touch(pad, t, t + 400, MotionEvent.ACTION_UP, 10f to 10f)
        // Waiting 600 ms lets the off frame and any late repeat go out before the frames are read.
        main.idleFor(Duration.ofMillis(600))
        // Each laser payload is 5 bytes: an on/off byte followed by two little-endian 16-bit
        // values.
        val laser = TestPc.sent().filter { it.first == SecureLink.IN_LASER }.map { it.second.toList() }
        // Everything except the final off frame should be on frames.
        val on = laser.dropLast(1)
        // The first on frame has zero offsets, so it is sent on the press before any rotation.
        assertEquals(listOf<Byte>(1, 0, 0, 0, 0), on.first())
        // At least three on frames are needed: the press, the rotation, and the repeat while the
        // phone is held still.
        assertTrue(laser.toString(), on.all { it[0] == 1.toByte() } && on.size >= 3)
        // The rotation must move the first value of at least one frame away from zero.
        assertTrue(laser.toString(), on.any { s16(it.toByteArray(), 1) != 0 })
        // The repeat sent while the phone is held still carries zero values.
        assertEquals(listOf<Byte>(1, 0, 0, 0, 0), on.last())
        // Release ends the stream with an all-zero off frame.
        assertEquals(listOf<Byte>(0, 0, 0, 0, 0), laser.last())
    }

    /** Quadro da câmera: só o plano Y, como a câmera entrega (stride = largura). */
    private fun frame(w: Int, h: Int, y: ByteArray) = object : Image() {
        // Only the Y plane is provided, which is enough for code decoding, with row stride equal
        // to width and pixel stride 1.
        override fun getFormat() = ImageFormat.YUV_420_888
        override fun getWidth() = w
        override fun getHeight() = h
        override fun getTimestamp() = 0L
        override fun getTransform() = 0
        override fun getScalingMode() = 0
        override fun getPlanes() = arrayOf<Plane>(object : Plane() {
            override fun getRowStride() = w
            override fun getPixelStride() = 1
            // Wrapping on each call gives every reader a buffer that starts at position 0.
            override fun getBuffer(): ByteBuffer = ByteBuffer.wrap(y)
        })
        override fun close() {}
    }

    /** Um QR com [text] no meio de um quadro de 640×480. */
    private fun qrFrame(text: String): Image {
        val w = 640; val h = 480
        // The 240×240 module matrix is drawn into the middle of the frame: row offset (480−240)/2
        // = 120 and column offset (640−240)/2 = 200.
        val m = QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240)
        // -1 is byte 0xFF, so the frame starts fully white.
        val y = ByteArray(w * h) { -1 }
        // The BitMatrix is indexed [x, y], hence m[c, r], and dark modules are written as 0.
        for (r in 0 until 240) for (c in 0 until 240) if (m[c, r]) y[(120 + r) * w + 200 + c] = 0
        return frame(w, h, y)
    }

    @Test fun scannedCodeIsTypedWithEnterOrTab() {
        live()
        val act = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        // The frame goes straight to onImage, bypassing the camera pipeline.
        act.onImage(qrFrame("LIAME-7788"))
        // Idling lets the decoded result be posted to the screen.
        main.idle()
        assertEquals("LIAME-7788", act.text("LIAME-7788").text.toString())
        act.text(tr("PC + Enter")).performClick()
        assertEquals(listOf("T LIAME-7788", "K 13 1", "K 13 0"), input())
        act.text(tr("PC + Tab")).performClick()
        // Sending the same code again with Tab gives a new seq, so input() returns it again.
        assertEquals(listOf("T LIAME-7788", "K 9 1", "K 9 0"), input())
    }

    @Test fun tileIsActiveOnlyWhileThePcSessionIsUp() {
        // onStartListening is where the tile reads the session state, so it is called again after
        // each change.
        val tile = Robolectric.setupService(MouseTile::class.java)
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
        assertEquals(tr("Desconectado"), tile.qsTile.subtitle)
        live()
        tile.onStartListening()
        assertEquals(Tile.STATE_ACTIVE, tile.qsTile.state)
        // O PC cai: a sessão some no próximo tick e o tile volta a inativo.
        NativeBridge.setStat(NativeBridge.ST_STATE, 0f)
        SecureLink.tick(ctx)
        tile.onStartListening()
        assertEquals(Tile.STATE_INACTIVE, tile.qsTile.state)
    }

    @Test fun shortcutsPublishFiveAndEachOpensItsScreen() {
        gyroPhone()
        Shortcuts.install(ctx)
        // Sorting by rank gives the order the list below asserts.
        val list = ctx.getSystemService(ShortcutManager::class.java).dynamicShortcuts.sortedBy { it.rank }
        assertEquals(listOf("trackpad", "air", "keyboard", "scan", "deck"), list.map { it.id })
        for (sc in list) {
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(sc.intent!!.component!!.className) as Class<Activity>
            val ctrl = Robolectric.buildActivity(cls, sc.intent).setup()
            // Idling runs posted work such as tab switching and focus requests before the checks.
            main.idle()
            val act = ctrl.get()
            when (sc.id) {
                "scan" -> assertTrue(act is ScannerActivity)
                "deck" -> assertTrue(act.view { it.tag == "tab_deck" }.isShown)
                else -> {
                    assertTrue(sc.id, act.view { it.tag == "tab_control" }.isShown)
                    if (sc.id == "keyboard") {
                        assertTrue(act.view { it is EditText }.hasFocus())
                        assertTrue(shadowOf(act.getSystemService(InputMethodManager::class.java)).isSoftInputVisible)
                    } else assertEquals(sc.id, if (sc.id == "air") 1 else 0, InputPrefs.mode(ctx))
                }
            }
            // Each activity is torn down before the next shortcut launches, so only one screen is
            // live at a time.
            ctrl.pause().stop().destroy()
        }
    }

    @Test fun presentationStatusFollowsTheSessionAndTheLaserCapOfThePc() {
        val act = Robolectric.buildActivity(PresentationActivity::class.java).setup().get()
        // Idling 600 ms gives the status line time to refresh, and text() fails if the label is
        // absent.
        fun shows(s: String): Boolean { main.idleFor(Duration.ofMillis(600)); return act.text(s).isShown }
        assertTrue(shows(tr("Conecte e pareie com o PC")))
        live()
        // With a session but no laser capability announced, the status asks for a server update.
        assertTrue(shows(tr("Slides prontos · atualize o Liame Server para o laser")))
        // O Liame Server anuncia o laser no HELLO do Link.
        val pc = StubPc(File(ctx.filesDir, "pc").apply { mkdirs() }).apply {
            caps = caps or PcCaps.CAP_LASER; addPairing(Pairing.deviceId(ctx), TestPc.key)
        }.start()
        // Link, engine and StubPc are stopped in finally even when an assert fails, so no
        // connection outlives the test.
        try {
            Profiles.prefs(ctx).edit().putString("manual_ip", "127.0.0.1").apply()
            // The native engine is started aimed at the manual address read back from Profiles.
            NativeBridge.start(0, 0, 0, 0, 0, 0f, 0f, 0f, 0, Profiles.manualIp(ctx)!!)
            Link.start(ctx)
            // waitFor polls for up to 10 s until PcCaps.laser() is true, turning false into null
            // so the poll continues.
            assertEquals(true, pc.waitFor(10_000) { PcCaps.laser().takeIf { it } })
            assertTrue(shows(tr("Pronto · slides e laser")))
        } finally { Link.stop(); NativeBridge.stop(); pc.close() }
    }

    @Test fun inputWaitsForThePcHandshakeAndIsResentUntilAcked() {
        // A session without an ack from the PC, so input has to wait.
        TestPc.session(ctx)
        val act = Robolectric.buildActivity(TrackpadActivity::class.java).setup().get()
        val ic = (act.view { it is EditText } as EditText).onCreateInputConnection(EditorInfo())!!
        // Antes do primeiro ack do PC nada vai: só sondas vazias.
        ic.commitText("a", 1)
        // The 2000 ms idle makes "a" older than the 1.5 s limit before the ack arrives.
        main.idleFor(Duration.ofMillis(2000))
        ic.commitText("b", 1)
        val probes = frames()
        // Before the ack, only empty probes with seq 0 may be sent.
        assertTrue(probes.toString(), probes.isNotEmpty() && probes.all { it.first == 0L && it.second.isEmpty() })
        // O ack chega: o que esperou até 1,5 s sai numerado depois dele; o "a" velho fica.
        TestPc.push(SecureLink.OUT_INPUT_ACK, byteArrayOf(7, 0, 0, 0, 1)); SecureLink.tick(ctx)
        // "a" waited more than 1.5 s and is dropped, while "b" goes out as seq 8.
        assertEquals(listOf(8L to listOf("T b")), frames())
        // Sem ack do PC é reenviado com o mesmo seq; com o ack, para.
        main.idleFor(Duration.ofMillis(100))
        // Without an ack for 8, the same frame is resent within 100 ms.
        assertTrue(frames().contains(8L to listOf("T b")))
        TestPc.push(SecureLink.OUT_INPUT_ACK, byteArrayOf(8, 0, 0, 0, 1)); SecureLink.tick(ctx)
        main.idleFor(Duration.ofMillis(300))
        // After seq 8 is acked, only empty probes may follow.
        assertTrue(frames().none { it.second.isNotEmpty() })
        // O PC cai: nada mais sai.
        NativeBridge.setStat(NativeBridge.ST_STATE, 0f); SecureLink.tick(ctx)
        ic.commitText("c", 1)
        main.idleFor(Duration.ofMillis(100))
        // Once the session is down, not even probes are sent.
        assertEquals(emptyList<Pair<Long, List<String>>>(), frames())
    }

    @Test fun padDoubleTapHoldDragsAndTwoFingersOrTheEdgeScroll() {
        live()
        val act = Robolectric.buildActivity(TrackpadActivity::class.java).setup().get()
        val pad = act.view { it.contentDescription == tr("Área do trackpad") }
        val x = pad.width / 3f; val y = pad.height / 2f
        var t = SystemClock.uptimeMillis() + 1000
        // Toque e logo depois toque e segure: arrasta com o esquerdo apertado.
        touch(pad, t, t, MotionEvent.ACTION_DOWN, x to y)
        // A 50 ms tap, then a new down 100 ms after its up, forms tap-then-hold.
        touch(pad, t, t + 50, MotionEvent.ACTION_UP, x to y)
        touch(pad, t + 150, t + 150, MotionEvent.ACTION_DOWN, x to y)
        for (i in 1..3) touch(pad, t + 150, t + 150 + 16 * i, MotionEvent.ACTION_MOVE, x + 20 * i to y)
        main.idleFor(Duration.ofMillis(20))
        touch(pad, t + 150, t + 250, MotionEvent.ACTION_UP, x + 60 to y)
        val drag = input()
        // The first tap clicks (down and up), the hold presses the left button and the final up
        // releases it.
        assertEquals(listOf("B 0 1", "B 0 0", "B 0 1", "B 0 0"), drag.filter { it[0] == 'B' })
        // From index 3 up to the last entry only moves may appear, and the size check ensures at
        // least one move.
        assertTrue(drag.toString(), drag.size > 4 && drag.subList(3, drag.size - 1).all { it[0] == 'M' })

        // Every entry in the read must be a W with a zero second value, and the first value is
        // positive exactly when scrolling up, so any click or cursor move fails the check.
        fun scrolls(up: Boolean) = input().let { w ->
            w.isNotEmpty() && w.all { it.startsWith("W ") && (it.split(" ")[1].toInt() > 0) == up && it.endsWith(" 0") }
        }
        // Dois dedos descendo rolam para baixo (sem rolagem natural), sem clique nem cursor.
        t += 1000
        // Pointer index 1 in the action bits marks the second finger's down and up.
        val pd = 1 shl MotionEvent.ACTION_POINTER_INDEX_SHIFT
        touch(pad, t, t, MotionEvent.ACTION_DOWN, x to y)
        touch(pad, t, t + 10, MotionEvent.ACTION_POINTER_DOWN or pd, x to y, x + 80 to y)
        // Both fingers move down 15 px per step, 60 px in all.
        for (i in 1..4) touch(pad, t, t + 10 + 16 * i, MotionEvent.ACTION_MOVE, x to y + 15 * i, x + 80 to y + 15 * i)
        touch(pad, t, t + 100, MotionEvent.ACTION_POINTER_UP or pd, x to y + 60, x + 80 to y + 60)
        touch(pad, t, t + 110, MotionEvent.ACTION_UP, x to y + 60)
        main.idleFor(Duration.ofMillis(20))
        assertTrue(scrolls(up = false))
        // Um dedo subindo na faixa da borda rola para cima.
        t += 1000
        // Five pixels from the right edge falls inside the pad's edge scroll strip.
        val ex = pad.width - 5f
        touch(pad, t, t, MotionEvent.ACTION_DOWN, ex to y)
        for (i in 1..4) touch(pad, t, t + 16 * i, MotionEvent.ACTION_MOVE, ex to y - 15 * i)
        touch(pad, t, t + 100, MotionEvent.ACTION_UP, ex to y - 60)
        main.idleFor(Duration.ofMillis(20))
        assertTrue(scrolls(up = true))
    }

    @Test fun volumeKeysClickOnlyWhereTheSettingSaysAndReleaseWhatTheyPressed() {
        live()
        val ctrl = Robolectric.buildActivity(TrackpadActivity::class.java).setup()
        val rc = ctrl.get().view { it is RemoteControlView } as RemoteControlView
        // handleKey returns whether the view consumed the key, with down and event times 0.
        fun key(code: Int, action: Int, repeat: Int = 0) = rc.handleKey(KeyEvent(0, 0, action, code, repeat))
        val up = KeyEvent.KEYCODE_VOLUME_UP; val dn = KeyEvent.KEYCODE_VOLUME_DOWN
        // Padrão: só no modo Movimento; no trackpad a tecla fica com o sistema (volume).
        assertFalse(key(up, KeyEvent.ACTION_DOWN))
        // Under value 2 of in_volclick, the asserts below expect both volume keys to click.
        InputPrefs.put(ctx, "in_volclick", 2)
        // Pausing and resuming reloads the setting, and the pause sends one R.
        ctrl.pause().resume()
        assertEquals(listOf("R"), input())
        // Sempre: Volume+ aperta o esquerdo (segurar não repete), Volume− o direito.
        assertTrue(key(up, KeyEvent.ACTION_DOWN) && key(up, KeyEvent.ACTION_DOWN, 1) && key(up, KeyEvent.ACTION_UP))
        assertTrue(key(dn, KeyEvent.ACTION_DOWN) && key(dn, KeyEvent.ACTION_UP))
        assertEquals(listOf("B 0 1", "B 0 0", "B 1 1", "B 1 0"), input())
        // A sessão cai com a tecla apertada: outra tecla volta ao sistema, a apertada ainda é solta.
        key(up, KeyEvent.ACTION_DOWN)
        NativeBridge.setStat(NativeBridge.ST_STATE, 0f); SecureLink.tick(ctx)
        // With the session gone, a new key is no longer consumed.
        assertFalse(key(dn, KeyEvent.ACTION_DOWN))
        // The key pressed before the drop is still consumed on its up.
        assertTrue(key(up, KeyEvent.ACTION_UP))
    }

    @Test fun backspaceGoesOncePerDeletionAndLeavingReleasesEverything() {
        live()
        val ctrl = Robolectric.buildActivity(TrackpadActivity::class.java).setup()
        val field = ctrl.get().view { it is EditText } as EditText
        val ic = field.onCreateInputConnection(EditorInfo())!!
        // A full Backspace press: down then up of KEYCODE_DEL.
        fun del() = listOf(KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP).forEach { field.dispatchKeyEvent(KeyEvent(it, KeyEvent.KEYCODE_DEL)) }
        val bs = listOf("K 8 1", "K 8 0")
        // Apaga "b", "a" e, com o campo vazio, ainda manda um Backspace.
        ic.commitText("ab", 1)
        // Two deletes remove "b" and "a", and the third still sends a Backspace from the empty
        // field.
        repeat(3) { del() }
        assertEquals(listOf("T ab") + bs + bs + bs, input())
        // Passou de 200 caracteres: o campo é zerado sem mandar Backspaces.
        val long = "x".repeat(201)
        ic.commitText(long, 1)
        del()
        // Exactly one Backspace pair follows the 201-character text, so clearing the overlong
        // field sends none of its own.
        assertEquals(listOf("T $long") + bs, input())
        ctrl.pause()
        // Pausing the screen sends one R.
        assertEquals(listOf("R"), input())
    }

    @Test fun scannerSaysWhyNothingWentAndAutoSendsEachNewCodeOnce() {
        val act = Robolectric.buildActivity(ScannerActivity::class.java).setup().get()
        act.onImage(qrFrame("A-1")); main.idle()
        val tab = act.text(tr("PC + Tab"))
        // Without a session, the tap only shows the "connect and pair" message.
        tab.performClick()
        assertTrue(act.text(tr("Conecte e pareie o celular com o PC para enviar")).isShown)
        TestPc.session(ctx)
        tab.performClick()
        // With a session but no ack, the scanner says it is waiting for the PC.
        assertTrue(act.text(tr("Aguardando o PC… toque de novo em instantes")).isShown)
        // An ack whose last byte is 0 means input is off on the PC, which gives the third message.
        TestPc.push(SecureLink.OUT_INPUT_ACK, byteArrayOf(0, 0, 0, 0, 0)); SecureLink.tick(ctx)
        tab.performClick()
        assertTrue(act.text(tr("Ligue \"Mouse e teclado\" no Liame Server para enviar")).isShown)
        // None of the three taps sent anything.
        assertEquals(emptyList<String>(), input())
        // Entrada ligada e envio automático: um código novo vai com o último Enter/Tab escolhido.
        TestPc.push(SecureLink.OUT_INPUT_ACK, byteArrayOf(0, 0, 0, 0, 1)); SecureLink.tick(ctx)
        Profiles.prefs(ctx).edit().putBoolean("scan_auto", true).apply()
        act.onImage(qrFrame("B-2")); main.idle()
        // The auto-sent code uses Tab, the last key chosen by a tap above.
        assertEquals(listOf("T B-2", "K 9 1", "K 9 0"), input())
        // Parado na frente da câmera conta uma vez; fora de vista por 2,5 s, vale de novo.
        repeat(3) { main.idleFor(Duration.ofMillis(2000)); act.onImage(qrFrame("B-2")); main.idle() }
        assertEquals(emptyList<String>(), input())
        // A 3 s gap passes the 2.5 s limit, so the code counts as new once more.
        main.idleFor(Duration.ofMillis(3000)); act.onImage(qrFrame("B-2")); main.idle()
        assertEquals(listOf("T B-2", "K 9 1", "K 9 0"), input())
    }
}
