package com.example.audiobtbridge

import android.app.Activity
import android.app.LocaleManager
import android.content.Context
import android.content.res.Resources
import android.os.Build
import android.os.LocaleList
import java.util.Locale

/**
 * Tradução embarcada, zero-dependência: os catálogos ficam em assets `i18n/<lang>.po`
 * e o app carrega SÓ o idioma efetivo.
 *
 * Chave = texto-fonte em português (msgid). Idioma base = pt ⇒ sem catálogo e
 * fallback para o msgid. A tradução vai no msgstr. Entradas vazias ficam
 * intocadas porque [tr] só vence com msgstr não-vazio. Placeholder `{}` (PO/gettext).
 *
 * [fromPc] traduz TEXTO do PC recebido em runtime pelo catálogo e pelos templates.
 */
object I18n {
    private const val KEY = "lang"

    /** Códigos de idioma suportados. */
    val CODES = listOf("pt", "en", "es", "fr")
    val NAMES = mapOf("pt" to "Português", "en" to "English", "es" to "Español", "fr" to "Français")

    @Volatile var lang: String = "pt"
        private set                                // idioma efetivo (resolvido/validado)

    // msgid português → msgstr (pares crus do .po)
    @Volatile private var cat: Map<String, String> = emptyMap()
    @Volatile private var templates: List<Pair<String, String>> = emptyList()  // entradas com "{}"

    /** Idioma primário da tag se suportado, senão "en". */
    fun fromLocale(tag: String): String {
        // Only the primary subtag counts: "pt-BR" gives "pt", "de_AT" gives "en", and an empty tag
        // gives "en".
        val code = tag.split('-', '_').firstOrNull()?.lowercase().orEmpty()
        return if (code in CODES) code else "en"
    }

    /** Idioma escolhido pelo usuário se válido ("" = seguir o sistema), senão o do sistema. */
    fun resolve(setting: String, systemTag: String): String =
        if (setting in CODES) setting else fromLocale(systemTag)

    /** Preferência registrada: Android 13+ lê do LocaleManager; abaixo, das prefs
     *  ("" = seguir o sistema | código válido). */
    fun setting(ctx: Context): String = if (Build.VERSION.SDK_INT >= 33) {
        // An exception, an empty list or an unsupported language all give "", which means
        // following the system.
        runCatching { ctx.getSystemService(LocaleManager::class.java)?.applicationLocales }
            .getOrNull()?.takeUnless { it.isEmpty }?.get(0)?.language
            ?.let { if (it in CODES) it else null } ?: ""
    } else Profiles.prefs(ctx).getString(KEY, "") ?: ""

    /** Tag BCP-47 do idioma do sistema: na API 33+ prefere o LocaleManager, senão a
     *  configuração do sistema. */
    private fun systemTag(ctx: Context): String =
        if (Build.VERSION.SDK_INT >= 33)
            runCatching { ctx.getSystemService(LocaleManager::class.java)?.systemLocales }
                .getOrNull()?.takeUnless { it.isEmpty }?.get(0)?.toLanguageTag()
                ?: configLocaleTag()
        else configLocaleTag()

    private fun configLocaleTag(): String =
        Resources.getSystem().configuration.locales.let { if (it.isEmpty) "" else it[0].toLanguageTag() }

    /** Carrega o catálogo do idioma efetivo. */
    fun init(ctx: Context) {
        val code = resolve(setting(ctx), systemTag(ctx))
        // Portuguese has no catalogue. A missing asset or a read failure leaves an empty map, so
        // tr returns the msgid.
        val map = if (code == "pt") emptyMap()
        else runCatching { parsePo(ctx.assets.open("i18n/$code.po").use { it.readBytes().decodeToString() }) }
            .getOrDefault(emptyMap())
        cat = map
        // Only entries with "{}" and a non-empty translation become templates. Plain entries
        // resolve through cat.
        templates = map.entries.filter { "{}" in it.key && it.value.isNotEmpty() }.map { it.key to it.value }
        lang = code
    }

