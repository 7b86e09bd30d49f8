package com.example.audiobtbridge

/**
 * Sets codec to 0 (Opus) and leaves every other field, including redundancy, unchanged.
 */
internal object CustomPanelCodecOpus : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(codec = 0)
}
