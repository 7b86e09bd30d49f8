/*
 * A transparent activity that acts on a share intent or on a mode string, then finishes or shows a
 * bottom sheet. Shared streams and picked documents go to send(), which opens the sources on a
 * worker thread, queues them on Link.client and counts results in finished(), while sendTicker
 * polls the client every 250 ms. OCR runs through ocrChoice, the camera or gallery result, ocrSend
 * and ocrResult, and these share Link.ocrListener and ocrTimeout. Mirror and phone-audio modes ask
 * for MediaProjection consent, hand the grant to their services, and finish. The screenshot mode
 * only toasts a message.
 */
package com.example.audiobtbridge

import android.Manifest
import android.app.Activity
import android.app.Dialog
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.Bitmap
import android.graphics.ImageDecoder
import android.graphics.drawable.ColorDrawable
import android.media.projection.MediaProjectionManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

/**
 * Activity transparente das ações de arquivos e conexão com o PC: envio de arquivos e de texto
 * compartilhados, seletor de arquivos, foto → texto, espelhamento da tela, som do celular no PC
 * e print do PC. Modos: pick | ocr | mirror | audio | shot.
 */
class LinkActivity : Activity() {

    /**
     * Built first in onCreate. sheet(), send() and the OCR screens build all their views through
     * it, so it must exist before any of them run.
     */
    private lateinit var kit: Ui
    /**
     * The sheet that is open, if any. It stays null on paths that only toast and finish, which is
     * why finished() and onDestroy reach it through safe calls.
     */
    private var dialog: Dialog? = null
    /**
     * The content container of the current sheet, replaced on every sheet() call. The OCR screens
     * clear and refill it, so they need sheet() to have run.
     */
    private lateinit var body: LinearLayout
    /**
     * Worker threads post UI work here. It also carries the send ticker and the OCR timeout, and
     * onDestroy removes both in one call.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Matched by identity (===), so Cancel removes only the items this activity instance queued.
     */
    private val tag = Object() // token de cancelWhere dos envios desta folha

    // progresso do envio (a fila vive no LinkClient)
    private var total = 0
    /**
     * done and failed only grow inside finished(). The queue counts as complete when done + failed
     * reaches total.
     */
    private var done = 0
    private var failed = 0
    /**
     * Only the latest failure message is kept, because each failure overwrites it. The final
     * summary shows that one.
     */
    private var lastError = ""
    /**
     * Set in send() and cleared when the last item reports or when Cancel is pressed. Only the
     * sheet's dismiss listener reads it.
     */
    private var keepAlive = false // envio em curso: fechar a folha manda a activity para segundo plano
    /**
     * Not null while an OCR request is waiting for a reply. onDestroy uses this to decide whether
     * to clear Link.ocrListener.
     */
    private var ocrTimeout: Runnable? = null

