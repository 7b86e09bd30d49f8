package com.example.audiobtbridge

internal class CustomPanelRedundancy(private val enabled: Boolean) : (Profile) -> Profile {
    /**
     * Sets redundancy alone, even when codec is 1 (PCM); codec stays unchanged.
     */
    override fun invoke(p: Profile) = p.copy(redundancy = enabled)
}
