package com.example.audiobtbridge

private class CustomPanelRedundancy(private val enabled: Boolean) : (Profile) -> Profile {
    /**
     * Sets red alone, even when channels is 1; channels stays unchanged.
     */
    override fun invoke(p: Profile) = p.copy(red = enabled)
}
