package com.example.audiobtbridge

import android.content.ContentUris
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.SystemClock
import android.provider.MediaStore
import android.text.format.DateFormat
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Registro automático: com a conexão firme por SETTLE_MS, arma uma captura de diagnóstico
 * de WINDOW_S segundos. Ao fim, só salva um registro se a conexão caiu, se o app deu erro
 * ou se a janela saiu instável; o trabalho de disco e de envio roda numa thread própria.
 */
object AutoDiag {
  private const val WINDOW_S = 60        // duração da captura, em segundos
  private const val SETTLE_MS = 5000L    // conexão firme por este tempo antes de armar a captura
  private const val COOLDOWN_MS = 600_000L // 10 min entre registros do mesmo tipo
  private const val MAX_PER_HOUR = 6     // teto de registros salvos por hora
  private const val KEEP = 10            // quantos registros automáticos ficam no aparelho
  private const val PREFIX = "Liame_A"

  @Volatile var active = false
    private set
  private var startedAt = 0L
  private var profile: Profile = Profiles.GAME
  private var meta: Map<String, String> = emptyMap()
  private var continueFrom = 0 // um problema atravessa registros: amarra pra não perder o fio

  private var playingSince = 0L
  private val lastSavedAt = HashMap<String, Long>()
  private val savesAt = ArrayDeque<Long>()
  @Volatile private var exporting = false
  private var crashAt0 = 0L

