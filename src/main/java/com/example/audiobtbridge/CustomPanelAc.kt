package com.example.audiobtbridge

private class CustomPanelAc(private val enabled: Boolean) : (Profile) -> Profile {
    /**
     * Stores the switch state as given; no other field is touched.
     */
    override fun invoke(p: Profile) = p.copy(ac = enabled)
}
