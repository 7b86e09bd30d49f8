/*
 * Robolectric tests that drive AudioService through its companion send() and the real
 * onStartCommand. NativePeer records the engine's running state and config line, and TestPc
 * records the frames sent to the PC and pushes frames in from the PC. Time moves only through
 * tickFor, which advances the main looper clock, drains each live "liame-loop" thread and then
 * drains the main looper again for the work that thread posted back. setUp clears the singleton
 * objects so no state carries between tests, and tearDown destroys the service that start()
 * created. The helpers build the battery broadcasts, clipboard chunks and Deck sequences that the
 * assertions check against.
 */
package com.example.audiobtbridge

import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.ClipboardManager
import android.content.Intent
import android.media.AudioManager
import android.os.BatteryManager
import android.os.Looper
import android.os.Vibrator
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast
import java.time.Duration

/**
 * O serviço de áudio com o substituto nativo no papel do PC: motor e perfil, o laço de tiques e
 * o que corre pelo canal selado (bateria, área de transferência, achar o celular, Deck, desempenho).
 */
@RunWith(RobolectricTestRunner::class)
class AudioServiceTest {
    /**
     * Created fresh for every test by TestHost.prepare in setUp.
     */
    private lateinit var app: Application
    /**
     * Null until start() runs; tearDown destroys it when set, so the service and its loop thread
     * end between tests.
     */
    private var svc: ServiceController<AudioService>? = null
    /**
     * Getters, so every use reads the shadow of the current main looper and NotificationManager.
     */
    private val main get() = shadowOf(Looper.getMainLooper())
    private val nm get() = shadowOf(app.getSystemService(NotificationManager::class.java))

    /**
     * TestHost.prepare runs first because the resets that follow need the fresh app; the
     * singletons would otherwise keep a previous test's session, sequences or ringing.
     */
    @Before fun setUp() {
        app = TestHost.prepare()
        NativePeer.reset()
        SecureLink.reset(); DeckSeq.cancel(); FindPhone.stop(app, false)
    }

    @After fun tearDown() { svc?.destroy(); svc = null }

    // ---- apoio ----

