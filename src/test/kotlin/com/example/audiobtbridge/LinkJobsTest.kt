package com.example.audiobtbridge

import android.app.Activity
import android.app.AlertDialog
import android.app.Application
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Environment
import android.os.Looper
import android.provider.MediaStore
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.example.audiobtbridge.stubpc.StubPc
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
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import java.io.ByteArrayOutputStream
import java.io.File

/**
 * Os trabalhos de arquivos com o PC (issue 3) pelo código do próprio app, contra o PC substituto
 * (StubPc) em loopback: o app o acha só pelo seu ajuste de endereço (manual_ip).
 */
@RunWith(RobolectricTestRunner::class)
class LinkJobsTest {
    private lateinit var app: Application
    private lateinit var pc: StubPc
    /**
     * Stays null unless service() ran, so tearDown destroys only a service that was started.
     */
    private var service: ServiceController<AudioService>? = null
    private val ip = "127.0.0.1"    // o endereço do PC substituto, dado ao app pelo ajuste manual_ip

    /**
     * Every test starts from a fresh host, cleared NativePeer pairings and the manual address set.
     */
    @Before fun setUp() {
        app = TestHost.prepare()
        NativePeer.reset()
        Profiles.prefs(app).edit().putString("manual_ip", ip).apply()
        // The PC's folder is deleted first, so files from an earlier test cannot count as
        // received.
        pc = StubPc(File(app.cacheDir, "pc").apply { deleteRecursively() }, ip).start()
    }

    @After fun tearDown() {
        // The service is destroyed before the PC closes, so the app does not keep talking to a
        // closed socket.
        service?.destroy()
        pc.close()
    }

    // ---- ajuda ----

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    /** Roda a main até [f] dar não nulo (no máximo [ms]). */
    private fun <T> until(what: String, ms: Long = 10_000, f: () -> T?): T = TestHost.until(what, ms, f)

