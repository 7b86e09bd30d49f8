package com.example.audiobtbridge

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageInstaller
import android.net.Uri
import android.os.Build
import android.provider.Settings
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket
import java.security.MessageDigest

/**
 * Atualizador do Liame pelo próprio app.
 *
 * Fluxo:
 *  1. a server conectada anuncia um APK (versão, tamanho e SHA-256);
 *  2. se a oferta for mais nova (ou, sem versão anunciada, diferente) do que está
 *     instalado, oferecemos a atualização;
 *  3. o Liame baixa o APK por TCP da server e confere o **SHA-256**;
 *  4. grava num cache e instala pelo **PackageInstaller** (instalador de sessão).
 */
object UpdateManager {

    enum class Phase { NONE, AVAILABLE, DOWNLOADING, INSTALLING, ERROR }

    /** Fase atual. */
    @Volatile var phase: Phase = Phase.NONE
        private set
    @Volatile var progress = 0f
        private set
    @Volatile var message = ""
        private set
    /** Descrição curta da versão oferecida, pronta para exibir. */
    @Volatile var offered = ""
        private set

    private val nums = LongArray(7)   // buffer preenchido por NativeBridge.serverInfo

    // Impressão digital do APK em curso — calculada em background para não travar quem chama.
    @Volatile private var ownSha: ByteArray? = null
    @Volatile private var hashing = false

    /**
     * Confronta o anunciado com o instalado. A primeira verificação devolve "nada" (falta a
     * impressão do APK em uso — calcula-se em background); as seguintes já decidem.
     */
    private fun differsFromInstalled(ctx: Context): Boolean {
        val mine = ownSha
        if (mine == null) {
            if (!hashing) {
                hashing = true
                Thread {
                    ownSha = sha(File(ctx.applicationInfo.sourceDir))
                    hashing = false
                }.start()
            }
            return false
        }
        val ap = NativeBridge.apkSha() ?: return false   // nada anunciado
        return !mine.contentEquals(ap)
    }

    private fun sha(f: File): ByteArray? = try {
        val md = MessageDigest.getInstance("SHA-256")
        f.inputStream().use { s -> val b = ByteArray(256 * 1024); while (true) { val n = s.read(b); if (n < 0) break; md.update(b, 0, n) } }
        md.digest()
    } catch (e: Exception) { null }

    /**
     * Confere o que a estação conectada anuncia e expõe oferta de atualização. Exige APK
     * anunciado; com versão anunciada, oferece só se ela for mais nova que a instalada,
     * senão compara a impressão digital do APK.
     */
    fun check(ctx: Context) {
        if (phase == Phase.DOWNLOADING || phase == Phase.INSTALLING) return
        val ss = NativeBridge.serverInfo(nums)
        if (nums[0] == 0L || nums[2] == 0L) { // nada anunciado
            if (phase == Phase.AVAILABLE) phase = Phase.NONE
            return
        }
        val serverVer = nums[3]
        val size = nums[4]
        // serverVer 0 = versão não anunciada: comparação indisponível; detecção por impressão.
        val available =
            if (serverVer > 0) serverVer > AppVersion.code(ctx) else differsFromInstalled(ctx)
        offered = String.format(
            tr("%s (%.1f MB)"),
            (if (serverVer > 0) ss?.get(1) else null) ?: tr("versão desconhecida"),
            size / (1024f * 1024f)
        )
        when {
            available && phase != Phase.ERROR -> phase = Phase.AVAILABLE
            !available && phase == Phase.AVAILABLE -> phase = Phase.NONE
        }
    }

