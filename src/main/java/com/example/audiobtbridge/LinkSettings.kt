/*
 * Builds the Activity's settings panels (notifications, photo backup, PC modes, settings file, and
 * files, mirroring and remote control) as plain vertical LinearLayouts, and saves each toggle
 * straight to preferences through helper objects. While a panel is built, it keeps a few of its
 * views in fields so that paint() can later match their visibility, text and checked state to the
 * current permissions. Permission requests and document pickers are started on the host Activity
 * with the RQ_ codes. The Activity must pass the results back to onPermission and onResult. A
 * panel must be built before paint, setCalls or setBackup can affect its views.
 */
package com.example.audiobtbridge

import android.Manifest
import android.app.Activity
import android.app.AlertDialog
import android.content.Intent
import android.os.Build
import android.view.View
import android.widget.LinearLayout
import android.widget.Switch
import android.widget.TextView
import android.widget.Toast

/**
 * Ajustes: notificações no PC, backup de fotos, seguir modo e economia,
 * arquivos, espelhamento e controle pela janela do PC, e backup dos ajustes.
 */
class LinkSettings(private val act: Activity) {
    /**
     * Shared view factory. Every panel uses it for rows, buttons, text, layout params and dp
     * conversion.
     */
    private val kit = Ui(act)

    /**
     * The view fields below stay null until their panel is built. paint and the permission
     * handlers use safe calls, so they skip panels that were never shown.
     */
    private var notifGrant: View? = null
    private var backupSwitch: Switch? = null
    private var callsSwitch: Switch? = null
    private var fsNote: TextView? = null
    private var fsGrant: View? = null
    private var ctrlNote: TextView? = null
    private var ctrlGrant: View? = null

    /** O Switch dentro de uma linha criada por Ui.switchRow. */
    private fun switchOf(row: LinearLayout): Switch? =
        (0 until row.childCount).map { row.getChildAt(it) }
            .filterIsInstance<Switch>().firstOrNull()

    /**
     * Builds the notification panel. It stores the access button in notifGrant and the call switch
     * in callsSwitch. Most rows write a named key through NotifyPrefs.set as soon as they are
     * toggled.
     */
    fun notifications(): LinearLayout {
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        box.setPadding(kit.dp(4), 0, kit.dp(4), 0)
        val btnAccess = kit.button(tr("Permitir acesso às notificações"), Ui.Kind.PRIMARY, "bell", 13f) { NotifyPrefs.openAccess(act) }
        // Visibility is not set here, so the button stays visible until paint runs and sees that
        // access has been granted.
        notifGrant = btnAccess; box.addView(btnAccess, kit.lp(-1, kit.dp(44), top = 4))
        // Android Go pode não liberar o acesso a notificações por restrição do sistema;
        // avise antes de o usuário tentar em vão.
        if (Hw.isGo(act) && !NotifyPrefs.hasAccess(act))
            // This warning is only decided when the panel is built. If access is granted later,
            // the warning stays until the panel is rebuilt.
            box.addView(
                kit.text(
                    tr("Celular Android Go: o sistema pode não liberar este acesso. " +
                            "Se aparecer \"recurso indisponível\", as notificações no PC " +
                            "não funcionam neste aparelho; o resto do Liame funciona normalmente."),
                    11.5f, 0xFFFF8A80.toInt()),
                kit.lp(top = 6))
        // Each of these rows reads its starting state from NotifyPrefs and writes back under its
        // own key, so a toggle takes effect without a save step.
        box.addView(kit.switchRow(tr("Mostrar no PC"), tr("Avisos do celular viram notificações do Windows"),
            NotifyPrefs.enabled(act)) { NotifyPrefs.set(act, "notif_pc", it) })
        box.addView(kit.switchRow(tr("Mostrar o texto da mensagem"), tr("Desligado: só o app e o título"),
            NotifyPrefs.showText(act)) { NotifyPrefs.set(act, "notif_text", it) })
        box.addView(kit.switchRow(tr("Ligações"), tr("Quem está ligando aparece no PC"),
            NotifyPrefs.calls(act)) { NotifyPrefs.set(act, "notif_calls", it) })
        box.addView(kit.switchRow(tr("Códigos de verificação no PC"),
            tr("Código de SMS/e-mail vai direto para Ctrl+V no PC (em 2 min volta o que estava copiado)"),
            NotifyPrefs.codes(act)) { NotifyPrefs.set(act, "notif_codes", it) })
        box.addView(kit.switchRow(tr("Responder pelo PC"),
            tr("WhatsApp e apps com resposta rápida: responda no Windows ou no Liame Server"),
            NotifyPrefs.reply(act)) { NotifyPrefs.set(act, "notif_reply", it) })
        box.addView(kit.switchRow(tr("Botões das notificações no PC"),
            tr("\"Marcar como lida\", \"Arquivar\", \"Atender\" do WhatsApp…: um clique no Windows"),
            NotifyPrefs.buttons(act)) { NotifyPrefs.set(act, "notif_buttons", it) })
        // A permissão de chamadas só é pedida ao ligar o recurso, nunca na abertura da aba.
        val callsRow = kit.switchRow(
            tr("Atender e recusar ligações pelo PC"),
            tr("Ligações do telefone (pede a permissão de ligações). " +
                    "WhatsApp usa os próprios botões"),
            Calls.wanted(act) && Calls.allowed(act)) { setCalls(it) }
        // The switch is kept so that setCalls can undo a refused turn-on and onPermission can
        // check it after the permission is granted. The starting state needs both the saved wish
        // and the granted permission.
        callsSwitch = switchOf(callsRow); box.addView(callsRow)
        // This key goes straight into the profile preferences instead of through NotifyPrefs.
        box.addView(kit.switchRow(tr("Avisos do PC no celular"),
            tr("Scripts e tarefas do PC avisam aqui (liame-server.exe --notify)"),
            Link.notesOn(act)) { Profiles.prefs(act).edit().putBoolean("pc_notes", it).apply() })
        val btnApps = kit.button(tr("Escolher apps…"), Ui.Kind.SECONDARY, "check", 13f) { appPicker() }
        box.addView(btnApps, kit.lp(-1, kit.dp(44), top = 4))
        box.addView(kit.text(tr("Nada é guardado: só passa enquanto o celular está conectado ao PC. " +
                "Notificações de sistema, progresso e música não são enviadas."),
            11.5f, 0xFF8A96AE.toInt()), kit.lp(top = 8))
        return box
    }

