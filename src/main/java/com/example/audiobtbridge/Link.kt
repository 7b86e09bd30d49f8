/*
 * Connects the phone to the paired PC for files, links, notifications and mirroring. The Link
 * object owns one LinkClient and serves as its LinkHost, so outgoing calls go through client.send
 * or client.enqueue and everything the PC sends arrives in the override methods here. The client
 * asks endpoint() for its address and pair key on each use. start must run before any host
 * callback, because those callbacks and notify use the lateinit app context without checking it.
 * pcCaps is set by HELLO and cleared on disconnect, and it gates the features that need CAP_OPEN;
 * readCapped loads a stream into memory up to a size limit.
 */
package com.example.audiobtbridge

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.ClipData
import android.content.ClipboardManager
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.os.Handler
import android.os.Looper
import android.provider.DocumentsContract
import android.provider.MediaStore
import android.provider.OpenableColumns
import android.widget.Toast
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream

/** Lê o stream até EOF, desistindo se passar de [max] bytes. */
@Throws(IOException::class)
fun InputStream.readCapped(max: Int): ByteArray? {
    val out = ByteArrayOutputStream()
    val buf = ByteArray(64 * 1024)
    while (true) {
        val n = read(buf)
        if (n < 0) break
        out.write(buf, 0, n)
        // The limit is checked after each write, so memory can reach max plus one 64 KiB chunk
        // before null comes back. With max = 100, a 100-byte stream is returned and a 101-byte
        // stream gives null.
        if (out.size() > max) return null
    }
    return out.toByteArray()
}

/**
 * O vínculo de arquivos com o PC pareado: um [LinkClient] ligado e desligado pelo AudioService
 * ([start]/[stop]), e o [LinkHost] que entrega ao app o que chega do PC.
 */
object Link : LinkHost {
    /** Porta TCP do Liame Link (LIAMELINK1) no PC. */
    const val PORT = 12347

    /**
     * Set only in start, to the application context, so no activity is held by this singleton.
     */
    private lateinit var app: Context
    /**
     * Toasts and the OCR listener are posted here so they run on the main thread, whatever thread
     * calls the host methods.
     */
    private val main = Handler(Looper.getMainLooper())
    /**
     * Volatile because onHello and onConnected write it while caps() reads it from other code.
     */
    @Volatile private var pcCaps = 0
    /**
     * Each PC note takes the next id from 100 upward, so notes stack instead of replacing each
     * other and stay clear of NOTE_MIRROR (21).
     */
    private var noteId = 100

    /**
     * endpoint is passed as a lambda, so the client gets the current IP and pair key each time
     * instead of a snapshot taken at construction.
     */
    val client = LinkClient(this) { endpoint() }

    /** Serviço rodando, sessão pareada ativa e cliente conectado. */
    val ready: Boolean get() = AudioService.running && SecureLink.secure && client.connected

    /** Capacidades anunciadas pelo PC no HELLO (0 sem conexão). */
    fun caps(): Int = pcCaps

    /** Quem espera o texto do OCR (chamado na main). */
    @Volatile var ocrListener: ((Boolean, String) -> Unit)? = null

    /**
     * The context is stored before the client starts, because endpoint() returns null until app is
     * initialized.
     */
    fun start(ctx: Context) { app = ctx.applicationContext; client.start() }

    fun stop() = client.stop()

    // Endereço do PC (o nativo segue o IP manual), id deste celular e chave do par.
    private fun endpoint(): LinkClient.Endpoint? {
        if (!::app.isInitialized) return null
        // ifEmpty returns from endpoint() itself, so an empty native server IP means no endpoint.
        val ip = NativeBridge.serverIp().ifEmpty { return null }
        // If there is no current PC id or no stored pairing for it, there is no endpoint, so the
        // client can only connect to a paired PC.
        val pair = Pairing.find(app, SecureLink.currentPcId ?: return null) ?: return null
        return LinkClient.Endpoint(ip, PORT, Pairing.deviceId(app), pair.key)
    }

    /**
     * PC notes are shown unless the profile preference "pc_notes" has been turned off.
     */
    fun notesOn(ctx: Context) = Profiles.prefs(ctx).getBoolean("pc_notes", true)

    /**
     * Returns client.send's result; the icon defaults to an empty array and pkg to null.
     */
    fun notifyPc(appLabel: String, title: String, text: String, call: Boolean, code: String?, key: String?,
                 canReply: Boolean, actions: List<String>, pkg: String? = null, icon: ByteArray = ByteArray(0)): Boolean =
        client.send(LinkProto.L_NOTIFY, LinkProto.notify(appLabel, title, text, call, code, key, canReply, actions, pkg, icon))

