package com.example.audiobtbridge

private class CustomPanelGain(private val index: Int) : (Profile) -> Profile {
    /**
     * Index becomes gain unscaled: index 3 stores 3.0f.
     */
    override fun invoke(p: Profile) = p.copy(gain = index.toFloat())
}
