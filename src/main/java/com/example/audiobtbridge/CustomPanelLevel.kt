package com.example.audiobtbridge

private class CustomPanelLevel(private val index: Int) : (Profile) -> Profile {
    /**
     * Stored level is 100 times the index: index 3 stores 300.0f.
     */
    override fun invoke(p: Profile) = p.copy(level = index * 100.0f)
}