    /** Recarrega o catálogo só se o idioma resolvido difere do [lang] vigente. */
    fun refresh(ctx: Context) {
        // The application context is used so the loaded catalogue holds no reference to an
        // Activity.
        if (resolve(setting(ctx), systemTag(ctx)) != lang) init(ctx.applicationContext)
    }

    /**
     * Troca de idioma POR-APP: grava a pref local; na API 33+ também persiste no
     * LocaleManager. Depois recarrega o catálogo e recria a Activity.
     */
    fun choose(activity: Activity, setting: String) {
        // Any unsupported value is stored as "", which means following the system.
        val code = if (setting in CODES) setting else ""
        Profiles.prefs(activity).edit().putString(KEY, code).apply()
        // A LocaleManager failure is ignored, and the local pref is already saved.
        if (Build.VERSION.SDK_INT >= 33) runCatching {
            activity.getSystemService(LocaleManager::class.java)?.applicationLocales =
                if (code.isEmpty()) LocaleList.getEmptyLocaleList() else LocaleList.forLanguageTags(code)
        }
        // The catalogue reloads before recreate so the new Activity renders in the chosen
        // language.
        init(activity.applicationContext)
        activity.recreate()
    }

    /** msgid português → idioma efetivo (fallback: o próprio msgid). */
    fun tr(pt: String): String = cat[pt]?.takeIf { it.isNotEmpty() } ?: pt

    /** Preenche placeholders "{}" com os args, em ordem. */
    fun fill(template: String, args: Array<out Any?>): String {
        val sb = StringBuilder(template.length + 16)
        var i = 0; var a = 0
        while (true) {
            val j = template.indexOf("{}", i); if (j < 0) break
            // Missing args leave their "{}" empty, and extra args are ignored. Example: fill("{}
            // de {}", ["a"]) gives "a de ".
            sb.append(template, i, j); if (a < args.size) sb.append(args[a]); a++; i = j + 2
        }
        sb.append(template, i, template.length)
        return sb.toString()
    }

    /** Traduz um texto RECEBIDO do PC (PT): catálogo para textos exatos, templates para
     *  mensagens dinâmicas (vence o template com mais texto fixo), senão literal. */
    fun fromPc(pt: String): String {
        // Exact catalogue entries always win over templates.
        cat[pt]?.takeIf { it.isNotEmpty() }?.let { return it }
        var best = -1
        var bestFmt: String? = null
        for ((tpl, tfmt) in templates) {
            val vals = matchTemplate(tpl, pt) ?: continue
            // This counts fixed characters. Example: "Conectado a {}" is 14 chars with one value,
            // so 12.
            val anchors = tpl.length - 2 * vals.size           // mais chars fixos = âncora melhor
            // The strict > means the first template in iteration order wins a tie.
            if (anchors > best) {
                best = anchors
                // Each captured value is itself looked up in the catalogue, falling back to the
                // raw text.
                bestFmt = fill(tfmt, vals.map { v -> cat[v]?.takeIf { it.isNotEmpty() } ?: v }.toTypedArray())
            }
        }
        return bestFmt ?: pt
    }

    /** Casa o template contra o texto: devolve os trechos que preenchem cada {} ou null. */
    fun matchTemplate(template: String, text: String): List<String>? {
        val lits = template.split("{}")
        // A template without "{}", or one made only of placeholders, anchors nothing and is
        // rejected.
        if (lits.size < 2 || lits.all { it.isEmpty() }) return null
        if (!text.startsWith(lits[0])) return null
        var rest = text.substring(lits[0].length)
        val vals = ArrayList<String>(lits.size - 1)
        for (k in 1 until lits.size) {
            if (k == lits.size - 1) {                          // último literal ancora o FIM
                // The capture must be at least one char. An empty final literal matches the whole
                // rest.
                if (!rest.endsWith(lits[k]) || rest.length <= lits[k].length) return null
                vals.add(rest.substring(0, rest.length - lits[k].length))
                rest = ""
            } else {
                // Adjacent "{}{}" has no boundary between them, so it is rejected. Example: "A {}
                // de {}" on "A x de y" gives ["x", "y"].
                if (lits[k].isEmpty() || rest.length < 2) return null
                val at = rest.indexOf(lits[k], 1)             // captura ≥1 char
                if (at < 0) return null
                vals.add(rest.substring(0, at))
                rest = rest.substring(at + lits[k].length)
            }
        }
        return vals
    }

