package com.example.audiobtbridge

internal class CustomPanelComplexity(private val index: Int) : (Profile) -> Profile {
    /**
     * Stores the index as the Opus complexity, so position 10 is the highest.
     */
    override fun invoke(p: Profile) = p.copy(complexity = index)
}
