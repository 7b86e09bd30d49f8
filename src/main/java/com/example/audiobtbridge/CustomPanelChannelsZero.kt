package com.example.audiobtbridge

/**
 * Sets channels to 0 and leaves every other field, including red, unchanged.
 */
private object CustomPanelChannelsZero : (Profile) -> Profile {
    override fun invoke(p: Profile) = p.copy(channels = 0)
}
