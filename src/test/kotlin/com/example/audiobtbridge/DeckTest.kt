/*
 * Robolectric tests of the Deck tab inside MainActivity. They cover adding, editing, dragging and
 * deleting buttons and pages, restoring the default Deck, the frames that buttons send to the PC,
 * timed sequences and English messages. deck() opens the activity on the Deck tab and stores it in
 * act. The helpers find views by visible text, contentDescription or tag through TestHost.all, and
 * they work the latest AlertDialog through its shadow. Before each test SecureLink and DeckSeq are
 * reset. After each test the mic mute flag, the app locale and I18n are also put back.
 */
package com.example.audiobtbridge

import android.app.AlertDialog
import android.app.Application
import android.app.LocaleManager
import android.content.Intent
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewConfiguration
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import com.example.audiobtbridge.TestHost.all
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog
import org.robolectric.shadows.ShadowToast
import java.time.Duration

@RunWith(RobolectricTestRunner::class)
class DeckTest {
    private lateinit var app: Application
    /**
     * Set only by deck(); tests that use act must call deck() first.
     */
    private lateinit var act: MainActivity

    @Before fun host() { app = TestHost.prepare(); NativePeer.reset(); SecureLink.reset(); DeckSeq.cancel() }

    /**
     * The locale is cleared and I18n is reinitialised, so the English chosen in one test does not
     * carry into the next.
     */
    @After fun down() {
        SecureLink.reset(); DeckSeq.cancel(); MicController.muted = false
        app.getSystemService(LocaleManager::class.java).applicationLocales = LocaleList.getEmptyLocaleList()
        I18n.init(app)
    }