    /** Apps que já notificaram: desligue os que não devem ir ao PC. */
    private fun appPicker() {
        // Only packages that NotifyPrefs has recorded as seen can be chosen. With none recorded, a
        // toast explains why and no sheet opens.
        val pkgs = NotifyPrefs.seen(act)
        if (pkgs.isEmpty()) {
            Toast.makeText(act, tr("Os apps aparecem aqui depois da primeira notificação com o PC conectado"),
                Toast.LENGTH_LONG).show()
            return
        }
        val blocked = NotifyPrefs.blocked(act)
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        // Apps are sorted by lowercase label, so the order ignores case. Each switch shows the
        // negation of the blocked set. A blocked package starts off, and turning it on calls
        // setBlocked(pkg, false).
        for (pkg in pkgs.sortedBy { NotifyPrefs.label(act, it).lowercase() })
            box.addView(kit.switchRow(NotifyPrefs.label(act, pkg), null,
                pkg !in blocked) { NotifyPrefs.setBlocked(act, pkg, !it) })
        kit.sheet(tr("Apps no PC"), tr("Desligue os que não devem aparecer"), box).show()
    }

    /**
     * Builds the photo backup panel. The main switch goes through setBackup so that the permission
     * check comes before enabling.
     */
    fun backup(): LinearLayout {
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        box.setPadding(kit.dp(4), 0, kit.dp(4), 0)
        val main = kit.switchRow(tr("Backup automático de fotos"),
            tr("Para Imagens\\Liame Backup no PC, por mês"),
            PhotoBackup.on(act)) { setBackup(it) }
        // Kept so that setBackup can undo it, paint can resync it, and onPermission can check it
        // after a grant.
        backupSwitch = switchOf(main); box.addView(main)
        box.addView(kit.switchRow(tr("Vídeos também"), null, PhotoBackup.videos(act)) {
            PhotoBackup.set(act, "backup_videos", it)
            // The videos preference is saved before the permission is asked. If the user refuses,
            // onPermission only shows a toast and the preference stays on.
            if (it && !PhotoBackup.hasPermission(act, true))
                act.requestPermissions(PhotoBackup.permissions(true), RQ_VIDEOS)
        })
        box.addView(kit.switchRow(tr("Só carregando"), tr("Recomendado: não gasta bateria"),
            PhotoBackup.chargingOnly(act)) { PhotoBackup.set(act, "backup_charging", it) })
        // Queuing old photos needs explicit confirmation. includeOld runs only from the positive
        // button, and Cancel just closes the dialog.
        val btnOld = kit.button(tr("Incluir fotos antigas"), Ui.Kind.SECONDARY, "photos", 13f) {
            AlertDialog.Builder(act)
                .setTitle(tr("Enviar todas as fotos antigas?"))
                .setMessage(tr("O PC pula as que já tem. Pode levar tempo na primeira vez; acontece só nas condições acima."))
                .setPositiveButton(tr("Enviar")) { _, _ ->
                    PhotoBackup.includeOld(act)
                    Toast.makeText(act, tr("Fotos antigas na fila do backup"), Toast.LENGTH_SHORT).show()
                }
                .setNegativeButton(tr("Cancelar"), null)
                .show()
        }
        box.addView(btnOld, kit.lp(-1, kit.dp(44), top = 4))
        box.addView(kit.text(tr("Automático: com o Liame conectado e pareado, em Wi-Fi sem limite de dados " +
                "ou no cabo USB. Fotos novas apenas, a partir do momento em que você ligar."),
            11.5f, 0xFF8A96AE.toInt()), kit.lp(top = 8))
        return box
    }

