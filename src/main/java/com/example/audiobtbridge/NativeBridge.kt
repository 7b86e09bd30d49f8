/*
 * Declares the JNI entry points of the native audiobtbridge library and the integer codes both
 * sides share: event types for diagEvent, state values for audioState and slot indices for
 * getStats and setStat. The object's initializer loads the library, so it must be present before
 * any member is used. The Kotlin side only forwards arguments and returns results, and it keeps no
 * state of its own.
 */
package com.example.audiobtbridge

import java.nio.ByteBuffer

object NativeBridge {
    /**
     * Runs once on first access to NativeBridge; if the library can't be found, System.loadLibrary
     * throws UnsatisfiedLinkError and the object cannot be used afterwards.
     */
    init {
        System.loadLibrary("audiobtbridge")
    }

    // ⭐ BANCO DE PAREAMENTOS — estado global do link.
    external fun setPairings(deviceId: ByteArray, list: ByteArray)
    external fun pollSealed(): ByteArray?

    external fun start(
        codec: Int,
        frameCode: Int,
        bitrate: Int,
        complexity: Int,
        flags: Int,
        minSafetyMs: Float,
        maxSafetyMs: Float,
        maxPpm: Float,
        outputBursts: Int,
        manualIp: String
    ): Boolean
    external fun stop()

    external fun setAppVersion(version: String)
    external fun serverIp(): String
    external fun micConfig(enabled: Boolean, always: Boolean)
    external fun micStart(mode: Int): Boolean
    external fun micStop()
    external fun micSetGain(gain: Float)
    external fun micSetMuted(muted: Boolean)
    external fun sendRaw(packet: ByteArray)
    external fun videoSend(buf: ByteBuffer, offset: Int, size: Int, key: Boolean)
    external fun videoCsd(buf: ByteBuffer, offset: Int, size: Int)
    external fun camConfig(enabled: Boolean, width: Int, height: Int, fps: Int, mirror: Boolean, rotation: Int)
    external fun camState(out: IntArray)
    external fun offerInfo(): ByteArray?
    external fun outputEnable(on: Boolean): Boolean
    external fun serverName(): String
    external fun audioState(): Int
    external fun audioSet(on: Boolean)
    external fun setMuted(muted: Boolean)
    /**
     * Takes the same ten parameters in the same order as start, and JNI signatures must match the
     * native functions, so a change to either list has to be made on both sides.
     */
    external fun setConfig(
        codec: Int,
        frameCode: Int,
        bitrate: Int,
        complexity: Int,
        flags: Int,
        minSafetyMs: Float,
        maxSafetyMs: Float,
        maxPpm: Float,
        outputBursts: Int,
        manualIp: String
    )
    external fun paStart(bitrate: Int): Boolean
    external fun paStop()
    external fun paPush(pcm: ShortArray, frames: Int)
    external fun setSpeakerMutedForPhoneAudio(muted: Boolean)
    external fun setSpeakerMutedForMic(muted: Boolean)
    /**
     * Both the returned array and its elements may be null, so callers need to check each level.
     */
    external fun mediaFetch(nums: LongArray): Array<String?>?
    external fun mediaCommand(cmd: Int, posMs: Int)
    external fun mediaVersion(): Int
    external fun artFetch(): ByteArray?
    external fun artId(): Int
    external fun volumeFetch(nums: IntArray): Array<String?>?
    external fun volumeVersion(): Int
    external fun volumeRequest()
    external fun volumeSet(target: Int, vol: Int, mute: Int)
    external fun getStats(out: FloatArray?)
    external fun setStat(index: Int, value: Float)
    external fun apkSha(): ByteArray?
    external fun diagStart(seconds: Int): Boolean   // ⭐ DIAGNÓSTICO — arma a gravação
    external fun diagEvent(type: Int, a: Float, b: Float)           // ⭐ Evento na linha do tempo
    external fun diagMark()
    external fun diagStop(interrupted: Boolean)
    external fun diagProgress(): Float
    external fun diagInfo(out: IntArray)
    external fun serverInfo(nums: LongArray): Array<String?>?
    external fun diagRead(samples: FloatArray, events: FloatArray, hist: IntArray?): Boolean

