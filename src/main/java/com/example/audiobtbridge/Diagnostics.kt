package com.example.audiobtbridge

import android.content.ContentValues
import android.content.Context
import android.media.AudioDeviceInfo
import android.media.AudioManager
import android.net.Uri
import android.os.Build
import android.os.Environment
import android.provider.MediaStore
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Captura de diagnóstico: lê o que o motor gravou, junta o contexto do aparelho e salva o
 * registro (Downloads no Android 10+, pasta diag do app antes).
 *
 * O que se lê do motor:
 *  diagInfo(out[9]): [0] amostras, [1] colunas (as de DiagReport.COLUMNS, na mesma ordem),
 *    [2] eventos, [3] eventos descartados, [4] bins por histograma, [5] histogramas (os 3 de
 *    DiagReport.HIST, na ordem), [6] segundos pedidos, [7] estado (0 nada, 1 gravando,
 *    2 encerrada), [8] interrompida (1/0).
 *  diagRead(samples, events, hist): samples = amostras × colunas floats, linha a linha (t_ms
 *    desde o início, uma linha a cada 100 ms); events = eventos × 4 floats [t_ms, código, a, b];
 *    hist = histogramas × bins ints, histograma a histograma (o último bin é o transbordo);
 *    false se não há captura.
 */
object Diagnostics {
  private fun info() = IntArray(9).also(NativeBridge::diagInfo)

  /** Uma gravação está em curso no motor. */
  fun busy(): Boolean = info()[7] == 1

  /** Contexto do aparelho e do motor ao armar a captura; [n] > 0 é o número do registro. */
  fun collectMeta(ctx: Context, stats: FloatArray, n: Int): Map<String, String> {
    val m = LinkedHashMap<String, String>()
    if (n > 0) m["report_seq"] = n.toString()
    m["app_version"] = AppVersion.name(ctx)
    m["device"] = Build.MANUFACTURER + " " + Build.MODEL
    m["android"] = Build.VERSION.SDK_INT.toString()
    m.putAll(DiagContext.meta(ctx))
    m["out_route"] = outRoute(ctx)
    m["out_burst_frames"] = stats[NativeBridge.ST_OUT_BURST].toInt().toString()
    m["out_buffer_frames"] = stats[NativeBridge.ST_OUT_BUF_FRAMES].toInt().toString()
    m["session_xruns_at_start"] = stats[NativeBridge.ST_XRUNS].toInt().toString()
    m["pc_engine_default_ms"] = DiagReport.num(stats[NativeBridge.ST_SRV_ENG_DEF_MS])
    m["pc_engine_min_ms"] = DiagReport.num(stats[NativeBridge.ST_SRV_ENG_MIN_MS])
    m["pc_engine_current_ms"] = DiagReport.num(stats[NativeBridge.ST_SRV_ENG_CUR_MS])
    return m
  }

  // saída de mídia: Bluetooth ou fio quando conectados (o Android toca neles), senão alto-falante
  private fun outRoute(ctx: Context): String {
    val types = ctx.getSystemService(AudioManager::class.java)
      ?.getDevices(AudioManager.GET_DEVICES_OUTPUTS)?.map { it.type } ?: return "?"
    return when {
      types.any { it == AudioDeviceInfo.TYPE_BLUETOOTH_A2DP || it == AudioDeviceInfo.TYPE_BLE_HEADSET } -> "bluetooth"
      types.any { it == AudioDeviceInfo.TYPE_WIRED_HEADPHONES || it == AudioDeviceInfo.TYPE_WIRED_HEADSET
        || it == AudioDeviceInfo.TYPE_USB_HEADSET } -> "fio"
      else -> "alto-falante"
    }
  }

  /** A captura encerrada no motor, ou null se não há nenhuma. */
  fun readCapture(interrupted: Boolean, seconds: Int, startedAtMs: Long, profile: Profile,
                  meta: Map<String, String>): DiagCapture? {
    val i = info()
    if (i[7] == 0) return null
    val samples = FloatArray(i[0] * i[1]); val events = FloatArray(i[2] * 4); val hist = IntArray(i[4] * i[5])
    if (!NativeBridge.diagRead(samples, events, hist)) return null
    val st = FloatArray(NativeBridge.ST_COUNT).also(NativeBridge::getStats)
    return DiagCapture(samples, i[0], i[1], events, i[2], i[3], interrupted, hist, i[4], seconds,
      startedAtMs, profile, meta, st)
  }

  /** Número do próximo registro (1, 2, 3…), guardado nas preferências. */
  @Synchronized
  fun nextSeq(ctx: Context): Int {
    val p = Profiles.prefs(ctx)
    val n = p.getInt("diag_seq", 0) + 1
    p.edit().putInt("diag_seq", n).apply()
    return n
  }

  /** "Liame_" + tag + número, início, perfil e motivo: Liame_A0007_20260314-153012_JOGO_queda.json */
  fun fileName(cap: DiagCapture, result: DiagReport.Result, seq: Int, tag: String, kind: String?): String {
    val at = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(cap.startedAtMs))
    val what = kind ?: result.causeSlug.ifEmpty { if (result.stable) "estavel" else "instavel" }
    return "Liame_" + tag + String.format(Locale.US, "%04d", seq) + "_" + at + "_" +
      DiagReport.fileTag(cap.profile) + "_" + what + ".json"
  }

  /** Salva o JSON; devolve a URI (Android 10+, null antes) e o caminho para mostrar. */
  fun save(ctx: Context, name: String, json: String): Pair<Uri?, String> {
    if (Build.VERSION.SDK_INT >= 29) {
      val cr = ctx.contentResolver
      val values = ContentValues().apply {
        put(MediaStore.Downloads.DISPLAY_NAME, name)
        put(MediaStore.Downloads.MIME_TYPE, "application/json")
        put(MediaStore.Downloads.RELATIVE_PATH, Environment.DIRECTORY_DOWNLOADS)
        put(MediaStore.Downloads.IS_PENDING, 1)
      }
      val uri = cr.insert(MediaStore.Downloads.EXTERNAL_CONTENT_URI, values)
        ?: throw IOException("Downloads recusou $name")
      (cr.openOutputStream(uri) ?: throw IOException("sem escrita em $uri")).use { it.write(json.toByteArray()) }
      cr.update(uri, ContentValues().apply { put(MediaStore.Downloads.IS_PENDING, 0) }, null, null)
      return uri to Environment.DIRECTORY_DOWNLOADS + "/" + name
    }
    // antes do Android 10: pasta própria do app, onde AutoDiag.prune procura
    val f = File(File(ctx.getExternalFilesDir(null), "diag").apply { mkdirs() }, name)
    f.writeText(json)
    return null to f.absolutePath
  }
}