    /**
     * Turning on without ANSWER_PHONE_CALLS asks for it, unchecks the switch and writes nothing.
     * onPermission writes true if the permission is granted. Turning off always writes false.
     */
    private fun setCalls(on: Boolean) {
        if (on && !Calls.allowed(act)) {
            // Pedida ao ligar o recurso, nada antes.
            act.requestPermissions(arrayOf(Manifest.permission.ANSWER_PHONE_CALLS),
                RQ_CALLS)
            callsSwitch?.isChecked = false
            return
        }
        Profiles.prefs(act).edit().putBoolean("calls_from_pc", on).apply()
    }

    /**
     * Works like setCalls for photos. The permission set includes video access when the videos
     * preference is already on. onPermission enables the backup after a grant.
     */
    private fun setBackup(on: Boolean) {
        if (on && !PhotoBackup.hasPermission(act)) {
            act.requestPermissions(PhotoBackup.permissions(PhotoBackup.videos(act)), RQ_PHOTOS)
            backupSwitch?.isChecked = false
            return
        }
        PhotoBackup.enable(act, on)
    }

    /**
     * Modos do PC: seguir o modo e a economia automática.
     */
    fun modes(): LinearLayout {
        // Both switches write directly to the profile preferences under modes_follow and
        // power_auto.
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        box.setPadding(kit.dp(4), 0, kit.dp(4), 0)
        box.addView(kit.switchRow(tr("Seguir o modo do PC"),
            tr("Jogo ou reunião no PC: o Deck abre a página \"Jogo\" ou \"Reunião\" e o backup espera"),
            Modes.follow(act)) {
            Profiles.prefs(act).edit().putBoolean("modes_follow", it).apply()
        })
        box.addView(kit.switchRow(tr("Economia automática"),
            tr("Bateria até 20 % ou celular quente: backup pausa, espelhamento e webcam ficam mais leves"),
            Power.auto(act)) {
            Profiles.prefs(act).edit().putBoolean("power_auto", it).apply()
        })
        box.addView(kit.text(tr("Ligações no celular (inclusive WhatsApp) abaixam o som do PC sozinhas; " +
                "ajuste no Liame Server → Celular. Crie uma página do Deck com \"Jogo\" no nome para " +
                "ela abrir durante os jogos."),
            11.5f, 0xFF8A96AE.toInt()), kit.lp(top = 8))
        return box
    }

    /** Resumo do estado dos modos: texto + cor. */
    fun modesSummary(): Pair<String, Int> = when {
        // The first match wins. Power saving comes before any PC mode, so saving during a
        // non-normal mode shows only the saving text, in amber. A non-normal mode comes next, in
        // cyan. Otherwise the normal text is shown in grey, with wording that depends on follow.
        Power.saving -> Pair(trf("Economia ativa · {}", tr(Power.reason)), 0xFFF5C26B.toInt())
        Modes.current != LinkProto.MODE_NORMAL -> Pair(
            if (Modes.follow(act)) trf("PC em modo {} · seguindo", Modes.label())
            else trf("PC em modo {}", Modes.label()), 0xFF22D3EE.toInt())
        else -> Pair(tr(if (Modes.follow(act)) "Normal · segue o PC" else "Normal · não segue o PC"), 0xFF8A96AE.toInt())
    }

