package com.example.audiobtbridge

import android.app.Application
import android.app.Notification
import android.app.PendingIntent
import android.app.Person
import android.app.RemoteInput
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.media.AudioManager
import android.os.Looper
import android.os.Process
import android.service.notification.StatusBarNotification
import com.example.audiobtbridge.stubpc.StubPc
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import java.io.File
import java.time.Duration

/**
 * Notificações no PC (issue 9): o que o NotifyListener recebe chega ao PC substituto (StubPc)
 * pelo Link, e o que o PC responde (resposta, botão, descarte, atender) volta à notificação.
 */
@RunWith(RobolectricTestRunner::class)
class NotifyTest {
    private lateinit var app: Application
    private lateinit var pc: StubPc
    private lateinit var listener: NotifyListener
    /**
     * Every service built here, kept so tearDown can destroy them newest first.
     */
    private val services = ArrayList<ServiceController<*>>()
    /**
     * Notification ids handed out by post() when no id is given, so each post is a new
     * notification unless a test passes an existing id to replace one.
     */
    private var nextId = 1

    /** Um aviso como o PC o lê (LinkProto.notify). */
    class Note(val flags: Int, val app: String, val title: String, val text: String, val code: String?,
               val key: String?, val actions: List<String>, val pkg: String?)

    @Before fun setUp() {
        app = TestHost.prepare()
        /**
         * Clears the native queues, media, config and offer left by the previous test before
         * anything is started.
         */
        NativePeer.reset()
        /**
         * Written before link() starts the service, so it connects to the stub PC on this machine.
         */
        Profiles.prefs(app).edit().putString("manual_ip", "127.0.0.1").apply()
        pc = startPc()
        link()
        /**
         * Building the service only runs onCreate, so the connect callback is called by hand
         * before any post.
         */
        listener = Robolectric.buildService(NotifyListener::class.java).create().also { services.add(it) }.get()
        listener.onListenerConnected()
        /**
         * Installs each package with a non-localized label, so getApplicationInfo in post() finds
         * it and the PC sees that label as the app name (for example "Chat" for CHAT).
         */
        for ((pkg, label) in listOf(CHAT to "Chat", SMS to "Mensagens", DIALER to "Telefone", BLOCKED to "Ofertas"))
            shadowOf(app.packageManager).installPackage(PackageInfo().apply {
                packageName = pkg
                applicationInfo = ApplicationInfo().apply { packageName = pkg; nonLocalizedLabel = label }
            })
    }

    @After fun tearDown() {
        // Newest first: the listener goes down before the AudioService it was started after.
        services.reversed().forEach { it.destroy() }
        pc.close()
    }

    // ---- ajuda ----

    private fun <T> until(what: String, ms: Long = 10_000, f: () -> T?): T = TestHost.until(what, ms, f)

    private fun startPc(): StubPc = TestHost.startPc(app)

    /** Pareado com o StubPc, serviço ligado, sessão segura e Link conectado. */
    private fun link() {
        // The same fresh 32-byte key is stored on the phone and in the stub, so both sides hold a
        // matching pairing before the service starts.
        val key = LiameCrypto.random(32)
        Pairing.add(app, LiameCrypto.PairResult(key, pc.pcId), "PC")
        pc.addPairing(Pairing.deviceId(app), key)
        AudioService.send(app, AudioService.START)
        // The START intent is taken from the started-service queue and given a start command, as
        // the system would deliver it.
        services.add(Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create()
            .also { it.startCommand(0, 1) })
        NativePeer.offer(pc.pcId, LiameCrypto.random(16))
        NativeBridge.setStat(NativeBridge.ST_STATE, 2f)
        // Os tiques do canal como os do laço do serviço (o relógio do Robolectric só anda quando mandado).
        until("Link pronto") { SecureLink.tick(app); Link.ready.takeIf { it } }
        // A nonzero capability mask means the PC's HELLO was processed, so frames sent after this
        // go to a negotiated link.
        until("HELLO") { Link.caps().takeIf { it != 0 } }
    }

    /**
     * Payloads of every frame the PC got with this tag, in arrival order, copied while holding the
     * lock the stub's thread fills it under.
     */
    private fun frames(tag: Int) = synchronized(pc.frames) { pc.frames.filter { it.first == tag }.map { it.second } }