    /** Enfileira bytes prontos como um arquivo para o PC. */
    fun sendBytes(name: String, data: ByteArray, kind: Int, mime: String, done: ((Boolean, String) -> Unit)? = null) =
        client.enqueue(LinkSource(name, data.size.toLong(), kind, System.currentTimeMillis(), mime,
            { ByteArrayInputStream(data) }, null, done?.let { d -> { ok: Boolean, why: String? -> d(ok, why ?: "") } }))

    /** Fonte de envio para [uri] (nome, tamanho, data e tipo), ou null se não dá para ler. */
    fun sourceFromUri(ctx: Context, uri: Uri, kind: Int, tag: Any?, done: (Boolean, String) -> Unit): LinkSource? = try {
        val cr = ctx.contentResolver
        // These are fallbacks used when the provider reports nothing: the last path segment as the
        // name, -1 for an unknown size, and the current time as the modification time.
        var name = uri.lastPathSegment ?: "arquivo"; var size = -1L; var mtime = System.currentTimeMillis()
        // file: URIs are read from the File directly; a path that is not a regular file leaves
        // size at -1, which makes the method return null.
        if (uri.scheme == "file") File(uri.path ?: "").let { name = it.name; size = if (it.isFile) it.length() else -1; mtime = it.lastModified() }
        else cr.query(uri, null, null, null, null)?.use { c ->
            if (c.moveToFirst()) {
                // Returns a column index only when the column exists and is not null in this row.
                fun col(n: String) = c.getColumnIndex(n).takeIf { it >= 0 && !c.isNull(it) }
                col(OpenableColumns.DISPLAY_NAME)?.let { name = c.getString(it) }
                col(OpenableColumns.SIZE)?.let { size = c.getLong(it) }
                // The document last-modified time is already in milliseconds. MediaStore
                // DATE_MODIFIED is in seconds, hence the × 1000, and it is used only when the
                // first column is absent.
                col(DocumentsContract.Document.COLUMN_LAST_MODIFIED)?.let { mtime = c.getLong(it) }
                    ?: col(MediaStore.MediaColumns.DATE_MODIFIED)?.let { mtime = c.getLong(it) * 1000 }
            }
        }
        // If no size was found, the asset descriptor length is tried; when that length is also
        // unknown, size stays negative.
        if (size < 0) size = cr.openAssetFileDescriptor(uri, "r")?.use { it.length } ?: -1
        // A source with an unknown size is not built, so callers get null just as they do for any
        // exception thrown in this block.
        if (size < 0) null
        else LinkSource(name, size, kind, mtime, cr.getType(uri) ?: "application/octet-stream",
            { cr.openInputStream(uri) ?: throw FileNotFoundException(uri.toString()) }, tag,
            { ok, why -> done(ok, why ?: "") })
    } catch (_: Exception) { null }

    /** Abre no PC o primeiro link do texto; devolve o aviso a mostrar. */
    fun openOnPc(text: String): String {
        // Only the first web URL that LinkProto.webUrl finds in the text is used.
        val url = LinkProto.webUrl(text) ?: return tr("Nenhum link no texto")
        return when {
            !ready -> LinkActivity.notReady()
            // Compares (caps and CAP_OPEN) with 0, so a PC that has not yet sent HELLO (caps 0)
            // also gets the "update the server" message.
            caps() and LinkProto.CAP_OPEN == 0 -> tr("Atualize o Liame Server no PC")
            // A false from send is reported to the user as the PC being busy.
            client.send(LinkProto.L_OPEN, LinkProto.Wr().str16(url).done()) -> tr("Abrindo no PC")
            else -> tr("PC ocupado, tente de novo")
        }
    }

    /**
     * Unlike openOnPc and askPcLink, this does not check ready or caps; it just returns what send
     * reports.
     */
    fun requestScreenshot(): Boolean = client.send(LinkProto.L_REQ, byteArrayOf(LinkProto.REQ_SCREENSHOT.toByte()))

    /** Pede ao PC o link copiado nele; o PC responde com L_OPEN. "" = nada a dizer. */
    fun askPcLink(): String = when {
        !ready -> LinkActivity.notReady()
        caps() and LinkProto.CAP_OPEN == 0 -> tr("Atualize o Liame Server no PC")
        // An empty string on success, because the link comes back later through onOpen.
        client.send(LinkProto.L_REQ, byteArrayOf(LinkProto.REQ_PC_LINK.toByte())) -> ""
        else -> tr("PC ocupado, tente de novo")
    }

