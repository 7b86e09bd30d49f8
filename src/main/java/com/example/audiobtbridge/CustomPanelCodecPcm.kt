package com.example.audiobtbridge

// Ao passar para o PCM (codec 1), a redundância é desligada junto.
internal object CustomPanelCodecPcm : (Profile) -> Profile {
    /**
     * Clears redundancy in the same copy, so PCM never keeps redundancy on.
     */
    override fun invoke(p: Profile) = p.copy(codec = 1, redundancy = false)
}
