package com.example.audiobtbridge

import android.accessibilityservice.AccessibilityService
import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Point
import android.graphics.RectF
import android.hardware.display.DisplayManager
import android.media.AudioManager
import android.media.IAudioService
import android.media.projection.IMediaProjection
import android.media.projection.IMediaProjectionCallback
import android.os.Binder
import android.os.Bundle
import android.os.IInterface
import android.os.LocaleList
import android.os.Looper
import android.widget.TextView
import com.example.audiobtbridge.TestHost.all
import com.example.audiobtbridge.stubpc.StubPc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowAudioRecord
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers
import java.io.File
import java.lang.reflect.Proxy
import java.time.Duration

/**
 * Espelhamento, som do celular no PC e controle do celular pelo PC (issue 8), pelos modos da
 * LinkActivity e pelo Link ligado ao PC substituto (StubPc). O consentimento da captura vem de um
 * token de projeção de teste e o registro da captura de som, de um servidor de áudio de teste (o
 * papel do sistema); o codificador e a tela virtual são os do Robolectric. O codificador do
 * Robolectric não gera quadros de uma superfície: videoCsd/videoSend e o quadro-chave pedido pelo
 * PC não têm como ser vistos aqui. O modo do PC (jogo, reunião) leva o Deck à página dele (issue 14).
 */
@RunWith(RobolectricTestRunner::class)
class MirrorControlTest {
    private lateinit var app: Application
    private lateinit var pc: StubPc
    private val services = ArrayList<ServiceController<*>>()

    @Before fun setUp() {
        app = TestHost.prepare()
        NativePeer.reset()
        Profiles.prefs(app).edit().putString("manual_ip", "127.0.0.1").apply()
        pc = startPc()
    }

    @After fun tearDown() {
        services.reversed().forEach { it.destroy() }
        pc.close()
        ShadowAudioRecord.clearSource()
        Modes.set(0)
        app.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.getEmptyLocaleList()
        I18n.init(app)
    }

    // ---- ajuda ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun <T> until(what: String, ms: Long = 10_000, f: () -> T?): T = TestHost.until(what, ms, f)

    private fun startPc(): StubPc = TestHost.startPc(app)

    private fun <T : android.app.Service> run(cls: Class<T>, i: Intent): ServiceController<T> =
        Robolectric.buildService(cls, i).create().also { services.add(it); it.startCommand(0, 1) }

    /** Pareado com o StubPc, serviço ligado, sessão segura e Link conectado. */
    private fun link() {
        val key = LiameCrypto.random(32)
        Pairing.add(app, LiameCrypto.PairResult(key, pc.pcId), "PC")
        pc.addPairing(Pairing.deviceId(app), key)
        AudioService.send(app, AudioService.START)
        run(AudioService::class.java, shadowOf(app).nextStartedService)
        NativePeer.offer(pc.pcId, LiameCrypto.random(16))
        NativeBridge.setStat(NativeBridge.ST_STATE, 2f)
        // Os tiques do canal como os do laço do serviço (o relógio do Robolectric só anda quando mandado).
        until("Link pronto") { SecureLink.tick(app); Link.ready.takeIf { it } }
        until("HELLO") { Link.caps().takeIf { it != 0 } }
    }

    /** O "Iniciar agora" do sistema: um token de MediaProjection que aceita a captura. */
    private fun consent(): Intent {
        var cb: IMediaProjectionCallback? = null
        lateinit var binder: Binder
        val impl = Proxy.newProxyInstance(IMediaProjection::class.java.classLoader, arrayOf(IMediaProjection::class.java)) { _, m, a ->
            when (m.name) {
                "asBinder" -> binder
                "start" -> { cb = a[0] as IMediaProjectionCallback; null }
                "stop" -> { cb?.onStop(); null }
                "isValid", "canProjectAudio", "canProjectVideo" -> true
                "canProjectSecureVideo" -> false
                "applyVirtualDisplayFlags" -> a[0]
                "getTaskId" -> -1
                else -> null
            }
        }
        binder = object : Binder() { override fun queryLocalInterface(d: String): IInterface = impl as IInterface }
        return Intent().putExtras(Bundle().apply { putBinder("android.media.projection.extra.EXTRA_MEDIA_PROJECTION", binder) })
    }