    /**
     * Depth-first search returning the first match in child order, or null.
     */
    private fun find(v: View, pred: (View) -> Boolean): View? = if (pred(v)) v else
        (v as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it), pred) } }

    /**
     * Collects the text of every TextView, shown or hidden, in tree order.
     */
    private fun texts(v: View): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    /**
     * Reads the most recent dialog, which is the sheet LinkActivity shows, and the !! fails if it
     * has no window.
     */
    private fun sheetTexts() = texts(ShadowDialog.getLatestDialog().window!!.decorView)

    /**
     * Null when no toast has been shown since the last reset.
     */
    private fun toast() = ShadowToast.getTextOfLatestToast()

    /** Pareado com o PC substituto e o AudioService ligado (o motor mira o manual_ip). */
    private fun service() {
        // One random 32-byte key is stored on both sides, so the PC accepts this device.
        val key = LiameCrypto.random(32)
        Pairing.add(app, LiameCrypto.PairResult(key, pc.pcId), "PC")
        pc.addPairing(Pairing.deviceId(app), key)
        // The START intent is recorded by Robolectric, then handed to the built service through
        // startCommand, so onStartCommand runs with it.
        AudioService.send(app, AudioService.START)
        service = Robolectric.buildService(AudioService::class.java, shadowOf(app).nextStartedService).create()
            .also { it.startCommand(0, 1) }
    }

    /** Mais a sessão segura com o PC e o Link conectado a ele. */
    private fun link() {
        // service() runs only once, so link() can follow a test's own service() call.
        if (service == null) service()
        // Offers the PC's id with 16 random bytes to NativePeer for the next tick.
        NativePeer.offer(pc.pcId, LiameCrypto.random(16))
        // Sets a nonzero state, unlike the 0 that drops a session.
        NativeBridge.setStat(NativeBridge.ST_STATE, 2f)
        // O primeiro tick do laço do serviço corre noutra thread e pode chegar depois deste, ainda
        // sem o offer: repete o tick até a sessão firmar.
        until("Link pronto") { SecureLink.tick(app); Link.ready.takeIf { it } }
        // Nonzero caps mean the PC's HELLO has been read.
        until("HELLO") { Link.caps().takeIf { it != 0 } }
    }

    /** A rede atual passa a ser sem limite (Wi-Fi comum): uma condição do backup de fotos. */
    private fun unmetered() {
        val cm = app.getSystemService(android.net.ConnectivityManager::class.java)
        // Marks the active network as not metered, which backup requires unless a USB cable is
        // used.
        shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, org.robolectric.shadows.ShadowNetworkCapabilities.newInstance()
            .also { shadowOf(it).addCapability(android.net.NetworkCapabilities.NET_CAPABILITY_NOT_METERED) })
    }

    /**
     * Each call encodes a fresh 64×48 solid-color JPEG.
     */
    private fun jpeg(): ByteArray = ByteArrayOutputStream().also {
        Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).apply { eraseColor(0xFF3366CC.toInt()) }
            .compress(Bitmap.CompressFormat.JPEG, 90, it)
    }.toByteArray()

    // ---- trabalhos ----

    @Test fun pairsFromSettings() {
        // The pref is removed so that pairing itself stores the typed address.
        Profiles.prefs(app).edit().remove("manual_ip").apply()
        val act = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("liame.tab", "settings")).setup().get()
        val root = act.window.decorView
        val field = find(root) { it.tag == "manual_ip" } as EditText
        field.setText(ip)
        // O botão Parear vem logo depois do campo de endereço.
        val box = field.parent as ViewGroup
        box.getChildAt(box.indexOfChild(field) + 1).performClick()
        val dlg = until("código") { ShadowAlertDialog.getLatestAlertDialog() }
        val code = pc.lastCode!!
        // The six-digit code is shown as two zero-padded groups of three: 7042 gives "007 042", so
        // the message must start with it.
        assertTrue(shadowOf(dlg).message.toString().startsWith(String.format("%03d %03d", code / 1000, code % 1000)))
        dlg.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        val e = until("par guardado") { Pairing.find(app, pc.pcId) }
        until("toast") { toast()?.takeIf { it == trf("Pareado com {}", ip) } }
        // The PC holds exactly one key, and it is the one the app stored.
        assertArrayEquals(pc.keys.values.single(), e.key)
        assertEquals(ip, Profiles.manualIp(app))
        // The paired PC shows as a lock followed by its address.
        assertTrue(texts(root).contains("🔒 ${ip}"))
    }

    @Test fun sharesTwoFilesAndRefusesAnEmptyShare() {
        link()
        // At 300 000 bytes with a repeating pattern, a dropped or reordered chunk would break the
        // byte comparison.
        val a = File(app.cacheDir, "a.bin").apply { writeBytes(ByteArray(300_000) { (it * 7).toByte() }) }
        val b = File(app.cacheDir, "b.txt").apply { writeText("olá PC") }
        // Setting up the activity with the two URIs starts the share at once.
        val ctl = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(a), Uri.fromFile(b)))).setup()
        pc.waitFor(10_000) { pc.received.takeIf { it.size == 2 } }
        assertEquals(listOf("a.bin", "b.txt"), pc.received.map { it.name })
        assertArrayEquals(a.readBytes(), pc.received[0].file.readBytes())
        assertArrayEquals(b.readBytes(), pc.received[1].file.readBytes())
        // The sheet ends with the done line naming the PC's folder.
        until("folha conclui") { sheetTexts().firstOrNull { it == trf("✓ Enviado ao PC · {}", pc.pcFolder) } }
        // After 1.5 s the sheet closes itself when nothing failed.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
        assertTrue(ctl.get().isFinishing)

        // An empty stream list is refused with a toast and the activity finishes.
        val empty = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf<Uri>())).setup().get()
        assertEquals(tr("Nada para enviar"), toast())
        assertTrue(empty.isFinishing)
    }

    /** O que o app gravar no primeiro item que inserir em [base] (o MediaStore do Robolectric numera de 1). */
    private fun nextInsert(base: Uri) =
        ByteArrayOutputStream().also { shadowOf(app.contentResolver).registerOutputStream(Uri.parse("$base/1"), it) }

    @Test fun savesAndReportsAFilePushedByThePc() {
        link()
        // Captures what the app writes into the first Downloads row it inserts.
        val saved = nextInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        // 700 000 bytes using the pattern i mod 251.
        val data = ByteArray(700_000) { (it % 251).toByte() }
        // sendFile returns a pair whose first value is the done status the app reported.
        assertEquals(LinkProto.DONE_OK, pc.sendFile("relatório.pdf", data, mime = "application/pdf").first)
        assertArrayEquals(data, saved.toByteArray())
        val cr = shadowOf(app.contentResolver)
        val v = cr.insertStatements.single().contentValues
        assertEquals("relatório.pdf", v.getAsString(MediaStore.MediaColumns.DISPLAY_NAME))
        assertEquals("Download/Liame", v.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
        // A single update clears IS_PENDING, which publishes the file only after it is fully
        // written.
        assertEquals(0, cr.updateStatements.single().contentValues.getAsInteger(MediaStore.MediaColumns.IS_PENDING))
        until("aviso") { toast()?.takeIf { it == trf("Recebido do PC: {} (Downloads/Liame)", "relatório.pdf") } }
    }

    @Test fun photoToTextSendsAJpegAndShowsThePcText() {
        link()
        // The PC answers only for payloads over 100 bytes and returns null otherwise.
        pc.ocr = { if (it.size > 100) "Cardápio do dia" else null }
        shadowOf(app).grantPermissions(android.Manifest.permission.CAMERA)
        val act = Robolectric.buildActivity(LinkActivity::class.java,
            Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, LinkActivity.MODE_OCR)).setup().get()
        // Taps the "take photo" option in the sheet, which starts the camera intent.
        find(ShadowDialog.getLatestDialog().window!!.decorView) { (it as? TextView)?.text == tr("Tirar foto") }!!.performClick()
        val cam = shadowOf(act).nextStartedActivityForResult
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, cam.intent.action)
        // The photo is written where PhotoProvider points, as the camera app would.
        PhotoProvider.file(act).writeBytes(jpeg())   // a câmera grava a foto
        shadowOf(act).receiveResult(cam.intent, Activity.RESULT_OK, null)
        until("texto do PC") { sheetTexts().firstOrNull { it == "Cardápio do dia" } }
        val r = pc.received.single()
        assertEquals(LinkProto.K_OCR, r.kind)
        assertEquals("image/jpeg", r.mime)
        // FF D8 is the JPEG start marker, so the PC received the encoded image.
        assertEquals(0xFF.toByte(), r.file.readBytes()[0]); assertEquals(0xD8.toByte(), r.file.readBytes()[1])
    }

    @Test fun asksThePcForAScreenshot() {
        link()
        // The PC answers the screenshot request with these bytes.
        pc.screenshot = jpeg()
        val saved = nextInsert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI)
        LinkActivity.open(app, LinkActivity.MODE_SHOT)
        // The first toast appears at once, before the PC replies.
        assertEquals(tr("Print do PC: chega na galeria em instantes"), toast())
        // The second toast comes after the image has been saved.
        until("print salvo") { toast()?.takeIf { it == tr("Print do PC salvo em Imagens/Liame") } }
        assertArrayEquals(pc.screenshot, saved.toByteArray())
        assertEquals("Pictures/Liame", shadowOf(app.contentResolver).insertStatements.single()
            .contentValues.getAsString(MediaStore.MediaColumns.RELATIVE_PATH))
    }

    @Test fun opensASharedLinkOnThePc() {
        link()
        // The intent is addressed to the OpenOnPc component so LinkActivity handles it as an
        // open-link share.
        fun share(text: String) = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_SEND)
            .setComponent(android.content.ComponentName(app, "com.example.audiobtbridge.OpenOnPc"))
            .putExtra(Intent.EXTRA_TEXT, text)).setup().get()
        // The address is pulled out of the text with the trailing period stripped, as the last
        // assert shows.
        assertTrue(share("olha isto: https://exemplo.com/a?b=1.").isFinishing)
        assertEquals(tr("Abrindo no PC"), toast())
        pc.waitFor(5000) { pc.opened.firstOrNull() }
        share("só texto, nada de endereço")
        assertEquals(tr("Nenhum link no texto"), toast())
        // The wait gives a wrongly sent open time to reach the PC before the list is checked.
        Thread.sleep(300)
        assertEquals(listOf("https://exemplo.com/a?b=1"), pc.opened.toList())
    }

    @Test fun pcListsAndFetchesAPhoneFolder() {
        link()
        PhoneFiles.setEnabled(app, true)
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Docs holds a folder, two files and a dot file.
        val docs = File(Environment.getExternalStorageDirectory(), "Docs").apply { File(this, "fotos").mkdirs() }
        File(docs, "b.txt").writeText("bê")
        File(docs, "A.pdf").writeBytes(ByteArray(1000) { it.toByte() })
        File(docs, ".segredo").writeText("x")
        val l = pc.fsList("Docs")!!
        assertTrue(l.error, l.ok)
        assertEquals("Docs", l.path)
        // The folder comes first and the dot file is left out.
        assertEquals(listOf("fotos" to true, "A.pdf" to false, "b.txt" to false), l.items.map { it.name to it.dir })
        assertEquals(1000L, l.items[1].size)
        // A fetched file reaches the PC with kind K_FS_OPEN.
        pc.fsGet("Docs/b.txt")
        val r = pc.waitFor(10_000) { pc.received.firstOrNull() }!!
        assertEquals("b.txt" to LinkProto.K_FS_OPEN, r.name to r.kind)
        assertEquals("bê", r.file.readText())
    }

    /** O rolo da câmera no MediaStore (o Robolectric não tem um): id → (nome, bytes). */
    class Roll : android.content.ContentProvider() {
        /**
         * Maps photo id to (name, bytes), kept sorted by id; the map is concurrent because the
         * service thread reads it while the test adds photos.
         */
        val photos = java.util.concurrent.ConcurrentSkipListMap<Long, Pair<String, ByteArray>>()
        private val base = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        override fun onCreate() = true
        override fun getType(uri: Uri) = "image/jpeg"
        /**
         * Writes are ignored; only queries and openFile are used.
         */
        override fun insert(uri: Uri, values: android.content.ContentValues?): Uri? = null
        override fun delete(uri: Uri, s: String?, a: Array<out String>?) = 0
        override fun update(uri: Uri, v: android.content.ContentValues?, s: String?, a: Array<out String>?) = 0
        override fun query(uri: Uri, proj: Array<out String>?, sel: String?, args: Array<out String>?, sort: String?): android.database.Cursor {
            // A URI ending in a numeric id asks for one item and gets a name-and-size row (no row
            // if the id is absent), while the base URI falls through to the listing below.
            val id = uri.lastPathSegment?.toLongOrNull()
            if (id != null) return android.database.MatrixCursor(arrayOf(MediaStore.MediaColumns.DISPLAY_NAME,
                MediaStore.MediaColumns.SIZE)).apply { photos[id]?.let { addRow(arrayOf(it.first, it.second.size.toLong())) } }
            // "_id > ?" (e IS_PENDING = 0: nada pendente aqui); "_id DESC" pede o maior primeiro.
            val above = args?.firstOrNull()?.toLong() ?: Long.MIN_VALUE
            // Sem a permissão de fotos o MediaStore só mostra os arquivos do próprio app (nenhum aqui).
            val seen = context!!.checkSelfPermission(android.Manifest.permission.READ_MEDIA_IMAGES) == android.content.pm.PackageManager.PERMISSION_GRANTED
            // Only the first selection argument is read, as a lower id bound, so args ["5"] with
            // DESC gives 7, 6, and nothing is listed without the photo permission.
            val ids = photos.keys.filter { seen && it > above }.let { if (sort?.endsWith("DESC") == true) it.reversed() else it }
            // Without a projection, only _ID is returned.
            val cols = proj ?: arrayOf(MediaStore.MediaColumns._ID)
            return android.database.MatrixCursor(cols).apply {
                ids.forEach { i -> addRow(cols.map { c -> when (c) {
                    MediaStore.MediaColumns._ID -> i
                    MediaStore.MediaColumns.DISPLAY_NAME -> photos[i]!!.first
                    // A fixed base plus the id, so the date order follows the id order.
                    MediaStore.MediaColumns.DATE_TAKEN -> 1_700_000_000_000L + i
                    else -> 0L
                } }.toTypedArray()) }
            }
        }
        /**
         * Copies the photo into a temp file opened read-only; an unknown id throws
         * FileNotFoundException.
         */
        override fun openFile(uri: Uri, mode: String): android.os.ParcelFileDescriptor {
            val p = photos[uri.lastPathSegment!!.toLong()] ?: throw java.io.FileNotFoundException(uri.toString())
            val f = File.createTempFile("roll", ".jpg").apply { writeBytes(p.second); deleteOnExit() }
            return android.os.ParcelFileDescriptor.open(f, android.os.ParcelFileDescriptor.MODE_READ_ONLY)
        }
        /**
         * Content URI of one photo under the images base.
         */
        fun uri(id: Long) = android.content.ContentUris.withAppendedId(base, id)
    }

    /**
     * Registering the provider under the "media" authority routes the app's MediaStore queries to
     * Roll.
     */
    private fun media(): Roll = Robolectric.buildContentProvider(Roll::class.java)
        .create(android.content.pm.ProviderInfo().apply { authority = "media" }).get()

    @Test fun photoBackupSendsNewPhotosWhenItsConditionsHold() {
        val roll = media()
        // Photo 5 exists before backup is enabled, so it must not be sent.
        roll.photos[5] = "IMG_antiga.jpg" to jpeg()
        link()
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        // Sticky battery state: plugged (1) at 80 of 100.
        app.sendStickyBroadcast(Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 1)
            .putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80).putExtra(android.os.BatteryManager.EXTRA_SCALE, 100))
        unmetered()
        PhotoBackup.enable(app, true)          // marca o agora: a foto 5 fica de fora
        // A distinct trailing byte on each photo lets each received file be matched to its source.
        val a = jpeg() + byteArrayOf(1); val b = jpeg() + byteArrayOf(2)
        roll.photos[6] = "IMG_6.jpg" to a; roll.photos[7] = "IMG_7.jpg" to b
        // Null means every condition for backup holds.
        assertEquals(null, PhotoBackup.waitingFor(app))
        // O laço do AudioService (tique de 250 ms no relógio do Robolectric) dispara o backup.
        until("backup") { shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(250)); pc.received.takeIf { it.size == 2 } }
        assertEquals(listOf("IMG_6.jpg" to LinkProto.K_BACKUP, "IMG_7.jpg" to LinkProto.K_BACKUP), pc.received.map { it.name to it.kind })
        assertArrayEquals(a, pc.received[0].file.readBytes()); assertArrayEquals(b, pc.received[1].file.readBytes())
        // The marker ends at 7, the highest id sent.
        until("marco") { Profiles.prefs(app).getLong("bk_img_id", 0).takeIf { it == 7L } }
        assertEquals(2, Profiles.prefs(app).getInt("bk_count", 0))
    }

    // ---- regras e caminhos de erro ----

    @Test fun pairingRefusedOrCancelledStoresNothingAndForgetUnpairs() {
        val old = LiameCrypto.PairResult(LiameCrypto.random(32), LiameCrypto.random(16))
        Pairing.add(app, old, "PC antigo")
        // O nativo recebe deviceId + (pcId, chave) de cada par guardado.
        assertArrayEquals(old.pcId + old.key, NativePeer.pairings()!![1])
        val root = Robolectric.buildActivity(MainActivity::class.java,
            Intent(Intent.ACTION_MAIN).putExtra("liame.tab", "settings")).setup().get().window.decorView
        val field = find(root) { it.tag == "manual_ip" } as EditText
        val box = field.parent as ViewGroup
        // Resets toasts, taps Pair, waits for the code dialog to show, presses the given button
        // and returns the toast that follows.
        fun pair(button: Int): String {
            ShadowToast.reset()
            box.getChildAt(box.indexOfChild(field) + 1).performClick()
            until("código") { ShadowAlertDialog.getLatestAlertDialog()?.takeIf { it.isShowing } }.getButton(button).performClick()
            return until("resultado") { toast() }
        }
        // The PC declines, so even a confirm on the phone fails.
        pc.confirmPairing = false
        assertEquals(trf("Falhou: {}", "recusado no PC"), pair(AlertDialog.BUTTON_POSITIVE))
        pc.confirmPairing = true
        assertEquals(trf("Falhou: {}", "cancelado"), pair(AlertDialog.BUTTON_NEGATIVE))
        assertEquals(listOf("PC antigo"), Pairing.list(app).map { it.name })
        // Neither attempt left a key on the PC.
        assertTrue(pc.keys.isEmpty())
        find(root) { (it as? TextView)?.text == tr("Esquecer") }!!.performClick()
        assertTrue(Pairing.list(app).isEmpty())
        // After Forget the pairings entry is empty.
        assertEquals(0, NativePeer.pairings()!![1]!!.size)
        assertTrue(texts(root).contains(tr("Nenhum PC pareado")))
    }

    @Test fun linkActionsSayWhyTheyCannotRun() {
        // Each action returns the message that explains why it cannot run.
        fun all() = listOf(Link.openOnPc("https://exemplo.com"), LinkActivity.screenshot(), Link.askPcLink())
        assertEquals(List(3) { tr("Conecte o Liame ao PC primeiro") }, all())
        service()
        // With the service up but no Link session, all three give the pairing message.
        assertEquals(List(3) { tr("Pareie o celular com o PC (Ajustes → Parear)") }, all())
        // These caps allow files only, so screenshot, photo to text and open link are missing.
        pc.caps = LinkProto.CAP_FILES     // um Liame Server antigo: sem print, sem OCR, sem abrir links
        link()
        assertEquals(List(3) { tr("Atualize o Liame Server no PC") }, all())
        val ocr = Robolectric.buildActivity(LinkActivity::class.java,
            Intent(app, LinkActivity::class.java).putExtra(LinkActivity.EXTRA_MODE, LinkActivity.MODE_OCR)).setup().get()
        assertEquals(tr("Atualize o Liame Server no PC"), toast())
        assertTrue(ocr.isFinishing)
        // The wait lets any request reach the PC before checking that none was sent.
        Thread.sleep(300)
        assertTrue(pc.frames.none { it.first == LinkProto.L_REQ } && pc.opened.isEmpty())
    }

    @Test fun shareSheetReportsAFileItCouldNotRead() {
        link()
        // "sumiu.txt" is never created, so reading it fails while ok.txt is still sent.
        val ok = File(app.cacheDir, "ok.txt").apply { writeText("chegou") }
        val ctl = Robolectric.buildActivity(LinkActivity::class.java, Intent(Intent.ACTION_SEND_MULTIPLE)
            .putParcelableArrayListExtra(Intent.EXTRA_STREAM, arrayListOf(Uri.fromFile(File(app.cacheDir, "sumiu.txt")), Uri.fromFile(ok)))).setup()
        until("resumo") { sheetTexts().firstOrNull { it == trf("{} de {} enviados · {}", 1, 2, tr("não foi possível ler um arquivo")) } }
        assertEquals(listOf("ok.txt"), pc.received.map { it.name })
        // Com falha a folha fica aberta para o usuário ler.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1500))
        // With a failure, the sheet stays open after the same 1.5 s.
        assertTrue(!ctl.get().isFinishing)
    }

    @Test fun aFileFromThePcThatFailsItsCheckIsDiscarded() {
        link()
        nextInsert(MediaStore.Downloads.EXTERNAL_CONTENT_URI)
        val data = "conteúdo".toByteArray()
        // Offers transfer 77 with the exact data size.
        pc.send(LinkProto.L_OFFER, LinkProto.Offer(77, data.size.toLong(), LinkProto.K_FILE, 0, "x.txt", "text/plain").encode())
        pc.send(LinkProto.L_DATA, LinkProto.Wr().u32(77).u64(0).bytes(data, 0, data.size).done())
        // The END carries a 32-byte hash that does not match the data, so the check fails.
        pc.send(LinkProto.L_END, LinkProto.Wr().u32(77).bytes(ByteArray(32)).done())   // hash errado
        until("falha") { Link.client.status().line.takeIf { it == trf("Falha ao receber {} (verificação)", "x.txt") } }
        val cr = shadowOf(app.contentResolver)
        // The row inserted for the file is deleted.
        assertEquals(listOf(Uri.parse("${MediaStore.Downloads.EXTERNAL_CONTENT_URI}/1")), cr.deletedUris)
        assertTrue(cr.updateStatements.isEmpty())      // nunca sai de IS_PENDING
        // A failed receive shows only the status line, not a toast.
        assertEquals(null, toast())
    }

    @Test fun phoneFilesRefuseWhatTheyMustNotShow() {
        link()
        shadowOf(app).grantPermissions(android.Manifest.permission.MANAGE_EXTERNAL_STORAGE)
        // Another app's data folder, which must stay hidden.
        File(Environment.getExternalStorageDirectory(), "Android/data/outro.app").mkdirs()
        // Browsing is switched off until setEnabled.
        assertEquals(pcText("Navegação desligada no celular (Ajustes → Arquivos e espelhamento)"), pc.fsList("")!!.error)
        PhoneFiles.setEnabled(app, true)
        assertTrue(pc.fsList("")!!.ok)
        // Going to the parent, Android/data and Android/obb are all refused.
        assertEquals(listOf(false), listOf("../", "Android/data", "Android/obb/x").map { pc.fsList(it)!!.ok }.distinct())
        // Climbing out through Docs/../../ is caught as leaving storage.
        assertEquals(pcText("pasta fora do armazenamento"), pc.fsList("Docs/../../")!!.error)
        assertEquals(pcText("pasta não encontrada"), pc.fsList("Nada")!!.error)
        pc.fsGet("Docs/nada.txt")
        assertEquals(pcText("arquivo não encontrado: {}", "nada.txt"), pc.fsError()!!.error)
        pc.fsGet("Android/data/outro.app")
        // Fetching inside another app's data folder fails too.
        assertTrue(!pc.fsError()!!.ok)
        assertTrue(pc.received.isEmpty())
    }

    @Test fun photoBackupWaitsForItsConditions() {
        val roll = media()
        roll.photos[5] = "IMG_5.jpg" to jpeg()
        // Enabled before the photo permission is granted.
        PhotoBackup.enable(app, true)
        roll.photos[6] = "IMG_6.jpg" to jpeg()
        assertEquals(tr("falta permissão de fotos"), PhotoBackup.waitingFor(app))
        shadowOf(app).grantPermissions(android.Manifest.permission.READ_MEDIA_IMAGES)
        assertEquals(tr("aguardando conexão com o PC"), PhotoBackup.waitingFor(app))
        link()
        // No EXTRA_PLUGGED yet, so backup waits for the charger.
        val battery = Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(android.os.BatteryManager.EXTRA_LEVEL, 80)
            .putExtra(android.os.BatteryManager.EXTRA_SCALE, 100)
        app.sendStickyBroadcast(battery)
        assertEquals(tr("aguardando o carregador"), PhotoBackup.waitingFor(app))
        // Plugged value 2 satisfies the charger condition, leaving only the network.
        app.sendStickyBroadcast(battery.putExtra(android.os.BatteryManager.EXTRA_PLUGGED, 2))
        assertEquals(tr("aguardando Wi-Fi sem limite ou cabo USB"), PhotoBackup.waitingFor(app))
        // Passado o intervalo de 30 s (relógio do Robolectric), o laço do serviço confere de novo e não envia.
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        until("laço") { PhotoBackup.lastReason.takeIf { it == tr("aguardando Wi-Fi sem limite ou cabo USB") } }
        // The pause gives a wrongly started batch time to show in inFlight.
        Thread.sleep(300)
        assertEquals(0, PhotoBackup.inFlight.get())
        assertTrue(pc.received.isEmpty())
        // Ligado antes da permissão, o rolo não pôde ser lido: o primeiro lote marca o agora e não manda o rolo antigo.
        unmetered()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        // The first batch only marks 6, the newest id at that moment, and sends neither 5 nor 6.
        until("marco") { Profiles.prefs(app).getLong("bk_img_id", 0).takeIf { it == 6L && PhotoBackup.inFlight.get() == 0 } }
        roll.photos[7] = "IMG_7.jpg" to jpeg()
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofSeconds(31))
        until("backup") { pc.received.takeIf { it.isNotEmpty() } }
        // Only the photo added after the mark is sent.
        assertEquals(listOf("IMG_7.jpg"), pc.received.map { it.name })
    }
}
