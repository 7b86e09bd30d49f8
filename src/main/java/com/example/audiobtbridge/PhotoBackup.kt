package com.example.audiobtbridge

import android.Manifest
import android.content.ContentResolver
import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.Uri
import android.os.BatteryManager
import android.os.Build
import android.os.Bundle
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.DateFormat
import java.util.concurrent.atomic.AtomicInteger

/**
 * Backup automatico da camera para o PC.
 *
 * OPT-IN: nada comeca sozinho. Precisa ligar e conceder a permissao de FOTOS
 * (no Android 14+ o acesso so a algumas fotos basta). E comeca do agora: nao
 * manda o rolo inteiro. O progresso e marcado pelo maior id ja enviado.
 */
object PhotoBackup {
    private const val K_ON = "backup_on"
    private const val K_VIDEOS = "backup_videos"
    private const val K_CHARGING = "backup_charging"
    private const val K_LAST_IMG = "bk_img_id"
    private const val K_LAST_VID = "bk_vid_id"
    private const val K_SENT = "bk_count"
    private const val K_LAST_AT = "bk_last"

    /**
     * Batch reservation counter. A running batch holds 1 and each queued item holds 1 more until
     * its callback runs. Zero means nothing is pending, and tick starts no new batch until then.
     */
    val inFlight = AtomicInteger(0)
    @Volatile var lastReason = ""
        private set

    fun p(ctx: Context) = Profiles.prefs(ctx)
    fun on(ctx: Context) = p(ctx).getBoolean(K_ON, false)
    fun videos(ctx: Context) = p(ctx).getBoolean(K_VIDEOS, false)
    fun chargingOnly(ctx: Context) = p(ctx).getBoolean(K_CHARGING, true)
    fun set(ctx: Context, key: String, v: Boolean) =
        p(ctx).edit().putBoolean(key, v).apply()