    /**
     * Builds the export/import panel. Both buttons open a system document picker, and the chosen
     * file returns through onResult with RQ_EXPORT or RQ_IMPORT.
     */
    fun settingsFile(): LinearLayout {
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        box.setPadding(kit.dp(4), 0, kit.dp(4), 0)
        box.addView(kit.text(
            tr("Salve todos os ajustes (perfis, Deck, mouse, notificações) num arquivo e restaure " +
                    "depois de reinstalar ou em outro celular. O pareamento não vai junto (fica " +
                    "protegido no celular): pareie de novo com 6 dígitos."), 12f, 0xFF8A96AE.toInt()))
        val rowBtns = kit.row()
        val btnExport = kit.button(tr("Exportar"), Ui.Kind.SECONDARY, "save", 13f) {
            // Export creates a new JSON document with a suggested name. Import accepts any type of
            // file.
            val i = Intent(Intent.ACTION_CREATE_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE)
                .setType("application/json").putExtra(Intent.EXTRA_TITLE, "liame-ajustes.json")
            // If the picker cannot be started, the exception is caught and nothing is shown, so
            // the tap simply has no effect.
            try { act.startActivityForResult(i, RQ_EXPORT) } catch (_: Exception) {}
        }
        rowBtns.addView(btnExport, kit.lp(0, kit.dp(44), 1f))
        val btnImport = kit.button(tr("Importar"), Ui.Kind.SECONDARY, "download", 13f) {
            val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            try { act.startActivityForResult(i, RQ_IMPORT) } catch (_: Exception) {}
        }
        rowBtns.addView(btnImport, kit.lp(0, kit.dp(44), 1f, left = 8))
        box.addView(rowBtns, kit.lp(top = 10))
        return box
    }

    /**
     * Builds the files, mirror quality and remote control panel. It keeps the grant buttons and
     * note texts in fields, which paint fills in and shows or hides.
     */
    fun files(): LinearLayout {
        val box = LinearLayout(act); box.orientation = LinearLayout.VERTICAL
        box.setPadding(kit.dp(4), 0, kit.dp(4), 0)

        // Arquivos do celular no PC: opt-in, só leitura, o PC pareado abre/baixa.
        box.addView(kit.switchRow(
            tr("O PC pode ver os arquivos do celular"),
            tr("Liame Server → Arquivos → Arquivos do celular: abrir e baixar. Só leitura"),
            PhoneFiles.enabled(act)) {
            // The preference is saved first. Access is requested only when turning on without it.
            // paint then updates the grant button and the note.
            PhoneFiles.setEnabled(act, it)
            if (it && !PhoneFiles.hasAccess(act)) PhoneFiles.requestAccess(act, RQ_FILES)
            paint()
        })
        val btnFiles = kit.button(tr("Dar acesso aos arquivos"), Ui.Kind.PRIMARY, "folder", 13f) {
            PhoneFiles.requestAccess(act, RQ_FILES)
        }
        fsGrant = btnFiles; box.addView(btnFiles, kit.lp(-1, kit.dp(44), top = 4))
        // Created empty on purpose, because paint chooses its message and color.
        val filesNote = kit.text("", 11.5f, 0xFF8A96AE.toInt())
        fsNote = filesNote; box.addView(filesNote, kit.lp(top = 6))

        // Qualidade do espelhamento (tu escolhes. Máximo mantém 1080p60).
        box.addView(kit.text(tr("Qualidade do espelhamento"), 14f, 0xFFE8EEF8.toInt(), true), kit.lp(top = 10))
        box.addView(kit.text(tr("Máxima: 1080p 60 fps (Wi-Fi 5/6) · " +
                "Equilibrada: 720p 60 fps · Leve: 720p 30 fps (Wi-Fi fraco)"),
            11.5f, 0xFF8A96AE.toInt()))
        // The stored value is the index into MirrorService.QUALITIES, not the quality itself. The
        // starting selection is the index of the current quality in that list.
        val qualSeg = Segmented(act,
            MirrorService.QUALITIES.map { it.label to null }) {
            Profiles.prefs(act).edit()
                .putInt("mirror_quality", it).apply()
        }
        qualSeg.select(MirrorService.QUALITIES.indexOf(MirrorService.quality(act)))
        box.addView(qualSeg, kit.lp(top = 6))

        // Controle remoto: com a tela espelhada, mouse/teclado do PC tocam o celular.
        box.addView(kit.switchRow(tr("Controlar o celular pela janela do PC"),
            tr("Com a tela espelhada: clique = toque, arraste = deslizar, teclado do PC digita aqui"),
            PhoneControl.wanted(act)) {
            // The preference is saved before reportState and paint run, and paint reads it back
            // through PhoneControl.wanted.
            Profiles.prefs(act).edit().putBoolean("ctrl_from_pc", it).apply()
            PhoneControl.reportState(); paint()
        }, kit.lp(top = 8))
        val btnCtrl = kit.button(tr("Ativar em Acessibilidade"), Ui.Kind.SECONDARY, "mouse", 13f) {
            PhoneControl.openSettings(act)
        }
        // paint shows this button only when control is wanted but the accessibility service is not
        // running.
        ctrlGrant = btnCtrl; box.addView(btnCtrl, kit.lp(-1, kit.dp(44), top = 4))
        val controlNote = kit.text("", 11.5f, 0xFF8A96AE.toInt())
        ctrlNote = controlNote; box.addView(controlNote, kit.lp(top = 6))

        box.addView(kit.text(
            tr("• Do celular: menu Compartilhar de qualquer app → \"Enviar ao PC\", ou Início → Enviar.\n" +
                    "• Do PC: botão \"Enviar arquivos ao celular…\" no Liame Server ou clique direito → " +
                    "Enviar para → Liame (celular).\n" +
                    "• No celular, chegam em Downloads/Liame; prints do PC em Imagens/Liame.\n" +
                    "• Tudo criptografado com a chave do pareamento, com verificação SHA-256; " +
                    "se a conexão cair, continua de onde parou.\n" +
                    "• Espelhar: a tela do celular numa janela do PC (só visualização). Feche a janela " +
                    "ou toque em Parar."),
            12f, 0xFFC9D3E5.toInt()))
        return box
    }

