package com.example.audiobtbridge

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import org.json.JSONArray
import org.json.JSONObject

/**
 * Deck de atalhos: páginas de botões que rodam no PC (atalho, abrir caminho, script,
 * texto, mídia, volume, OBS, sistema) pelo canal confidencial (SecureLink), ou ações
 * do Liame que rodam no próprio celular.
 */
object DeckStore {
    /**
     * These numbers are stored in the saved deck ("t") and sent to the PC as the type byte.
     * Renumbering one changes how existing decks load and what the PC receives.
     */
    const val HOTKEY = 1
    const val OPEN = 2
    const val COMMAND = 3
    const val TEXT = 4
    const val MEDIA = 5   // arg: play / next / prev
    const val VOLUME = 6  // arg: up / down / mute
    const val OBS = 7     // arg: comando; vai ao PC com a senha do OBS antes, separada por U+001F
    const val SYSTEM = 8  // arg: lock / sleep / shutdown / restart / cancel / bright±/:n / monitor_off / monitor_on
    /**
     * Types from 100 up are all handled in run() before the channel check, so they never reach the
     * PC as a type byte.
     */
    const val L_MIC = 100      // alterna mute do microfone
    const val L_CAM = 101      // liga/desliga a webcam
    const val L_PROFILE = 102  // arg = id do perfil de áudio (game/music/lossless/custom)
    const val L_CLIP = 103     // envia o conteúdo da área de transferência do celular ao PC
    const val L_TRACKPAD = 104 // abre o trackpad (mouse e teclado no celular)
    const val L_SHOT = 105     // print da tela do PC no celular
    const val L_OCR = 106      // foto → texto no PC
    const val L_MIRROR = 107   // espelhar tela
    const val L_SEND = 108     // envia um arquivo ao PC
    const val L_PRESENT = 109  // tela de apresentação (slides e laser)
    const val L_PHONE_AUDIO = 110 // som do celular no PC
    const val L_SCANNER = 111  // leitor de código (digita no PC)
    const val L_PCLINK = 112   // abrir no celular o link copiado no PC
    const val L_SEQ = 113      // sequência: vários botões em ordem

    /**
     * Each entry is (type, label, hint). An empty hint marks a type that takes no argument.
     */
    val TYPES get() = listOf(
        Triple(HOTKEY, tr("Atalho de teclado"), tr("ex.: ctrl+shift+m · win+shift+s · alt+f4")),
        Triple(OPEN, tr("Abrir programa, pasta ou site"), tr("ex.: C:\\Jogos\\jogo.exe · https://youtube.com")),
        Triple(COMMAND, tr("Comando / script (.bat .ps1)"), tr("ex.: C:\\scripts\\backup.ps1 · ipconfig /flushdns")),
        Triple(TEXT, tr("Digitar texto"), tr("ex.: meu e-mail, uma resposta pronta")),
        Triple(MEDIA, tr("M\u00eddia do PC"), tr("play · next · prev")),
        Triple(VOLUME, tr("Volume do PC"), tr("up · down · mute")),
        Triple(OBS, tr("OBS Studio"), tr("scene:Nome da cena · record · stream · record:stop")),
        Triple(SYSTEM, tr("Sistema do PC"), tr("lock · sleep · shutdown · restart · cancel · bright+10 · bright-10 · bright:70 · monitor_off · monitor_on")),
        Triple(L_MIC, tr("Liame: mutar microfone"), ""),
        Triple(L_CAM, tr("Liame: webcam liga/desliga"), ""),
        Triple(L_PROFILE, tr("Liame: perfil"), tr("game · music · lossless · custom")),
        Triple(L_CLIP, tr("Liame: enviar \u00e1rea de transfer\u00eancia"), ""),
        Triple(L_TRACKPAD, tr("Liame: mouse e teclado"), ""),
        Triple(L_SHOT, tr("Liame: print do PC no celular"), ""),
        Triple(L_OCR, tr("Liame: foto \u2192 texto no PC"), ""),
        Triple(L_MIRROR, tr("Liame: espelhar tela no PC"), ""),
        Triple(L_SEND, tr("Liame: enviar arquivo ao PC"), ""),
        Triple(L_PRESENT, tr("Liame: apresenta\u00e7\u00e3o (slides e laser)"), ""),
        Triple(L_PHONE_AUDIO, tr("Liame: som do celular no PC"), ""),
        Triple(L_SCANNER, tr("Liame: leitor de código (digita no PC)"), ""),
        Triple(L_PCLINK, tr("Liame: abrir no celular o link copiado no PC"), ""),
        Triple(L_SEQ, tr("Sequência (vários botões em ordem)"), ""),
    )

