/*
 * Serves the PC file panel's two requests, listing a folder and fetching a file, by queuing each
 * onto the single worker so file IO runs off the caller's thread. Each request first passes
 * refusal (toggle, then permission), then resolve and allowed map the relative path into the
 * storage root. Listings and every error go back as one LinkProto frame through sendWithRetry. A
 * fetched file is instead handed to Link.client as a LinkSource.
 */
package com.example.audiobtbridge

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.Settings
import android.webkit.MimeTypeMap
import java.io.File
import java.io.FileInputStream
import java.util.concurrent.Executors

/**
 * Acesso somente-leitura à memória do celular para o painel de arquivos do PC
 * (navegar + baixar). NUNCA mexe nas pastas Android/data e Android/obb, recusa
 * qualquer caminho que escape da raiz, e precisa do toggle E da permissão de
 * armazenamento concedidos no celular.
 *
 * Caminhos trafegam em relativo POSIX à raiz (sem barra inicial); "" = a raiz.
 */
object PhoneFiles {
    private const val KEY = ""

    /**
     * Caps the entries sent in one listing, while the truncated flag compares against the full
     * count: 2500 visible entries send 2000 items with the flag set to true.
     */
    private const val MAX_ITEMS = 2000

    /** Uma única thread de fundo para todo o IO de arquivos. */
    private val worker = Executors.newSingleThreadExecutor { r ->
        Thread(r, "liame-fs").apply { isDaemon = true }
    }

    /**
     * Defaults to false when never set, so browsing stays off until setEnabled(ctx, true) is
     * called.
     */
    fun enabled(ctx: Context) = Profiles.prefs(ctx).getBoolean(KEY, false)

    fun setEnabled(ctx: Context, on: Boolean) {
        Profiles.prefs(ctx).edit().putBoolean(KEY, on).apply()
    }

