package com.example.audiobtbridge

/**
 * Test-side hooks into the native stand-in (stubs/native/audiobtbridge.c), playing the PC: they
 * set what the "PC" reports to the app and read what the app set where NativeBridge has no getter.
 * Stats are set and read through NativeBridge.setStat/getStats themselves.
 *
 * NativePeer loads no library: its init touches NativeBridge, whose init loads libaudiobtbridge
 * (same class loader, so these functions bind to Java_com_example_audiobtbridge_NativePeer_*).
 */
object NativePeer {
    init { NativeBridge.hashCode() }

    /** Clears all native state: config, stats, queues, media, mixer, server info, capture. */
    external fun reset()

    // Sealed channel (SecureLink). offer: pcId and nonce, 16 bytes each (zero-padded/truncated),
    // shown by offerInfo with [0] = 1 until clearOffer.
    external fun offer(pcId: ByteArray, nonce: ByteArray)
    external fun clearOffer()
    /** Queues a frame for NativeBridge.pollSealed (FIFO). */
    external fun pushSealed(frame: ByteArray)
    /** Oldest frame the app sent with NativeBridge.sendRaw, removed from the queue; null if none. */
    external fun takeSent(): ByteArray?

    /**
     * Last start/setConfig as "start|set codec frameCode bitrate complexity flags minSafetyMs
     * maxSafetyMs maxPpm outputBursts manualIp" (floats in %g form, manualIp last and possibly
     * empty), or null before either was called.
     */
    external fun config(): String?
    /** True between start and stop. */
    external fun running(): Boolean

    /** What serverName() reports (null = ""). */
    external fun setServerName(name: String?)
    /** Overwrites audioState() (AUDIO_ON | AUDIO_PENDING | AUDIO_PC_SWITCH); audioSet flips bit 1. */
    external fun setAudioState(bits: Int)

    /**
     * A media snapshot from the PC; bumps mediaVersion. nums as mediaFetch fills them: [0] status
     * [1] caps [2] posMs [3] durMs [4] art id [5] ms added to posMs [6] shuffle [7] repeat (missing
     * entries are 0); texts [app, title, artist, album] are returned by mediaFetch as given.
     */
    external fun setMedia(nums: LongArray, texts: Array<String?>)
    /** What artId() and artFetch() report (0 / null = no cover). */
    external fun setArt(id: Int, bytes: ByteArray?)
    /** mediaCommand calls since the last take, as pairs [cmd, posMs, cmd, posMs, ...]. */
    external fun takeMediaCommands(): IntArray

    /**
     * A mixer snapshot; bumps volumeVersion. nums as volumeFetch fills them: [master, masterMute,
     * pid0, vol0, mute0, pid1, ...]; names one per app (their count is the app count).
     */
    external fun setVolume(nums: IntArray, names: Array<String?>)
    /** volumeSet calls since the last take, as triples [target, vol, mute, ...]. */
    external fun takeVolumeCommands(): IntArray
    /** volumeRequest calls since the last take. */
    external fun takeVolumeRequests(): Int

    /**
     * What serverInfo reports: nums [0] != 0 server info present, [2] != 0 APK announced, [3] APK
     * version code, [4] APK size (7 entries; missing ones 0) and texts (texts[1] = version name).
     * nums null = nothing announced (serverInfo zeroes nums and returns null).
     */
    external fun setServerInfo(nums: LongArray?, texts: Array<String?>?)
    /** What apkSha() reports (null = none announced). */
    external fun setApkSha(sha: ByteArray?)

    /** [0] enabled [1] always (micConfig) [2] running mode, -1 when stopped [3] muted [4] gain in %. */
    external fun micState(): IntArray
    /**
     * [0] outputEnable [1] setMuted [2] speaker muted for phone audio [3] speaker muted for mic
     * [4] phone audio running (paStart..paStop) [5] its bitrate [6] paPush calls [7] frames pushed.
     */
    external fun outputs(): IntArray
    /** Bytes of the last key frame given to videoSend, or null (none, or not a direct buffer). */
    external fun keyFrame(): ByteArray?
    /** Bytes of the last videoCsd, or null (none, or not a direct buffer). */
    external fun csd(): ByteArray?
    /** Last setAppVersion, or null. */
    external fun appVersion(): String?
    /** [deviceId, list] from the last setPairings, or null before it. */
    external fun pairings(): Array<ByteArray?>?
}