    val COLORS = intArrayOf(0xFF1F2C44.toInt(), 0xFF0A84F0.toInt(), 0xFF22D3EE.toInt(), 0xFF2E7D32.toInt(), 0xFFF9A825.toInt(), 0xFFD84315.toInt(), 0xFF8E24AA.toInt(), 0xFF455A64.toInt())

    /** Reordena uma lista tirando o item da posição `from` e pondo em `to`.
     * Índices fora do intervalo (ou iguais) não mudam nada. */
    fun <T> moved(list: List<T>, from: Int, to: Int): List<T> {
        // This returns the same list instance when nothing moves and a new list otherwise.
        if (from !in list.indices || to !in list.indices || from == to) return list
        // `to` is the final index. For [A,B,C,D] with from=0 and to=2, removing A gives [B,C,D],
        // and inserting it gives [B,C,A,D].
        return list.toMutableList().also { it.add(to, it.removeAt(from)) }
    }

    /** Página "Tela e arquivos": brilho, monitor off/on, print, foto → texto, espelhar
     * tela e enviar arquivo. */
    private fun page210() = DeckPage(tr("Tela e arquivos"), mutableListOf(
        DeckButton(tr("Brilho −"), "", COLORS[4], SYSTEM, "bright-10"),
        DeckButton(tr("Brilho +"), "", COLORS[4], SYSTEM, "bright+10"),
        DeckButton(tr("Desligar tela"), "", COLORS[7], SYSTEM, "monitor_off"),
        DeckButton(tr("Ligar tela"), "", COLORS[7], SYSTEM, "monitor_on"),
        DeckButton(tr("Print do PC"), "", COLORS[2], L_SHOT, ""),
        DeckButton(tr("Foto → texto"), "", COLORS[3], L_OCR, ""),
        DeckButton(tr("Espelhar tela"), "", COLORS[6], L_MIRROR, ""),
        DeckButton(tr("Enviar arquivo"), "", COLORS[1], L_SEND, ""),
    ))

    /** Página "Reunião": mic, câmera, volume do PC e print. */
    private fun page212() = DeckPage(tr("Reunião"), mutableListOf(
        DeckButton(tr("Mutar mic"), "", COLORS[5], L_MIC, ""),
        DeckButton(tr("Webcam"), "", COLORS[6], L_CAM, ""),
        DeckButton(tr("Mudo PC"), "", COLORS[0], VOLUME, "mute"),
        DeckButton(tr("Volume −"), "", COLORS[0], VOLUME, "down"),
        DeckButton(tr("Volume +"), "", COLORS[0], VOLUME, "up"),
        DeckButton(tr("Print do PC"), "", COLORS[2], L_SHOT, ""),
    ))

    private fun defaults() = listOf(
        DeckPage(tr("Principal"), mutableListOf(
            DeckButton("Play/Pausa", "", COLORS[1], MEDIA, "play"),
            DeckButton(tr("Próxima"), "", COLORS[1], MEDIA, "next"),
            DeckButton(tr("Volume −"), "", COLORS[0], VOLUME, "down"),
            DeckButton(tr("Volume +"), "", COLORS[0], VOLUME, "up"),
            DeckButton(tr("Mudo PC"), "", COLORS[0], VOLUME, "mute"),
            DeckButton(tr("Mutar mic"), "", COLORS[5], L_MIC, ""),
            DeckButton(tr("Webcam"), "", COLORS[6], L_CAM, ""),
            DeckButton(tr("Captura"), "", COLORS[2], HOTKEY, "win+shift+s"),
            DeckButton(tr("Tarefas"), "", COLORS[7], HOTKEY, "ctrl+shift+esc"),
            DeckButton(tr("Bloquear PC"), "", COLORS[4], SYSTEM, "lock"),
            DeckButton(tr("Enviar cópia"), "", COLORS[3], L_CLIP, ""),
            DeckButton(tr("Perfil Jogo"), "", COLORS[4], L_PROFILE, "game"),
            DeckButton(tr("Mouse e teclado"), "", COLORS[2], L_TRACKPAD, ""),
        )),
        DeckPage("OBS", mutableListOf(
            DeckButton(tr("Gravar"), "", COLORS[5], OBS, "record"),
            DeckButton(tr("Transmitir"), "", COLORS[6], OBS, "stream"),
            DeckButton(tr("Cena 1"), "", COLORS[1], OBS, tr("scene:Cena 1")),
            DeckButton(tr("Cena 2"), "", COLORS[1], OBS, tr("scene:Cena 2")),
        ))
    )

