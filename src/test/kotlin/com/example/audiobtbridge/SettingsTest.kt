package com.example.audiobtbridge

import android.app.Activity
import android.app.Application
import android.content.ContentProvider
import android.content.ContentUris
import android.content.ContentValues
import android.content.Intent
import android.content.pm.PackageInstaller
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.MediaStore
import android.provider.MediaStore.Downloads
import android.provider.Settings
import android.text.format.DateFormat
import android.view.View
import android.widget.TextView
import com.example.audiobtbridge.stubpc.StubPc
import org.json.JSONObject
import com.example.audiobtbridge.TestHost.all
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.android.controller.ServiceController
import org.robolectric.shadows.ShadowToast
import java.io.File
import java.net.BindException
import java.time.Duration
import kotlin.random.Random

/** A aba Ajustes: arquivo de ajustes, idioma, caixa de erro, diagnóstico automático e atualização. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private lateinit var app: Application
    /**
     * A getter, so each use reads the preferences of the current test's app.
     */
    private val prefs get() = Profiles.prefs(app)
    /**
     * Set only by connect(); left null when a test never starts the service, so done() skips the
     * stop.
     */
    private var svc: ServiceController<AudioService>? = null
    private var pc: StubPc? = null

    @Before fun host() { app = TestHost.prepare(); NativePeer.reset() }

    @After fun done() {
        // The service gets a STOP command before it is destroyed, as the stop button would send
        // one.
        svc?.withIntent(Intent(app, AudioService::class.java).setAction(AudioService.STOP))?.startCommand(0, 2)?.destroy()
        pc?.close()
        UpdateManager.dismissError()
    }

    // ---- a tela ----

    private fun open(): ActivityController<MainActivity> = Robolectric.buildActivity(MainActivity::class.java,
        Intent(app, MainActivity::class.java).putExtra("liame.tab", "settings")).setup().also { idle() }

    /** Deixa o tique de 500 ms da tela (e o laço do serviço) rodar uma vez. */
    private fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600))

    /**
     * single() fails the test if the tagged view is missing or appears twice.
     */
    private fun tab(c: ActivityController<MainActivity>) = all(c.get().window.decorView).single { it.tag == "tab_settings" }


    /**
     * Hidden views are skipped, so texts of collapsed or replaced sections do not count.
     */
    private fun texts(v: View) = all(v).filterIsInstance<TextView>().filter { it.isShown }.map { it.text.toString() }

    /**
     * Requires exactly one shown match, so a label used twice fails the test instead of clicking
     * the wrong view.
     */
    private fun textView(v: View, pred: (String) -> Boolean) =
        all(v).filterIsInstance<TextView>().single { it.isShown && pred(it.text.toString()) }

    /**
     * performClick returns false when the view has no click listener, and the failure then names
     * the label.
     */
    private fun click(v: View, label: String) = assertTrue(label, textView(v) { it == label }.performClick())

    /**
     * O seletor de documentos devolve [file] ao pedido que a tela acabou de fazer, como um documento
     * content://. O resolvedor entrega os fluxos do arquivo direto: o ParcelFileDescriptor do
     * Robolectric precisa de java.io aberto no JDK 17, o que o pom não faz.
     */
    private fun pick(c: ActivityController<MainActivity>, action: String, file: File, result: Int = Activity.RESULT_OK) {
        // Takes the picker request the screen just made; checking its action catches a click that
        // opened the wrong picker.
        val req = shadowOf(c.get()).nextStartedActivityForResult
        assertEquals(action, req.intent.action)
        val doc = Uri.parse("content://documentos/" + file.name)
        // Both stream suppliers are registered for the one URI, so the same helper serves export
        // (write) and import (read).
        shadowOf(app.contentResolver).registerOutputStreamSupplier(doc) { file.outputStream() }
        shadowOf(app.contentResolver).registerInputStreamSupplier(doc) { file.inputStream() }
        // The document URI is set even for RESULT_CANCELED; the result code alone decides whether
        // the screen reads it.
        shadowOf(c.get()).receiveResult(req.intent, result, Intent().setData(doc))
    }

    private fun json(text: String) = File(app.filesDir, "escolhido.json").apply { writeText(text) }

    /** Espera (até ~8 s reais) por algo de uma thread de verdade, andando o relógio do Robolectric. */
    private fun until(what: () -> String, cond: () -> Boolean) {
        // Up to 400 tries of 250 ms looper time plus 20 ms real sleep, so about 8 s of real
        // waiting. On failure the message adds the last recorded crash.
        repeat(400) { if (cond()) return; shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250)); Thread.sleep(20) }
        fail(what() + " · último erro: " + CrashLog.last(app))
    }

    /** Liga o serviço como o botão CONECTAR (motor nativo com o endereço do PC). */
    private fun connect() {
        svc = Robolectric.buildService(AudioService::class.java,
            Intent(app, AudioService::class.java).setAction(AudioService.START)).create().startCommand(0, 1)
    }

    /** O PC substituto; espera a porta se outro processo de teste a estiver usando. */
    private fun stubPc(apk: ByteArray): StubPc {
        // Up to 100 attempts 100 ms apart while the port is taken; each failed stub is closed
        // before the next try.
        repeat(100) {
            val s = StubPc(File(app.filesDir, "pc").apply { mkdirs() })
            // The APK is set on the started stub, and the stub is kept in pc so done() closes it.
            try { return s.start().also { it.apk = apk; pc = it } } catch (_: BindException) { s.close(); Thread.sleep(100) }
        }
        error("portas do PC substituto ocupadas")
    }

    // ---- arquivo de ajustes ----

    @Test fun exportThenImportRestoresSettings() {
        // One value of each stored type (boolean, int, float, long, string, string set) is
        // written, to check that the export keeps each type. autodiag_n is included to check that
        // the export leaves it out.
        prefs.edit().putBoolean("notif_pc", false).putInt("mirror_quality", 2).putFloat("health_s", 90f)
            .putLong("crash_at", 7L).putString("manual_ip", "pc-sala.local").putStringSet("notif_block", setOf("a.b"))
            .putInt("autodiag_n", 3).apply()
        val c = open()
        val file = File(app.filesDir, "liame-ajustes.json")
        click(tab(c), tr("Exportar"))
        pick(c, Intent.ACTION_CREATE_DOCUMENT, file)
        val saved = JSONObject(file.readText()).getJSONObject("prefs")
        // The toast's count equals the number of entries in the file's prefs object.
        assertEquals(trf("{} ajustes exportados", saved.length()), ShadowToast.getTextOfLatestToast())
        assertFalse(saved.has("autodiag_n"))

        // Every exported value is changed or removed before import, and autodiag_n is given a new
        // value, so each assert below shows what the import brought back.
        prefs.edit().putBoolean("notif_pc", true).putInt("mirror_quality", 0).remove("health_s").remove("crash_at")
            .remove("manual_ip").remove("notif_block").putInt("autodiag_n", 9).apply()
        val before = c.get()
        click(tab(c), tr("Importar"))
        pick(c, Intent.ACTION_OPEN_DOCUMENT, file)
        assertEquals(trf("{} ajustes importados", saved.length()), ShadowToast.getTextOfLatestToast())
        idle()
        assertNotSame(before, c.get())   // recriada para aplicar tudo
        assertEquals(false, prefs.getBoolean("notif_pc", true))
        assertEquals(2, prefs.getInt("mirror_quality", 0))
        assertEquals(90f, prefs.getFloat("health_s", 0f))
        assertEquals(7L, prefs.getLong("crash_at", 0L))
        assertEquals("pc-sala.local", prefs.getString("manual_ip", null))
        assertEquals(setOf("a.b"), prefs.getStringSet("notif_block", null))
        assertEquals(9, prefs.getInt("autodiag_n", 0))   // chave que não atravessa aparelhos: intocada
    }

    @Test fun importOfAnotherFileIsRefused() {
        prefs.edit().putInt("mirror_quality", 0).apply()
        val c = open()
        val before = c.get()
        click(tab(c), tr("Importar"))
        // The prefs part is valid, but a different format tag refuses the whole file.
        pick(c, Intent.ACTION_OPEN_DOCUMENT, json("""{"format":"liame-diag","prefs":{"mirror_quality":{"t":"i","v":2}}}"""))
        assertEquals(trf("Falhou: {}", tr("não é um arquivo de ajustes do Liame")), ShadowToast.getTextOfLatestToast())
        idle()
        // A refused import leaves the same activity, with no recreation.
        assertSame(before, c.get())
        assertEquals(0, prefs.getInt("mirror_quality", -1))
    }

    @Test fun importSkipsProtectedKeysAndWritesNothingFromABrokenFile() {
        prefs.edit().putString("device_id", "meu").putInt("mirror_quality", 0).apply()
        val c = open()
        // Cancelado: nada é lido nem avisado.
        click(tab(c), tr("Importar"))
        pick(c, Intent.ACTION_OPEN_DOCUMENT, json("""{"format":"liame-settings","prefs":{"mirror_quality":{"t":"i","v":1}}}"""),
            Activity.RESULT_CANCELED)
        assertNull(ShadowToast.getTextOfLatestToast())
        // Id do aparelho e tipo desconhecido ficam de fora; só o resto conta.
        click(tab(c), tr("Importar"))
        // Three entries: the protected device_id, an unknown type "q", and one valid int. Only the
        // valid int is written, so the count is 1.
        pick(c, Intent.ACTION_OPEN_DOCUMENT, json("""{"format":"liame-settings","prefs":{"device_id":{"t":"s","v":"outro"},""" +
            """"x":{"t":"q","v":1},"mirror_quality":{"t":"i","v":2}}}"""))
        assertEquals(trf("{} ajustes importados", 1), ShadowToast.getTextOfLatestToast())
        assertEquals("meu", prefs.getString("device_id", null))
        assertFalse(prefs.contains("x"))
        assertEquals(2, prefs.getInt("mirror_quality", 0))
        idle()
        // Um valor do tipo errado derruba o arquivo inteiro, inclusive o que vinha antes dele.
        click(tab(c), tr("Importar"))
        // The valid mirror_quality comes before the bad boolean, yet the import stays at 2. The
        // file is checked as a whole before anything is written.
        pick(c, Intent.ACTION_OPEN_DOCUMENT, json("""{"format":"liame-settings","prefs":{"mirror_quality":{"t":"i","v":1},""" +
            """"notif_pc":{"t":"b","v":"talvez"}}}"""))
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(trf("Falhou: {}", "")))
        assertEquals(2, prefs.getInt("mirror_quality", 0))
        assertFalse(prefs.contains("notif_pc"))
    }

    // ---- idioma ----

    @Test fun choosingEnglishShowsEnglish() {
        val c = open()
        // Picking Portuguese first gives a known starting language whatever an earlier test left.
        click(tab(c), "Português")
        idle()
        assertTrue(texts(tab(c)).containsAll(listOf("Ajustes", "Idioma")))
        click(tab(c), "English")
        idle()
        val t = texts(tab(c))
        assertTrue(t.containsAll(listOf("Settings", "Language")))
        assertFalse("Idioma" in t)
    }

    // ---- caixa de erro ----

    @Test fun recordedErrorShowsInTheBoxAndClearEmptiesIt() {
        val c = open()
        assertTrue(tr("Nenhum erro registrado") in texts(tab(c)))
        CrashLog.record(app, "Teste", IllegalStateException("falha de teste"))
        idle()
        // The box is the parent of the error's text view; the text shows the recorded label after
        // "·".
        val box = textView(tab(c)) { "falha de teste" in it }.also { assertTrue("· Teste" in it.text) }.parent as View
        click(box, tr("Compartilhar"))
        // Share goes through a chooser, so the intent that carries the text sits in EXTRA_INTENT.
        val send = shadowOf(c.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue("falha de teste" in send.getStringExtra(Intent.EXTRA_TEXT)!!)
        click(box, tr("Limpar"))
        assertEquals(listOf(tr("Nenhum erro registrado")), texts(box))
        idle()
        // Checked again after a screen tick, so the periodic refresh does not bring the cleared
        // error back.
        assertEquals(listOf(tr("Nenhum erro registrado")), texts(box))
    }

    @Test fun errorBoxKeepsTheFiveNewest() {
        val c = open()
        for (i in 1..6) CrashLog.record(app, "Teste", RuntimeException("falha nº $i"))
        idle()
        val box = textView(tab(c)) { "falha nº 6" in it }.parent as View
        click(box, tr("Compartilhar"))
        val text = shadowOf(c.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
            .getStringExtra(Intent.EXTRA_TEXT)!!
        // Six errors recorded, and the shared text holds only numbers 2 to 6: the oldest is
        // dropped.
        assertEquals(listOf(false, true, true, true, true, true), (1..6).map { "falha nº $it" in text })
    }

    // ---- diagnóstico automático ----

    /**
     * Os Downloads do aparelho (MediaStore), que o Robolectric não tem: uma tabela SQLite e um
     * arquivo por linha, cujos fluxos vão direto ao resolvedor (ver [pick]).
     */
    class TestDownloads : ContentProvider() {
        /**
         * In-memory SQLite database (create with a null factory), one per provider instance.
         */
        private lateinit var db: SQLiteDatabase
        /**
         * Each row's content lives in a cache file named by the row id taken from the URI.
         */
        private fun file(uri: Uri) = File(context!!.cacheDir, "downloads").apply { mkdirs() }.resolve("${ContentUris.parseId(uri)}")
        private fun byId(uri: Uri) = arrayOf("${ContentUris.parseId(uri)}")
        override fun onCreate(): Boolean {
            db = SQLiteDatabase.create(null)
            // DATE_ADDED defaults to the current time in epoch seconds, so rows inserted without
            // one sort as newest.
            db.execSQL("CREATE TABLE d (${Downloads._ID} INTEGER PRIMARY KEY, ${Downloads.DISPLAY_NAME} TEXT, " +
                "${Downloads.MIME_TYPE} TEXT, ${Downloads.RELATIVE_PATH} TEXT, ${Downloads.IS_PENDING} INTEGER, " +
                "${Downloads.DATE_ADDED} INTEGER DEFAULT (strftime('%s','now')))")
            return true
        }
        /**
         * The insert URI carries the new row id, and its streams are registered at once so the
         * caller can write the file right away.
         */
        override fun insert(uri: Uri, v: ContentValues?): Uri = ContentUris.withAppendedId(uri, db.insert("d", null, v)).also {
            shadowOf(context!!.contentResolver).registerOutputStreamSupplier(it) { file(it).outputStream() }
            shadowOf(context!!.contentResolver).registerInputStreamSupplier(it) { file(it).inputStream() }
        }
        /**
         * update and delete ignore the selection and act on the id in the URI only; delete also
         * removes the row's file.
         */
        override fun update(uri: Uri, v: ContentValues?, s: String?, a: Array<String>?) = db.update("d", v, "_id=?", byId(uri))
        override fun delete(uri: Uri, s: String?, a: Array<String>?) = db.delete("d", "_id=?", byId(uri)).also { file(uri).delete() }
        /**
         * Queries ignore the URI and run on the whole table with the caller's selection and order.
         */
        override fun query(uri: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?): Cursor =
            db.query("d", p, s, a, null, null, o)
        override fun getType(uri: Uri): String? = null
    }

    @Test fun autoDiagCaptureIsSavedAndListed() {
        // Registros de outros testes desta JVM ficam fora da espera de 10 min e do teto por hora.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(61))
        Robolectric.setupContentProvider(TestDownloads::class.java, MediaStore.AUTHORITY)
        val cr = app.contentResolver
        // Ten old entries dated 1000 to 1009 seconds, older than any new row. After one capture is
        // saved, keeping the 10 newest deletes only A0000.
        for (i in 0 until 10) cr.insert(Downloads.EXTERNAL_CONTENT_URI, ContentValues().apply {
            put(Downloads.DISPLAY_NAME, "Liame_A%04d_antigo.json".format(i)); put(Downloads.DATE_ADDED, 1000L + i) })
        val c = open()
        connect()
        NativePeer.setAudioState(1)                      // o som do PC tocando
        NativeBridge.setStat(NativeBridge.ST_STATE, 3f)
        until({ "captura armada" }) { AutoDiag.active }
        Thread.sleep(300)                                // algumas linhas de 100 ms no gravador (relógio real)
        NativeBridge.setStat(NativeBridge.ST_STATE, 1f)  // a conexão com o PC cai
        until({ "registro salvo" }) { prefs.getInt("autodiag_n", 0) == 1 }
        idle()

        // Formatted the same way as the status line, so the expected text can be rebuilt from
        // autodiag_at.
        val at = DateFormat.format("dd/MM HH:mm", prefs.getLong("autodiag_at", 0L)).toString()
        val status = textView(tab(c)) { it.endsWith(trf("{} registro(s) salvo(s) · último {}: {}", 1, at, tr("conexão com o PC caiu"))) }
        // fica com os 10 mais novos (a limpeza vem logo depois do registro, na mesma thread)
        val names = TestHost.until("antigos apagados") { cr.query(Downloads.EXTERNAL_CONTENT_URI,
            arrayOf(Downloads.DISPLAY_NAME), null, null, "${Downloads.DATE_ADDED} DESC")!!
            .use { q -> generateSequence { if (q.moveToNext()) q.getString(0) else null }.toList() }.takeIf { it.size == 10 } }
        // Newest first: counter 0001, a date-time stamp, a word, then the cause "queda".
        assertTrue(names[0], Regex("Liame_A0001_\\d{8}-\\d{6}_\\w+_queda\\.json").matches(names[0]))
        assertFalse("Liame_A0000_antigo.json" in names)
        // autodiag_uri records where the capture was saved; it must hold the cause in its meta.
        val uri = Uri.parse(prefs.getString("autodiag_uri", ""))
        val meta = JSONObject(cr.openInputStream(uri)!!.use { it.readBytes().decodeToString() }).getJSONObject("meta")
        assertEquals("queda", meta.getString("auto_cause"))
        click(status.parent as View, tr("Compartilhar"))
        val send = shadowOf(c.get()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        // Sharing the status sends that saved file as EXTRA_STREAM.
        assertEquals(uri, send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    @Test fun reportOfAnOlderCaptureWithoutTheLastColumnsWritesThemAsZero() {
        // Capturas antigas não têm wifi_rssi/app_state: cada linha tem duas colunas a menos.
        val cols = DiagReport.COLUMNS.size - 2
        // Two rows of cols values filled 0, 1, 2 and so on. Row 0 starts with 0 and row 1 with
        // cols, which is what t_ms reads back: with cols = 20 it would be [0,20].
        val c = DiagCapture(FloatArray(2 * cols) { it.toFloat() }, 2, cols, FloatArray(0), 0, 0, false, IntArray(3 * 4), 4,
            10, 0L, Profiles.GAME, emptyMap(), FloatArray(NativeBridge.ST_COUNT))
        val series = JSONObject(DiagReport.build(c).json).getJSONObject("series")
        assertEquals("[0,${cols}]", series.getJSONArray("t_ms").toString())
        assertEquals("[0,0]", series.getJSONArray("wifi_rssi").toString())
        assertEquals("[0,0]", series.getJSONArray("app_state").toString())
    }

    // ---- atualização ----

    private fun announce(size: Long, sha: ByteArray?) {
        // nums: [0] = 1 server info present, [2] = 1 APK announced, [3] = 2 version code, [4] the
        // size. texts[1] = "2.0" is the version name.
        NativePeer.setServerInfo(longArrayOf(1, 0, 1, 2, size), arrayOf(null, "2.0"))
        NativePeer.setApkSha(sha)
    }

    private fun waitPhase(p: UpdateManager.Phase) = until({ "fase $p" }) {
        // Stops at once on ERROR when waiting for any other phase, failing with UpdateManager's
        // message.
        UpdateManager.phase.also { if (it == UpdateManager.Phase.ERROR && p != it) fail(UpdateManager.message) } == p }

    /**
     * A getter, so it resolves against the current test's cache directory.
     */
    private val cached get() = File(app.cacheDir, "liame-update.apk")

    @Test fun offeredUpdateDownloadsFromThePcAndIsChecked() {
        // 300,000 bytes from a seeded Random, so the served APK is the same on every run.
        val pc = stubPc(Random(6).nextBytes(300_000))
        prefs.edit().putString("manual_ip", "127.0.0.1").apply()
        connect()
        // Size and hash taken from what the stub serves, so the download matches the announcement.
        announce(pc.apk!!.size.toLong(), pc.apkSha())
        // Allows installs from this app; without this, ATUALIZAR opens the system setting instead
        // of downloading.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        val c = open()
        assertTrue(texts(tab(c)).any { it.startsWith(trf("Versão nova no PC: {}", "2.0 (")) })
        click(tab(c), tr("ATUALIZAR"))
        // INSTALLING comes after the download has passed its checks; the cached file must then
        // equal the served bytes.
        waitPhase(UpdateManager.Phase.INSTALLING)
        assertArrayEquals(pc.apk, cached.readBytes())
        idle()
        assertTrue(tr("Instalando…") in texts(tab(c)))
        // O instalador do sistema avisa o UpdateReceiver que instalou.
        app.sendBroadcast(Intent(app, UpdateReceiver::class.java).putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS))
        idle()
        // Success removes the cached APK and the installing label.
        assertFalse(cached.exists())
        assertFalse(tr("Instalando…") in texts(tab(c)))
    }

    @Test fun updateNotMatchingTheAnnouncementIsRefused() {
        val pc = stubPc(ByteArray(50_000) { it.toByte() })
        prefs.edit().putString("manual_ip", "127.0.0.1").apply()
        connect()
        // The announced size is one byte more than what the stub serves.
        announce(pc.apk!!.size + 1L, pc.apkSha())
        val c = open()
        // Sem "instalar apps desconhecidos": abre o ajuste do sistema e não baixa.
        click(tab(c), tr("ATUALIZAR"))
        // Installs from this app are not yet allowed here, so the click opens the system setting,
        // and the phase stays AVAILABLE with nothing downloaded.
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, shadowOf(app).nextStartedActivity.action)
        assertEquals(UpdateManager.Phase.AVAILABLE, UpdateManager.phase)
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        idle()
        // Tamanho diferente do anunciado.
        click(tab(c), tr("ATUALIZAR"))
        waitPhase(UpdateManager.Phase.ERROR)
        idle()
        assertTrue(trf("Falha na atualização: {}", tr("tamanho diferente do anunciado")) in texts(tab(c)))
        // OK dismisses the error so the next click can start again.
        click(tab(c), tr("OK"))
        // SHA-256 errado.
        announce(pc.apk!!.size.toLong(), ByteArray(32))
        idle()
        click(tab(c), tr("ATUALIZAR"))
        waitPhase(UpdateManager.Phase.ERROR)
        idle()
        assertTrue(trf("Falha na atualização: {}", tr("arquivo corrompido (SHA-256 não confere)")) in texts(tab(c)))
        // A file that fails the hash check is not kept in the cache.
        assertFalse(cached.exists())
    }
}