    /**
     * From Android 11 (R) reading arbitrary folders needs all-files access, while older releases
     * only need the READ_EXTERNAL_STORAGE runtime permission.
     */
    fun hasAccess(ctx: Context): Boolean =
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Environment.isExternalStorageManager()
        } else {
            ctx.checkSelfPermission(Manifest.permission.READ_EXTERNAL_STORAGE) ==
                PackageManager.PERMISSION_GRANTED
        }

    fun requestAccess(a: Activity, rq: Int) {
        // On R and later there is no runtime dialog, so the user is sent to a settings screen
        // instead, and rq is used only on the older path.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            val i = Intent(
                Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                Uri.parse("package:${a.packageName}"),
            )
            // Tries the per-app all-files screen first, falls back to the general list screen if
            // no activity handles it, and ignores a second failure.
            try {
                a.startActivity(i)
            } catch (_: Exception) {
                try {
                    a.startActivity(Intent(Settings.ACTION_MANAGE_ALL_FILES_ACCESS_PERMISSION))
                } catch (_: Exception) {}
            }
        } else {
            a.requestPermissions(arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE), rq)
        }
    }

    /**
     * Canonical so that the prefix comparison in allowed matches children's canonical paths even
     * when the storage path goes through symlinks.
     */
    private fun root(): File = Environment.getExternalStorageDirectory().canonicalFile

    /**
     * Resolve um relativo contra a raiz, recusando traversal e Android/data|obb.
     */
    internal fun resolve(rootDir: File, rel: String): File? {
        // Backslashes become slashes and outer slashes are trimmed, so "\DCIM\" is treated as
        // "DCIM".
        val norm = rel.replace('\\', '/').trim('/')
        // Any ".." segment is refused before touching the filesystem, and allowed still catches
        // symlinks that canonicalize outside the root.
        if (norm.split('/').any { it == ".." }) return null
        return allowed(rootDir, if (norm.isEmpty()) rootDir else File(rootDir, norm))
    }

    internal fun allowed(rootDir: File, f: File): File? {
        val r = f.canonicalFile
        val rootPath = rootDir.canonicalPath
        // Requires a separator after the prefix, so a sibling such as "/storage/emulated/0x" does
        // not pass for root "/storage/emulated/0".
        val inside = r.path == rootPath || r.path.startsWith(rootPath + File.separator)
        if (!inside) return null
        // Lowercased so "Android/Data" is blocked too, while "android/datafoo" is not, since only
        // the exact folder or its children match.
        val relPath = r.path.removePrefix(rootPath).replace(File.separatorChar, '/')
            .trim('/').lowercase()
        if (relPath == "android/data" || relPath.startsWith("android/data/") ||
            relPath == "android/obb" || relPath.startsWith("android/obb/")
        ) return null
        return r
    }

    /** Mensagem para o painel quando o acesso não está liberado, ou null se está. */
    private fun refusal(ctx: Context): String? = when {
        // The toggle is checked first, so when both are missing the panel shows the toggle
        // message.
        !enabled(ctx) -> pcText("Navegação desligada no celular (Ajustes → Arquivos e espelhamento)")
        !hasAccess(ctx) -> pcText("Falta a permissão de arquivos no celular (Ajustes → Arquivos e espelhamento)")
        else -> null
    }

    fun list(ctx: Context, req: Int, rel: String) {
        worker.execute {
            // Any outcome, including exceptions, becomes one frame tagged with req, so the PC can
            // match the reply to its request.
            val out = try {
                refusal(ctx)?.let { LinkProto.fsError(req, it) } ?: run {
                    val rootDir = root()
                    val dir = resolve(rootDir, rel)
                    when {
                        dir == null -> LinkProto.fsError(req, pcText("pasta fora do armazenamento"))
                        !dir.isDirectory -> LinkProto.fsError(req, pcText("pasta não encontrada"))
                        else -> {
                            // listFiles returns null when the folder cannot be read.
                            val all = dir.listFiles()
                            if (all == null) {
                                LinkProto.fsError(req, pcText("sem acesso a essa pasta"))
                            } else {
                                // Drops dot-names and re-checks each child, so symlinks leading
                                // outside or into the blocked folders vanish; folders sort first,
                                // then names ignoring case.
                                val kept = all.asSequence()
                                    .filter { !it.name.startsWith(".") }
                                    .filter { allowed(rootDir, it) != null }
                                    .sortedWith(compareBy({ !it.isDirectory }, { it.name.lowercase() }))
                                    .toList()
                                val items = kept.take(MAX_ITEMS).map {
                                    LinkProto.FsItem(
                                        it.name, it.isDirectory,
                                        if (it.isDirectory) 0L else it.length(),
                                        it.lastModified(),
                                    )
                                }
                                // Echoes the canonical relative path, so the PC receives the
                                // normalized form of what it asked for.
                                LinkProto.fsItems(
                                    req, relOf(rootDir, dir), kept.size > MAX_ITEMS, items,
                                )
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                LinkProto.fsError(req, e.message ?: pcText("erro ao ler a pasta"))
            }
            sendWithRetry(LinkProto.L_FS_ITEMS, out)
        }
    }

    fun get(ctx: Context, kind: Int, rel: String) {
        worker.execute {
            var deny = refusal(ctx)
            val rootDir = root()
            val file = if (deny == null) resolve(rootDir, rel) else null
            // Only the last path segment is shown, and an earlier refusal message is kept rather
            // than overwritten.
            if (file == null || !file.isFile || !file.canRead()) {
                deny = deny ?: pcText("arquivo não encontrado: {}", rel.substringAfterLast('/'))
            }
            if (deny != null) {
                // get has no request id, so its errors are sent with 0.
                sendWithRetry(LinkProto.L_FS_ITEMS, LinkProto.fsError(0, deny))
                return@execute
            }
            val f = file!!
            // Any kind other than K_FS_OPEN is delivered as a plain K_FILE transfer.
            val mode = if (kind == LinkProto.K_FS_OPEN) LinkProto.K_FS_OPEN else LinkProto.K_FILE
            Link.client.enqueue(LinkSource(
                f.name,
                f.length(),
                mode,
                f.lastModified(),
                MimeTypeMap.getSingleton().getMimeTypeFromExtension(
                    f.extension.lowercase()) ?: "application/octet-stream",
                { FileInputStream(f) },
                "",
            ))
        }
    }

    /**
     * Expects f inside rootDir, and the root itself yields "".
     */
    private fun relOf(rootDir: File, f: File) =
        f.canonicalPath.removePrefix(rootDir.canonicalPath).trim('/')

    /** Tenta enviar até 20 vezes, com 100 ms entre as tentativas. */
    private fun sendWithRetry(t: Int, p: ByteArray) {
        // After 20 failures (about 2 s) the frame is dropped without notice, and the sleeps hold
        // up any IO queued behind it on the worker.
        repeat(20) {
            if (Link.client.send(t, p)) return
            Thread.sleep(100)
        }
    }
}
