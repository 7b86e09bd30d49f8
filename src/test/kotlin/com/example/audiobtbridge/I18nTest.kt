package com.example.audiobtbridge

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class I18nTest {
    @Before fun host() { TestHost.prepare() }
    @After fun back() { I18n.init(TestHost.prepare()) }

    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    @Test fun catalogueTranslatesScreenAndTemplates() {
        val ctrl = Robolectric.buildActivity(MainActivity::class.java).setup()
        I18n.choose(ctrl.get(), "pt")
        assertEquals("Atalho de teclado", DeckStore.TYPES[0].second)
        I18n.choose(ctrl.get(), "en")
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals("en", I18n.lang)
        // A tela recriada sai em inglês: as abas e o título do cartão de arquivos.
        val shown = texts(ctrl.get().window.decorView)
        assertTrue(shown.toString(), "Settings" in shown && "Files and screen" in shown)
        assertEquals("Connected · PC", trf("Conectado · {}", "PC"))
        // As listas montadas antes da troca (tipos de ação do Deck) também saem no idioma novo.
        assertEquals("Keyboard shortcut", DeckStore.TYPES[0].second)
        // Sem entrada no catálogo, o texto fica em português.
        assertEquals("Frase que não está no catálogo", tr("Frase que não está no catálogo"))

        I18n.choose(ctrl.get(), "pt")
        assertEquals("Ajustes", tr("Ajustes"))
    }

    @Test fun everyCatalogueParsesWithPlaceholdersKept() {
        val app = TestHost.prepare()
        for (lang in listOf("en", "es", "fr")) {
            val cat = I18n.parsePo(app.assets.open("i18n/$lang.po").use { it.readBytes().decodeToString() })
            assertTrue(lang, cat.size > 400)
            for ((id, str) in cat) assertEquals("$lang: $id", id.split("{}").size, str.split("{}").size)
            // O Deck segue o modo do PC achando o alvo traduzido no nome traduzido da página.
            assertTrue(lang, cat["Jogo"]!!.lowercase().contains(cat["jogo"]!!) && cat["Reunião"]!!.lowercase().contains(cat["reuni"]!!))
        }
    }
}