    /** Número com [places] casas; vírgula decimal em todo idioma exceto inglês. */
    fun dec(x: Double, places: Int): String {
        // Locale.ROOT always gives '.', which is then swapped. dec(3.14159, 2) gives "3,14"
        // outside English.
        val s = "%.${places}f".format(Locale.ROOT, x)
        return if (lang == "en") s else s.replace('.', ',')
    }

    /** Parser .po mínimo (msgid/msgstr, strings contíguas, escapes básicos). */
    fun parsePo(text: String): Map<String, String> {
        val out = HashMap<String, String>()
        var id: StringBuilder? = null; var str: StringBuilder? = null; var part = 0
        fun unq(q: String): String? {
            val t = q.trim(); if (t.length < 2 || !t.startsWith('"') || !t.endsWith('"')) return null
            val sb = StringBuilder(); var k = 1
            while (k < t.length - 1) {
                val c = t[k]
                // A backslash right before the closing quote stays literal. Unknown escapes keep
                // the char, so \" gives ".
                if (c == '\\' && k + 1 < t.length - 1) {
                    val e = t[k + 1]; sb.append(if (e == 'n') '\n' else if (e == 't') '\t' else e); k += 2
                } else { sb.append(c); k++ }
            }
            return sb.toString()
        }
        fun flush() {
            val key = id?.toString(); val v = str?.toString()
            // An empty msgid (the PO header) and an entry without msgstr are dropped.
            if (!key.isNullOrEmpty() && v != null) out[key] = v
            id = null; str = null
        }
        for (ln in text.lineSequence()) {
            val l = ln.trim()
            if (l.isEmpty() || l.startsWith("#")) continue
            when {
                // A new msgid closes the previous entry. The last entry is closed by the flush
                // after the loop.
                l.startsWith("msgid ") -> { flush(); id = StringBuilder(unq(l.substring(6)) ?: ""); part = 1 }
                l.startsWith("msgstr ") -> { str = StringBuilder(unq(l.substring(7)) ?: ""); part = 2 }
                l.startsWith("\"") -> {
                    val s = unq(l)
                    // Continuation lines append to whichever of msgid or msgstr came last.
                    if (s != null) when (part) { 1 -> id?.append(s); 2 -> str?.append(s) }
                }
            }
        }
        flush()
        return out
    }

    /** Test-only (sem Android/assets): instala um catálogo direto. */
    internal fun useForTests(code: String, c: Map<String, String>) {
        cat = c; lang = code
        templates = c.entries.filter { "{}" in it.key && it.value.isNotEmpty() }.map { it.key to it.value }
    }
}

// Atalhos para o idioma efetivo residente em I18n.
fun tr(pt: String): String = I18n.tr(pt)
/**
 * The template is translated before filling, so args are inserted untranslated.
 */
fun trf(pt: String, vararg args: Any?): String = I18n.fill(I18n.tr(pt), args)

// Texto vindo do PC: sem args passa literal; com args preenche os {} sem traduzir.
fun pcText(pt: String, vararg args: Any?): String =
    if (args.isEmpty()) pt else I18n.fill(pt, args)
/**
 * This goes through exact catalogue entries, then templates, then returns the literal.
 */
fun fromPc(pt: String): String = I18n.fromPc(pt)

/** Marcador: chave de i18n que passa inerte; quem renderiza chama tr(). */
fun n_(pt: String): String = pt