    // ---- apoio ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()
    /**
     * Moves the main clock forward, which lets delayed posts such as sequence pauses run.
     */
    private fun idleFor(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * The "liame.tab" extra opens the activity on the Deck tab, and the DeckView is found by its
     * tag.
     */
    private fun deck(): DeckView {
        act = Robolectric.buildActivity(MainActivity::class.java, Intent().putExtra("liame.tab", "deck")).setup().get()
        idle()
        return all(act.window.decorView).first { it.tag == "tab_deck" } as DeckView
    }
    /**
     * Matches the exact text and only views that are shown, so hidden views with the same text are
     * skipped.
     */
    private fun click(root: View, text: String) =
        all(root).first { it is TextView && it.text.toString() == text && it.isShown }.performClick().also { idle() }
    /**
     * A tile is found by its contentDescription, which holds the button's label.
     */
    private fun tile(d: DeckView, label: String) = all(d).first { it is LinearLayout && it.contentDescription == label }
    /**
     * The third child of a tile is the text that shows its state or result.
     */
    private fun state(d: DeckView, label: String) = ((tile(d, label) as ViewGroup).getChildAt(2) as TextView).text.toString()
    /**
     * Page pills are the TextViews whose grandparent is the HorizontalScrollView.
     */
    private fun pills(d: DeckView) = all(d).filterIsInstance<TextView>().filter { it.parent.parent is android.widget.HorizontalScrollView }
        .map { it.text.toString() }
    private fun dialog() = ShadowAlertDialog.getLatestAlertDialog()!!
    /**
     * Clicks the item whose text matches. If no item matches, indexOfFirst gives -1.
     */
    private fun pick(item: String) = dialog().let { d -> shadowOf(d).clickOnItem(shadowOf(d).items.indexOfFirst { it.toString() == item }); idle() }
    private fun pickType(type: Int) = pick(DeckStore.TYPES.first { it.first == type }.second)
    private fun press(d: AlertDialog, which: Int) { d.getButton(which).performClick(); idle() }
    private fun editor() = dialog().window!!.decorView
    private fun field(hint: String) = all(editor()).first { it is EditText && it.hint?.toString() == hint } as EditText
    /**
     * The type button's text starts with the "Ação: {}" prefix formatted with an empty value.
     */
    private fun typeBtn() = all(editor()).first { it is Button && it.text.startsWith(trf("Ação: {}", "")) }
    /**
     * Each IN_DECK_RUN frame is turned into its first byte and the text of the rest.
     */
    private fun deckFrames() = TestPc.sent().filter { it.first == SecureLink.IN_DECK_RUN }
        .map { it.second[0].toInt() to String(it.second, 1, it.second.size - 1) }

    // ---- trabalhos ----

    @Test fun addsAPageAndAButtonWithChosenIconAndColour() {
        val d = deck()
        click(d, tr("Editar"))
        click(d, tr("+ página"))
        // The new page is named after the page count, and its pill is the one just before the last
        // pill.
        val name = trf("Página {}", DeckStore.load(app).size)
        assertEquals(name, pills(d).dropLast(1).last())
        all(d).first { it.contentDescription == tr("Novo botão") }.performClick(); idle()
        val ed = dialog()
        fun inEd() = all(ed.window!!.decorView)
        field(tr("Nome")).setText("Copiar")
        typeBtn().performClick(); idle()
        pickType(DeckStore.HOTKEY)
        (inEd().first { it is EditText && it.hint == DeckStore.TYPES[0].third } as EditText).setText("ctrl+c")
        // The fifth icon name, leaving out "dot".
        val icon = Icons.names.filter { it != "dot" }[4]
        inEd().first { it is Button && it.text.toString() == tr("Ícone: automático") }.performClick(); idle()
        // The icon grid belongs to the newest dialog, so editor() is used here and not ed.
        all(editor()).first { it.contentDescription == icon }.performClick(); idle()   // grade do seletor de ícone
        // The sixth swatch, which the saved button must show as COLORS[5].
        inEd().filter { it.contentDescription == tr("Cor") }[5].performClick()
        press(ed, AlertDialog.BUTTON_POSITIVE)
        assertEquals(DeckPage(name, listOf(DeckButton("Copiar", "ic:$icon", DeckStore.COLORS[5], DeckStore.HOTKEY, "ctrl+c"))),
            DeckStore.load(app).last())
        // The tile shows the hotkey formatted for display.
        assertEquals("Ctrl+C", state(d, "Copiar"))
    }

    @Test fun editsReordersAndDeletesAButton() {
        val d = deck()
        val before = DeckStore.load(app)[0].buttons
        // Segurar um botão (fora da edição) abre o editor.
        tile(d, before[0].label).performLongClick(); idle()
        field(tr("Nome")).setText("Tocar")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(before[0].copy(label = "Tocar"), DeckStore.load(app)[0].buttons[0])
        // No modo edição: segurar e arrastar "Tocar" até o lugar do 3º botão.
        click(d, tr("Editar"))
        // Dropping the first button on the third button's spot moves it into third place, and the
        // next two move up.
        drag(tile(d, "Tocar"), tile(d, before[2].label))
        assertEquals(listOf(before[1].label, before[2].label, "Tocar"), DeckStore.load(app)[0].buttons.take(3).map { it.label })
        // Tocar no modo edição abre o editor; "Excluir" apaga.
        tile(d, "Tocar").performClick(); idle()
        // In the button editor, the neutral button deletes.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf(before[1], before[2]) + before.drop(3), DeckStore.load(app)[0].buttons)
        assertTrue(all(d).none { it.contentDescription == "Tocar" })
    }

    /**
     * Presses at the centre of t and holds past the long-press timeout so the tile lifts. It then
     * moves to dest's centre and releases, and the final 400 ms lets the drop finish.
     */
    private fun drag(t: View, dest: View) {
        val a = IntArray(2).also(t::getLocationOnScreen); val b = IntArray(2).also(dest::getLocationOnScreen)
        val x0 = a[0] + t.width / 2f; val y0 = a[1] + t.height / 2f
        val x1 = b[0] + dest.width / 2f; val y1 = b[1] + dest.height / 2f
        val at = SystemClock.uptimeMillis()
        t.dispatchTouchEvent(MotionEvent.obtain(at, at, MotionEvent.ACTION_DOWN, x0, y0, 0))
        idleFor(ViewConfiguration.getLongPressTimeout() + 200L)   // o toque longo levanta o botão
        t.dispatchTouchEvent(MotionEvent.obtain(at, at + 700, MotionEvent.ACTION_MOVE, x1, y1, 0))
        t.dispatchTouchEvent(MotionEvent.obtain(at, at + 750, MotionEvent.ACTION_UP, x1, y1, 0))
        idleFor(400)
    }

    @Test fun restoresTheDefaultDeck() {
        val defaults = DeckStore.load(app)
        // A custom Deck is saved first so the restore has something to replace.
        DeckStore.save(app, listOf(DeckPage("Minha", listOf(DeckButton("Oi", "", DeckStore.COLORS[0], DeckStore.TEXT, "oi")))))
        val d = deck()
        assertEquals(listOf("Minha"), pills(d))
        all(d).first { it.contentDescription == tr("Ajustes do Deck (OBS, restaurar padrão)") }.performClick(); idle()
        // In the Deck settings dialog, the neutral button restores the defaults.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(defaults.map { it.name }, pills(d))
        assertEquals(defaults, DeckStore.load(app))
        assertTrue(tile(d, defaults[0].buttons[0].label).isShown)
    }

    @Test fun pcButtonSendsItsFrameAndToastsThePcResult() {
        TestPc.session(app)
        val d = deck()
        TestPc.sent()
        // The default "Captura" tile sends its hotkey and shows ✓ at once.
        tile(d, tr("Captura")).performClick(); idle()
        assertEquals(listOf(DeckStore.HOTKEY to "win+shift+s"), deckFrames())
        assertEquals("✓", state(d, tr("Captura")))
        // A leading 1 marks success, and the toast is ✓ followed by the PC's text.
        TestPc.push(SecureLink.OUT_DECK_RESULT, byteArrayOf(1) + "win+shift+s ok".toByteArray())
        SecureLink.tick(app); idle()
        assertEquals("✓ win+shift+s ok", ShadowToast.getTextOfLatestToast())
    }

    @Test fun sequenceOfTwoActionsAndAPauseRunsInOrderAndStopsAt20Steps() {
        TestPc.session(app)
        val d = deck()
        click(d, tr("Editar"))
        all(d).first { it.contentDescription == tr("Novo botão") }.performClick(); idle()
        var ed = dialog()
        field(tr("Nome")).setText("Volume vai e volta")
        typeBtn().performClick(); idle(); pickType(DeckStore.L_SEQ)
        fun add(btn: String, item: String?) {
            all(ed.window!!.decorView).first { it is Button && it.text == btn }.performClick(); idle()
            item?.let { pick(it) }
        }
        // Two actions with a 1000 ms pause between them.
        add(tr("+ Ação"), tr("Volume −")); add(tr("+ Pausa"), DeckSeq.waitLabel(1000)); add(tr("+ Ação"), tr("Volume +"))
        press(ed, AlertDialog.BUTTON_POSITIVE)
        click(d, tr("Pronto"))
        TestPc.sent()
        tile(d, "Volume vai e volta").performClick(); idle()
        // The toast counts only actions, so it says 2; the pause is not counted.
        assertEquals(trf("{}: {} ações", "Volume vai e volta", 2), ShadowToast.getTextOfLatestToast())
        assertEquals(listOf(DeckStore.VOLUME to "down"), deckFrames())
        // O segundo sai depois da pausa de 1 s (mais o intervalo de 150 ms entre ações).
        idleFor(1000); assertEquals(emptyList<Pair<Int, String>>(), deckFrames())
        idleFor(300); assertEquals(listOf(DeckStore.VOLUME to "up"), deckFrames())
        // Teto: com 20 passos, "+ Ação" e "+ Pausa" só avisam.
        tile(d, "Volume vai e volta").performLongClick(); idle()
        ed = dialog()
        // The three saved steps plus 17 pauses reach the cap of 20.
        repeat(17) { add(tr("+ Pausa"), DeckSeq.waitLabel(500)) }
        val last = dialog()
        // At the cap neither add opens a picker, so no item is passed.
        add(tr("+ Ação"), null); add(tr("+ Pausa"), null)
        assertTrue(last === dialog())   // nenhum seletor novo
        assertEquals(trf("Até {} passos", 20), ShadowToast.getTextOfLatestToast())
        press(ed, AlertDialog.BUTTON_POSITIVE)
        assertEquals(20, DeckSeq.parse(DeckStore.load(app)[0].buttons.last().arg).size)
    }

    @Test fun phoneButtonsOpenTheirScreens() {
        TestPc.session(app)
        DeckStore.save(app, listOf(DeckPage("Celular", listOf(
            DeckButton("Slides", "", DeckStore.COLORS[1], DeckStore.L_PRESENT, ""),
            DeckButton("Mouse", "", DeckStore.COLORS[2], DeckStore.L_TRACKPAD, "")))))
        val d = deck()
        tile(d, "Slides").performClick(); idle()
        // L_PRESENT starts PresentationActivity; L_TRACKPAD switches to the control tab and hides
        // the Deck.
        assertEquals(PresentationActivity::class.java.name, shadowOf(act).nextStartedActivity.component!!.className)
        tile(d, "Mouse").performClick(); idle()
        assertTrue(all(act.window.decorView).first { it.tag == "tab_control" }.isShown)
        assertTrue(!d.isShown)
    }

    @Test fun inEnglishAFailedActionDoesNotFlashTheCheck() {
        deck()
        I18n.choose(act, "en"); idle()
        assertEquals("en", I18n.lang)
        // The DeckView is looked up again after the language change instead of reusing the earlier
        // one.
        val d = all(act.window.decorView).first { it.tag == "tab_deck" } as DeckView
        // Sem PC pareado e sem permissão de câmera: as recusas chegam traduzidas e não piscam ✓.
        tile(d, "Volume +").performClick(); idle()
        // No PC is paired, so the action is refused and no ✓ appears.
        assertEquals("Pair with the PC (Settings → Pair) to use the Deck", ShadowToast.getTextOfLatestToast())
        assertNotEquals("✓", state(d, "Volume +"))
        tile(d, "Webcam").performClick(); idle()
        assertEquals("Turn on the webcam once in the app (permission)", ShadowToast.getTextOfLatestToast())
        assertNotEquals("✓", state(d, "Webcam"))
        // Uma ação que rodou pisca ✓, e o ✓ some depois de 900 ms.
        tile(d, "Mute mic").performClick(); idle()
        assertEquals("Microphone MUTED", ShadowToast.getTextOfLatestToast())
        assertEquals("✓", state(d, "Mute mic"))
        // The ✓ from a successful action clears after 900 ms.
        idleFor(900); assertNotEquals("✓", state(d, "Mute mic"))
    }

    // ---- regras em que os trabalhos se apoiam ----

    @Test fun obsButtonSendsTheSavedPasswordBeforeItsCommand() {
        TestPc.session(app)
        val d = deck()
        all(d).first { it.contentDescription == tr("Ajustes do Deck (OBS, restaurar padrão)") }.performClick(); idle()
        field(tr("Senha do OBS WebSocket (Ferramentas → Configurações do WebSocket)")).setText("s3nha")
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        click(d, "OBS")
        TestPc.sent()
        tile(d, tr("Gravar")).performClick(); idle()
        assertEquals(listOf(DeckStore.OBS to "s3nha\u001Frecord"), deckFrames())
    }

    @Test fun pagesRenameAndDeleteButTheLastOneStays() {
        Profiles.prefs(app).edit().putBoolean("deck_210", true).putBoolean("deck_212", true).apply()
        DeckStore.save(app, listOf(DeckPage("A", emptyList()), DeckPage("B", emptyList())))
        val d = deck()
        fun hold(name: String) = all(d).first { it is TextView && it.text == name && it.isShown }.performLongClick().also { idle() }
        // A blank name falls back to the translated "Página".
        hold("B"); field(tr("Nome da página")).setText(" "); press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(listOf("A", tr("Página")), pills(d))
        hold(tr("Página")); press(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf("A"), pills(d))
        // Deleting the only page left keeps it, so "A" is still saved.
        hold("A"); press(dialog(), AlertDialog.BUTTON_NEUTRAL)
        assertEquals(listOf(DeckPage("A", emptyList())), DeckStore.load(app))
    }

    @Test fun savedDecksGetTheNewPagesOnceAndABrokenDeckFallsBack() {
        val p = Profiles.prefs(app)
        val shot = DeckButton("Print", "", DeckStore.COLORS[2], DeckStore.L_SHOT, "")
        DeckStore.save(app, listOf(DeckPage("Minha", listOf(shot))))
        // Quem já tinha Deck ganha "Reunião"; "Tela e arquivos" não, porque a função já está numa página.
        assertEquals(listOf("Minha", tr("Reunião")), DeckStore.load(app).map { it.name })
        DeckStore.save(app, listOf(DeckPage("Minha", listOf(shot))))
        assertEquals(listOf("Minha"), DeckStore.load(app).map { it.name })
        // A stored page with no buttons makes load() fall back to the default pages.
        p.edit().putString("deck", "[{\"n\":\"Sem botões\"}]").apply()
        assertEquals(listOf(tr("Principal"), "OBS"), DeckStore.load(app).map { it.name })
    }

    @Test fun storedSequenceRunsAtMost20StepsAndSkipsNestedSequences() {
        TestPc.session(app)
        val up = DeckButton("Volume +", "", DeckStore.COLORS[0], DeckStore.VOLUME, "up")
        val inner = DeckButton("Outra", "", DeckStore.COLORS[0], DeckStore.L_SEQ, "[]")
        val seq = DeckButton("Longa", "", DeckStore.COLORS[1], DeckStore.L_SEQ,
            DeckSeq.encode(listOf(DeckSeq.Step.Run(inner)) + List(24) { DeckSeq.Step.Run(up) }))
        DeckStore.save(app, listOf(DeckPage("Seq", listOf(seq))))
        val d = deck()
        assertEquals(trf("{} ações", 19), state(d, "Longa"))
        TestPc.sent()
        // 5 s is enough time for all 19 steps to send.
        tile(d, "Longa").performClick(); idleFor(5000)
        assertEquals(List(19) { DeckStore.VOLUME to "up" }, deckFrames())
    }

    @Test fun sequenceMarkedToRunOnConnectRunsQuietlyOnReconnect() {
        TestPc.session(app)
        val seq = DeckButton("Ao chegar", "", DeckStore.COLORS[1], DeckStore.L_SEQ, DeckSeq.encode(listOf(
            DeckSeq.Step.Run(DeckButton("Mouse", "", DeckStore.COLORS[2], DeckStore.L_TRACKPAD, "")),
            DeckSeq.Step.Run(DeckButton("Mudo", "", DeckStore.COLORS[0], DeckStore.VOLUME, "mute")))))
        DeckStore.save(app, listOf(DeckPage("Seq", listOf(seq))))
        val d = deck()
        tile(d, "Ao chegar").performLongClick(); idle()
        (all(editor()).first { it is Switch } as Switch).isChecked = true
        press(dialog(), AlertDialog.BUTTON_POSITIVE)
        assertEquals(tr("ao conectar"), state(d, "Ao chegar"))
        // Reconexão: só os passos que dispensam a tela rodam (o trackpad fica de fora).
        SecureLink.reset(); DeckSeq.cancel()
        TestPc.session(app); TestPc.sent()
        DeckSeq.tick(app); idleFor(1000)
        assertEquals(trf("Sequência ao conectar: {}", "Ao chegar"), ShadowToast.getTextOfLatestToast())
        // Only the mute step runs, and no activity starts for the trackpad step.
        assertEquals(listOf(DeckStore.VOLUME to "mute"), deckFrames())
        assertNull(shadowOf(act).nextStartedActivity)
        // Na janela da sequência o PC não anuncia sucessos; falhas aparecem, em toast longo.
        TestPc.push(SecureLink.OUT_DECK_RESULT, byteArrayOf(1) + "mudo".toByteArray())
        SecureLink.tick(app); idle()
        // A success result during the sequence leaves the sequence toast in place.
        assertEquals(trf("Sequência ao conectar: {}", "Ao chegar"), ShadowToast.getTextOfLatestToast())
        TestPc.push(SecureLink.OUT_DECK_RESULT, byteArrayOf(0) + "sem áudio".toByteArray())
        SecureLink.tick(app); idle()
        // A failure is shown as ✗ followed by the text, in a long toast.
        assertEquals("✗ sem áudio", ShadowToast.getTextOfLatestToast())
        assertEquals(android.widget.Toast.LENGTH_LONG, ShadowToast.getLatestToast().duration)
    }
}
