package com.example.audiobtbridge

private class CustomPanelMode(private val index: Int) : (Profile) -> Profile {
    /**
     * Stores the index as the mode number, so option order defines modes.
     */
    override fun invoke(p: Profile) = p.copy(mode = index)
}