  fun enabled(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("autodiag", true)
  fun toPc(ctx: Context): Boolean = Profiles.prefs(ctx).getBoolean("autodiag_to_pc", true)

  /** Acompanha o estado da conexão: arma a captura, encerra quando cai ou quando termina. */
  fun tick(ctx: Context, st: FloatArray) {
    val now = SystemClock.elapsedRealtime()
    val state = st[NativeBridge.ST_STATE].toInt()
    // State 2 neither starts nor resets the clock; only state <= 1 or losing PC audio resets it.
    if (AudioService.pcAudio && state == 3) { if (playingSince == 0L) playingSince = now }
    else if (state <= 1 || !AudioService.pcAudio) playingSince = 0L

    if (active) {
      // Disabling or losing PC audio discards the capture: no save and no Health entry.
      if (!enabled(ctx) || !AudioService.pcAudio) { cancel(); return }
      if (state <= 1) {
        // a conexão com o PC caiu no meio da captura: encerra como interrompida
        finish(ctx, dropped = "conexão com o PC caiu", interrupted = true)
        return
      }
      // captura completa: encerra e decide se vale salvar
      if (NativeBridge.diagProgress() >= 2f) finish(ctx, dropped = null, interrupted = false)
      return
    }
    if (!enabled(ctx) || exporting || Diagnostics.busy()) return
    // Arms only after SETTLE_MS of state 3 with PC audio, and never while a previous export runs.
    if (playingSince == 0L || now - playingSince < SETTLE_MS) return
    if (!NativeBridge.diagStart(WINDOW_S)) return
    active = true
    startedAt = System.currentTimeMillis()
    profile = Profiles.current(ctx)
    meta = Diagnostics.collectMeta(ctx, st, 0)
    crashAt0 = CrashLog.lastAt(ctx)
  }

  fun cancel() {
    if (!active) return
    active = false
    NativeBridge.diagStop(true)
  }

  private fun finish(ctx: Context, dropped: String?, interrupted: Boolean) {
    active = false
    NativeBridge.diagStop(interrupted)
    // If the capture can't be read, nothing is saved and Health gets no entry.
    val cap = try { Diagnostics.readCapture(interrupted, WINDOW_S, startedAt, profile, meta) }
      catch (e: Throwable) { null } ?: return
    // Only an error recorded after the capture was armed counts for this window.
    val crashed = CrashLog.lastAt(ctx) > crashAt0
    val app = ctx.applicationContext
    // Set before the thread starts: tick arms no new capture while this is true, so one worker at
    // a time touches continueFrom, lastSavedAt and savesAt.
    exporting = true
    Thread({
      try {
        val res = DiagReport.build(cap)
        val cause = if (dropped != null) "queda" else if (crashed) "erro"
          else if (!res.stable) res.causeSlug.ifEmpty { "instavel" } else null
        // saúde conta sempre, registro salvo ou não
        val dt = if (cap.nSamples > 0) cap.samples[(cap.nSamples - 1) * cap.cols] / 1000f else 0f
        Health.add(app, dt, cause)
        // The link is read and cleared on every finished capture, so it only carries into the very
        // next one.
        val continuesFrom = continueFrom
        continueFrom = 0
        if (cause == null) return@Thread
        val now = SystemClock.elapsedRealtime()
        // Sliding one-hour window: only saves from the last 3,600,000 ms count toward
        // MAX_PER_HOUR.
        while (savesAt.isNotEmpty() && now - savesAt.first() > 3_600_000L) savesAt.removeFirst()
        // The default of -COOLDOWN_MS lets the first save of each cause pass the cooldown, since
        // elapsedRealtime is never negative.
        val cooled = now - (lastSavedAt[cause] ?: -COOLDOWN_MS) >= COOLDOWN_MS
        // A capture that continues an incident skips the cooldown but still counts against the
        // hourly cap below.
        if (continuesFrom == 0 && !cooled) return@Thread
        if (savesAt.size >= MAX_PER_HOUR) return@Thread // teto por hora atingido
        val reasons = listOfNotNull(
          dropped,
          if (crashed) "erro no app" else null,
          if (!res.stable) res.cause.ifEmpty { "instabilidade (cortes, xruns ou ocultações)" } else null)
        val seq = Diagnostics.nextSeq(app)
        val meta2 = LinkedHashMap(cap.meta).apply {
          put("report_seq", seq.toString())
          put("auto", "true")
          put("auto_reason", reasons.joinToString("; "))
          put("auto_cause", cause)
          if (continuesFrom > 0) put("continues_from", continuesFrom.toString())
          // só as primeiras linhas do último erro do app
          if (crashed) CrashLog.last(app)?.let {
            put("app_error", it.lineSequence().take(4).joinToString(" | ").take(600)) }
        }
        // Same capture with the enriched meta, rebuilt so the saved JSON carries the auto fields.
        val capFile = DiagCapture(cap.samples, cap.nSamples, cap.cols, cap.events, cap.nEvents,
          cap.droppedEvents, cap.interrupted, cap.hist, cap.bins, cap.requestedSec, cap.startedAtMs,
          cap.profile, meta2, cap.statsAtEnd)
        val rep = DiagReport.build(capFile)
        val kind = if (cause == "queda") "queda" else if (cause == "erro") "erro" else null
        val fileName = Diagnostics.fileName(capFile, rep, seq, "A", kind)
        val (uri, path) = Diagnostics.save(app, fileName, rep.json)
        if (toPc(app)) Link.sendBytes(fileName, rep.json.toByteArray(), LinkProto.K_DIAG, "application/json")
        Profiles.prefs(app).edit()
          .putInt("autodiag_n", Profiles.prefs(app).getInt("autodiag_n", 0) + 1)
          .putString("autodiag_last", path)
          .putString("autodiag_reason", reasons.joinToString("; "))
          .putLong("autodiag_at", System.currentTimeMillis())
          .putString("autodiag_uri", uri?.toString() ?: "")
          .apply()
        lastSavedAt[cause] = now
        savesAt.addLast(now)
        // incidente ainda em curso ao fim da janela: o próximo registro continua este
        if (res.endsInIncident && dropped == null) continueFrom = seq
        prune(app) // limpa DEPOIS de tudo salvo e avisado
      } catch (t: Throwable) {
        CrashLog.record(app, "registro automático", t)
      } finally {
        exporting = false
      }
    }, "liame-autodiag").start()
  }

  private fun prune(ctx: Context) {
    if (Build.VERSION.SDK_INT >= 29) {
      val cr = ctx.contentResolver
      val ids = mutableListOf<Long>()
      cr.query(MediaStore.Downloads.EXTERNAL_CONTENT_URI, arrayOf(MediaStore.Downloads._ID),
        "${MediaStore.Downloads.DISPLAY_NAME} LIKE ?", arrayOf("$PREFIX%"),
        "${MediaStore.Downloads.DATE_ADDED} DESC")?.use { c ->
        while (c.moveToNext()) ids.add(c.getLong(0)) }
      // Keeps the KEEP newest by DATE_ADDED and deletes the rest that match PREFIX.
      ids.drop(KEEP).forEach {
        cr.delete(ContentUris.withAppendedId(MediaStore.Downloads.EXTERNAL_CONTENT_URI, it),
          null, null) }
    } else {
      // Before API 29 files live in the app's own diag folder, ordered by lastModified.
      val dir = File(ctx.getExternalFilesDir(null), "diag")
      dir.listFiles { f -> f.name.startsWith(PREFIX) }
        ?.sortedByDescending { it.lastModified() }
        ?.drop(KEEP)?.forEach { it.delete() }
    }
  }

  fun status(ctx: Context): String {
    val p = Profiles.prefs(ctx)
    if (!enabled(ctx)) return tr("Desligado")
    val n = p.getInt("autodiag_n", 0)
    val today = Health.today(ctx) ?: tr(if (active) "Vigiando a conexão" else "Ligado")
    if (n == 0) return today + " · " + tr("nenhum registro salvo")
    val at = DateFormat.format("dd/MM HH:mm", p.getLong("autodiag_at", 0L)).toString()
    // Reasons were joined with "; ", so they are split the same way to translate each one.
    return today + "\n" + (p.getString("autodiag_reason", "") ?: "").split("; ")
      .joinToString("; ") { tr(it) }
      .let { trf("{} registro(s) salvo(s) · último {}: {}", n, at, it) }
  }

  /** Compartilha o último registro automático, ou null se não houver nenhum. */
  fun shareIntent(ctx: Context): Intent? {
    val uri = Profiles.prefs(ctx).getString("autodiag_uri", "")?.takeIf { it.isNotEmpty() }
      ?: return null
    val send = Intent(Intent.ACTION_SEND).setType("application/json")
      .putExtra(Intent.EXTRA_STREAM, Uri.parse(uri))
      .putExtra(Intent.EXTRA_SUBJECT, "Liame registro automático")
      .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
    return Intent.createChooser(send, tr("Enviar registro automático")).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
  }

  /**
   * Saúde do dia: minutos vigiados e contagem de problemas por causa, guardados nas
   * preferências e zerados quando o dia muda.
   */
  object Health {
    private fun day(): String = SimpleDateFormat("yyyyMMdd", Locale.US)
      .format(Date())

    /**
     * The prefs read-modify-write must not interleave.
     */
    @Synchronized
    fun add(ctx: Context, seconds: Float, cause: String?) {
      val p = Profiles.prefs(ctx)
      // A new day (yyyyMMdd, Locale.US) starts the total and counts from zero.
      val same = p.getString("health_day", "") == day()
      var total = if (same) p.getFloat("health_s", 0f) else 0f
      val causes = parse(if (same) p.getString("health_causes", "") ?: "" else "")
      total += seconds
      if (cause != null) causes[cause] = (causes[cause] ?: 0) + 1
      p.edit().putString("health_day", day()).putFloat("health_s", total)
        .putString("health_causes", causes.entries.joinToString(",") { "${it.key}:${it.value}" })
        .apply()
    }

    fun today(ctx: Context): String? {
      val p = Profiles.prefs(ctx)
      if (p.getString("health_day", "") != day()) return null
      // Truncates, e.g. 150 s shows as 2 min.
      val min = (p.getFloat("health_s", 0f) / 60f).toInt()
      val causes = parse(p.getString("health_causes", "") ?: "")
      val n = causes.values.sum()
      if (n == 0) return trf("Hoje: {} min vigiados · nenhum problema", min)
      val detail = causes.entries.sortedByDescending { it.value }
        .joinToString(", ") { "${tr(NAMES[it.key] ?: it.key)} ${it.value}" }
      return trf("Hoje: {} min vigiados · {} com problema ({})", min, n, detail)
    }

    private fun parse(s: String): LinkedHashMap<String, Int> {
      val out = LinkedHashMap<String, Int>()
      for (tok in s.split(',')) {
        // "queda:2,erro:1" gives {queda=2, erro=1}; tokens without a key or a numeric value are
        // skipped, and an empty string gives an empty map.
        val k = tok.substringBefore(':'); val v = tok.substringAfter(':', "").toIntOrNull()
        if (k.isNotEmpty() && v != null) out[k] = v
      }
      return out
    }

    private val NAMES: Map<String, String> = mapOf(
      "queda" to n_("queda"),
      "erro" to n_("erro do app"),
      "wifi-varredura" to n_("varredura de Wi-Fi"),
      "wifi" to "Wi-Fi",
      "wifi-sinal" to n_("sinal fraco"),
      "celular" to n_("celular"),
      "pc" to "PC",
      "atrasos" to n_("atrasos curtos"),
      "instavel" to n_("instável"))
  }
}
