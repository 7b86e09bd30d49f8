/*
 * Runs a full-screen barcode reader. The rear camera streams YUV frames both to a TextureView
 * preview and to an ImageReader. On a private HandlerThread, each frame's Y plane is copied and
 * passed to BarcodeScan.decode, and any hit is posted to the main thread. There, onHit drops
 * repeats, beeps, vibrates and fills the result card, and send types the cleaned text through
 * RemoteInput followed by Enter or Tab, or says why it cannot. The worker field acts as a
 * generation token: stop clears it first, so any late camera callback from an older start sees a
 * mismatch and tears itself down.
 */
package com.example.audiobtbridge

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Intent
import android.content.pm.PackageManager
import android.graphics.ImageFormat
import android.graphics.Matrix
import android.graphics.SurfaceTexture
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.hardware.camera2.params.OutputConfiguration
import android.hardware.camera2.params.SessionConfiguration
import android.media.AudioManager
import android.media.Image
import android.media.ImageReader
import android.media.ToneGenerator
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.Looper
import android.os.SystemClock
import android.os.VibrationEffect
import android.os.Vibrator
import android.provider.Settings
import android.text.TextUtils
import android.view.Gravity
import android.view.Surface
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

/**
 * Reads barcodes and QR codes with the rear camera and types them on the
 * paired PC.
 *
 * It uses camera2 directly, and only the luminance plane of each frame is
 * handed to the decoder.
 */
class ScannerActivity : Activity() {

  /**
   * Main-thread handler that carries decoded hits and camera messages back to the views and drives
   * the ticker.
   */
  private val main = Handler(Looper.getMainLooper())
  private lateinit var kit: Ui

  // The camera is opened and closed on this one thread, where its
  // callbacks run.
  @Volatile private var worker: HandlerThread? = null
  /**
   * True from the openCamera call until the camera opens, fails or disconnects; while it is set,
   * stop leaves the worker thread running so the pending callback still has a looper to arrive on.
   */
  @Volatile private var opening = false
  private var device: CameraDevice? = null
  private var session: CameraCaptureSession? = null
  /**
   * Kept so repeat can rebuild the repeating request whenever the torch flag changes.
   */
  private var request: CaptureRequest.Builder? = null
  private var reader: ImageReader? = null
  private var torch = false
  /**
   * Frame counter: the decode call gets true as its fifth argument on frames 0, 3, 6 and so on.
   */
  private var frames = 0

  private var count = 0
  /**
   * The newest hit and when it was last seen, on elapsedRealtime; onHit uses both to suppress
   * repeats, and send and copy act on last.
   */
  private var last: BarcodeScan.Hit? = null
  private var lastAt = 0L

  private lateinit var preview: TextureView
  private lateinit var overlay: ScanOverlay
  private lateinit var status: TextView
  private lateinit var card: LinearLayout
  private lateinit var fmtChip: TextView
  private lateinit var meaning: TextView
  private lateinit var raw: TextView
  private lateinit var countText: TextView
  private lateinit var torchBtn: ImageView
  private var tone: ToneGenerator? = null

  /**
   * Looked up again on every access, so suffix and auto read and write the shared preferences each
   * time.
   */
  private val prefs get() = Profiles.prefs(this)

  /**
   * The key to send after typing: Enter for a form, Tab for a next field.
   * The codes are the PC's: 13 is Enter, 9 is Tab.
   */
  private var suffix: Int
    get() = prefs.getInt("scan_suffix", RemoteInput.VK.ENTER)
    set(v) = prefs.edit().putInt("scan_suffix", v).apply()

  /**
   * Send a code the moment the camera reads it, instead of waiting for a
   * tap. Off by default.
   */
  private var auto: Boolean
    get() = prefs.getBoolean("scan_auto", false)
    set(v) = prefs.edit().putBoolean("scan_auto", v).apply()

  /**
   * elapsedRealtime of the last keepAlive, so the 50 ms ticker sends one at most every 500 ms.
   */
  private var lastKeepAlive = 0L

