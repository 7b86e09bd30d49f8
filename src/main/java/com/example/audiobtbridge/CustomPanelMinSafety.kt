package com.example.audiobtbridge

internal class CustomPanelMinSafety(private val index: Int) : (Profile) -> Profile {
    /**
     * Index becomes minSafetyMs unscaled: index 3 stores 3.0f.
     */
    override fun invoke(p: Profile) = p.copy(minSafetyMs = index.toFloat())
}