    // vistas do envio, criadas em send()
    private lateinit var status: TextView
    /**
     * Its max is 1000, so progress is measured in thousandths of the whole queue.
     */
    private lateinit var bar: ProgressBar
    private lateinit var connectBtn: View

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        I18n.refresh(this)
        kit = Ui(this)
        // A fully transparent window, so only the sheet or a toast is visible over the caller.
        window.setBackgroundDrawable(ColorDrawable(0))
        // Recriada pelo sistema: não repete a ação; sai.
        if (savedInstanceState != null) { finish(); return }
        // The catch only records the exception under "arquivos"; it does not call finish().
        try {
        val i = intent
        // Texto compartilhado pelo alias OpenOnPc: abre no PC.
        if (i.action == Intent.ACTION_SEND
                && i.component?.className?.endsWith(".OpenOnPc") == true) {
            toast(Link.openOnPc(i.getStringExtra(Intent.EXTRA_TEXT).orEmpty())); finish()
            return
        }
        when (i.action) {
            // A missing extra becomes an empty list, which send() turns into a "nothing to send"
            // toast and a finish.
            Intent.ACTION_SEND_MULTIPLE -> { send(i.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM).orEmpty()); return }
            Intent.ACTION_SEND -> {
                // A stream takes precedence. Without one, the intent is handled as shared text.
                val uri = i.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)
                if (uri != null) { send(listOf(uri)); return } else shareText(i)
                return
            }
        }
        // The mode extra is read only when the action is not a share. An absent or unknown mode
        // falls through to finish().
        when (i.getStringExtra(EXTRA_MODE)) {
            MODE_PICK -> { pick(); return }
            MODE_OCR -> { ocrStart(); return }
            MODE_MIRROR -> { mirrorStart(); return }
            MODE_AUDIO -> { audioStart(); return }
            // The screenshot mode has no UI: the returned message is toasted and the activity
            // ends.
            MODE_SHOT -> { toast(screenshot()); finish(); return }
        }
        finish()
        } catch (e: Exception) { CrashLog.record(this, "arquivos", e) }
    }

    private fun toast(s: String) = Toast.makeText(this, s, Toast.LENGTH_SHORT).show()

    /** Texto compartilhado vai para a área de transferência do PC. */
    private fun shareText(i: Intent) {
        // The checks run in order: empty text, then the service not running. A false result from
        // ClipSync.sendText is reported as "not paired".
        val t = i.getStringExtra(Intent.EXTRA_TEXT)
        toast(when {
            t.isNullOrEmpty() -> tr("Nada para enviar")
            !AudioService.running -> tr("Conecte o Liame ao PC primeiro")
            ClipSync.sendText(t) -> tr("Enviado à área de transferência do PC")
            else -> tr("Pareie o celular com o PC primeiro")
        })
        finish()
    }

    /** Abre a folha com título e subtítulo. Ao fechar: com envio em curso a activity vai para
     *  segundo plano; senão, encerra. */
    private fun sheet(title: String, sub: String) {
        // body is rebuilt on every call, so views from an earlier sheet never carry over.
        body = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; setPadding(0, kit.dp(6), 0, 0) }
        dialog = kit.sheet(title, sub, body).apply {
            // While a send is running, closing the sheet moves the task back so the queue keeps
            // going with the activity alive. Otherwise closing the sheet ends the activity.
            setOnDismissListener { if (keepAlive && !isFinishing) { moveTaskToBack(true); toast(tr("Continua enviando em segundo plano")) } else finish() }
            show()
        }
    }

    // ── seletor de arquivos do sistema ─────

    private fun pick() {
        // Any type is accepted and several files can be selected. The choice comes back in
        // onActivityResult under RQ_PICK.
        val i = Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*")
            .putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
        // If nothing can handle the intent, the user gets a toast and the activity finishes.
        try { startActivityForResult(i, RQ_PICK) } catch (_: Exception) { toast(tr("Seletor de arquivos indisponível")); finish() }
    }

    // ── envio: folha de progresso ───

    private fun send(uris: List<Uri>) {
        if (uris.isEmpty()) { toast(tr("Nada para enviar")); finish(); return }
        // total must be set before any finished() callback arrives, because finished() compares
        // against it.
        total = uris.size; keepAlive = true
        // One file uses the translated singular label; larger counts are formatted inline.
        sheet(tr("Enviar ao PC"), if (total == 1) tr("1 arquivo") else "$total arquivos")
        // area is added first, so the file list appears above the status, bar and buttons even
        // though the worker fills it later.
        val area = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL; body.addView(this) }
        // status atualizado pelo sendTicker
        status = kit.text("Preparando…", 13f, 0xFFC9D3E5.toInt())
        bar = ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal).apply {
            max = 1000; progressTintList = android.content.res.ColorStateList.valueOf(0xFF22D3EE.toInt())
            progressBackgroundTintList = android.content.res.ColorStateList.valueOf(0xFF33415C.toInt())
        }
        body.addView(status, kit.lp(top = 12)); body.addView(bar, kit.lp(-1, kit.dp(10), top = 6))
        // visível só com o serviço parado (ver sendTicker)
        connectBtn = kit.button(tr("Conectar ao PC"), Ui.Kind.PRIMARY, "wifi", onClick = {
            AudioService.send(this, "liame.START")
        }).also { body.addView(it, kit.lp(-1, kit.dp(46), top = 10)) }
        body.addView(kit.row().apply {
            // Cancel drops this tag's queued items and clears keepAlive, so the dismiss listener
            // finishes the activity instead of sending it to the background.
            addView(kit.button(tr("Cancelar"), Ui.Kind.DANGER, "close", size = 13f, onClick = {
                Link.client.cancelWhere { it === tag }; keepAlive = false; dialog?.dismiss()
            }), kit.lp(0, kit.dp(46), 1f))
            // This only dismisses the sheet. Because keepAlive is still true, the listener moves
            // the task back.
            addView(kit.button(tr("Segundo plano"), Ui.Kind.QUIET, "down", size = 13f, onClick = { dialog?.dismiss() }),
                kit.lp(0, kit.dp(46), 1f, left = 8))
        }, kit.lp(top = 12))
        // Opening content URIs can block, so sources are opened off the main thread.
        Thread {
            // Abre as fontes fora da main; enfileira as que abriram e segue.
            val names = ArrayList<Pair<String, Long>>()
            // Every completion is posted to the main thread, so the counters change on one thread
            // only. A source that fails to open counts as a failure right away, so done + failed
            // can still reach total.
            uris.forEach { u -> val src = Link.sourceFromUri(this, u, LinkProto.K_FILE, tag) { ok, msg -> handler.post { finished(ok, msg) } }
                if (src == null) handler.post { finished(false, tr("não foi possível ler um arquivo")) }
                else { names.add(src.name to src.size); Link.client.enqueue(src) } }
            // The list is built once all sources have been tried. For example, 6 readable files
            // give 4 rows plus "+ 2 outros".
            handler.post {
                // nomes + tamanhos: até 4 listados, o resto como "+N"
                names.take(4).forEach { (n, sz) ->
                    area.addView(kit.row().apply {
                        minimumHeight = kit.dp(40)
                        addView(kit.chip("file", tint = 0xFF22D3EE.toInt(), size = 32, iconSz = 16))
                        // Middle ellipsis keeps both the start of the name and its extension
                        // visible.
                        addView(kit.text(n, 13.5f, 0xFFE8EEF8.toInt()).apply { maxLines = 1; ellipsize = android.text.TextUtils.TruncateAt.MIDDLE
                            setPadding(kit.dp(10), 0, kit.dp(8), 0) }, kit.lp(0, -2, 1f))
                        addView(kit.text(android.text.format.Formatter.formatShortFileSize(this@LinkActivity, sz),
                            12f, 0xFF8A96AE.toInt()))
                    })
                }
                if (names.size > 4) area.addView(kit.text(trf("+ {} outros", names.size - 4), 12f, 0xFF8A96AE.toInt()), kit.lp(top = 4))
            }
        }.start()
        // The ticker starts at once, before the worker has queued anything, and keeps running
        // until finished() or onDestroy removes it.
        handler.post(sendTicker)
    }

    // Tick de 250 ms: status do LinkClient e progresso geral da fila (item em curso incluído).
    // Para em finished() quando tudo acabou.
    private val sendTicker = object : Runnable { override fun run() {
        val st = Link.client.status()
        // "Conectar ao PC" só com o serviço parado
        connectBtn.visibility = if (AudioService.running) android.view.View.GONE else android.view.View.VISIBLE
        // Not connected shows the notReady() reason. Busy shows the client's own line. Otherwise
        // the 1-based queue position is shown, e.g. done=1, failed=0, total=3 gives "Na fila · 2
        // de 3".
        status.text = when {
            !st.connected -> notReady()
            st.busy -> st.line
            else -> trf("Na fila · {} de {}", done + failed + 1, total)
        }
        status.setTextColor(if (st.connected) 0xFFC9D3E5.toInt() else 0xFFFF8A80.toInt())
        // The fraction of the item in flight is clamped to 0..1, and is 0 when the client is idle.
        val fracItem = if (st.busy) st.progress.coerceIn(0f, 1f) else 0f
        // Example: total=4, done=1, failed=0, fracItem=0.5 gives (1+0.5)/4*1000 = 375.
        // coerceAtLeast(1) avoids dividing by zero.
        bar.progress = (((done + failed) + fracItem) / total.coerceAtLeast(1) * 1000).toInt()
        handler.postDelayed(this, 250)
    } }

    // Resultado de um item. No último: mostra o resumo; sem falhas fecha sozinha, com falhas
    // e sem folha aberta avisa por toast e encerra.
    internal fun finished(ok: Boolean, msg: String) {
        if (ok) done++ else { failed++; lastError = msg }
        // Nothing else happens until every item has reported.
        if (done + failed < total) return
        // Clearing keepAlive here means a later dismiss finishes the activity instead of
        // backgrounding it.
        keepAlive = false; handler.removeCallbacks(sendTicker)
        // This check keeps the lateinit access from throwing if no send sheet was built.
        if (::status.isInitialized) {
            // On success it shows the PC folder, falling back to "Downloads\Liame" when the client
            // reports none.
            status.text = if (failed == 0) trf("✓ Enviado ao PC · {}", Link.client.status().pcFolder.ifEmpty { "Downloads\\Liame" })
            else trf("{} de {} enviados · {}", done, total, lastError)
            status.setTextColor(if (failed == 0) 0xFF6FD49B.toInt() else 0xFFFF8A80.toInt())
            bar.progress = 1000
        }
        // With no failures, the sheet closes and the activity finishes after 1.4 s. With failures
        // and the sheet visible, the summary stays until the user closes it. With the sheet
        // already closed, a long toast carries the summary instead.
        if (failed == 0) handler.postDelayed({ dialog?.dismiss(); finish() }, 1400)
        else if (dialog?.isShowing != true) { Toast.makeText(this, trf("{} de {} enviados ao PC · {}", done, total, lastError), Toast.LENGTH_LONG).show(); finish() }
    }

    // ── foto → texto no PC ──────────────────────────

    private fun ocrStart() {
        // Each guard toasts and finishes before any sheet is shown.
        if (!Link.ready) { toast(notReady()); finish(); return }
        // lacks() is true when the server's capability bits do not include OCR.
        if (lacks(LinkProto.CAP_OCR)) { toast(tr("Atualize o Liame Server no PC")); finish(); return }
        sheet(tr("Foto → texto no PC"), tr("O Windows lê o texto e já copia na área de transferência do PC"))
        ocrChoice()
    }

    // Folha de escolha (estado base do OCR — também volta depois de cada tentativa).
    private fun ocrChoice() {
        // The same screen is used at the start and again after each result, so it always clears
        // body first.
        body.removeAllViews()
        body.addView(kit.button(tr("Tirar foto"), Ui.Kind.PRIMARY, "cam", onClick = { camera() }),
            kit.lp(-1, kit.dp(52), top = 4))
        // A launch failure only shows a toast, and the choice screen stays open.
        body.addView(kit.button(tr("Escolher da galeria"), Ui.Kind.SECONDARY, "photos", onClick = {
            try { @Suppress("DEPRECATION") startActivityForResult(Intent(Intent.ACTION_GET_CONTENT).setType("image/*"), RQ_GALLERY) }
            catch (_: Exception) { toast(tr("Galeria indisponível")) }
        }), kit.lp(-1, kit.dp(52), top = 10))
        body.addView(kit.text(tr("Dica: enquadre só o texto, com boa luz. Documentos, telas, placas e cardápios funcionam bem."),
            12f, 0xFF8A96AE.toInt()), kit.lp(top = 12))
    }

    private fun camera() {
        // Without the permission, the request is made and the method returns.
        // onRequestPermissionsResult calls camera() again once it is granted.
        if (checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.CAMERA), RQ_CAM_PERM); return
        }
        // The camera writes to this URI. The RQ_CAMERA branch then reads PhotoProvider.file and
        // needs its length to be above zero.
        val uri = PhotoProvider.fresh(this)
        val i = Intent(MediaStore.ACTION_IMAGE_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
            .addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION)
        i.clipData = ClipData.newRawUri("", uri) // leva o URI também no clip data
        // Failure only toasts; the sheet stays on the choice screen.
        try { startActivityForResult(i, RQ_CAMERA) } catch (_: Exception) { toast(tr("Câmera indisponível")) }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        // A camera denial keeps the sheet so the gallery can still be used. An audio denial ends
        // the activity.
        if (requestCode == RQ_CAM_PERM) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) camera()
            else toast(tr("Sem a câmera: use \"Escolher da galeria\""))
        }
        if (requestCode == RQ_AUDIO_PERM) {
            if (grantResults.firstOrNull() == PackageManager.PERMISSION_GRANTED) audioStart()
            else { toast(tr("Android exige a permissão de áudio para capturar o som dos apps")); finish() }
        }
    }

    // Prepara o JPEG fora da main e envia ao PC; a resposta chega pelo ocrListener,
    // com timeout de 90 s.
    private fun ocrSend(src: android.graphics.ImageDecoder.Source) {
        // The choice buttons are swapped for a spinner and a label that changes as the steps
        // advance.
        body.removeAllViews()
        val label = kit.text(tr("Preparando a foto…"), 14f, 0xFFC9D3E5.toInt()).apply { setPadding(kit.dp(12), 0, 0, 0) }
        body.addView(kit.row().apply {
            addView(ProgressBar(
                this@LinkActivity).apply { indeterminateTintList = android.content.res.ColorStateList.valueOf(0xFF22D3EE.toInt()) }, LinearLayout.LayoutParams(kit.dp(28), kit.dp(28)))
            addView(label)
        }, kit.lp(top = 8))
        Thread {
            // A decode failure, compression failure or OutOfMemoryError all become null, which is
            // then shown as an error in the sheet.
            val jpg = try { prepareJpeg(src) } catch (_: Exception) { null } catch (_: OutOfMemoryError) { null }
            handler.post {
                if (jpg == null) { ocrResult(false, tr("Não foi possível abrir a foto")); return@post }
                label.text = tr("Lendo o texto no PC…")
                // The listener is installed before sending, so a reply that arrives quickly is not
                // lost.
                Link.ocrListener = { ok, text -> ocrResult(ok, text) }
                // The send callback only reports failures. On success, the answer comes from the
                // listener or the timeout.
                Link.sendBytes("foto-texto.jpg", jpg, LinkProto.K_OCR, "image/jpeg") { ok, msg -> if (!ok) handler.post { ocrResult(false, msg) } }
                val t = Runnable { ocrResult(false, tr("O PC não respondeu. Tente de novo.")) }
                // The listener, a send failure and the 90 s timeout all lead to ocrResult. The
                // first one to arrive shows its result.
                handler.postDelayed(t, 90_000); ocrTimeout = t
            }
        }.start()
    }

    /** Mostra na folha o texto reconhecido pelo PC, ou o erro. */
    internal fun ocrResult(ok: Boolean, text: String) {
        // Clearing the listener and removing the timer first disarms the other two outcome paths.
        Link.ocrListener = null
        ocrTimeout?.let { handler.removeCallbacks(it) }
        ocrTimeout = null
        // Once finishing, the views are left alone, but the listener and timer are still cleared
        // above.
        if (isFinishing) return // activity encerrando: nada a mostrar
        body.removeAllViews()
        if (ok) {
            body.addView(kit.text(tr("✓ Copiado no PC · Ctrl+V para colar"), 13f, 0xFF6FD49B.toInt(), true))
            val bubble = kit.text(text, 14f, 0xFFE8EEF8.toInt()).apply {
                setTextIsSelectable(true); setPadding(kit.dp(12), kit.dp(10), kit.dp(12), kit.dp(10))
                background = kit.round(0xFF0F1728.toInt(), 14)
            }
            // texto curto (até 320 caracteres e 10 quebras de linha) fica na altura natural;
            // o resto rola dentro de 300dp
            val cabeInteiro = text.length <= 320 && text.count { it == '\n' } <= 10
            body.addView(ScrollView(this).apply {
                isNestedScrollingEnabled = true; addView(bubble)
            }, kit.lp(-1, if (cabeInteiro) LinearLayout.LayoutParams.WRAP_CONTENT else kit.dp(300), top = 8))
            body.addView(kit.row().apply {
                addView(kit.button(tr("Copiar no celular"), Ui.Kind.SECONDARY, "copy", size = 13f, onClick = {
                    getSystemService(ClipboardManager::class.java).setPrimaryClip(ClipData.newPlainText(tr("Liame OCR"), text))
                    toast(tr("Copiado no celular"))
                }), kit.lp(0, kit.dp(46), 1f))
                addView(kit.button(tr("Outra foto"), Ui.Kind.QUIET, "cam", size = 13f, onClick = { ocrChoice() }),
                    kit.lp(0, kit.dp(46), 1f, left = 8))
            }, kit.lp(top = 10))
        } else {
            // A blank error message is replaced with a generic "Falhou".
            body.addView(kit.text(text.ifBlank { tr("Falhou") }, 14f, 0xFFFF8A80.toInt()), kit.lp(top = 4))
            body.addView(kit.button(tr("Tentar de novo"), Ui.Kind.SECONDARY, "restart", size = 13f, onClick = { ocrChoice() }),
                kit.lp(-1, kit.dp(46), top = 10))
        }
    }

    /** Decodifica com o lado maior limitado a OCR_MAX_SIDE (allocator SOFTWARE) e comprime em
     *  JPEG 88. Com pouca memória reduz por amostragem inteira e usa a política LOW_RAM; senão
     *  escala direto para o tamanho alvo. */
    private fun prepareJpeg(src: android.graphics.ImageDecoder.Source): ByteArray {
        // Read once and used in the decoder callback below.
        val low = Hw.tightMemory(this)
        val bmp = android.graphics.ImageDecoder.decodeBitmap(src) { dec, info, _ ->
            val longest = maxOf(info.size.width, info.size.height).coerceAtLeast(1)
            // Images whose longer side is 2400 px or less are decoded at full size.
            if (longest > OCR_MAX_SIDE) {
                if (low) {
                    // Ceiling division: a longest side of 5000 requests a sample size of
                    // (5000+2399)/2400 = 3.
                    dec.setTargetSampleSize(((longest + OCR_MAX_SIDE - 1) / OCR_MAX_SIDE))
                } else {
                    // Example: 4000x3000 gives zoom 0.6, so the target is 2400x1800. The aspect
                    // ratio is kept, and each side is at least 1.
                    val zoom = OCR_MAX_SIDE.toFloat() / longest
                    dec.setTargetSize((info.size.width * zoom).toInt().coerceAtLeast(1),
                        (info.size.height * zoom).toInt().coerceAtLeast(1))
                }
            }
            dec.allocator = android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE
            if (low) dec.memorySizePolicy = android.graphics.ImageDecoder.MEMORY_POLICY_LOW_RAM
        }
        // The buffer starts at 512 KiB. The bitmap is recycled in finally even if compress throws,
        // and then the bytes are copied out.
        return java.io.ByteArrayOutputStream(512 * 1024).use { out ->
            try { bmp.compress(Bitmap.CompressFormat.JPEG, 88, out) } finally { bmp.recycle() }
            out.toByteArray()
        }
    }

    // ── espelhamento da tela no PC ─────

    private fun mirrorStart() {
        Link.cancelMirrorAsk()
        // Calling this mode again while mirroring acts as a toggle: it stops the service and
        // finishes.
        if (MirrorService.active) { MirrorService.stop(this); toast(tr("Espelhamento encerrado")); finish(); return }
        // The first matching reason wins. Phone audio and webcam use both block mirroring.
        val why = when {
            !Link.ready -> notReady()
            PhoneAudioService.active -> tr("Pare o \"Som no PC\" para espelhar: o Android permite uma captura por vez")
            lacks(LinkProto.CAP_MIRROR) -> tr("Atualize o Liame Server no PC")
            WebcamController.streaming -> tr("A webcam está em uso pelo PC: desligue-a para espelhar a tela")
            else -> null
        }
        if (why != null) { toast(why); finish(); return }
        // The consent result comes back under RQ_MIRROR.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), RQ_MIRROR)
        } catch (_: Exception) { toast(tr("Captura de tela indisponível")); finish() }
    }

    // ── áudio do celular no PC ────

    private fun audioStart() {
        // A second launch while phone audio is active stops it, like the mirror toggle.
        if (PhoneAudioService.active) { PhoneAudioService.stop(this); toast(tr("Som do celular no PC encerrado")); finish(); return }
        val why = when {
            // The SDK check runs before every other check.
            Build.VERSION.SDK_INT < 29 -> tr("Requer Android 10 ou mais novo")
            !Link.ready -> notReady()
            MirrorService.active -> tr("Pare o espelhamento para tocar o som no PC: o Android permite uma captura por vez")
            !PcCaps.phoneAudio() -> tr("Atualize o Liame Server no PC")
            else -> null
        }
        if (why != null) { toast(why); finish(); return }
        // Permissão de áudio primeiro; a resposta volta em onRequestPermissionsResult.
        if (checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(arrayOf(Manifest.permission.RECORD_AUDIO), RQ_AUDIO_PERM); return
        }
        // The consent result comes back under RQ_AUDIO.
        try {
            @Suppress("DEPRECATION")
            startActivityForResult(getSystemService(MediaProjectionManager::class.java).createScreenCaptureIntent(), RQ_AUDIO)
        } catch (_: Exception) { toast(tr("Captura indisponível")); finish() }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(req: Int, result: Int, data: Intent?) {
        super.onActivityResult(req, result, data)
        try {
        when (req) {
            RQ_PICK -> {
                // Cancelling the picker ends the activity without a toast.
                if (result != RESULT_OK || data == null) { finish(); return }
                val uris = ArrayList<Uri>()
                // A multiple selection arrives in clipData. data.data is used only when clipData
                // gave no URI.
                data.clipData?.let { cd -> for (k in 0 until cd.itemCount) cd.getItemAt(k).uri?.let { uris.add(it) } }
                if (uris.isEmpty()) data.data?.let { uris.add(it) }
                // permissão de leitura persistente; falha é ignorada
                for (u in uris) try { contentResolver.takePersistableUriPermission(u, Intent.FLAG_GRANT_READ_URI_PERMISSION) } catch (_: Exception) {}
                send(uris)
            }
            // A cancelled capture or an empty photo file leaves the sheet on the choice screen.
            RQ_CAMERA -> { if (result == RESULT_OK && PhotoProvider.file(this).length() > 0) ocrSend(ImageDecoder.createSource(PhotoProvider.file(this))) }
            // A non-OK result or a missing URI is ignored, and the choice screen stays.
            RQ_GALLERY -> { data?.data?.let { if (result != RESULT_OK) null else it }?.let { ocrSend(ImageDecoder.createSource(contentResolver, it)) } }
            RQ_MIRROR -> {
                // finish sempre, com ou sem captura
                if (result == RESULT_OK && data != null) { MirrorService.start(this, result, data); toast(tr("Espelhando a tela no PC")) }
                finish()
            }
            RQ_AUDIO -> {
                // The activity finishes after the consent, whether or not it was granted.
                if (result == RESULT_OK && data != null) { PhoneAudioService.start(this, result, data); toast(tr("Som do celular indo para o PC")) }
                finish()
            }
        }
        } catch (e: Exception) { CrashLog.record(this, "arquivos", e) }
    }

    override fun onDestroy() {
        // This stops the send ticker even while items are still pending.
        handler.removeCallbacksAndMessages(null) // ticker do envio e timeout do OCR
        if (ocrTimeout != null) Link.ocrListener = null // solta o listener do OCR pendente
        // desarma o onDismiss antes de fechar a folha
        dialog?.setOnDismissListener(null)
        // The listener was removed on the line above, so this dismiss does not call finish() or
        // moveTaskToBack.
        dialog?.dismiss()
        super.onDestroy()
    }

    companion object {
        /**
         * Every request code is distinct, so the two result callbacks can route by code.
         */
        private const val RQ_PICK = 1; private const val RQ_CAMERA = 2; private const val RQ_GALLERY = 3; private const val RQ_MIRROR = 4
        private const val RQ_CAM_PERM = 5; private const val RQ_AUDIO = 6; private const val RQ_AUDIO_PERM = 7
        /**
         * The limit in pixels for the longer side of a photo sent to OCR.
         */
        private const val OCR_MAX_SIDE = 2400
        /**
         * The intent extra that onCreate reads to choose a mode.
         */
        const val EXTRA_MODE = "liame.link_mode"
        const val MODE_OCR = "ocr"; const val MODE_MIRROR = "mirror"; const val MODE_PICK = "pick"
        const val MODE_AUDIO = "audio"; const val MODE_SHOT = "shot"

        /**
         * The screenshot mode never starts the activity. The other modes use NEW_TASK so they can
         * be launched from a context that is not an activity.
         */
        fun open(ctx: Context, mode: String) {
            if (mode == MODE_SHOT) { Toast.makeText(ctx, screenshot(), Toast.LENGTH_SHORT).show(); return } // sem activity: só o aviso
            ctx.startActivity(Intent(ctx, LinkActivity::class.java).putExtra(EXTRA_MODE, mode).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }

        /**
         * The reasons are checked in order: service not running, then not paired, otherwise still
         * connecting.
         */
        fun notReady(): String = when {
            !AudioService.running -> tr("Conecte o Liame ao PC primeiro")
            !SecureLink.secure -> tr("Pareie o celular com o PC (Ajustes → Parear)")
            else -> tr("Conectando ao PC… tente em instantes")
        }
        private fun lacks(cap: Int) = (cap and Link.caps()) == 0

        // Pede um print do PC e devolve o aviso a mostrar.
        fun screenshot(): String = when {
            // A true result from requestScreenshot means the request was accepted. False is
            // reported as the PC being busy.
            !Link.ready -> notReady()
            lacks(LinkProto.CAP_SCREENSHOT) -> tr("Atualize o Liame Server no PC")
            Link.requestScreenshot() -> tr("Print do PC: chega na galeria em instantes")
            else -> tr("PC ocupado, tente de novo")
        }
    }
}