    /** Tira o aviso "o PC pediu o espelhamento". */
    fun cancelMirrorAsk() {
        // Before start this does nothing, since there is no context yet.
        if (::app.isInitialized) app.getSystemService(NotificationManager::class.java).cancel(NOTE_MIRROR)
    }

    // ---- LinkHost: o que chega do PC ----

    override fun openSink(offer: LinkProto.Offer): LinkSink = when (offer.kind) {
        // PC screenshots and clipboard images go to Pictures; every other kind goes to Downloads.
        LinkProto.K_SCREENSHOT, LinkProto.K_CLIP_IMAGE -> sink(offer, Environment.DIRECTORY_PICTURES)
        else -> sink(offer, Environment.DIRECTORY_DOWNLOADS)
    }

    // Download/Liame ou Pictures/Liame: MediaStore (Android 10+), senão arquivo na pasta pública.
    private fun sink(o: LinkProto.Offer, dir: String): LinkSink {
        val name = LinkProto.safeName(o.name)
        val mime = o.mime.ifEmpty { "application/octet-stream" }
        // On API 29+ the entry is inserted with IS_PENDING = 1, so other apps don't see it until
        // commit clears the flag.
        if (Build.VERSION.SDK_INT >= 29) {
            val cr = app.contentResolver
            val uri = try {
                cr.insert(if (dir == Environment.DIRECTORY_PICTURES) MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                    else MediaStore.Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
                    put(MediaStore.MediaColumns.DISPLAY_NAME, name); put(MediaStore.MediaColumns.MIME_TYPE, mime)
                    put(MediaStore.MediaColumns.RELATIVE_PATH, "$dir/Liame"); put(MediaStore.MediaColumns.IS_PENDING, 1)
                })
            } catch (_: Exception) { null }
            // If the stream cannot be opened, the just-inserted row is deleted so no empty pending
            // entry is left, and the code falls back to a plain file.
            val out = uri?.let { try { cr.openOutputStream(it) } catch (_: Exception) { cr.delete(it, null, null); null } }
            if (uri != null && out != null) return object : LinkSink {
                override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
                override fun commit(): Any? {
                    out.close()
                    cr.update(uri, ContentValues().apply { put(MediaStore.MediaColumns.IS_PENDING, 0) }, null, null)
                    // The content URI is the ref that onReceived later casts to Uri.
                    return uri
                }
                // Closing errors are ignored so that the row is always deleted.
                override fun abort() { try { out.close() } catch (_: Exception) {}; cr.delete(uri, null, null) }
            }
        }
        // The fallback writes to <public dir>/Liame and creates the folder if needed.
        val folder = File(Environment.getExternalStoragePublicDirectory(dir), "Liame").apply { mkdirs() }
        var f = File(folder, name); var n = 1
        val ext = name.substringAfterLast('.', "").let { if (it.isEmpty()) "" else ".$it" }
        // Existing names get a counter before the extension: "photo.png" becomes "photo (1).png",
        // then "photo (2).png"; a name without a dot becomes "name (1)".
        while (f.exists()) f = File(folder, "${name.removeSuffix(ext)} (${n++})$ext")
        // Can throw FileNotFoundException, which openSink declares to its caller.
        val out = FileOutputStream(f)
        return object : LinkSink {
            override fun write(b: ByteArray, off: Int, len: Int) = out.write(b, off, len)
            override fun commit(): Any? { out.close(); return Uri.fromFile(f) }
            override fun abort() { try { out.close() } catch (_: Exception) {}; f.delete() }
        }
    }

    override fun onReceived(offer: LinkProto.Offer, ref: Any?) {
        val msg = when (offer.kind) {
            LinkProto.K_CLIP_IMAGE -> try {
                app.getSystemService(ClipboardManager::class.java)
                    .setPrimaryClip(ClipData.newUri(app.contentResolver, tr("Imagem do PC"), ref as Uri))
                tr("Imagem do PC copiada no celular")
            } catch (_: Exception) { trf("Recebido do PC: {}", offer.name) }
            LinkProto.K_SCREENSHOT -> tr("Print do PC salvo em Imagens/Liame")
            else -> trf("Recebido do PC: {} (Downloads/Liame)", offer.name)
        }
        // The toast is posted to the main looper.
        main.post { Toast.makeText(app, msg, Toast.LENGTH_SHORT).show() }
    }

    /**
     * Caps go back to 0 on disconnect and are set again only by the next HELLO.
     */
    override fun onConnected(on: Boolean) { if (!on) pcCaps = 0 }

    override fun onHello(caps: Int, pcFolder: String) {
        // Capabilities are stored before the remote-control state is reported, so caps() is
        // current for later checks.
        pcCaps = caps
        // O PC conhece o estado do controle remoto logo ao conectar.
        PhoneControl.reportState()
    }

    override fun onOpen(url: String) {
        try {
            // NEW_TASK is needed because the start comes from an application context.
            app.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        } catch (_: Exception) {
            main.post { Toast.makeText(app, tr("Nenhum app abre este link"), Toast.LENGTH_SHORT).show() }
        }
    }

    override fun onText(kind: Int, ok: Boolean, text: String) {
        // Only OCR text is handled. The listener is read when the posted block runs, so a listener
        // cleared in between gets nothing.
        if (kind == LinkProto.TEXT_OCR) main.post { ocrListener?.invoke(ok, text) }
    }

    // Resposta e botão: o resultado volta ao PC em L_REPLY_RES (chave, ok, mensagem).
    private fun replyResult(key: String, r: Pair<Boolean, String>) {
        // The payload is the key as str16, a u8 of 1 or 0, then the message as str16.
        client.send(LinkProto.L_REPLY_RES, LinkProto.Wr().str16(key).u8(if (r.first) 1 else 0).str16(r.second).done())
    }

    /**
     * The (ok, message) pair from ReplyStore goes straight back to the PC.
     */
    override fun onReply(key: String, text: String) = replyResult(key, ReplyStore.reply(app, key, text))

    override fun onAction(key: String, index: Int) = replyResult(key, ReplyStore.press(app, key, index))

    /**
     * An unknown key, or one without an sbnKey, is ignored.
     */
    override fun onDismiss(key: String) { ReplyStore.get(key)?.sbnKey?.let { NotifyListener.dismiss(it) } }

    override fun onMode(mode: Int) { Modes.set(mode) }

    override fun onFsList(req: Int, path: String) { PhoneFiles.list(app, req, path) }

    override fun onFsGet(kind: Int, path: String) { PhoneFiles.get(app, kind, path) }

    override fun onCtrl(p: ByteArray) { PhoneControl.onCtrl(p) }

    override fun onPcNote(flags: Int, title: String, text: String) {
        // While PC notes are switched off, they are dropped without a trace.
        if (!notesOn(app)) return
        val sound = flags and LinkProto.PCNOTE_SOUND != 0
        // The sound flag picks the channel; an empty title becomes "Liame", and the note has no
        // tap action.
        notify(noteId++, if (sound) "liame_pc" else "liame_pc_quiet", title.ifEmpty { "Liame" }, text, null)
    }

    // O PC pede o espelhamento: a captura precisa do consentimento numa activity, então avisa.
    override fun onMirror(on: Boolean) {
        if (on) {
            // If mirroring is already running, there is no need to ask again.
            if (MirrorService.active) return
            val i = Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, LinkActivity.MODE_MIRROR)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            // Notification id and request code are both NOTE_MIRROR, so cancelMirrorAsk can remove
            // it, and FLAG_UPDATE_CURRENT reuses one PendingIntent.
            notify(NOTE_MIRROR, "liame_pc", tr("O PC pediu a tela do celular"), tr("Toque para espelhar"),
                PendingIntent.getActivity(app, NOTE_MIRROR, i, PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT))
        } else {
            cancelMirrorAsk()
            // Turning mirroring off also removes any pending request notification.
            if (MirrorService.active) MirrorService.stop(app)
        }
    }

    override fun onMirrorKeyframe() { MirrorService.requestKeyframe() }

    private const val NOTE_MIRROR = 21

    private fun notify(id: Int, channel: String, title: String, text: String, tap: PendingIntent?) {
        val nm = app.getSystemService(NotificationManager::class.java)
        // Channels are created on first use: "liame_pc" at default importance, and any other
        // channel id at low importance under the silent label.
        if (nm.getNotificationChannel(channel) == null) nm.createNotificationChannel(
            if (channel == "liame_pc") NotificationChannel(channel, tr("Avisos do PC"), NotificationManager.IMPORTANCE_DEFAULT)
            else NotificationChannel(channel, tr("Avisos do PC (silenciosos)"), NotificationManager.IMPORTANCE_LOW))
        // BigTextStyle shows the whole text, and auto-cancel removes the notification once it is
        // tapped.
        val n = Notification.Builder(app, channel).setSmallIcon(R.drawable.ic_stat_liame)
            .setContentTitle(title).setContentText(text).setStyle(Notification.BigTextStyle().bigText(text))
            .setAutoCancel(true).apply { if (tap != null) setContentIntent(tap) }.build()
        // Notificação recusada (sem permissão) é ignorada.
        try { nm.notify(id, n) } catch (_: SecurityException) {}
    }
}