    /** O [n]-ésimo aviso que o PC recebeu (1 = o primeiro). */
    private fun note(n: Int): Note {
        // Waits until at least n notices have arrived; earlier ones stay in the list, so n counts
        // from the first of the test.
        val b = until("aviso $n no PC") { frames(LinkProto.L_NOTIFY).getOrNull(n - 1) }
        val r = LinkProto.Rd(b)
        val f = r.u8()!!
        val app = r.str16()!!; val title = r.str16()!!; val text = r.str16()!!
        // The optional parts follow in a fixed order, each gated by a flag: code with NF_CODE, key
        // with reply or actions, then a count byte and labels with NF_ACTIONS. For example, a chat
        // with one button has NF_REPLY and NF_ACTIONS, so one key and one label are read.
        val code = if (f and LinkProto.NF_CODE != 0) r.str16() else null
        val key = if (f and (LinkProto.NF_REPLY or LinkProto.NF_ACTIONS) != 0) r.str16() else null
        val acts = if (f and LinkProto.NF_ACTIONS != 0) List(r.u8()!!) { r.str16()!! } else emptyList()
        // The package name comes last and is present only when NF_ICON is set.
        return Note(f, app, title, text, code, key, acts, if (f and LinkProto.NF_ICON != 0) r.str16() else null)
    }

    /** Resposta do celular ao PC (L_REPLY_RES): (chave, ok, mensagem). */
    private fun result(n: Int): Triple<String, Boolean, String> {
        val r = LinkProto.Rd(until("resultado $n") { frames(LinkProto.L_REPLY_RES).getOrNull(n - 1) })
        // Layout: key, one status byte where 1 means success, then the message.
        return Triple(r.str16()!!, r.u8() == 1, r.str16()!!)
    }

    /** O app [pkg] publica [n] (o Notification.Builder dele grava o próprio ApplicationInfo). */
    private fun post(pkg: String, n: Notification, id: Int = nextId++): StatusBarNotification {
        // The extra names the posting app instead of the test's own context, since the
        // notification was built with the test application.
        n.extras.putParcelable("android.appInfo", app.packageManager.getApplicationInfo(pkg, 0))
        val sbn = StatusBarNotification(pkg, pkg, id, null, Process.myUid(), 0, n, Process.myUserHandle(), null,
            System.currentTimeMillis())
        // Registered as active before the listener handles it, so activeNotifications holds it as
        // on a device when the PC later addresses it by key.
        shadowOf(listener).addActiveNotification(sbn)
        listener.onNotificationPosted(sbn)
        return sbn
    }

    /**
     * Only the reply action needs FLAG_MUTABLE: RemoteInput writes the reply text into its intent
     * when it is sent. Distinct request codes keep each button's PendingIntent distinct.
     */
    private fun broadcast(action: String, code: Int, mutable: Boolean = false) = PendingIntent.getBroadcast(app, code,
        Intent(action), if (mutable) PendingIntent.FLAG_MUTABLE else PendingIntent.FLAG_IMMUTABLE)

    /** Conversa da Ana com a ação de resposta (RemoteInput "resposta") e os [buttons]. */
    private fun chat(text: String, vararg buttons: String): Notification {
        // The RemoteInput key "resposta" is the one the reply test reads back from the sent
        // intent.
        val reply = Notification.Action.Builder(null, "Responder", broadcast("chat.REPLY", 1, true))
            .addRemoteInput(RemoteInput.Builder("resposta").setLabel("Responder").build())
            .setSemanticAction(Notification.Action.SEMANTIC_ACTION_REPLY).build()
        // Extra buttons get request codes 10, 11 and so on, which stay apart from the reply
        // action's code 1.
        return Notification.Builder(app, "chat").setSmallIcon(android.R.drawable.sym_def_app_icon)
            .setContentTitle("Ana").setContentText(text)
            .setStyle(Notification.MessagingStyle(Person.Builder().setName("Eu").build())
                .addMessage(text, 1000L, Person.Builder().setName("Ana").build()))
            .addAction(reply)
            .apply { buttons.forEachIndexed { i, b -> addAction(Notification.Action.Builder(null, b, broadcast("chat.$b", 10 + i)).build()) } }
            .build()
    }

    private fun plain(title: String, text: String) = Notification.Builder(app, "x")
        .setSmallIcon(android.R.drawable.sym_def_app_icon).setContentTitle(title).setContentText(text).build()

    // ---- trabalhos ----

    @Test fun chatNotificationReachesThePcTextHiddenWhenOffAndBlockedAppNotSent() {
        post(CHAT, chat("Vamos às 8?", "Marcar como lida"))
        val n = note(1)
        // Title and text come from the notification; app is the installed label, and pkg is the
        // package name.
        assertEquals(listOf("Chat", "Ana", "Vamos às 8?", CHAT), listOf(n.app, n.title, n.text, n.pkg))
        assertEquals(listOf("Marcar como lida"), n.actions)
        assertTrue(n.flags and LinkProto.NF_REPLY != 0)

        // With text hidden the title still goes, and the text arrives as an empty string.
        NotifyPrefs.set(app, "notif_text", false)
        post(CHAT, chat("Segredo 1234"))
        assertEquals(listOf("Ana", ""), note(2).let { listOf(it.title, it.text) })

        NotifyPrefs.set(app, "notif_text", true)
        NotifyPrefs.setBlocked(app, BLOCKED, true)
        post(BLOCKED, plain("Promo", "50% off"))
        post(CHAT, chat("Depois do bloqueado"))
        assertEquals("Depois do bloqueado", note(3).text)
        // Exactly three notices: the blocked app's post produced no frame, while the posts around
        // it did.
        assertEquals(3, frames(LinkProto.L_NOTIFY).size)
        // O app bloqueado ainda aparece na lista de vistos (para poder desbloquear).
        assertTrue(NotifyPrefs.seen(app).contains(BLOCKED))
    }

