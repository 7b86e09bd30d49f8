package com.example.audiobtbridge

// Ao passar para um canal, a redundância é desligada junto.
private object CustomPanelChannelsOne : (Profile) -> Profile {
    /**
     * Clears red in the same copy, so one channel never keeps redundancy on.
     */
    override fun invoke(p: Profile) = p.copy(channels = 1, red = false)
}