    /** Nome da mini-imagem do botão: o código (`ic:nome`) se ainda existir; emoji vazio
     * ou antigo do app cai na sugestão automática do tipo/ação. Emoji escrito à mão tem
     * precedência: aí não há mini-imagem (null). */
    fun iconFor(b: DeckButton): String? {
        val e = b.emoji.trim()
        if (e.startsWith("ic:") && Icons.has(e.substring(3))) return e.substring(3)
        // An "ic:" code whose icon no longer exists also lands here and gets null, not the
        // automatic icon.
        if (e.isNotEmpty() && e !in LEGACY_EMOJI) return null  // emoji à mão: sem mini-imagem
        return autoIcon(b.type, b.arg)
    }

    /** Sugestão de ícone pelo tipo e pelo argumento do botão. */
    fun autoIcon(type: Int, arg: String): String {
        // The argument is trimmed and lowercased, so " UP" still matches "up".
        val a = arg.trim().lowercase()
        return when (type) {
            MEDIA -> when { a == "next" -> "next"; a == "prev" || a == "previous" -> "prev"; else -> "playpause" }
            VOLUME -> when { a == "up" -> "volup"; a == "down" -> "voldown"; else -> "mute" }
            // "scene:Cena 1" gives "layers". "record:stop" and any other text give "record".
            OBS -> when { a.startsWith("scene") -> "layers"; a.startsWith("stream") -> "stream"; else -> "record" }
            // Spaces are dropped, so "win + shift + s" matches as well.
            HOTKEY -> when (a.replace(" ", "")) {
                "win+shift+s" -> "cut"; "win+d" -> "desktop"; "ctrl+shift+esc" -> "tasks"
                "alt+tab" -> "alttab"; else -> "keyboard"
            }
            COMMAND -> "terminal"
            OPEN -> "open"
            TEXT -> "text"
            SYSTEM -> when {
                a == "sleep" -> "moon"; a == "shutdown" -> "power"; a == "restart" -> "restart"
                a == "monitor_off" -> "monitoroff"; a == "monitor_on" -> "desktop"
                // "bright-" must be tested before "bright", because "bright-10" also starts with
                // "bright". "bright+10" and "bright:70" get "sun".
                a.startsWith("bright-") -> "sunlow"; a.startsWith("bright") -> "sun"; else -> "lock"
            }
            L_MIC -> "micoff"
            L_CAM -> "cam"
            L_PROFILE -> when (a) { "music" -> "music"; "lossless" -> "wave"; "custom" -> "sliders"; else -> "game" }
            L_CLIP -> "clip"
            L_TRACKPAD -> "mouse"
            L_SHOT -> "screenshot"
            L_OCR -> "scan"
            L_MIRROR -> "cast"
            L_SEND -> "upload"
            L_PRESENT -> "present"
            L_PHONE_AUDIO -> "speaker"
            L_SCANNER -> "barcode"
            L_PCLINK -> "link"
            L_SEQ -> "sequence"
            else -> "dot"
        }
    }

    /** Tinta da mini-imagem pela cor do botão (as mesmas 8 da paleta); cor fora da
     * paleta sai como ela mesma, opaca. */
    fun tint(c: Int): Int = when (c) {
        // Colors are matched by value, in order, against COLORS. The default pages also pick
        // colors by index, so reordering COLORS changes both.
        COLORS[0], COLORS[7] -> 0xFF9FB0C9.toInt() // escuro
        COLORS[1] -> 0xFF7AA7FF.toInt()
        COLORS[2] -> 0xFF22D3EE.toInt()
        COLORS[3] -> 0xFF6FD49B.toInt()
        COLORS[4] -> 0xFFF5C26B.toInt()
        COLORS[5] -> 0xFFFF9E7A.toInt()
        COLORS[6] -> 0xFFC08CFF.toInt()
        else -> c or 0xFF000000.toInt() // desconhecida: cor crua, opaca
    }

