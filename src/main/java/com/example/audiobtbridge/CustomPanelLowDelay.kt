package com.example.audiobtbridge

internal class CustomPanelLowDelay(private val enabled: Boolean) : (Profile) -> Profile {
    /**
     * Copies only lowDelay; codec, redundancy and the rest keep their values.
     */
    override fun invoke(p: Profile) = p.copy(lowDelay = enabled)
}