    @Test fun smsWithACodeSendsTheCode() {
        post(SMS, plain("Banco", "Seu código de verificação é 482-913. Não compartilhe."))
        val n = note(1)
        // The code "482-913" reaches the PC as "482913", with the separator dropped.
        assertEquals("482913", n.code)
        assertTrue(n.flags and LinkProto.NF_CODE != 0)
        // Sem palavra que anuncie um código, nenhum número conta.
        post(SMS, plain("Loja", "Pedido 58213 enviado, total R$ 1.234,56"))
        assertNull(note(2).code)
        // Com os códigos desligados o texto vai, o código não.
        NotifyPrefs.set(app, "notif_codes", false)
        post(SMS, plain("Banco", "Código 7788"))
        // The text is still sent as written; only the separate code field is left out.
        assertEquals("Código 7788" to null, note(3).let { it.text to it.code })
    }

    @Test fun otpDetectorRules() {
        // find takes the title first and the body second; the keyword may be in either one.
        assertEquals("4829", OtpDetector.find("", "Your login code: 4829"))
        // A title that announces a code lets the digit groups "123 456" join into one six-digit
        // code.
        assertEquals("123456", OtpDetector.find("Código", "123 456"))
        // O número mais perto da palavra vence.
        assertEquals("9911", OtpDetector.find("", "Pedido 55555 · seu PIN é 9911"))
        // Valores, telefones e números longos não são códigos.
        assertNull(OtpDetector.find("Senha", "Fatura de R$ 1.250,00"))
        assertNull(OtpDetector.find("Código", "Ligue 11 98765-4321"))
        assertNull(OtpDetector.find("Código", "conta 123456789"))
        assertNull(OtpDetector.find("Código", "Desconto de 2024%"))
    }

    @Test fun pcReplyIsDeliveredThroughTheReplyAction() {
        val sbn = post(CHAT, chat("Vamos às 8?"))
        val key = note(1).key!!
        // L_REPLY payload: notification key, then the reply text.
        pc.send(LinkProto.L_REPLY, LinkProto.Wr().str16(key).str16("Combinado!").done())
        assertEquals(Triple(key, true, "enviada"), result(1))
        // The reply PendingIntent fired with the PC's text filled into the RemoteInput result
        // under "resposta".
        val sent = shadowOf(app).broadcastIntents.last { it.action == "chat.REPLY" }
        assertEquals("Combinado!", RemoteInput.getResultsFromIntent(sent).getCharSequence("resposta").toString())
        // O app repõe a notificação com a resposta: é eco, não volta ao PC.
        post(CHAT, plain("Ana", "Você: Combinado!"), sbn.id)
        // Texto vazio e chave desconhecida são recusados com o motivo.
        pc.send(LinkProto.L_REPLY, LinkProto.Wr().str16(key).str16("  ").done())
        assertEquals(Triple(key, false, pcText("texto vazio")), result(2))
        pc.send(LinkProto.L_REPLY, LinkProto.Wr().str16("nenhuma").str16("oi").done())
        assertEquals(Triple("nenhuma", false, pcText("a conversa não está mais no celular")), result(3))
        // Still one notice: neither the echo re-post nor the refused replies produced another
        // L_NOTIFY.
        assertEquals(1, frames(LinkProto.L_NOTIFY).size)
    }