    /** Abre a LinkActivity no [mode] e, se ela pedir a captura, consente. */
    private fun open(mode: String): Activity {
        val a = Robolectric.buildActivity(LinkActivity::class.java,
            Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, mode)).setup().get()
        shadowOf(a).nextStartedActivityForResult?.let { shadowOf(a).receiveResult(it.intent, Activity.RESULT_OK, consent()) }
        idle()
        return a
    }

    private fun frames(tag: Int) = synchronized(pc.frames) { pc.frames.filter { it.first == tag }.map { it.second.toList() } }

    // ---- trabalhos ----

    @Test fun mirrorTogglesOnThenOffFromLinkActivity() {
        link()
        assertTrue(open(LinkActivity.MODE_MIRROR).isFinishing)
        assertEquals(tr("Espelhando a tela no PC"), ShadowToast.getTextOfLatestToast())
        val started = shadowOf(app).nextStartedService
        assertEquals(MirrorService::class.java.name, started.component!!.className)
        val svc = run(MirrorService::class.java, started)
        assertTrue(MirrorService.active)
        until("L_MIRROR 1") { frames(LinkProto.L_MIRROR).takeIf { it == listOf(listOf<Byte>(1)) } }

        open(LinkActivity.MODE_MIRROR)
        assertEquals(tr("Espelhamento encerrado"), ShadowToast.getTextOfLatestToast())
        assertEquals(MirrorService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy(); services.remove(svc)
        assertFalse(MirrorService.active)
        until("L_MIRROR 0") { frames(LinkProto.L_MIRROR).takeIf { it.size == 2 } }
        assertEquals(listOf<Byte>(0), frames(LinkProto.L_MIRROR)[1])
    }

    /**
     * O servidor de áudio do sistema aceita a política de captura (o Robolectric não a registra);
     * o resto segue para o serviço do Robolectric. A fonte entrega 20 ms de som a cada 20 ms.
     */
    private fun <T> withCaptureServer(f: () -> T): T {
        val real = ReflectionHelpers.callStaticMethod<IAudioService>(AudioManager::class.java, "getService")
        val fake = Proxy.newProxyInstance(IAudioService::class.java.classLoader, arrayOf(IAudioService::class.java)) { _, m, a ->
            if (m.name == "registerAudioPolicy") "liame-teste" else m.invoke(real, *(a ?: arrayOf()))
        } as IAudioService
        ShadowAudioRecord.setSource(object : ShadowAudioRecord.AudioRecordSource {
            override fun readInShortArray(b: ShortArray, off: Int, n: Int, blocking: Boolean): Int { Thread.sleep(20); return n }
        })
        ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", fake)
        try { return f() } finally { ReflectionHelpers.setStaticField(AudioManager::class.java, "sService", real) }
    }

    /** Abre o modo audio sem a permissão de áudio e responde ao pedido dela. */
    private fun askAudio(grant: Boolean): Activity {
        val a = Robolectric.buildActivity(LinkActivity::class.java,
            Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, LinkActivity.MODE_AUDIO)).setup().get()
        val req = shadowOf(a).lastRequestedPermission
        shadowOf(a).nextStartedActivityForResult   // a tela de permissão do sistema
        assertEquals(listOf(android.Manifest.permission.RECORD_AUDIO), req.requestedPermissions.toList())
        if (grant) shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions,
            intArrayOf(if (grant) PackageManager.PERMISSION_GRANTED else PackageManager.PERMISSION_DENIED))
        return a
    }

    @Test fun phoneAudioTogglesOnAndOff() {
        pc.caps = pc.caps or PcCaps.CAP_PHONE_AUDIO
        link()
        // Pede a permissão de áudio; concedida, segue para o consentimento da captura.
        val a = askAudio(true)
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        assertEquals(tr("Som do celular indo para o PC"), ShadowToast.getTextOfLatestToast())
        val started = shadowOf(app).nextStartedService
        assertEquals(PhoneAudioService::class.java.name, started.component!!.className)
        val svc = withCaptureServer { run(PhoneAudioService::class.java, started) }
        assertTrue(PhoneAudioService.active)
        // Motor: captura ligada a 128 kb/s, alto-falante mudo para o som não voltar, blocos chegando.
        until("paPush") { NativePeer.outputs().takeIf { it[4] == 1 && it[6] > 2 } }
        assertEquals(listOf(1, 128_000), NativePeer.outputs().let { listOf(it[2], it[5]) })
        until("status") { PhoneAudioService.status.takeIf { it.isNotEmpty() } }

        open(LinkActivity.MODE_AUDIO)
        assertEquals(tr("Som do celular no PC encerrado"), ShadowToast.getTextOfLatestToast())
        assertEquals(PhoneAudioService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        svc.destroy(); services.remove(svc)
        assertFalse(PhoneAudioService.active)
        assertEquals(listOf(0, 0), NativePeer.outputs().let { listOf(it[4], it[2]) })
        assertEquals("", PhoneAudioService.status)
    }

    /** Espelhamento ligado pela LinkActivity, com o serviço rodando. */
    private fun mirrorOn(): ServiceController<MirrorService> {
        open(LinkActivity.MODE_MIRROR)
        return run(MirrorService::class.java, shadowOf(app).nextStartedService).also { assertTrue(MirrorService.active) }
    }

    @Test @Config(qualifiers = "w411dp-h891dp-xxhdpi")
    fun mirrorFollowsTheChosenQualityKeepsTheScreenShapeAndReleasesTheDisplay() {
        link()
        val dm = app.resources.displayMetrics
        val dmgr = app.getSystemService(DisplayManager::class.java)
        fun mirrorDisplay() = dmgr.displays.firstOrNull { it.name == "liame-mirror" }
        for (q in listOf(0, 2)) {
            Profiles.prefs(app).edit().putInt("mirror_quality", q).apply()
            val svc = mirrorOn()
            val size = Point().also { mirrorDisplay()!!.getRealSize(it) }
            // Cabe na qualidade (lado maior até a largura dela), em múltiplos de 16, com a forma da tela.
            val box = MirrorService.QUALITIES[q]
            assertTrue("$size", size.y in box.width - 32..box.width && size.x <= box.height)
            assertEquals(0, size.x % 16 + size.y % 16)
            assertEquals(dm.widthPixels.toFloat() / dm.heightPixels, size.x.toFloat() / size.y, 0.02f)
            svc.destroy(); services.remove(svc)
            assertNull(mirrorDisplay())
        }
    }

    @Test fun mirrorRefusedWithItsMessageWhilePhoneAudioRunsOrThePcLacksIt() {
        // Sem o Link: nem pede a captura.
        val a = open(LinkActivity.MODE_MIRROR)
        assertEquals(tr("Conecte o Liame ao PC primeiro"), ShadowToast.getTextOfLatestToast())
        assertTrue(a.isFinishing)
        pc.caps = (pc.caps or PcCaps.CAP_PHONE_AUDIO) and LinkProto.CAP_MIRROR.inv()
        link()
        shadowOf(app).grantPermissions(android.Manifest.permission.RECORD_AUDIO)
        open(LinkActivity.MODE_AUDIO)
        val audio = withCaptureServer { run(PhoneAudioService::class.java, shadowOf(app).nextStartedService) }
        assertTrue(PhoneAudioService.active)
        open(LinkActivity.MODE_MIRROR)
        assertEquals(tr("Pare o \"Som no PC\" para espelhar: o Android permite uma captura por vez"), ShadowToast.getTextOfLatestToast())
        audio.destroy(); services.remove(audio)
        // Som parado, mas o PC não anunciou o espelhamento (CAP_MIRROR).
        open(LinkActivity.MODE_MIRROR)
        assertEquals(tr("Atualize o Liame Server no PC"), ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
        assertFalse(MirrorService.active)
    }

    @Test fun phoneAudioRefusedWithoutPermissionOrWhileMirroringAndNothingStartsWithoutConsent() {
        pc.caps = pc.caps or PcCaps.CAP_PHONE_AUDIO
        link()
        val denied = askAudio(false)
        assertEquals(tr("Android exige a permissão de áudio para capturar o som dos apps"), ShadowToast.getTextOfLatestToast())
        assertTrue(denied.isFinishing)
        assertEquals(null, shadowOf(denied).nextStartedActivityForResult)
        // Consentimento negado: nada começa.
        val a = Robolectric.buildActivity(LinkActivity::class.java,
            Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, LinkActivity.MODE_MIRROR)).setup().get()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_CANCELED, null)
        assertTrue(a.isFinishing)
        assertEquals(null, shadowOf(app).nextStartedService)
        mirrorOn()
        open(LinkActivity.MODE_AUDIO)
        assertEquals(tr("Pare o espelhamento para tocar o som no PC: o Android permite uma captura por vez"),
            ShadowToast.getTextOfLatestToast())
        assertEquals(null, shadowOf(app).nextStartedService)
        assertFalse(PhoneAudioService.active)
    }

    private fun ctrl(vararg p: Int, xy: List<Int> = emptyList()) =
        pc.send(LinkProto.L_CTRL, LinkProto.Wr().apply { p.forEach { u8(it) }; xy.forEach { u16(it) } }.done())

    @Test fun pcTapAndBackReachTheAccessibilityService() {
        Profiles.prefs(app).edit().putBoolean("ctrl_from_pc", true).apply()
        link()
        mirrorOn()
        val svc = Robolectric.buildService(PhoneControl::class.java).create().also { services.add(it) }.get()
        svc.onServiceConnected()
        until("L_CTRL_STATE 1") { frames(LinkProto.L_CTRL_STATE).lastOrNull()?.takeIf { it == listOf<Byte>(1) } }
        ctrl(LinkProto.CT_TAP, xy = listOf(65535, 32768))
        ctrl(LinkProto.CT_BACK)
        val sh = shadowOf(svc)
        until("BACK") { sh.globalActionsPerformed.takeIf { it.isNotEmpty() } }
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), sh.globalActionsPerformed)
        // Toque: traço parado de 60 ms no ponto da tela (coordenadas 0..65535 da largura/altura).
        val stroke = sh.gesturesDispatched.single().description().getStroke(0)
        assertEquals(60L, stroke.duration)
        val dm = app.resources.displayMetrics
        val r = RectF().also { stroke.path.computeBounds(it, true) }
        assertEquals(dm.widthPixels - 1f, r.left, 0.01f); assertEquals(r.left, r.right, 0.01f)
        assertEquals((dm.heightPixels - 1) * 32768 / 65535f, r.top, 0.01f)
    }

    @Test fun pcControlIgnoredWithoutTheSettingOrTheMirror() {
        link()
        val mirror = mirrorOn()
        val svc = Robolectric.buildService(PhoneControl::class.java).create().also { services.add(it) }.get()
        svc.onServiceConnected()
        // Ajuste desligado: o PC sabe que não pode (L_CTRL_STATE 0) e o comando é ignorado.
        until("L_CTRL_STATE 0") { frames(LinkProto.L_CTRL_STATE).lastOrNull()?.takeIf { it == listOf<Byte>(0) } }
        // Os frames do PC são tratados em ordem: um aviso do PC logo depois marca que o comando já passou.
        val nm = app.getSystemService(NotificationManager::class.java)
        fun handled(vararg cmd: Int) {
            ctrl(*cmd); pc.send(LinkProto.L_PCNOTE, LinkProto.Wr().u8(0).str16("marca").str16("").done())
            until("aviso do PC") { shadowOf(nm).allNotifications.firstOrNull { it.extras.getString(Notification.EXTRA_TITLE) == "marca" } }
            nm.cancelAll()
        }
        handled(LinkProto.CT_HOME)
        Profiles.prefs(app).edit().putBoolean("ctrl_from_pc", true).apply()
        ctrl(LinkProto.CT_BACK)
        val sh = shadowOf(svc)
        until("BACK") { sh.globalActionsPerformed.takeIf { it.isNotEmpty() } }
        // Sem espelhamento o comando também é ignorado.
        mirror.destroy(); services.remove(mirror)
        handled(LinkProto.CT_RECENTS)
        assertEquals(listOf(AccessibilityService.GLOBAL_ACTION_BACK), sh.globalActionsPerformed)
    }

    @Test fun inEnglishThePcMeetingModeOpensTheMeetingPageAndNormalModeReturns() {
        link()
        I18n.choose(Robolectric.buildActivity(MainActivity::class.java).setup().get(), "en")
        val act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("liame.tab", "deck")).setup().get()
        // A página aberta é a pílula de texto escuro no topo do Deck.
        fun open() = all(act.window.decorView).first { it.tag == "tab_deck" }.let(::all).filterIsInstance<TextView>()
            .single { it.parent.parent is android.widget.HorizontalScrollView && it.currentTextColor == 0xFF0B111E.toInt() }.text.toString()
        fun mode(m: Int) {
            pc.send(LinkProto.L_MODE, byteArrayOf(m.toByte()))
            until("modo $m") { Modes.current.takeIf { it == m } }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500))   // um tique da MainActivity
        }
        assertEquals("Main", open())
        mode(2); assertEquals("Meeting", open())
        mode(0); assertEquals("Main", open())
    }

    @Test fun pcAsksForTheMirrorAndItsMirrorOffFrameStopsIt() {
        link()
        // O PC pede a tela: a captura precisa de consentimento, então vira um aviso que abre o modo mirror.
        pc.send(LinkProto.L_MIRROR, byteArrayOf(1))
        val nm = shadowOf(app.getSystemService(NotificationManager::class.java))
        val ask = until("pedido de tela") { nm.getNotification(21) }
        assertEquals(tr("O PC pediu a tela do celular"), ask.extras.getString(Notification.EXTRA_TITLE))
        val tap = shadowOf(ask.contentIntent).savedIntent
        assertEquals(LinkActivity.MODE_MIRROR, tap.getStringExtra(LinkActivity.EXTRA_MODE))
        val a = Robolectric.buildActivity(LinkActivity::class.java, tap).setup().get()
        shadowOf(a).receiveResult(shadowOf(a).nextStartedActivityForResult.intent, Activity.RESULT_OK, consent())
        assertEquals(null, nm.getNotification(21))
        val svc = run(MirrorService::class.java, shadowOf(app).nextStartedService)
        assertTrue(MirrorService.active)
        until("L_MIRROR 1") { frames(LinkProto.L_MIRROR).takeIf { it.isNotEmpty() } }

        pc.send(LinkProto.L_MIRROR, byteArrayOf(0))
        val stopped = until("stopService") { shadowOf(app).nextStoppedService }
        assertEquals(MirrorService::class.java.name, stopped.component!!.className)
        svc.destroy(); services.remove(svc)
        assertFalse(MirrorService.active)
        until("L_MIRROR 0") { frames(LinkProto.L_MIRROR).takeIf { it == listOf(listOf<Byte>(1), listOf<Byte>(0)) } }
    }
}
