/*
 * Robolectric tests drive the home tab of MainActivity through its views and check what reaches
 * AudioService, the stored preferences, NativePeer and the posted notification. Clicks on the
 * screen only record service start intents, so deliver() feeds them into one AudioService
 * controller, built on first use and kept for the rest of the test. Most tests follow the same
 * order: home() builds the activity, connect() starts the service, then a tap or drag, then
 * deliver() or idle(), then assertions. Work done on the app's own threads (microphone, webcam) is
 * awaited with waitFor, which advances the fake main-looper clock while real time passes.
 */
package com.example.audiobtbridge

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.SeekBar
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowDialog

/** Aba Início: perfil e PERSONALIZADO, barra de mídia do PC, microfone, webcam e botões da notificação. */
@RunWith(RobolectricTestRunner::class)
class HomeTest {
    private lateinit var app: Application
    /**
     * Stays null until deliver() first has an intent to hand over, so stop() only destroys a
     * service that was actually created.
     */
    private var svc: ServiceController<AudioService>? = null
    /**
     * Set by home(); the permission test needs it to read the request and answer it.
     */
    private lateinit var act: MainActivity

    @Before fun host() {
        app = TestHost.prepare()
        // NativePeer and PcMedia are called as shared objects, so they are reset here to keep one
        // test's media, config or commands from reaching the next.
        NativePeer.reset()
        PcMedia.reset()
    }

    @After fun stop() {
        // Stopping through the same intent path as the app lets the service end its work before
        // the controller is destroyed.
        AudioService.send(app, "liame.STOP")
        deliver()
        svc?.destroy()
    }

    // ---- apoio ----

    private fun all(v: View): Sequence<View> = sequenceOf(v) +
        ((v as? ViewGroup)?.let { g -> (0 until g.childCount).asSequence().flatMap { all(g.getChildAt(it)) } } ?: emptySequence())

    /**
     * first() throws when nothing visible matches, so calls whose result is ignored act as
     * assertions that the text is on screen.
     */
    private fun text(root: View, s: String) = all(root).first { it is TextView && it.text.toString() == s && it.isShown } as TextView

    private fun desc(root: View, s: String) = all(root).first { it.contentDescription == s && it.isShown }

    /** O SeekBar logo abaixo do rótulo "nome: …". */
    private fun slider(root: View, name: String): SeekBar {
        // Matches the label by its "name: " prefix because the value after it changes as the
        // slider moves.
        val t = all(root).first { it is TextView && it.text.startsWith("$name: ") && it.isShown }
        val p = t.parent as ViewGroup
        // Relies on the SeekBar being the label's next sibling in the same parent; any other
        // layout fails here with a cast or index error.
        return p.getChildAt(p.indexOfChild(t) + 1) as SeekBar
    }

    /** Arrasta e solta, como o dedo. */
    private fun drag(sb: SeekBar, p: Int) {
        sb.progress = p
        // Setting progress alone does not end a touch, so the stop-tracking callback is fired by
        // hand to run the code that commits the value on release.
        shadowOf(sb).onSeekBarChangeListener.onStopTrackingTouch(sb)
    }