    @Test fun pcActionButtonPressesTheMatchingAction() {
        post(CHAT, chat("Reunião às 10", "Marcar como lida", "Arquivar"))
        val n = note(1)
        assertEquals(listOf("Marcar como lida", "Arquivar"), n.actions)
        // L_ACTION payload: key and a zero-based button index. The reply action is not in the
        // list, so index 1 is "Arquivar", whose label comes back as the message.
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(n.key!!).u8(1).done())
        assertEquals(Triple(n.key, true, "Arquivar"), result(1))
        // Only the pressed button's broadcast went out.
        assertEquals(listOf("chat.Arquivar"), shadowOf(app).broadcastIntents.map { it.action })
        // Index 5 is past the two buttons, so it is refused without firing anything.
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(n.key).u8(5).done())
        assertEquals(Triple(n.key, false, pcText("botão indisponível")), result(2))
    }

    @Test fun pcDismissRemovesTheNotification() {
        post(CHAT, chat("Até amanhã", "Marcar como lida"))
        val n = note(1)
        pc.send(LinkProto.L_DISMISS, LinkProto.Wr().str16(n.key!!).done())
        // Removal is awaited, not asserted at once, because the PC's frame is handled off the test
        // thread.
        until("descartada") { listener.activeNotifications.takeIf { it.isEmpty() } }
        // Já não está no celular: o botão do PC é recusado.
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(n.key).u8(0).done())
        assertEquals(Triple(n.key, false, pcText("a notificação não está mais no celular")), result(1))
        // The refused press fired no broadcast.
        assertTrue(shadowOf(app).broadcastIntents.isEmpty())
    }

    /**
     * An ongoing call-category notification; posted from DIALER it is handled as a call.
     */
    private fun call() = Notification.Builder(app, "call").setSmallIcon(android.R.drawable.sym_def_app_icon)
        .setCategory(Notification.CATEGORY_CALL).setOngoing(true).setContentTitle("Maria")
        .setContentText("Chamada recebida").build()

    @Test fun ringingCallAnsweredFromThePcOnlyWhenAllowed() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ANSWER_PHONE_CALLS)
        Profiles.prefs(app).edit().putBoolean("calls_from_pc", true).apply()
        // Ringtone mode makes the phone count the call as ringing, which offering answer and
        // decline needs.
        app.getSystemService(AudioManager::class.java).mode = AudioManager.MODE_RINGTONE
        post(DIALER, call())
        val n = note(1)
        // The call text is prefixed with the translated "Ligação" label before the notification's
        // own text.
        assertEquals(tr("Ligação") + " · Chamada recebida", n.text)
        assertEquals(listOf(tr("Atender"), tr("Recusar")), n.actions)
        assertTrue(n.flags and LinkProto.NF_CALL != 0)
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(n.key!!).u8(LinkProto.ACT_ANSWER).done())
        assertEquals(Triple(n.key, true, pcText("ligação atendida")), result(1))
        // The setting is read again when the PC presses, so turning it off after the notice was
        // sent still refuses the answer.
        Profiles.prefs(app).edit().putBoolean("calls_from_pc", false).apply()
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(n.key).u8(LinkProto.ACT_ANSWER).done())
        assertEquals(Triple(n.key, false, pcText("atender pelo PC está desligado no celular")), result(2))
        // Desligado ao chegar: a ligação vai ao PC sem os botões.
        post(DIALER, call())
        assertEquals(emptyList<String>(), note(2).actions)
    }

    @Test fun callInProgressIsNeverEndedFromThePc() {
        shadowOf(app).grantPermissions(android.Manifest.permission.ANSWER_PHONE_CALLS)
        Profiles.prefs(app).edit().putBoolean("calls_from_pc", true).apply()
        val am = app.getSystemService(AudioManager::class.java)
        am.mode = AudioManager.MODE_RINGTONE
        post(DIALER, call())
        val key = note(1).key!!
        // The call turns active after the notice was sent, so decline is refused because it is no
        // longer ringing.
        am.mode = AudioManager.MODE_IN_CALL
        pc.send(LinkProto.L_ACTION, LinkProto.Wr().str16(key).u8(LinkProto.ACT_DECLINE).done())
        assertEquals(Triple(key, false, pcText("a ligação não está mais tocando")), result(1))
    }

    @Test fun callStateGoesToThePcWhenItChanges() {
        val am = app.getSystemService(AudioManager::class.java)
        // Each try moves the main looper 300 ms so the periodic call check runs. It then waits
        // until the newest L_CALL frame is the single byte v: 1 ringing, 2 in call, 0 free, as the
        // callers label them.
        fun state(v: Int, what: String) = until(what) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300))
            frames(LinkProto.L_CALL).lastOrNull()?.takeIf { it.contentEquals(byteArrayOf(v.toByte())) }
        }
        am.mode = AudioManager.MODE_RINGTONE
        state(1, "tocando")
        val ringing = frames(LinkProto.L_CALL).size
        // Tocando, repete a cada 5 s.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(5_500))
        until("repetição") { frames(LinkProto.L_CALL).size.takeIf { it > ringing } }
        am.mode = AudioManager.MODE_IN_CALL
        state(2, "em curso")
        am.mode = AudioManager.MODE_NORMAL
        state(0, "livre")
        // Livre não se repete.
        val idle = frames(LinkProto.L_CALL).size
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(6_000))
        // Real time as well, so a frame sent from another thread would have had time to land
        // before counting.
        Thread.sleep(300)
        assertEquals(idle, frames(LinkProto.L_CALL).size)
    }

    companion object {
        const val CHAT = "com.example.chat"
        const val SMS = "com.example.sms"
        const val DIALER = "com.android.dialer"
        const val BLOCKED = "com.example.offers"
    }
}
