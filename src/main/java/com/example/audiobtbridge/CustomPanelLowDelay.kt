package com.example.audiobtbridge

private class CustomPanelLowDelay(private val enabled: Boolean) : (Profile) -> Profile {
    /**
     * Copies only lowDelay; channels, red and the rest keep their values.
     */
    override fun invoke(p: Profile) = p.copy(lowDelay = enabled)
}