    // Emojis que o app usava antes dos ícones; botões que os carregam seguem com a
    // figura automática pelo tipo.
    private val LEGACY_EMOJI = setOf(
        "\u23ef", "\u23ed", "\ud83d\udd09", "\ud83d\udd0a", "\ud83d\udd07", "\ud83c\udf99", "\ud83d\udcf7",
        "\u2702", "\ud83d\udcca", "\ud83d\udd12", "\ud83d\udccb", "\ud83c\udfae", "\ud83d\uddb1", "\u23fa",
        "\ud83d\udce1", "1\ufe0f\u20e3", "2\ufe0f\u20e3", "\u2b50", "\u25aa",
    )

    fun load(ctx: Context): MutableList<DeckPage> {
        val p = Profiles.prefs(ctx)
        val s = p.getString("deck", null)
        if (s == null) {
            // Padrões de fábrica + as páginas "Tela e arquivos" (210) e "Reunião" (212).
            val pages = (defaults() + page210() + page212()).toMutableList()
            // The guards are set on a fresh install so the upgrade steps below never add these
            // pages a second time. Nothing is saved here, so until save() runs every load rebuilds
            // the same pages.
            p.edit().putBoolean("deck_210", true).putBoolean("deck_212", true).apply()
            return pages
        }
        val pages = loadSaved(s)
        // Páginas novas chegam uma vez só a quem já tinha deck salvo (uma guarda por
        // página), e só se a função ainda não existir em nenhuma página.
        if (!p.getBoolean("deck_210", false)) {
            // The guard is set before the check, so this runs once even when the page is not
            // added.
            p.edit().putBoolean("deck_210", true).apply()
            // The range 105..108 covers L_SHOT, L_OCR, L_MIRROR and L_SEND. The brightness and
            // monitor buttons are not checked.
            val has = pages.any { pg -> pg.buttons.any { it.type in L_SHOT..L_SEND } }
            if (!has) { pages.add(page210()); save(ctx, pages) }
        }
        if (!p.getBoolean("deck_212", false)) {
            p.edit().putBoolean("deck_212", true).apply()
            // This page is detected by its name, not by its buttons. Any page whose lowercased
            // name contains "reuni" counts.
            if (!pages.any { it.name.lowercase().contains("reuni") }) {
                pages.add(page212()); save(ctx, pages)
            }
        }
        return pages
    }

    /**
     * Any parse failure throws away the whole deck and returns the defaults, for example a missing
     * "n", "b", "l", "c" or "t". "e" and "a" are optional and come back as "". An empty array also
     * returns the defaults.
     */
    private fun loadSaved(s: String): MutableList<DeckPage> = try {
        val arr = JSONArray(s)
        (0 until arr.length()).map { i ->
            val o = arr.getJSONObject(i)
            val btn = o.getJSONArray("b")
            DeckPage(o.getString("n"), (0 until btn.length()).map { j ->
                val bo = btn.getJSONObject(j)
                DeckButton(bo.getString("l"), bo.optString("e"), bo.getInt("c"), bo.getInt("t"), bo.optString("a"))
            }.toMutableList())
        }.toMutableList().ifEmpty { defaults().toMutableList() }
    } catch (e: Exception) { defaults().toMutableList() }

    fun save(ctx: Context, pages: List<DeckPage>) {
        val arr = JSONArray()
        for (p in pages) {
            val btn = JSONArray()
            // These keys must match the ones loadSaved() reads: n, b, l, e, c, t, a.
            for (b in p.buttons) btn.put(JSONObject().put("l", b.label).put("e", b.emoji).put("c", b.color).put("t", b.type).put("a", b.arg))
            arr.put(JSONObject().put("n", p.name).put("b", btn))
        }
        Profiles.prefs(ctx).edit().putString("deck", arr.toString()).apply()
    }