    /** Resumo + cor das notificações. */
    fun notifSummary(): Pair<String, Int> = when {
        // The checks run in order. Missing access wins, then disabled. When enabled, the label is
        // built from showText plus a suffix with the number of hidden apps when any are blocked,
        // for example two blocked apps adds the count 2.
        !NotifyPrefs.hasAccess(act) -> Pair(tr("Toque para permitir o acesso"), 0xFFFF8A80.toInt())
        !NotifyPrefs.enabled(act) -> Pair(tr("Desligado"), 0xFF8A96AE.toInt())
        else -> Pair(
            (if (NotifyPrefs.showText(act)) tr("Ligado · com texto") else tr("Ligado · só app e título")) +
                    if (NotifyPrefs.blocked(act).isNotEmpty())
                        trf(" · {} apps ocultos", NotifyPrefs.blocked(act).size) else "",
            0xFF22D3EE.toInt())
    }

    /**
     * Brings the stored views in line with current permissions and preferences. It only reads
     * state and updates views, so it can be called again at any time.
     */
    fun paint() {
        // notifGrant holds the access button. It stays visible until
        // notification access is granted.
        notifGrant?.visibility = if (NotifyPrefs.hasAccess(act)) View.GONE else View.VISIBLE

        // There are three states. Off hides the button. On without access shows the button and a
        // red note. On with access hides the button.
        val filesOn = PhoneFiles.enabled(act)
        val hasFiles = PhoneFiles.hasAccess(act)
        fsGrant?.visibility = if (filesOn && !hasFiles) View.VISIBLE else View.GONE
        fsNote?.let {
            val msg = when {
                !filesOn -> tr("Desligado: o PC não vê nada do armazenamento.")
                // On API 30 and above, the message names all-files access. Below that, it names
                // the ordinary file permission.
                !hasFiles -> tr(if (Build.VERSION.SDK_INT >= 30)
                    "Falta \"Acesso a todos os arquivos\" para o Liame."
                else "Falta a permissão de arquivos.")
                else -> tr("Ligado: o PC pareado lista pastas e copia arquivos (nunca apaga nem altera). " +
                        "Android/data fica oculto.")
            }
            // Text is assigned only when it changes, which avoids redundant updates on repeated
            // paints.
            if (it.text != msg) it.text = msg
            it.setTextColor(if (filesOn && !hasFiles) 0xFFFF8A80.toInt() else 0xFF8A96AE.toInt())
        }
        // The same three-state pattern applies to remote control. It depends on the saved wish and
        // on whether the accessibility service is running.
        val ctrlWanted = PhoneControl.wanted(act)
        val ctrlOn = PhoneControl.serviceOn()
        ctrlGrant?.visibility = if (ctrlWanted && !ctrlOn) View.VISIBLE else View.GONE
        ctrlNote?.let {
            val msg = when {
                !ctrlWanted -> tr("Desligado: a janela do PC só mostra a tela.")
                !ctrlOn -> tr("Falta ativar \"Liame: controle pelo PC\" em Acessibilidade. " +
                        "Android 13+: se aparecer \"configuração restrita\", abra Informações do app → ⋮ → " +
                        "Permitir configurações restritas.")
                else -> tr("Pronto: só funciona enquanto você espelha a tela para o PC pareado.")
            }
            if (it.text != msg) it.text = msg
            it.setTextColor(if (ctrlWanted && !ctrlOn) 0xFFFF8A80.toInt() else 0xFF8A96AE.toInt())
        }
        // The backup switch is checked against the stored state, so a change made elsewhere shows
        // up on the next paint.
        backupSwitch?.let { val on = PhotoBackup.on(act); if (it.isChecked != on) it.isChecked = on }
    }

