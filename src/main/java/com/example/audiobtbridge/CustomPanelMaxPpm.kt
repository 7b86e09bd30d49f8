package com.example.audiobtbridge

internal class CustomPanelMaxPpm(private val index: Int) : (Profile) -> Profile {
    /**
     * Stored maxPpm is 100 times the index: index 3 stores 300.0f.
     */
    override fun invoke(p: Profile) = p.copy(maxPpm = index * 100.0f)
}