    /** O que pedir junto. Videos entram no MESMO dialogo quando ligados. */
    fun permissions(videos: Boolean) = arrayListOf<String>().apply {
        if (Build.VERSION.SDK_INT >= 33) {
            add(Manifest.permission.READ_MEDIA_IMAGES)
            if (videos) add(Manifest.permission.READ_MEDIA_VIDEO)
            // Android 14: quem so escolheu algumas fotos ve apenas essas.
            if (Build.VERSION.SDK_INT >= 34)
                add(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED)
        } else {
            add(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // EXIF com GPS so vem do ORIGINAL.
        if (Build.VERSION.SDK_INT >= 29) add(Manifest.permission.ACCESS_MEDIA_LOCATION)
    }.toTypedArray()

    /** A URI que o BACKUP usa: o original, com localizacao (so se a permissao foi
     *  concedida). Sem ela, a propria URI recebida. */
    private fun original(ctx: Context, uri: Uri): Uri {
        if (Build.VERSION.SDK_INT < 29) return uri
        if (ctx.checkSelfPermission(Manifest.permission.ACCESS_MEDIA_LOCATION) !=
            PackageManager.PERMISSION_GRANTED) return uri
        return MediaStore.setRequireOriginal(uri)
    }

    fun hasPermission(ctx: Context, videos: Boolean = videos(ctx)): Boolean {
        val wanted = when {
            Build.VERSION.SDK_INT >= 33 -> listOfNotNull(
                Manifest.permission.READ_MEDIA_IMAGES,
                if (videos) Manifest.permission.READ_MEDIA_VIDEO else null)
            else -> listOf(Manifest.permission.READ_EXTERNAL_STORAGE)
        }
        // Todas concedidas, ou, no Android 14+, o acesso parcial escolhido pelo usuario.
        return wanted.all {
            ctx.checkSelfPermission(it) == PackageManager.PERMISSION_GRANTED
        } || (Build.VERSION.SDK_INT >= 34 &&
            ctx.checkSelfPermission(Manifest.permission.READ_MEDIA_VISUAL_USER_SELECTED) ==
            PackageManager.PERMISSION_GRANTED)
    }

    /** Liga/desliga. Ligar marca o AGORA: nada do rolo anterior nasce sem ser pedido. */
    fun enable(ctx: Context, on: Boolean) {
        set(ctx, K_ON, on)
        // The marker is set only when none exists, so turning backup off and on again resumes from
        // the old marker instead of skipping what was taken meanwhile.
        if (on && !p(ctx).contains(K_LAST_IMG)) startFromNow(ctx)
        // Zero makes the next tick re-check at once instead of waiting out the 30 s interval.
        nextCheck = 0L
    }

    /** Novo marco: o rolo que JA EXISTE nao e mandado. */
    fun startFromNow(ctx: Context) {
        // maxId yields null without permission or when the query fails. That marker is left unset
        // (never 0, which would make the whole existing roll eligible); query marks it later.
        p(ctx).edit().apply {
            maxId(ctx, false)?.let { putLong(K_LAST_IMG, it) }
            maxId(ctx, true)?.let { putLong(K_LAST_VID, it) }
        }.apply()
    }

    /** Backup integral: volta o marco ao id 0, incluindo tudo o que ja existia. */
    fun includeOld(ctx: Context) {
        p(ctx).edit().putLong(K_LAST_IMG, 0).putLong(K_LAST_VID, 0).apply()
        nextCheck = 0L
    }

    private fun charging(ctx: Context): Boolean {
        // A null receiver registers nothing and only returns the sticky battery intent. If that
        // intent is missing, the device counts as not charging.
        val bat = ctx.registerReceiver(null, IntentFilter(Intent.ACTION_BATTERY_CHANGED))
            ?: return false
        // 0 means on battery. Any nonzero plug type (AC, USB, wireless) counts as charging.
        return bat.getIntExtra(BatteryManager.EXTRA_PLUGGED, 0) != 0
    }

    /** Sem cobranca: tethering USB ativo ou rede marcada como sem limite. */
    private fun freeNetwork(ctx: Context): Boolean {
        if (UsbTether.active()) return true
        val cm = ctx.getSystemService(ConnectivityManager::class.java) ?: return false
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return false
        return caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_NOT_METERED)
    }

    /** Por que o backup NAO dispara agora. Null = pode rodar. */
    fun waitingFor(ctx: Context): String? = when {
        !on(ctx) -> "desligado"
        !hasPermission(ctx) -> tr("falta permiss\u00e3o de fotos")
        !Link.ready -> tr("aguardando conex\u00e3o com o PC")
        Power.saving -> trf("economia ({})", tr(Power.reason))
        // Modo exclusivo em uso no PC: o backup espera.
        Modes.busy(ctx) -> trf("modo {} no PC", Modes.label())
        chargingOnly(ctx) && !charging(ctx) -> tr("aguardando o carregador")
        !freeNetwork(ctx) -> tr("aguardando Wi-Fi sem limite ou cabo USB")
        else -> null
    }

    @Volatile private var nextCheck = 0L

    /** Confere as condicoes (no maximo a cada 30 s) e, se tudo permitir, enfileira
     *  um lote numa thread propria. */
    fun tick(ctx: Context) {
        val now = SystemClock.elapsedRealtime()
        // Skips while a batch or any of its items is still in flight, so batches never overlap.
        if (now < nextCheck || inFlight.get() > 0) return
        // Set before the checks, so a blocked condition is re-checked at most once every 30 s.
        nextCheck = now + 30_000
        if (!on(ctx)) return
        val why = waitingFor(ctx)
        lastReason = why ?: ""
        if (why != null) return
        // Plain set is enough here because the check above already required zero. The thread's
        // decrement below releases this reservation.
        inFlight.set(1)   // reserva ate o lote terminar (concluido decrementa)
        val app = ctx.applicationContext
        // Consulta e envio fora da thread chamadora.
        Thread({
            // A failure counts as 0 sent, so the next attempt waits the full 30 s.
            val sent = try { sendBatch(app) } catch (e: Exception) {
                CrashLog.record(app, "backup de fotos", e); 0
            }
            // Os itens podem terminar antes deste decremento: a reserva so vai a
            // zero quando nada mais resta em voo.
            if (inFlight.decrementAndGet() <= 0) {
                // Clamps back to zero in case item callbacks drove the counter negative.
                inFlight.set(0)
                // If items were found, the next tick looks for more right away. An empty batch
                // keeps the 30 s wait.
                if (sent > 0) nextCheck = 0L
            }
        }, "liame-backup").start()
    }

    private fun sendBatch(ctx: Context): Int {
        if (!p(ctx).contains(K_LAST_IMG)) startFromNow(ctx)  // primeira execucao
        // At most 20 images and then 5 videos per batch, each taken in ascending id order.
        val items = query(ctx, false, 20) +
            if (videos(ctx)) query(ctx, true, 5) else emptyList()
        items.forEach { item ->
            inFlight.incrementAndGet()   // o lote ja reservou 1; cada item carrega o seu
            val src = Link.sourceFromUri(ctx, original(ctx, item.uri), LinkProto.K_BACKUP, "backup") { ok, reason ->
                    // Cancelado (motivo fixo "cancelado" do LinkClient, nunca traduzido) nao avanca o marco.
                    if (ok || reason != "cancelado") {
                        val key = if (item.video) K_LAST_VID else K_LAST_IMG
                        // maxOf keeps the marker from moving back when callbacks finish out of
                        // order. Example: if id 11 finishes before id 10, the marker stays at 11.
                        // A canceled id below an advanced marker is not retried either.
                        p(ctx).edit().putLong(key, maxOf(p(ctx).getLong(key, 0), item.id))
                            .apply { if (ok) putInt(K_SENT, p(ctx).getInt(K_SENT, 0) + 1)
                                .putLong(K_LAST_AT, System.currentTimeMillis()) }.apply()
                    }
                    // Cada item libera a sua reserva ao terminar.
                    if (inFlight.decrementAndGet() <= 0) { inFlight.set(0); nextCheck = 0 }
                }
            // A null source means no callback will ever run, so the item's reservation is released
            // here and the marker does not move for it.
            if (src == null) { inFlight.decrementAndGet(); return@forEach }
            Link.client.enqueue(LinkSource(item.name, src.size, LinkProto.K_BACKUP, item.mtime,
                src.mime, src.open, "backup", src.onFinished))
        }
        // This counts items attempted, including ones that could not be opened.
        return items.size
    }

    private fun collection(video: Boolean): Uri =
        if (video) MediaStore.Video.Media.EXTERNAL_CONTENT_URI
        else MediaStore.Images.Media.EXTERNAL_CONTENT_URI

    /**
     * Returns the highest _ID in the collection, 0 if it is empty, or null without permission (the
     * query then sees only this app's own files) or if the query fails.
     */
    private fun maxId(ctx: Context, video: Boolean): Long? {
        if (!hasPermission(ctx, video)) return null
        var result: Long? = null
        try { ctx.contentResolver.query(collection(video), arrayOf(MediaStore.MediaColumns._ID),
            null, null, "${MediaStore.MediaColumns._ID} DESC")?.use { cur ->
                result = if (cur.moveToFirst()) cur.getLong(0) else 0L }
        } catch (_: Exception) { }
        return result
    }

    /** Itens com id acima do marco, em ordem crescente de id. */
    private fun query(ctx: Context, video: Boolean, limit: Int): List<Item> {
        if (video && !hasPermission(ctx, true)) return emptyList()
        val key = if (video) K_LAST_VID else K_LAST_IMG
        // Sem marco (o rolo nao foi lido ao ligar): marca o agora e nao manda o rolo antigo.
        if (!p(ctx).contains(key)) { maxId(ctx, video)?.let { p(ctx).edit().putLong(key, it).apply() }; return emptyList() }
        val last = p(ctx).getLong(key, 0)
        val cols = arrayOf(MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DISPLAY_NAME,
            MediaStore.MediaColumns.DATE_MODIFIED, MediaStore.MediaColumns.DATE_TAKEN)
        // IS_PENDING = 0 skips files the camera is still writing. The column exists only from API
        // 29.
        val sel = if (Build.VERSION.SDK_INT >= 29)
            "${MediaStore.MediaColumns._ID} > ? AND ${MediaStore.MediaColumns.IS_PENDING} = 0"
        else "${MediaStore.MediaColumns._ID} > ?"
        val q = Bundle().apply {
            putString(ContentResolver.QUERY_ARG_SQL_SELECTION, sel)
            // The comparison is strictly greater, so the item at the marker itself is never sent
            // again.
            putStringArray(ContentResolver.QUERY_ARG_SQL_SELECTION_ARGS, arrayOf("$last"))
            // Ascending order with a limit means each batch takes the oldest unsent items, and the
            // marker advances without gaps.
            putString(ContentResolver.QUERY_ARG_SQL_SORT_ORDER, "${MediaStore.MediaColumns._ID} ASC")
            putInt(ContentResolver.QUERY_ARG_LIMIT, limit)
        }
        val out = ArrayList<Item>()
        try {
            ctx.contentResolver.query(collection(video), cols, q, null)
                ?.use { cur ->
                while (cur.moveToNext()) {
                    val id = cur.getLong(0)
                    val name = cur.getString(1) ?: "IMG_$id.jpg"
                    // DATE_TAKEN (ms) e a data da foto; sem ela, DATE_MODIFIED (s) em ms.
                    val mtime = if (cur.isNull(3)) 0L else cur.getLong(3)
                    out.add(Item(id, ContentUris.withAppendedId(collection(video), id), name,
                        if (mtime > 0) mtime else cur.getLong(2) * 1000, video))
                }
            }
        } catch (_: Exception) { }
        return out
    }

    fun summary(ctx: Context): String {
        if (!on(ctx)) return tr("Desligado")
        val sent = p(ctx).getInt(K_SENT, 0)
        val why = waitingFor(ctx)
        // O ultimo envio bem-sucedido, se ja houve.
        val last = p(ctx).getLong(K_LAST_AT, 0)
        val lastTxt = if (last > 0)
            " · " + trf("último {}", DateFormat.format("dd/MM HH:mm", last)) else ""
        return (if (why != null) trf("Ligado, {}", why)
                else tr(if (inFlight.get() > 0) "Enviando…" else "Em dia")) +
            " · " + trf("{} enviados", sent) + lastTxt
    }

    class Item(val id: Long, val uri: Uri, val name: String, val mtime: Long,
               val video: Boolean)
}