  // Keeps the link to the PC alive on a steady beat, independent of the
  // camera's frames.
  private val ticker = object : Runnable {
    override fun run() {
      try {
        RemoteInput.tick()
        val now = SystemClock.elapsedRealtime()
        // With ticks about 50 ms apart, this fires on roughly every tenth tick, e.g. near 0, 500
        // and 1000 ms.
        if (now - lastKeepAlive >= 500) {
          lastKeepAlive = now
          RemoteInput.keepAlive()
        }
      } catch (e: Exception) { CrashLog.record(this@ScannerActivity, "leitor", e) }
      // Rescheduled even after an exception, so one failing tick does not end the loop; only
      // onPause removes it.
      main.postDelayed(this, 50)
    }
  }

  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    I18n.refresh(this)
    kit = Ui(this)
    window.statusBarColor = 0xFF000000.toInt()
    window.navigationBarColor = 0xFF131C2E.toInt()
    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
    setContentView(build())
    tone = try {
      ToneGenerator(AudioManager.STREAM_NOTIFICATION, 70)
    } catch (e: Exception) { null } // no tone is fine — vibration remains
  }

  override fun onResume() {
    super.onResume()
    if (checkSelfPermission(Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
      // Clears the settings shortcut that cameraDenied may have put on the status line.
      status.setOnClickListener(null)
      status.isClickable = false
      // A failing start is logged instead of breaking the resume.
      try { start() } catch (e: Exception) { CrashLog.record(this, "leitor", e) }
    } else if (!askedCamera) {
      askedCamera = true
      // A grant needs no handling in the result callback: the activity resumes again afterwards,
      // and the check above then starts the camera.
      requestPermissions(arrayOf(Manifest.permission.CAMERA), 1)
    } else {
      cameraDenied()
    }
    // Posted in every branch, so the PC link is kept alive even while the camera is unavailable.
    main.post(ticker)
  }

  override fun onPause() {
    // The ticker is removed before stop; stop returns at once and leaves camera teardown to the
    // worker thread.
    main.removeCallbacks(ticker)
    stop()
    super.onPause()
  }

  override fun onDestroy() {
    tone?.release()
    tone = null
    super.onDestroy()
  }

  @Deprecated("runtime permission result")
  override fun onRequestPermissionsResult(
    code: Int, perms: Array<out String>, res: IntArray
  ) {
    // An empty result array also counts as a denial, because firstOrNull then yields null.
    if (res.firstOrNull() != PackageManager.PERMISSION_GRANTED) cameraDenied()
  }

  /** One automatic ask per visit — so a denial is a decision, not a fight. */
  private var askedCamera = false

  /**
   * After a refusal only the system's permissions screen can grant the
   * camera, so the status line becomes a button that opens it.
   */
  private fun cameraDenied() {
    say(tr("Permita a câmera para ler códigos · toque aqui para abrir as permissões"), 0xFFFF8A80.toInt())
    status.setOnClickListener {
      // Straight to this app's own details page in Settings.
      try {
        startActivity(Intent(
          Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:$packageName")))
      } catch (_: Exception) {}
    }
  }

  private fun build(): View {
    // Children are drawn in the order added: camera preview, scan overlay, top bar, then the
    // bottom sheet on top.
    val root = FrameLayout(this).apply { setBackgroundColor(0xFF000000.toInt()) }
    preview = TextureView(this)
    root.addView(preview, FrameLayout.LayoutParams(MATCH, MATCH))

    overlay = ScanOverlay(this)
    root.addView(overlay, FrameLayout.LayoutParams(MATCH, MATCH))

    val top = kit.row().apply { setPadding(kit.dp(12), kit.dp(10), kit.dp(12), 0) }
    top.addView(kit.iconButton("close", tr("Fechar"), -1, 0x66000000) { finish() })
    top.addView(kit.text(tr("Leitor"), 18f, -1, bold = true).apply {
      setPadding(kit.dp(12), 0, 0, 0)
    }, kit.lp(0, WRAP, 1f))
    // torch holds the state; setTorch flips it and retints this icon.
    torchBtn = kit.iconButton("torch", tr("Lanterna"), -1, 0x66000000) {}.apply {
      setOnClickListener { setTorch(!torch) }
    }
    top.addView(torchBtn)
    root.addView(top, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.TOP))

    val sheet = vertical().apply {
      setPadding(kit.dp(18), kit.dp(14), kit.dp(18), kit.dp(18))
      background = GradientDrawable().apply {
        setColor(0xFF131C2E.toInt())
        // Eight values as x/y pairs for top-left, top-right, bottom-right and bottom-left, so only
        // the top corners are rounded.
        cornerRadii = floatArrayOf(
          kit.dpf(26f), kit.dpf(26f), kit.dpf(26f), kit.dpf(26f), 0f, 0f, 0f, 0f)
      }
    }
    status = kit.text(tr("Aponte para um código de barras ou QR"), 13f, 0xFF8A96AE.toInt()).apply {
      maxLines = 2
    }
    sheet.addView(status)

    card = vertical().apply {
      // Hidden until the first hit; show makes it visible and nothing hides it again.
      visibility = View.GONE
      setPadding(kit.dp(14), kit.dp(12), kit.dp(14), kit.dp(12))
      background = kit.round(0xFF162033.toInt(), radius = 18)
    }
    val head = kit.row()
    fmtChip = kit.text("", 11.5f, 0xFF22D3EE.toInt(), bold = true).apply {
      setPadding(kit.dp(9), kit.dp(3), kit.dp(9), kit.dp(3))
      background = kit.round(0x2E22D3EE, radius = 10)
    }
    head.addView(fmtChip)
    countText = kit.text("", 11.5f, 0xFF6F7C96.toInt()).apply { gravity = Gravity.END }
    head.addView(countText, kit.lp(0, WRAP, 1f))
    card.addView(head)

    meaning = kit.text("", 15.5f, 0xFFE8EEF8.toInt(), bold = true).apply { maxLines = 2; ellipsize = TextUtils.TruncateAt.END }
    card.addView(meaning, kit.lp(top = 8))
    raw = kit.text("", 14f, 0xFFC9D3E5.toInt()).apply {
      typeface = Typeface.MONOSPACE
      maxLines = 3
      ellipsize = TextUtils.TruncateAt.END
      setTextIsSelectable(true)
    }
    card.addView(raw, kit.lp(top = 4))

    val actions = kit.row()
    val dp46 = kit.dp(46)
    // Each button sends last with its key and also stores that key as suffix for automatic
    // sending.
    actions.addView(kit.button(tr("PC + Enter"), Ui.Kind.PRIMARY, "send", 13f) { send(RemoteInput.VK.ENTER) },
      kit.lp(0, dp46, 1f))
    actions.addView(kit.button(tr("PC + Tab"), Ui.Kind.SECONDARY, "send", 13f) { send(RemoteInput.VK.TAB) },
      kit.lp(0, dp46, 1f, left = 8))
    actions.addView(kit.iconButton("copy", tr("Copiar no celular"), 0xFFC9D3E5.toInt(), 0xFF1F2C44.toInt(), 46) { copy() },
      kit.lp(dp46, dp46, left = 8))
    card.addView(actions, kit.lp(top = 12))

    sheet.addView(card, kit.lp(top = 10))

    // The switch starts from the stored auto value and writes every change straight back.
    sheet.addView(kit.switchRow(
      tr("Enviar sozinho"), tr("Cada código novo vai ao PC com o último Enter/Tab usado"),
      auto,
    ) { auto = it }, kit.lp(top = 4))

    root.addView(sheet, FrameLayout.LayoutParams(MATCH, WRAP, Gravity.BOTTOM))
    return root
  }

  private fun vertical() = LinearLayout(this).apply { orientation = LinearLayout.VERTICAL }

  /**
   * The one status line carries guidance, results and all error messages; by default it uses the
   * neutral hint colour.
   */
  private fun say(msg: String, color: Int = 0xFF8A96AE.toInt()) {
    status.text = msg
    status.setTextColor(color)
  }

  private fun show(h: BarcodeScan.Hit) {
    card.visibility = View.VISIBLE
    fmtChip.text = BarcodeScan.label(h.format)
    meaning.text = BarcodeScan.meaning(h)
    raw.text = h.raw
    // Pluralises by appending s: count 1 gives "1 leitura", count 3 gives "3 leituras".
    countText.text = "$count ${"leitura" + if (count == 1) "" else "s"}"
  }

  private fun onHit(h: BarcodeScan.Hit) {
    val now = SystemClock.elapsedRealtime()
    // The same code stays on screen for several frames; count it once and
    // quietly, and only re-announce if it has really been left.
    if (h.raw == last?.raw && now - lastAt < 2500) {
      // Refreshing lastAt on each sighting keeps a code held in view quiet indefinitely; it must
      // be absent for 2.5 s to count again. E.g. sightings at 0, 1000 and 3000 ms are one read,
      // but sightings at 0 and 2600 ms are two.
      lastAt = now
      return
    }
    // A different code, or the same one after the gap, replaces last, so send and copy act on the
    // newest.
    last = h
    lastAt = now
    count++
    overlay.flash()
    tone?.startTone(ToneGenerator.TONE_PROP_BEEP, 80)
    try {
      getSystemService(Vibrator::class.java)
        ?.vibrate(VibrationEffect.createOneShot(35, VibrationEffect.DEFAULT_AMPLITUDE))
    } catch (_: Exception) {}
    show(h)
    // Automatic mode reuses the key stored by the last manual send, or Enter if none was ever
    // chosen.
    if (auto) send(suffix) else say(tr("Lido · escolha como enviar"), 0xFF8A96AE.toInt())
  }

  private fun send(vk: Int) {
    val h = last ?: return
    // Stored before the checks below, so the key is remembered even when this send is refused.
    suffix = vk
    // Say why nothing arrives instead of doing nothing — a silent failure
    // here looks exactly like a broken camera.
    val why = when {
      !SecureLink.secure -> tr("Conecte e pareie o celular com o PC para enviar")
      // With input off, Long.MAX_VALUE in ackAgeMs selects the waiting message; any other value
      // selects the prompt to turn input on at the PC.
      !RemoteInput.enabled && RemoteInput.ackAgeMs == Long.MAX_VALUE ->
        tr("Aguardando o PC… toque de novo em instantes")
      !RemoteInput.enabled -> tr("Ligue \"Mouse e teclado\" no Liame Server para enviar")
      else -> null
    }
    if (why != null) {
      say(why, 0xFFFF8A80.toInt())
      return
    }
    // If clean leaves nothing to type, neither text nor key is sent.
    val text = BarcodeScan.clean(h.raw)
    if (text.isEmpty()) {
      say(tr("Código sem texto para digitar"), 0xFFFF8A80.toInt())
      return
    }
    // The text is typed first, then the chosen key is tapped with an empty list as its second
    // argument.
    RemoteInput.text(text)
    RemoteInput.tap(vk, emptyList())
    say(trf("Enviado ao PC + {}", if (vk == RemoteInput.VK.TAB) "Tab" else "Enter"),
      0xFF22D3EE.toInt())
  }

  private fun copy() {
    val h = last ?: return
    getSystemService(ClipboardManager::class.java)
      ?.setPrimaryClip(ClipData.newPlainText(tr("Código"), h.raw))
    say(tr("Copiado no celular"), 0xFF22D3EE.toInt())
  }

  // ── camera (one thread owns its state) ──

  @SuppressLint("MissingPermission")
  private fun start() {
    // A non-null worker means a start is already live, so a repeated onResume does not open a
    // second camera.
    if (worker != null) return
    // The camera is taken while it streams as the PC's webcam.
    if (WebcamController.streaming) {
      say(tr("A câmera está em uso pela webcam do PC"), 0xFFFF8A80.toInt())
      return
    }
    val mgr = getSystemService(CameraManager::class.java)
    // Takes the first back-facing camera in cameraIdList order.
    val id = mgr.cameraIdList.firstOrNull {
      mgr.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
        CameraCharacteristics.LENS_FACING_BACK
    } ?: run {
      say(tr("Câmera traseira não encontrada"), 0xFFFF8A80.toInt())
      return
    }
    val map = mgr.getCameraCharacteristics(id)
      .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP) ?: return
    // The widest 16:9 size up to 1920 wide, else the first one offered.
    val sizes = map.getOutputSizes(ImageFormat.YUV_420_888)
      .filter { it.width * 9 == it.height * 16 && it.width <= 1920 }
    // E.g. among 3840x2160, 1920x1080 and 1280x720, 3840 is over the limit, and 1920x1080 wins
    // because 1920*9 equals 1080*16; with no 16:9 size, the first YUV size is used.
    val size = sizes.maxByOrNull { it.width } ?: map.getOutputSizes(ImageFormat.YUV_420_888).first()

    val bg = HandlerThread("liame-scan").also { it.start() }
    worker = bg
    val h = Handler(bg.looper)
    // Holds at most two images; onFrame takes only the latest and closes it right after copying
    // the Y plane.
    val r = ImageReader.newInstance(size.width, size.height, ImageFormat.YUV_420_888, 2)
    r.setOnImageAvailableListener({ onFrame(it) }, h)
    reader = r

    // Runs now if the TextureView already has its SurfaceTexture, otherwise once it appears; the
    // check below drops it if stop or another start came in between.
    withTexture { tex ->
      if (worker != bg) return@withTexture
      // Sizing the texture buffer to the capture size keeps the preview stream the same size as
      // the reader's.
      tex.setDefaultBufferSize(size.width, size.height)
      fitPreview(size.width, size.height)
      val surface = Surface(tex)
      try {
        opening = true
        // Callbacks run on the worker handler h, so device, session and request are set on that
        // thread.
        mgr.openCamera(id, object : CameraDevice.StateCallback() {
          override fun onOpened(d: CameraDevice) {
            opening = false
            // A stale open closes the device and ends its own thread, which stop left running
            // because opening was true.
            if (worker != bg) { d.close(); bg.quitSafely(); return }
            device = d
            val outputs = listOf(
              OutputConfiguration(surface),
              OutputConfiguration(r.surface))
            try {
              // The session executor posts onto the same worker handler as the device callbacks.
              d.createCaptureSession(SessionConfiguration(
                SessionConfiguration.SESSION_REGULAR, outputs, { h.post(it) },
                object : CameraCaptureSession.StateCallback() {
                  override fun onConfigured(s: CameraCaptureSession) {
                    if (worker != bg) { s.close(); return }
                    session = s
                    // Both the preview surface and the reader surface are targets, so every
                    // preview frame also reaches onFrame.
                    request = d.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW).apply {
                      addTarget(surface)
                      addTarget(r.surface)
                      // Continuous autofocus.
                      set(CaptureRequest.CONTROL_AF_MODE,
                        CaptureRequest.CONTROL_AF_MODE_CONTINUOUS_PICTURE)
                    }
                    // Starts streaming with the current torch flag, so a torch switched on before
                    // the session existed still takes effect.
                    repeat()
                  }
                  override fun onConfigureFailed(s: CameraCaptureSession) {
                    main.post { say(tr("A câmera recusou a configuração"), 0xFFFF8A80.toInt()) }
                  }
                }))
            } catch (e: Exception) {
              main.post { say(trf("Câmera: {}", e.message), 0xFFFF8A80.toInt()) }
            }
          }
          override fun onDisconnected(d: CameraDevice) { closed(d, bg) }
          override fun onError(d: CameraDevice, err: Int) {
            closed(d, bg)
            main.post { say(tr("Câmera indisponível (outro app usando?)"), 0xFFFF8A80.toInt()) }
          }
        }, h)
      } catch (e: Exception) {
        // This lambda runs on the main thread, so the status is set directly; a SecurityException
        // gets the permission hint, and any other failure shows its message.
        opening = false
        say(if (e is SecurityException) tr("Permita a câmera para ler códigos")
            else trf("Câmera: {}", e.message), 0xFFFF8A80.toInt())
      }
    }
  }

  /**
   * Serves both disconnect and error. It closes the device and forgets it only if it is still the
   * current one. It quits bg only when bg is no longer the live worker; a live worker is left for
   * stop to end.
   */
  private fun closed(d: CameraDevice, bg: HandlerThread) {
    opening = false
    d.close()
    if (device === d) device = null
    if (worker !== bg) bg.quitSafely()
  }

  private fun repeat() {
    val s = session ?: return
    val r = request ?: return
    // The flag is written into the builder and a fresh request is built from it, because a built
    // request is fixed.
    r.set(CaptureRequest.FLASH_MODE,
      if (torch) CaptureRequest.FLASH_MODE_TORCH else CaptureRequest.FLASH_MODE_OFF)
    try { s.setRepeatingRequest(r.build(), null, null) } catch (_: Exception) {}
  }

  private fun setTorch(on: Boolean) {
    torch = on
    torchBtn.setColorFilter(if (on) 0xFFF5C26B.toInt() else -1)
    // repeat is posted to the worker so session and request are touched only on that thread; with
    // no worker, only the flag and the icon change.
    worker?.let { Handler(it.looper).post { repeat() } }
  }

  private fun stop() {
    val bg = worker ?: return
    // Cleared first, so every pending callback for this thread sees worker != bg and discards its
    // result.
    worker = null
    Handler(bg.looper).post {
      try { session?.close() } catch (_: Exception) {}
      try { device?.close() } catch (_: Exception) {}
      try { reader?.close() } catch (_: Exception) {}
      session = null; device = null; reader = null; request = null
      // If an open is still pending, the thread is kept for its callback, which closes the device
      // and quits the thread itself.
      if (!opening) bg.quitSafely()
    }
    // worker is already null here, so this only resets the flag and the icon for the next start.
    setTorch(false)
  }

  private fun withTexture(then: (SurfaceTexture) -> Unit) {
    // If the texture exists, then runs synchronously; otherwise the listener runs it once, when
    // the texture becomes available.
    preview.surfaceTexture?.let { return then(it) }
    preview.surfaceTextureListener = object : TextureView.SurfaceTextureListener {
      override fun onSurfaceTextureAvailable(st: SurfaceTexture, w: Int, h: Int) {
        try { then(st) } catch (e: Exception) { CrashLog.record(this@ScannerActivity, "leitor", e) }
      }
      override fun onSurfaceTextureSizeChanged(st: SurfaceTexture, w: Int, h: Int) {}
      // Returning true lets the TextureView release the SurfaceTexture itself.
      override fun onSurfaceTextureDestroyed(st: SurfaceTexture) = true
      override fun onSurfaceTextureUpdated(st: SurfaceTexture) {}
    }
  }

  /**
   * Scales the preview so the rotated camera buffer covers the view without
   * distortion, centred on it. Retried after layout while the view has no size.
   */
  private fun fitPreview(bw: Int, bh: Int) {
    val vw = preview.width
    val vh = preview.height
    if (vw <= 0 || vh <= 0) { preview.post { fitPreview(bw, bh) }; return }
    // The buffer is shown rotated, so bh is matched to the view width and bw to its height. E.g. a
    // view of 1080x2340 and a buffer of 1920x1080 give cover = max(1.0, 1.21875), scales of
    // 1.21875 and 1.0, so the image spans about 1316x2340 and its sides are cropped.
    val cover = kotlin.math.max(vw / bh.toFloat(), vh / bw.toFloat())
    preview.setTransform(Matrix().apply {
      setScale(bh * cover / vw, bw * cover / vh, vw / 2f, vh / 2f)
    })
  }

  /**
   * Used only on the worker thread; each array grows to the largest frame seen and is never
   * replaced by a smaller one.
   */
  private var yBuf = ByteArray(0)
  private var tmp = ByteArray(0)

  private fun onFrame(r: ImageReader) {
    // acquireLatestImage skips older queued frames; a null or failed acquire drops the frame.
    onImage(try { r.acquireLatestImage() } catch (_: Exception) { null } ?: return)
  }

  /** Um quadro da câmera (na thread da câmera): o plano Y vai ao decodificador. */
  internal fun onImage(img: Image) {
    val w: Int
    val h: Int
    val stride: Int
    try {
      val y = img.planes[0]
      w = img.width
      h = img.height
      stride = y.rowStride
      val bb = y.buffer
      val n = bb.remaining()
      // stride*h covers every row with its padding, and the copy is capped at remaining because
      // the last row may end before its stride. E.g. a stride of 2048 and a height of 1080 give
      // need = 2211840.
      val need = stride * h
      if (yBuf.size < minOf(n, need)) yBuf = ByteArray(need)
      bb.get(yBuf, 0, minOf(n, need))
    } finally {
      // Closed before decoding, so its buffer goes back to the reader at once.
      img.close()
    }
    // Scratch space for the decoder, reused across frames.
    val n2 = (w / 2) * (h * 85 / 100)
    if (tmp.size < n2) tmp = ByteArray(n2)
    val hit = BarcodeScan.decode(yBuf, stride, w, h, frames++ % 3 == 0, tmp) ?: return
    // Decoding stays on the worker; only the hit crosses to the main thread, where onHit updates
    // the views.
    main.post {
      try { onHit(hit) }
      catch (e: Exception) { CrashLog.record(this, "leitor", e) }
    }
  }

  companion object {
    /**
     * Shorthands for the layout parameters used in build.
     */
    private const val MATCH = ViewGroup.LayoutParams.MATCH_PARENT
    private const val WRAP = ViewGroup.LayoutParams.WRAP_CONTENT
  }
}