    /**
     * Handles a permission result by its request code. Any other code, including RQ_FILES, returns
     * without action, and file access shows up only when paint next runs.
     */
    fun onPermission(requestCode: Int) {
        if (requestCode == RQ_CALLS) {
            // This completes the turn-on that setCalls left pending. The preference is written
            // only once the permission really exists.
            if (Calls.allowed(act)) {
                Profiles.prefs(act).edit().putBoolean("calls_from_pc", true).apply()
                callsSwitch?.isChecked = true
            } else Toast.makeText(act, tr("Sem a permissão de ligações: use os botões da própria notificação"),
                Toast.LENGTH_LONG).show()
            return
        }
        if (requestCode == RQ_VIDEOS) {
            // On refusal, only a toast is shown. The videos preference saved earlier stays on.
            if (!PhotoBackup.hasPermission(act, true))
                Toast.makeText(act, tr("Sem acesso aos vídeos: só as fotos entram no backup"), Toast.LENGTH_LONG).show()
            return
        }
        if (requestCode != RQ_PHOTOS) return
        if (PhotoBackup.hasPermission(act)) {
            // enable runs only if the backup is not already on, and then the switch is checked to
            // match.
            if (!PhotoBackup.on(act)) PhotoBackup.enable(act, true)
            backupSwitch?.isChecked = true
        } else Toast.makeText(act, tr("Sem acesso às fotos o backup não funciona"), Toast.LENGTH_LONG).show()
    }

    /**
     * Resultados de export/import. Devolve true se o código era de um deles.
     */
    fun onResult(requestCode: Int, resultCode: Int, data: Intent?): Boolean {
        // Returns false for codes it does not own, so the caller can route them elsewhere. A
        // missing URI or a cancelled picker is still consumed as true, with no toast.
        if (requestCode != RQ_EXPORT && requestCode != RQ_IMPORT) return false
        val uri = data?.data ?: return true
        if (resultCode != Activity.RESULT_OK) return true
        val msg = try {
            if (requestCode == RQ_EXPORT) SettingsBackup.export(act, uri)
            else {
                // import returns the text shown in the Toast. Any exception from export or import
                // becomes the "Falhou" message instead of escaping.
                val applied = SettingsBackup.import(act, uri)
                // Tells a running AudioService to pick up the imported settings. When the service
                // is not running, nothing is sent.
                if (AudioService.running) AudioService.send(act, "liame.APPLY")
                act.recreate() // aplica tudo na hora (Segmented e toggles leem só na criação)
                applied
            }
        } catch (e: Exception) { trf("Falhou: {}", e.message) }
        Toast.makeText(act, msg, Toast.LENGTH_LONG).show()
        return true
    }

    // Códigos dos pedidos de permissão e de startActivityForResult.
    companion object {
        /**
         * Permission codes are 50 to 53 and picker codes are 60 and 61. onPermission and onResult
         * tell the requests apart only by these values, so they must stay distinct.
         */
        const val RQ_EXPORT = 60
        const val RQ_IMPORT = 61
        const val RQ_PHOTOS = 50
        const val RQ_VIDEOS = 51
        const val RQ_CALLS = 52
        const val RQ_FILES = 53
    }
}
