package com.example.audiobtbridge

import android.annotation.SuppressLint
import android.content.Context
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaFormat
import android.os.Handler
import android.os.HandlerThread
import android.view.Surface

/**
 * Webcam do celular → PC: Camera2 → codificador H.264 → motor nativo, conforme os ajustes
 * cam_enabled, cam_id, cam_res (altura em pixels: 480, 720, 1080) e cam_fps. Só transmite com o serviço rodando
 * e a permissão da câmera dada. Todo o estado vive numa única thread.
 */
object WebcamController {
    /** Resoluções do ajuste cam_res (pela altura). */
    val SIZES = listOf(640 to 480, 1280 to 720, 1920 to 1080)

    @Volatile var streaming = false
        private set

    private val h by lazy { Handler(HandlerThread("liame-cam").apply { start() }.looper) }
    private var key = ""            // câmera/tamanho/fps em uso; "" = parada
    private var gen = 0             // muda a cada stop: callbacks de uma abertura antiga se descartam
    private var cam: CameraDevice? = null
    private var enc: MediaCodec? = null
    private var surf: Surface? = null

    /** Relê os ajustes: avisa o motor (camConfig) e liga, troca ou para a câmera. */
    fun apply(ctx: Context) {
        val app = ctx.applicationContext
        h.post { try { sync(app) } catch (e: Exception) { CrashLog.record(app, "webcam", e); stop() } }
    }

    @SuppressLint("MissingPermission")
    private fun sync(ctx: Context) {
        val p = Profiles.prefs(ctx)
        val mgr = ctx.getSystemService(CameraManager::class.java)
        val id = p.getString("cam_id", null)?.takeIf { it in mgr.cameraIdList } ?: mgr.cameraIdList.firstOrNull()
        val (w, hh) = p.getInt("cam_res", 720).let { r -> SIZES.firstOrNull { it.second == r } ?: SIZES[1] }
        // Economia (Power): a webcam fica mais leve.
        val fps = p.getInt("cam_fps", 30).let { if (Power.saving) minOf(it, 15) else it }
        val ch = id?.let { mgr.getCameraCharacteristics(it) }
        val on = ch != null && AudioService.running && p.getBoolean("cam_enabled", false) && CamSettings.hasPermission(ctx)
        NativeBridge.camConfig(on, w, hh, fps,
            ch?.get(CameraCharacteristics.LENS_FACING) == CameraCharacteristics.LENS_FACING_FRONT,
            ch?.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0)
        val k = if (on) "$id/$w/$hh/$fps" else ""
        if (k == key) return
        stop()
        if (ch == null || !on) return
        key = k
        val g = gen
        val e = h264(w, hh, fps, (w * hh * fps * 0.15).toInt(), h) { stop() }
        val s = e.createInputSurface()
        enc = e; surf = s; e.start()
        val range = ch.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
            ?.filter { it.upper == fps }?.maxByOrNull { it.lower }
        mgr.openCamera(id!!, object : CameraDevice.StateCallback() {
            override fun onOpened(d: CameraDevice) {
                // Aberta depois de um stop/troca: não é mais a desejada.
                if (gen != g) { d.close(); return }
                cam = d
                @Suppress("DEPRECATION")
                d.createCaptureSession(listOf(s), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(cs: CameraCaptureSession) {
                        if (cam !== d) return
                        val rq = d.createCaptureRequest(CameraDevice.TEMPLATE_RECORD).apply {
                            addTarget(s); range?.let { set(CaptureRequest.CONTROL_AE_TARGET_FPS_RANGE, it) }
                        }
                        cs.setRepeatingRequest(rq.build(), null, h)
                        streaming = true
                        NativeBridge.diagEvent(NativeBridge.DE_CAM_START, hh.toFloat(), fps.toFloat())
                    }
                    override fun onConfigureFailed(cs: CameraCaptureSession) { if (cam === d) stop() }
                }, h)
            }
            override fun onDisconnected(d: CameraDevice) { if (cam === d) stop() else d.close() }
            override fun onError(d: CameraDevice, error: Int) { if (cam === d) stop() else d.close() }
        }, h)
    }

    private fun stop() {
        if (streaming) NativeBridge.diagEvent(NativeBridge.DE_CAM_STOP, 0f, 0f)
        streaming = false; key = ""; gen++
        cam?.close(); cam = null
        enc?.let { try { it.stop() } catch (_: IllegalStateException) {}; it.release() }; enc = null
        surf?.release(); surf = null
    }
}

object CamSettings {
    fun hasPermission(ctx: Context): Boolean =
        ctx.checkSelfPermission(android.Manifest.permission.CAMERA) ==
            android.content.pm.PackageManager.PERMISSION_GRANTED
}

/**
 * Codificador H.264 com superfície de entrada (webcam e espelhamento). A saída vai ao motor
 * nativo: configuração → videoCsd, quadros → videoSend (com a marca de quadro-chave).
 * Chamar createInputSurface() e start() depois.
 */
internal fun h264(w: Int, h: Int, fps: Int, bitrate: Int, handler: Handler, onFail: () -> Unit): MediaCodec {
    val c = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC)
    c.setCallback(object : MediaCodec.Callback() {
        override fun onInputBufferAvailable(codec: MediaCodec, index: Int) {}
        override fun onOutputFormatChanged(codec: MediaCodec, format: MediaFormat) {}
        override fun onError(codec: MediaCodec, e: MediaCodec.CodecException) = onFail()
        override fun onOutputBufferAvailable(codec: MediaCodec, index: Int, info: MediaCodec.BufferInfo) {
            // Um codificador já parado lança aqui: o quadro é descartado.
            try {
                val b = codec.getOutputBuffer(index)
                if (b != null && info.size > 0) {
                    if (info.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG != 0) NativeBridge.videoCsd(b, info.offset, info.size)
                    else NativeBridge.videoSend(b, info.offset, info.size, info.flags and MediaCodec.BUFFER_FLAG_KEY_FRAME != 0)
                }
                codec.releaseOutputBuffer(index, false)
            } catch (_: IllegalStateException) {}
        }
    }, handler)
    c.configure(MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, w, h).apply {
        setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface)
        setInteger(MediaFormat.KEY_BIT_RATE, bitrate)
        setInteger(MediaFormat.KEY_FRAME_RATE, fps)
        setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
        // Tela parada não gera quadros: repete o último a cada 100 ms.
        setLong(MediaFormat.KEY_REPEAT_PREVIOUS_FRAME_AFTER, 100_000)
    }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
    return c
}