    /** Baixa o APK da server, confere a impressão digital e inicia a instalação. */
    fun start(ctx: Context) {
        val app = ctx.applicationContext
        if (!app.packageManager.canRequestPackageInstalls()) {
            message = tr("Permita \"Instalar apps desconhecidos\" para o Liame e toque em ATUALIZAR de novo.")
            app.startActivity(
                Intent(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, Uri.parse("package:${app.packageName}"))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            )
            return
        }
        val ip = NativeBridge.serverIp()
        val sha = NativeBridge.apkSha() ?: return
        val size = nums[4]
        if (ip.isEmpty() || size <= 0L) return

        phase = Phase.DOWNLOADING; progress = 0f; message = ""
        Thread({
            try {
                val out = File(app.cacheDir, "liame-update.apk")
                val md = MessageDigest.getInstance("SHA-256")
                Socket().use { sock ->
                    sock.connect(InetSocketAddress(ip, 12345), 5000)
                    sock.soTimeout = 15000
                    sock.getOutputStream().write("LIAMEAPK1\n".toByteArray())
                    val ins = sock.getInputStream()
                    // Cabeçalho: tamanho real do APK servido, 8 bytes little-endian.
                    val hdr = ByteArray(8)
                    var got = 0
                    while (got < 8) { val n = ins.read(hdr, got, 8 - got); if (n < 0) error(tr("conexão encerrada")); got += n }
                    var declared = 0L
                    for (i in 7 downTo 0) declared = (declared shl 8) or (hdr[i].toLong() and 0xff)
                    if (declared != size) error(tr("tamanho diferente do anunciado"))
                    out.outputStream().use { os ->
                        val buf = ByteArray(64 * 1024)
                        var done = 0L
                        while (done < declared) {
                            val n = ins.read(buf, 0, minOf(buf.size.toLong(), declared - done).toInt())
                            if (n < 0) error(tr("download incompleto"))
                            os.write(buf, 0, n)
                            md.update(buf, 0, n)
                            done += n
                            progress = done.toFloat() / declared
                        }
                    }
                }
                if (!md.digest().contentEquals(sha)) {
                    error(tr("arquivo corrompido (SHA-256 não confere)"))
                }
                phase = Phase.INSTALLING
                install(app, out)
            } catch (e: Exception) {
                File(app.cacheDir, "liame-update.apk").delete()
                message = trf("Falha na atualização: {}", e.message)
                phase = Phase.ERROR
            }
        }, "liame-update").start()
    }

    /**
     * Instala via sessão do PackageInstaller. O resultado volta no [UpdateReceiver]:
     * STATUS_PENDING_USER_ACTION traz a Intent de confirmação da instalação.
     */
    private fun install(ctx: Context, apk: File) {
        val installer = ctx.packageManager.packageInstaller
        val params = PackageInstaller.SessionParams(PackageInstaller.SessionParams.MODE_FULL_INSTALL)
        params.setAppPackageName(ctx.packageName)
        val sessionId = installer.createSession(params)
        val session: PackageInstaller.Session = installer.openSession(sessionId)
        session.use {
            session.openWrite("liame.apk", 0, apk.length()).use { out ->
                apk.inputStream().use { it.copyTo(out) }
                session.fsync(out)
            }
            // FLAG_MUTABLE (0x02000000) a partir do Android 12: o instalador completa a
            // intent com o resultado.
            val mutable = if (Build.VERSION.SDK_INT >= 31) 0x02000000 else 0
            val pi = PendingIntent.getBroadcast(
                ctx, sessionId, Intent(ctx, UpdateReceiver::class.java),
                PendingIntent.FLAG_UPDATE_CURRENT or mutable
            )
            session.commit(pi.intentSender)
        }
        message = tr("Confirme a instalação. O Liame reinicia em seguida; toque em CONECTAR.")
    }

    /** Recebe o resultado vindo do [UpdateReceiver]. */
    internal fun onStatus(ctx: Context, status: Int, msg: String?, confirm: Intent?) {
        when (status) {
            PackageInstaller.STATUS_SUCCESS -> { phase = Phase.NONE; message = "" }
            PackageInstaller.STATUS_PENDING_USER_ACTION -> confirm?.let { ctx.startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)) }
            else -> { phase = Phase.ERROR; message = trf("Instalação recusada: {}", msg ?: status) }
        }
        if (status != PackageInstaller.STATUS_PENDING_USER_ACTION) File(ctx.cacheDir, "liame-update.apk").delete()
    }

    fun dismissError() {
        if (phase == Phase.ERROR) { phase = Phase.NONE; message = "" }
    }
}