    private fun idle(ms: Long = 600) = shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(ms))

    /** Entrega ao AudioService as ações que o app mandou (o Robolectric só as registra). */
    private fun deliver() {
        while (true) {
            // nextStartedService removes the intent it returns, so the loop drains the queue,
            // including intents sent while an earlier one was being handled, and ends on null.
            val i = shadowOf(app).nextStartedService ?: return
            // One controller is reused for the whole test so the service keeps its state between
            // commands.
            val c = svc ?: Robolectric.buildService(AudioService::class.java).create().also { svc = it }
            c.withIntent(i).startCommand(0, 1)
        }
    }

    private fun home(): View {
        // setup() takes the activity through create, start and resume, and the idle lets posted
        // layout work finish before the home tab is checked.
        act = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        idle()
        return act.window.decorView.also { assertTrue(all(it).first { v -> v.tag == "tab_home" }.isShown) }
    }

    private fun connect(root: View) {
        text(root, tr("CONECTAR")).performClick()
        deliver()
        assertTrue(AudioService.running)
    }

    /** Espera (até 8 s) o que as threads do app fazem, andando o relógio de mentira. */
    private fun waitFor(what: String, ok: () -> Boolean) {
        // The deadline uses the real clock because the app's threads run in real time, while the
        // Robolectric clock moves only when idled.
        val end = System.currentTimeMillis() + 8000
        while (!ok()) {
            assertTrue(what, System.currentTimeMillis() < end)
            idle(100)        // o relógio do Robolectric anda: o laço do serviço dá o próximo tique
            // The short real sleep gives the app's own threads time to run between fake-clock
            // steps.
            Thread.sleep(20)
        }
    }

    /** Último start/setConfig sem o tipo: "codec frameCode bitrate complexity …". */
    private fun cfg() = NativePeer.config()!!.substringAfter(' ')

    /** Liga ou desliga a linha com o Switch de título [title], como um toque na linha. */
    private fun switch(root: View, title: String) = (text(root, title).parent.parent as View).performClick()

    /**
     * The long array carries status, caps, position and duration in ms; the strings are the PC
     * app, title, artist and album.
     */
    private fun media(status: Int, caps: Int, posMs: Long, durMs: Long) =
        NativePeer.setMedia(longArrayOf(status.toLong(), caps.toLong(), posMs, durMs), arrayOf("Spotify", "Canção", "Artista", "Álbum"))

    // ---- os trabalhos ----

    @Test fun presetAndTwoCustomValuesAreStoredAndApplied() {
        val root = home()
        connect(root)
        // The first profile applied on connect is the JOGO preset: codec 0, frame code 2, 128
        // kbps, complexity 5.
        assertTrue(cfg().startsWith("0 2 128000 5 "))  // JOGO
        text(root, tr("Música")).performClick()
        deliver()
        assertEquals("music", Profiles.currentId(app))
        assertTrue(cfg().startsWith("0 8 256000 10 "))
        text(root, tr("Personalizado")).performClick()
        deliver()
        // The slider's progress is not the kbps value; the label maps it, which the text check
        // below confirms.
        drag(slider(root, tr("Taxa")), 48)            // 64 + 2 × 48 = 160 kbps
        deliver()
        drag(slider(root, tr("Complexidade")), 9)
        deliver()
        text(root, tr("Taxa") + ": 160 kbps")
        val c = Profiles.custom(app)
        assertEquals(160_000 to 9, c.bitrate to c.complexity)
        assertEquals("custom", Profiles.currentId(app))
        // The custom profile keeps frame code 2 while bitrate and complexity take the two dragged
        // values.
        assertTrue(cfg(), cfg().startsWith("0 2 160000 9 "))
    }

    @Test fun mediaBarShowsThePcAndPrevNextSendFiveAndFour() {
        val root = home()
        val png = java.io.ByteArrayOutputStream().also {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, it) }.toByteArray()
        // The art id 7 matches the fifth long passed to setMedia, which is how the cover is tied
        // to the track.
        NativePeer.setArt(7, png)
        NativePeer.setMedia(longArrayOf(PcMedia.STATUS_PLAYING.toLong(), (PcMedia.CAP_PLAY or PcMedia.CAP_PAUSE or
            PcMedia.CAP_PREV or PcMedia.CAP_NEXT or PcMedia.CAP_SHUFFLE).toLong(), 1000, 200_000, 7),
            arrayOf("Spotify", "Canção", "Artista", "Álbum"))
        idle()
        text(root, "Canção")
        // The subtitle joins artist and app name; the cover is the first child two levels up from
        // it.
        val cover = (text(root, "Artista · Spotify").parent.parent as ViewGroup).getChildAt(0) as ImageView
        // A 40×30 bitmap comes back at the same size, so the PNG is shown without scaling the
        // bitmap.
        assertEquals(40 to 30, (cover.drawable as BitmapDrawable).bitmap.let { it.width to it.height })
        desc(root, tr("Anterior")).performClick()
        desc(root, tr("Próxima")).performClick()
        // Commands come back as pairs of code and argument: 5 for previous and 4 for next, each
        // with argument 0.
        assertArrayEquals(intArrayOf(5, 0, 4, 0), NativePeer.takeMediaCommands())
    }

    @Test fun skipOfTenSecondsChangesWhatSkipSends() {
        val root = home()
        media(PcMedia.STATUS_PAUSED, PcMedia.CAP_PLAY or PcMedia.CAP_SEEK, 30_000, 120_000)  // vídeo: ± segundos
        idle()
        desc(root, trf("Avançar {} s", 5)).performClick()
        desc(root, tr("Barra de mídia")).performClick()
        // The dialog opened from the bar's description offers skip lengths; choosing "10 s" stores
        // it under "media_skip_s".
        text(ShadowDialog.getLatestDialog().window!!.decorView, "10 s").performClick()
        assertEquals(10, Profiles.prefs(app).getInt("media_skip_s", 0))
        // The button's description now carries the new length, so it can only be found after the
        // setting took effect.
        desc(root, trf("Avançar {} s", 10)).performClick()
        // Code 6 carries a target in ms: 30 000 + 5 000 = 35 000, then 35 000 + 10 000 = 45 000,
        // so the second skip starts from the position the first one sent rather than the PC's last
        // report.
        assertArrayEquals(intArrayOf(6, 35_000, 6, 45_000), NativePeer.takeMediaCommands())
    }

    @Test fun micGainAndModeAreStoredAndShown() {
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        NativeBridge.setStat(42, 1f)   // o PC recebe pelo microfone virtual
        NativeBridge.setStat(43, 1f)   // instalado
        NativeBridge.setStat(44, 12f); NativeBridge.setStat(45, 3f)   // buffer e perdas
        val root = home()
        connect(root)
        switch(root, tr("Usar o microfone do celular"))
        text(root, tr("Natural")).performClick()
        // The gain slider's progress is the percentage itself, as the label "150 %" shows.
        drag(slider(root, tr("Ganho")), 150)
        assertEquals(MicSettings(true, MicSettings.MODE_NATURAL, 150, false, false), MicSettings.load(app))
        text(root, tr("Ganho") + ": 150 %")
        assertTrue(text(root, tr("Natural")).isSelected)
        // The native side sees the change asynchronously: index 0 is 1 once enabled, index 2 holds
        // the mode and index 4 the gain.
        waitFor("micState") { NativePeer.micState().let { it[0] == 1 && it[2] == 1 && it[4] == 150 } }
        idle()
        // The buffer and loss figures come from stats 44 and 45 set above, formatted as 12 ms and
        // 3.
        text(root, String.format(tr("Em uso pelo PC · buffer %.0f ms · perdas %d"), 12f, 3))
    }

    @Test fun webcamChoicesAreStoredAndReachCamConfig() {
        val cm = app.getSystemService(CameraManager::class.java)
        for ((id, facing) in listOf("0" to CameraCharacteristics.LENS_FACING_BACK, "1" to CameraCharacteristics.LENS_FACING_FRONT)) {
            val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
            shadowOf(ch).set(CameraCharacteristics.LENS_FACING, facing)
            // Only the front camera "1" gets 270, so the 270 expected from camState below shows
            // the chosen lens's orientation reached the config.
            shadowOf(ch).set(CameraCharacteristics.SENSOR_ORIENTATION, if (id == "1") 270 else 90)
            shadowOf(cm).addCamera(id, ch)
        }
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val root = home()
        connect(root)
        switch(root, tr("Câmera do celular como webcam"))
        text(root, tr("Frontal")).performClick()
        text(root, "1080p").performClick()
        text(root, "60 fps").performClick()
        val p = Profiles.prefs(app)
        assertEquals(listOf<Any?>(true, "1", 1080, 60),
            listOf(p.getBoolean("cam_enabled", false), p.getString("cam_id", null), p.getInt("cam_res", 0), p.getInt("cam_fps", 0)))
        val st = IntArray(10)
        // Choosing 1080p sends a 1920×1080 frame at 60 fps; the first six slots are checked
        // against those values.
        waitFor("camConfig") { NativeBridge.camState(st); st.take(6) == listOf(1, 1920, 1080, 60, 1, 270) }
        waitFor("streaming") { WebcamController.streaming }
        idle()
        text(root, tr("Transmitindo para o PC"))
    }

    @Test fun deckSlotChosenForTheNotificationAppearsThere() {
        val root = home()
        connect(root)
        // The notification slots are found by tag, not by text, because their labels change with
        // the choice.
        all(root).first { it.tag == "notif_slot2" }.performClick()
        val d = ShadowAlertDialog.getLatestAlertDialog()
        val items = (0 until d.listView.adapter.count).map { d.listView.adapter.getItem(it).toString() }
        // The position of "Captura" is looked up in the adapter instead of being fixed, so list
        // order does not matter.
        shadowOf(d).clickOnItem(items.indexOf(tr("Captura")))
        deliver()
        assertEquals(tr("Captura"), NotifBar.get(app, 2)!!.label)
        assertTrue(all(all(root).first { it.tag == "notif_slot2" }).any { it is TextView && it.text == tr("Captura") })
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // The last posted notification keeps slot 1's default "Mudo do PC" and shows the new
        // choice in slot 2.
        assertEquals(listOf(tr("Mudo do PC"), tr("Captura")), n.actions.map { it.title.toString() })
    }

    // ---- regras em que os trabalhos se apoiam ----

    @Test fun presetChosenWhileDisconnectedIsTheOneStarted() {
        val root = home()
        text(root, tr("Sem perdas")).performClick()
        deliver()
        // With no service running, choosing a preset stores it but sends nothing to NativePeer.
        assertEquals(null, NativePeer.config())          // desligado: nada a aplicar
        connect(root)
        assertTrue(cfg(), cfg().startsWith("1 2 256000 10 4 "))   // PCM, só codec automático
    }

    @Test fun customPcmDropsRedundancyAndOpusControlsAndSlidersStartAtTheirMinimum() {
        val root = home()
        connect(root)
        text(root, tr("Personalizado")).performClick()
        text(root, "PCM").performClick()
        deliver()
        val c = Profiles.custom(app)
        assertEquals(listOf(1, false), listOf(c.codec, c.redundancy))
        assertTrue(all(root).none { it is TextView && it.text.startsWith(tr("Taxa") + ": ") && it.isShown })
        // The sliders begin at 1, not 0, so position 0 still gives one burst and a 1 ms margin.
        drag(slider(root, tr("Envio")), 0)               // a posição 0 vale 1 envio
        drag(slider(root, tr("Margem mínima")), 0)       // e 1 ms
        deliver()
        text(root, tr("Envio") + ": 1 burst(s)")
        assertEquals(1 to 1f, Profiles.custom(app).let { it.outputBursts to it.minSafetyMs })
        // Bitrate and complexity still sit at 128000 and 5 even though PCM hides their sliders.
        assertTrue(cfg(), cfg().matches(Regex("1 2 128000 5 2 1 20 300 1 .*")))   // só baixo atraso fica
    }

    @Test fun mediaButtonsFollowTheCapsAndTheBarHidesWhenThePcStops() {
        val root = home()
        media(PcMedia.STATUS_PLAYING, PcMedia.CAP_PLAY or PcMedia.CAP_NEXT, 0, 0)
        idle()
        desc(root, tr("Anterior")).performClick()        // sem CAP_PREV: desabilitado, nada sai
        // Only the next and toggle taps produce commands, so the recorded list holds two pairs.
        desc(root, tr("Próxima")).performClick()
        desc(root, tr("Tocar/pausar")).performClick()
        assertArrayEquals(intArrayOf(4, 0, PcMedia.CMD_TOGGLE, 0), NativePeer.takeMediaCommands())
        // The card is the first ancestor of the title with a LayerDrawable background; it is kept
        // so the same view can be checked after the update.
        val card = text(root, "Canção").let { generateSequence(it as View) { v -> v.parent as? View } }
            .first { it.background is android.graphics.drawable.LayerDrawable }
        media(PcMedia.STATUS_NONE, 0, 0, 0)
        idle()
        // A status of STATUS_NONE hides the whole card with GONE, not just its contents.
        assertEquals(View.GONE, card.visibility)
    }

    @Test fun seekAndSkipStayInsideTheTrack() {
        val root = home()
        media(PcMedia.STATUS_PAUSED, PcMedia.CAP_PLAY or PcMedia.CAP_SEEK, 8_000, 10_000)
        idle()
        desc(root, trf("Avançar {} s", 5)).performClick()    // 13 s → fim da faixa
        // The position bar runs to 1000, so progress 200 of a 10 000 ms track sends 2 000 ms.
        drag(all(root).first { it is SeekBar && it.max == 1000 && it.isShown } as SeekBar, 200)   // 20 % = 2 s
        desc(root, trf("Voltar {} s", 5)).performClick()     // −3 s → 0
        // Both ends are clamped: 8 000 + 5 000 stops at the duration 10 000, and 2 000 − 5 000
        // stops at 0, computed from the 2 000 just sent.
        assertArrayEquals(intArrayOf(6, 10_000, 6, 2_000, 6, 0), NativePeer.takeMediaCommands())
    }

    @Test fun mixerShowsThePcAppsAndSendsVolumeAndMute() {
        val root = home()
        media(PcMedia.STATUS_PLAYING, PcMedia.CAP_PLAY, 0, 0)
        // The first two values feed the "Geral" row; each following triple is pid, volume and mute
        // for one app row, here Spotify and the system-sounds entry.
        NativePeer.setVolume(intArrayOf(80, 0, 1234, 50, 0, PcMedia.SYSTEM_SOUNDS_PID, 30, 1), arrayOf("Spotify", "sys"))
        idle()
        desc(root, tr("Volume no PC")).performClick()
        // Opening the sheet sends one volume request to the PC before anything is shown.
        assertEquals(1, NativePeer.takeVolumeRequests())
        val sheet = ShadowDialog.getLatestDialog().window!!.decorView
        text(sheet, tr("Geral")); text(sheet, tr("Sons do sistema"))
        val row = text(sheet, "Spotify").parent as ViewGroup
        drag(row.getChildAt(1) as SeekBar, 70)
        ((row.parent as ViewGroup).getChildAt(0)).performClick()
        // Commands are triples of pid, volume and mute, with −1 in the field the gesture did not
        // change: first the drag to 70, then the mute.
        assertArrayEquals(intArrayOf(1234, 70, -1, 1234, -1, 1), NativePeer.takeVolumeCommands())
        NativePeer.setVolume(intArrayOf(80, 0, 1234, 70, 1), arrayOf("Spotify"))   // o PC confirma
        idle()
        // The row is looked up again after the PC's confirmation because the sheet may rebuild its
        // views on update.
        val again = text(sheet, "Spotify").parent.parent as ViewGroup
        // With mute confirmed as 1 the button's description turns into the unmute action.
        assertEquals(tr("Ativar som"), again.getChildAt(0).contentDescription)
        assertEquals(70, ((again.getChildAt(1) as ViewGroup).getChildAt(1) as SeekBar).progress)
    }

    @Test fun micAsksPermissionFirstAndFollowsThePcAndTheMode() {
        NativeBridge.setStat(42, 1f); NativeBridge.setStat(43, 1f)
        val root = home()
        connect(root)
        switch(root, tr("Usar o microfone do celular"))
        // Without RECORD_AUDIO the switch only requests the permission, and the request is kept so
        // it can be answered by hand.
        val rq = shadowOf(act).lastRequestedPermission
        assertEquals(false, MicSettings.load(app).enabled)  // sem permissão: só pede
        shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)
        // Robolectric shows no permission dialog, so the result is delivered directly to the
        // activity with the saved request code.
        act.onRequestPermissionsResult(rq.requestCode, rq.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        assertEquals(true, MicSettings.load(app).enabled)
        // Voice is the mode used when none was chosen.
        waitFor("voz") { NativePeer.micState()[2] == MicSettings.MODE_VOICE }
        text(root, tr("Câmera")).performClick()          // troca de modo com o microfone ligado: reinicia
        waitFor("câmera") { NativePeer.micState()[2] == MicSettings.MODE_CAMERA }
        NativeBridge.setStat(42, 0f)                     // o PC parou de receber
        // When stat 42 drops to 0 capture stops and the mode slot reads −1 while the switch stays
        // on.
        waitFor("parado") { NativePeer.micState()[2] == -1 }
        idle()
        text(root, tr("Pronto: liga sozinho quando um app do PC usar \"CABLE Output\"."))
    }

    @Test fun webcamStopsWhenSwitchedOffOrTheServiceStops() {
        val ch = ShadowCameraCharacteristics.newCameraCharacteristics()
        shadowOf(ch).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowOf(app.getSystemService(CameraManager::class.java)).addCamera("0", ch)
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA)
        val root = home()
        connect(root)
        val st = IntArray(10)
        switch(root, tr("Câmera do celular como webcam"))
        waitFor("ligada") { WebcamController.streaming }
        switch(root, tr("Câmera do celular como webcam"))
        // Switching off must clear both the native camera state and the controller's streaming
        // flag.
        waitFor("desligada") { NativeBridge.camState(st); st[0] == 0 && !WebcamController.streaming }
        idle()
        text(root, tr("Desligada"))
        switch(root, tr("Câmera do celular como webcam"))
        waitFor("ligada de novo") { WebcamController.streaming }
        AudioService.send(app, "liame.STOP")
        deliver()
        // Stopping the service ends the stream without turning the switch off.
        waitFor("serviço parado") { NativeBridge.camState(st); st[0] == 0 && !WebcamController.streaming }
        idle()
        // The screen then reports the webcam as on and waiting for the PC, not off.
        text(root, tr("Ligada · aguardando o PC"))
    }

    @Test fun clearedNotificationSlotLeavesOnlyTheOtherButton() {
        val root = home()
        connect(root)
        // Both default labels must be visible before any slot is chosen.
        text(root, tr("Mudo do PC"))                     // os padrões antes de qualquer escolha
        text(root, tr("Bloquear PC"))
        all(root).first { it.tag == "notif_slot1" }.performClick()
        // Item 0 of the slot list is the empty choice.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0)   // "Nenhum"
        deliver()
        assertEquals(null, NotifBar.get(app, 1))
        assertTrue(all(all(root).first { it.tag == "notif_slot1" }).any { it is TextView && it.text == tr("Nenhum") })
        val n = shadowOf(app.getSystemService(NotificationManager::class.java)).allNotifications.last()
        // With slot 1 cleared the notification shows only slot 2's action.
        assertEquals(listOf(tr("Bloquear PC")), n.actions.map { it.title.toString() })
    }
}