    // ⭐ Tipos de evento do diagnóstico (diagEvent).
    const val DE_CAM_START = 22
    const val DE_CAM_STOP = 23
    const val DE_THERMAL = 24
    const val DE_AUTO_PROFILE = 25
    const val DE_MIC_START = 26
    const val DE_MIC_STOP = 27

    // Estados do áudio (audioState).
    const val AUDIO_ON = 1
    /**
     * The audio states are the distinct powers of two 1, 2 and 4, so they can be combined and
     * tested bit by bit.
     */
    const val AUDIO_PENDING = 2
    const val AUDIO_PC_SWITCH = 4

    // ⭐ Índices das estatísticas (getStats/setStat).
    const val ST_STATE = 0
    const val ST_BUFFER_MS = 1
    const val ST_SAFETY_MS = 2
    const val ST_MIN_SLACK_MS = 3
    const val ST_RATE_PPM = 4
    const val ST_RTT_MS = 5
    const val ST_OUT_LAT_MS = 6
    const val ST_PLC = 7
    const val ST_RECOVERED = 8
    const val ST_LATE = 9
    const val ST_UNDERRUNS = 10
    const val ST_PACKETS = 11
    const val ST_FRAME_MS = 12
    const val ST_CODEC = 13
    const val ST_BITRATE = 14
    const val ST_EXCLUSIVE = 16
    const val ST_XRUNS = 17
    /**
     * ST_MMAP is 15 but is declared after 16 and 17, and ST_SRV_BUSY (34) precedes ST_LOOKAHEAD_MS
     * (33); go by the numbers, not the declaration order, when picking a free index.
     */
    const val ST_MMAP = 15
    const val ST_OUT_BUF_FRAMES = 18
    const val ST_LOWDELAY = 19
    // Stream de saída.
    const val ST_OUT_RATE = 20
    const val ST_OUT_BURST = 21
    // Servidor.
    const val ST_SRV_RATE = 22
    const val ST_SRV_CH = 23
    const val ST_SRV_CB_MAX_MS = 24
    const val ST_SRV_PROC_MAX_US = 25
    const val ST_SRV_SEND_ERR = 26
    const val ST_SRV_CB_AVG_MS = 27
    const val ST_SRV_ENG_DEF_MS = 28
    const val ST_SRV_ENG_MIN_MS = 29
    const val ST_SRV_ENG_CUR_MS = 30
    const val ST_NET_LOSS_PCT = 31
    const val ST_AUTO_FALLBACK = 32
    const val ST_SRV_BUSY = 34
    const val ST_LOOKAHEAD_MS = 33
    // Câmera.
    const val ST_SEQ_RESTARTS = 35
    const val ST_CAM_ACTIVE = 36
    const val ST_CAM_FPS = 37
    const val ST_CAM_LOST = 38
    const val ST_CAM_KEYREQ = 39
    const val ST_CAM_KBPS = 40
    const val ST_THERMAL = 41
    // Microfone.
    const val ST_MIC_ACTIVE = 42
    const val ST_MIC_STATE = 43
    const val ST_MIC_BUF_MS = 44
    const val ST_MIC_LOST = 45
    const val ST_MIC_LEVEL = 46
    const val ST_AUTH = 47
    const val ST_PA_STATE = 48
    const val ST_PA_BUF_MS = 49
    const val ST_PA_LOST = 50
    const val ST_PA_SEQ = 51
    const val ST_PA_LEVEL = 52
    const val ST_WIFI_RSSI = 53
    const val ST_APP_STATE = 54
    /**
     * ST_COUNT is one past the highest index, ST_APP_STATE at 54, so a FloatArray of ST_COUNT
     * slots covers 0 to 54; a new index needs ST_COUNT raised as well.
     */
    const val ST_COUNT = 55
}