    /** AudioService.send(START), o onStartCommand real e o primeiro tique do laço. */
    private fun start() {
        // send() queues a startService Intent. That Intent is taken from the shadow and fed into a
        // real service controller with flags 0 and startId 1.
        AudioService.send(app, AudioService.START)
        svc = Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService)
            .create().startCommand(0, 1)
        // tickFor(0) runs only the work that is already due, without moving the clock.
        tickFor(0)
    }

    /**
     * Needs start() first because of svc!!. It reuses the same service instance with startId 2,
     * which tests whether a running service handles repeated commands.
     */
    private fun command(action: String) {
        AudioService.send(app, action)
        svc!!.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
    }

    /** Avança o relógio [ms]; o laço do serviço roda o tique vencido e a main o que ele postou. */
    private fun tickFor(ms: Long = 250) {
        // The main clock moves first, so the loop's delayed tick falls due. The loop is drained
        // next, then main again for what the loop posted.
        main.idleFor(Duration.ofMillis(ms))
        // Filtering on isAlive skips the loop threads of services that have already stopped.
        ShadowLooper.getAllLoopers().filter { it.thread.name == "liame-loop" && it.thread.isAlive }
            .forEach { shadowOf(it).idle() }
        main.idle()
    }

    /**
     * The broadcast is sticky, so a receiver registered later, for example by start(), still gets
     * the last level. The temperature is always 315.
     */
    private fun battery(level: Int, plugged: Int = 0, scale: Int = 100) = @Suppress("DEPRECATION")
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
            .putExtra(BatteryManager.EXTRA_SCALE, scale).putExtra(BatteryManager.EXTRA_PLUGGED, plugged)
            .putExtra(BatteryManager.EXTRA_TEMPERATURE, 315))

    /**
     * Tests call TestPc.sent() on its own to throw away older frames, so each call here sees only
     * the frames sent since the previous call.
     */
    private fun sent(tag: Int) = TestPc.sent().filter { it.first == tag }.map { it.second }

    /**
     * Little-endian: the first byte is the low byte. Bytes 3,0 give 3 and bytes 0,1 give 256.
     */
    private fun u16(b: ByteArray, at: Int) = (b[at].toInt() and 0xFF) or ((b[at + 1].toInt() and 0xFF) shl 8)

    /** Um pedaço de área de transferência: id, índice, total (u16 LE) e o texto. */
    private fun chunk(id: Int, i: Int, n: Int, s: String) =
        byteArrayOf(id.toByte(), 0, i.toByte(), 0, n.toByte(), 0) + s.toByteArray()

    /**
     * Null when the clipboard has no clip or the clip has no text.
     */
    private fun clipText() = app.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)?.text?.toString()

    /**
     * Walks the tree recursively and keeps only views where isShown is true, meaning every
     * ancestor is visible too. Buttons are TextViews, so their labels are included.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOfNotNull(v.text?.toString()?.takeIf { v.isShown })
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    // ---- motor e laço ----

    @Test fun startUsesChosenProfileApplySendsSetConfigAndStopStopsAll() {
        // The saved manual_ip becomes the last field of the config line that is checked below.
        Profiles.prefs(app).edit().putString("manual_ip", "127.0.0.1").commit()
        Profiles.setCurrent(app, Profiles.MUSIC.id)
        start()
        assertTrue(AudioService.running); assertTrue(NativePeer.running())
        // The whole config line is compared in one assertion, so a change to any single field
        // fails here.
        assertEquals("set 0 8 256000 10 1 8 40 500 2 127.0.0.1", NativePeer.config())
        Profiles.setCurrent(app, Profiles.GAME.id)
        command(AudioService.APPLY)
        assertEquals("set 0 2 128000 5 3 3 20 300 1 127.0.0.1", NativePeer.config())
        command(AudioService.STOP)
        assertFalse(AudioService.running); assertFalse(NativePeer.running())
        // isStoppedBySelf shows that the service called stopSelf instead of being destroyed from
        // outside.
        assertTrue(shadowOf(svc!!.get()).isStoppedBySelf)
        assertTrue(ShadowLooper.getAllLoopers().none { it.thread.name == "liame-loop" && it.thread.isAlive })
    }

    @Test fun loopFollowsPcAudioAndStoppedServiceIgnoresApplyAndStop() {
        start()
        // The loop reads the audio state only on a tick, which is why tickFor follows.
        NativePeer.setAudioState(NativeBridge.AUDIO_ON)
        tickFor()
        assertTrue(AudioService.pcAudio)
        // START com o serviço ligado só reaplica o perfil, sem religar o motor.
        Profiles.setCurrent(app, Profiles.LOSSLESS.id)
        command(AudioService.START)
        // This test saved no manual_ip, so the line ends with the separator before the address.
        assertEquals("set 1 2 256000 10 4 5 30 300 2 ", NativePeer.config())
        command(AudioService.STOP)
        assertFalse(AudioService.pcAudio)
        // Parado: APPLY e STOP nem chegam ao serviço.
        AudioService.send(app, AudioService.APPLY); AudioService.send(app, AudioService.STOP)
        // With the service stopped, send() queues no Intent for APPLY or STOP.
        assertNull(shadowOf(app).nextStartedService)
    }

    // ---- bateria ----

    @Test fun batteryGoesToPcWhenItChangesAndNotAgainWithin60s() {
        // The level is broadcast before start(), so the sticky value is already there on the first
        // read.
        battery(80)
        TestPc.session(app); start()
        assertEquals(listOf(listOf<Byte>(80, 0, 0x3B, 1)), sent(SecureLink.IN_BATTERY).map { it.toList() })
        // The level has not changed, so nothing is sent.
        tickFor(6_000)
        assertTrue(sent(SecureLink.IN_BATTERY).isEmpty())
        battery(79)
        // After the drop to 79, a frame goes out within the next 6 s read window.
        tickFor(6_000)
        assertEquals(listOf(79), sent(SecureLink.IN_BATTERY).map { it[0].toInt() })
        tickFor(30_000)
        assertTrue(sent(SecureLink.IN_BATTERY).isEmpty())
        // 30 s plus 31 s puts the clock more than 60 s past the last send, so the same level 79 is
        // sent again.
        tickFor(31_000)
        assertEquals(listOf(79), sent(SecureLink.IN_BATTERY).map { it[0].toInt() })
    }

    @Test fun batteryReadAtMostEvery5sInPercentAndChargingCounts() {
        // 40 out of a scale of 50 is reported as 80.
        battery(40, scale = 50)
        TestPc.session(app); start()
        assertEquals(80, sent(SecureLink.IN_BATTERY).single()[0].toInt())
        // Plugging in changes only the charging byte. After 1 s nothing is read yet; after 5.5 s
        // in total the new read sends a second byte of 1.
        battery(40, plugged = BatteryManager.BATTERY_PLUGGED_AC, scale = 50)
        tickFor(1_000)
        assertTrue(sent(SecureLink.IN_BATTERY).isEmpty())
        tickFor(4_500)
        assertEquals(listOf(listOf<Byte>(80, 1)), sent(SecureLink.IN_BATTERY).map { it.toList().take(2) })
    }

    @Test fun lowBatteryWhileMicStreamsPostsWarning() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Profiles.prefs(app).edit().putBoolean("mic_enabled", true).commit()
        battery(80)
        TestPc.session(app)
        NativeBridge.setStat(NativeBridge.ST_MIC_ACTIVE, 1f)
        start()
        assertTrue(MicController.streaming)
        assertNull(nm.getNotification(8))
        battery(15)
        tickFor(6_000)
        val n = nm.getNotification(8)
        // The title carries the level as passed in; notification id 8 is the battery warning.
        assertEquals(trf("Bateria em {}%", 15), n.extras.getString(Notification.EXTRA_TITLE))
    }

    @Test fun batteryWarningOncePerDropNotWhileChargingNorWithoutStream() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        Profiles.prefs(app).edit().putBoolean("mic_enabled", true).commit()
        NativeBridge.setStat(NativeBridge.ST_MIC_ACTIVE, 1f)
        start()
        assertTrue(MicController.streaming)
        // onLevel takes the level and a charging flag. At 15% while charging there is no warning,
        // and 21 is still above the level that triggers one.
        BatteryGuard.onLevel(app, 15, true); BatteryGuard.onLevel(app, 21, false)
        assertNull(nm.getNotification(8))
        // 20 triggers the warning.
        BatteryGuard.onLevel(app, 20, false)
        assertNotNull(nm.getNotification(8))
        app.getSystemService(NotificationManager::class.java).cancel(8)
        // After the notification is cancelled, a further drop within the same fall does not warn
        // again.
        BatteryGuard.onLevel(app, 19, false)
        assertNull(nm.getNotification(8))
        // Rising to 25 rearms the warning, so the drop to 18 warns again.
        BatteryGuard.onLevel(app, 25, false); BatteryGuard.onLevel(app, 18, false)
        assertNotNull(nm.getNotification(8))
        app.getSystemService(NotificationManager::class.java).cancel(8)
        command(AudioService.STOP)   // o microfone para junto
        // After STOP the microphone is off, so even 10% gives no warning.
        BatteryGuard.onLevel(app, 25, false); BatteryGuard.onLevel(app, 10, false)
        assertNull(nm.getNotification(8))
    }

    // ---- área de transferência ----

    @Test fun sharedTextReachesPcClipboardAndPcClipLandsOnPhone() {
        // The trailing TestPc.sent() discards the frames from start, so single() below sees only
        // the clip frame.
        TestPc.session(app); start(); TestPc.sent()
        // create() alone is enough for LinkActivity to handle ACTION_SEND.
        Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_SEND).setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "olá, PC")).create()
        val body = sent(SecureLink.IN_CLIP).single()
        // Bytes 2 and 4 hold the index and the total: a short text goes as part 0 of 1.
        assertEquals(listOf(0, 1), listOf(u16(body, 2), u16(body, 4)))
        // The text starts after the 6-byte header.
        assertEquals("olá, PC", String(body, 6, body.size - 6))
        assertEquals(tr("Enviado à área de transferência do PC"), ShadowToast.getTextOfLatestToast())
        // A one-part clip from the PC is applied on the next tick.
        TestPc.push(SecureLink.OUT_CLIP, chunk(7, 0, 1, "do PC"))
        tickFor()
        assertEquals("do PC", clipText())
    }

    @Test fun clipTextGoesInChunksAndPcPartsReassembleOrExpire() {
        TestPc.session(app)
        // "é" takes 2 bytes in UTF-8, so 1250 of them make 2500 bytes.
        val long = "é".repeat(1250)   // 2500 bytes: 3 pedaços
        assertTrue(ClipSync.sendText(long, secret = true))
        val parts = sent(SecureLink.IN_CLIP_SECRET)
        assertEquals(listOf(0, 1, 2), parts.map { u16(it, 2) })
        // All parts carry the total 3 and the first part's id.
        assertTrue(parts.all { u16(it, 4) == 3 && u16(it, 0) == u16(parts[0], 0) })
        assertEquals(long, parts.fold(ByteArray(0)) { a, p -> a + p.copyOfRange(6, p.size) }.toString(Charsets.UTF_8))
        // Do PC: fora de ordem junta; índice além do total é ignorado; metade velha expira em 10 s.
        TestPc.push(SecureLink.OUT_CLIP, chunk(5, 1, 2, "B"))
        // Index 2 is out of range for a total of 2 and is ignored, so "X" never appears in the
        // result.
        TestPc.push(SecureLink.OUT_CLIP, chunk(5, 2, 2, "X"))
        TestPc.push(SecureLink.OUT_CLIP, chunk(5, 0, 2, "A"))
        TestPc.push(SecureLink.OUT_CLIP, chunk(6, 0, 2, "velho"))
        // SecureLink.tick handles the pushed frames; main.idle runs the clipboard write it posts.
        SecureLink.tick(app); main.idle()
        assertEquals("AB", clipText())
        // 11 s is past the 10 s limit, so the first half of id 6 is gone. Its second half alone
        // leaves the clipboard at "AB".
        main.idleFor(Duration.ofSeconds(11)); SecureLink.tick(app)
        TestPc.push(SecureLink.OUT_CLIP, chunk(6, 1, 2, "novo"))
        SecureLink.tick(app); main.idle()
        assertEquals("AB", clipText())
        // Sem sessão nada sai.
        SecureLink.reset()
        // sendText returns false when no session exists; secret defaults to false.
        assertFalse(ClipSync.sendText("x"))
    }

    // ---- achar o celular ----

    @Test fun findPhoneRingsUntilPcStopsIt() {
        val am = app.getSystemService(AudioManager::class.java)
        // The alarm volume is set to 2 first so its restoration can be checked.
        am.setStreamVolume(AudioManager.STREAM_ALARM, 2, 0)
        val vib = shadowOf(app.getSystemService(Vibrator::class.java))
        TestPc.session(app); start()
        TestPc.push(SecureLink.OUT_FIND, byteArrayOf(1)); tickFor()
        assertEquals(am.getStreamMaxVolume(AudioManager.STREAM_ALARM), am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertTrue(vib.isVibrating)
        assertNotNull(nm.getNotification(9))
        TestPc.push(SecureLink.OUT_FIND, byteArrayOf(0)); tickFor()
        assertEquals(2, am.getStreamVolume(AudioManager.STREAM_ALARM))
        assertFalse(vib.isVibrating)
        assertNull(nm.getNotification(9))
    }

    @Test fun findPhoneStoppedOnPhoneIgnoresPcFor30s() {
        TestPc.session(app); start()
        TestPc.push(SecureLink.OUT_FIND, byteArrayOf(1)); tickFor()
        // "Parar" da notificação: o PendingIntent vai ao serviço.
        val stop = shadowOf(nm.getNotification(9).contentIntent).savedIntent
        svc!!.withIntent(stop).startCommand(0, 3)
        assertNull(nm.getNotification(9))
        // Within 30 s of a stop on the phone, a PC request is ignored.
        TestPc.push(SecureLink.OUT_FIND, byteArrayOf(1)); tickFor(20_000)
        assertNull(nm.getNotification(9))
        // 20 s plus 11 s passes the 30 s window, so the next request rings again.
        tickFor(11_000)
        TestPc.push(SecureLink.OUT_FIND, byteArrayOf(1)); tickFor()
        assertNotNull(nm.getNotification(9))
    }

    // ---- Deck: sequência ao conectar ----

    private fun autoSeq(): DeckButton {
        // A sequence button whose arg is the encoded list of one Run step of type 6 with argument
        // "up".
        val seq = DeckButton("Ao conectar", "", 0, DeckStore.L_SEQ,
            DeckSeq.encode(listOf(DeckSeq.Step.Run(DeckButton("Vol+", "", 0, 6, "up")))))
        DeckStore.save(app, listOf(DeckPage("P", listOf(seq))))
        // Marks the sequence to run when the PC with TestPc.pcId connects.
        DeckSeq.setAuto(app, TestPc.pcId, seq, true)
        return seq
    }

    /** Frames IN_DECK_RUN que chegaram ao PC, como texto "tipo:arg". */
    private fun deckRuns() = sent(SecureLink.IN_DECK_RUN).map { "${it[0]}:${String(it, 1, it.size - 1)}" }

    @Test fun autoSequenceRunsWhenPcReturnsAfterTwoMinutes() {
        autoSeq()
        TestPc.session(app); start()
        // On the first connection the sequence runs once.
        assertEquals(listOf("6:up"), deckRuns())
        // Dropping the offer ends the secure session on the next tick.
        NativePeer.clearOffer(); tickFor()
        assertFalse(SecureLink.secure)
        tickFor(3 * 60_000)
        // After an absence of more than two minutes, reconnecting runs the sequence again.
        TestPc.session(app); tickFor()
        assertEquals(listOf("6:up"), deckRuns())
    }

    @Test fun autoSequenceSkipsShortDropsPlaysAfterRestartAndForgetsSequenceGoneFromDeck() {
        autoSeq()
        TestPc.session(app); start(); TestPc.sent()
        // A 90 s drop is too short, so reconnecting does not run the sequence.
        NativePeer.clearOffer(); tickFor(); tickFor(90_000)
        TestPc.session(app); tickFor()
        assertTrue(deckRuns().isEmpty())
        // Desconectar e conectar de novo 3 min depois toca a sequência.
        command(AudioService.STOP); tickFor(3 * 60_000)
        TestPc.session(app); start()
        assertEquals(listOf("6:up"), deckRuns())
        // Tirada do Deck: depois de 3 min a reentrada aposenta a chave em vez de tocar.
        DeckStore.save(app, listOf(DeckPage("P", emptyList())))
        NativePeer.clearOffer(); tickFor(); tickFor(3 * 60_000)
        TestPc.session(app); tickFor()
        assertTrue(deckRuns().isEmpty())
        assertNull(DeckSeq.auto(app, TestPc.pcId))
    }

    // ---- desempenho do PC ----

    @Test fun pcPerformanceArrivesAndShowsOnHome() {
        TestPc.session(app); start()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestPc.push(SecureLink.OUT_PERF, byteArrayOf(37, 62, 200.toByte(), 0, 0x40, 0, 0))
        // The first tick receives the report; the extra 500 ms lets the home screen show it.
        tickFor(); tickFor(500)
        assertEquals(16384, PcPerf.totalMb)
        val shown = texts(act.window.decorView)
        assertTrue(shown.containsAll(listOf(tr("Desempenho do PC"), "CPU", "37%", "RAM", "62%")))
        // The third byte here is above 100.
        assertFalse("GPU" in shown)   // acima de 100 = sem GPU
    }

    @Test fun pcPerformanceIgnoresShortReportsHidesWhenStaleAndPhoneReportsFasterWhenWanted() {
        TestPc.session(app); start(); TestPc.sent()
        val act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        TestPc.push(SecureLink.OUT_PERF, byteArrayOf(50, 50, 50, 0, 0, 0, 0))
        // A 3-byte report is shorter than the 7 bytes of the valid one and is dropped, so CPU
        // stays at 50.
        TestPc.push(SecureLink.OUT_PERF, byteArrayOf(99, 99, 99))   // curto: descartado
        tickFor(); tickFor(500)
        assertEquals(50, PcPerf.cpu)
        assertTrue(texts(act.window.decorView).contains(tr("Desempenho do PC")))
        // 64 ticks of 250 ms make 16 s without a report, after which the card hides.
        repeat(64) { tickFor(250) }   // 16 s sem relatório do PC
        assertFalse(texts(act.window.decorView).contains(tr("Desempenho do PC")))
        // A home pede (want) os números: o celular manda os seus a cada 3 s, com o bit de pedido.
        val mine = sent(SecureLink.IN_PERF)
        // Over about 16 s at one report every 3 s the phone sends roughly five. The range 4..6
        // allows for timing at the edges. Each report is 21 bytes with a first byte of 1, and the
        // size serves as the failure message.
        assertTrue(mine.size.toString(), mine.size in 4..6 && mine.all { it.size == 21 && it[0] == 1.toByte() })
    }
}