    /**
     * Executa um botão. As ações do Liame rodam no celular; as demais vão ao PC pelo
     * canal confidencial. String: mensagem para o usuário. null: nada a mostrar (tela
     * aberta ou comando enviado).
     */
    fun run(ctx: Context, b: DeckButton): String? {
        // Ações do Liame: rodam no celular, não vão pelo canal.
        when (b.type) {
            L_MIC -> {
                MicController.muted = !MicController.muted
                return tr(if (MicController.muted) "Microfone MUDO" else "Microfone ativo")
            }
            L_CAM -> {
                val p = Profiles.prefs(ctx)
                // A missing preference counts as off, so the first press turns the webcam on.
                // Permission is checked only when turning it on.
                val newVal = !p.getBoolean("cam_enabled", false)
                if (newVal && !CamSettings.hasPermission(ctx)) {
                    return tr("Ative a webcam uma vez no app (permissão)")
                }
                p.edit().putBoolean("cam_enabled", newVal).apply()
                // When the service isn't running, only the preference changes.
                if (AudioService.running) AudioService.send(ctx, "liame.APPLY")
                return tr(if (newVal) "Webcam ligada" else "Webcam desligada")
            }
            L_PROFILE -> {
                // An empty argument selects the game profile.
                val id = b.arg.trim().ifEmpty { Profiles.GAME.id }
                Profiles.setCurrent(ctx, id)
                if (AudioService.running) AudioService.send(ctx, "liame.APPLY")
                // The label is read back from the current profile rather than taken from `id`.
                return trf("Perfil: {}", tr(Profiles.current(ctx).label))
            }
            L_CLIP -> {
                // No canal seguro, uma imagem na área de transferência vai como imagem;
                // senão segue o caminho de texto abaixo.
                if (SecureLink.secure) ClipImages.sendIfImage(ctx, true)?.let { return it }
                val t = try {
                    // Any failure reading the clipboard leaves t null and reports it as empty.
                    val item = ctx.getSystemService(ClipboardManager::class.java).primaryClip?.getItemAt(0)
                    item?.coerceToText(ctx)?.toString()
                } catch (e: Exception) { null }
                val s = if (t.isNullOrEmpty()) "Área de transferência vazia"
                    else if (ClipSync.sendText(t, ClipSync.sensitive(ctx))) "Enviado ao PC"
                    else "Pareie com o PC primeiro"
                return tr(s)
            }
            L_TRACKPAD -> {
                // Only the trackpad checks pairing here. The LinkActivity screens open without
                // this check.
                if (!SecureLink.secure) {
                    return tr("Pareie com o PC primeiro")
                }
                ctx.startActivity(Intent(ctx, TrackpadActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return null // abre uma tela: sem mensagem
            }
            L_SHOT -> return LinkActivity.screenshot()
            // OCR, espelhar, enviar arquivo e som do celular abrem no LinkActivity.
            L_OCR -> { LinkActivity.open(ctx, "ocr"); return null }
            L_MIRROR -> { LinkActivity.open(ctx, "mirror"); return null }
            L_SEND -> { LinkActivity.open(ctx, "pick"); return null }
            L_PRESENT -> {
                ctx.startActivity(Intent(ctx, PresentationActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return null
            }
            L_PHONE_AUDIO -> { LinkActivity.open(ctx, "audio"); return null }
            L_SCANNER -> {
                ctx.startActivity(Intent(ctx, ScannerActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
                return null
            }
            // An empty result becomes null, so no message is shown.
            L_PCLINK -> return Link.askPcLink().ifEmpty { null }
            L_SEQ -> return DeckSeq.run(ctx, b)
        }
        // Every type not handled above needs the paired channel, including types that aren't
        // listed in TYPES.
        if (!SecureLink.secure) {
            return tr("Pareie com o PC (Ajustes → Parear) para usar o Deck")
        }
        // OBS: a senha salva vai antes do comando, separada por U+001F. O canal leva
        // o tipo do botão num byte e o argumento em UTF-8.
        val arg = if (b.type == OBS) Profiles.prefs(ctx).getString("obs_password", "") + "\u001F" + b.arg else b.arg
        // The first byte carries the button type's low 8 bits, so the PC types 1..8 go through
        // unchanged. The rest of the payload is the UTF-8 argument; "Volume +" sends the bytes 6
        // then "up".
        SecureLink.send(SecureLink.IN_DECK_RUN, byteArrayOf(b.type.toByte()) + arg.toByteArray(Charsets.UTF_8))
        return null
    }

    /** Índice onde um item na posição `i` cai com o arrasto de `from`→`to` em andamento. */
    fun slotWhileMoving(i: Int, from: Int, to: Int): Int = when {
        // This agrees with moved(). With from=1 and to=3, item 1 goes to 3 and items 2 and 3 shift
        // to 1 and 2. With from=3 and to=1, items 1 and 2 shift to 2 and 3.
        i == from -> to
        from < to && i in (from + 1)..to -> i - 1
        from > to && i in to until from -> i + 1
        else -> i
    }
}
